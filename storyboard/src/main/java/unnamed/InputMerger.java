/*
 * Abstract strategy that merges a list into one androidx.work Data, plus a reflective factory for
 * its subclasses.
 */
package unnamed;

import java.util.List;

public abstract class InputMerger
{
    public static final String TAG = WorkLogger.createTag("InputMerger");

    public abstract androidx.work.Data merge(List list);

    public static InputMerger fromClassName(String s)
    {
        try
        {
            // Needs an accessible no-arg constructor. Any failure, including a class of another
            // type, is logged and returns null.
            return (InputMerger)Class.forName(s).newInstance();
        }
        catch(Exception exception)
        {
            WorkLogger.getInstance().error(TAG, "Trouble instantiating + " + s, exception);
        }
        return null;
    }
}
