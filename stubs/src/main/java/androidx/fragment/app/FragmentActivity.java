// Stand-in for androidx.fragment's androidx.fragment.app.FragmentActivity (Google's Maven repository); the fragments
// only tell it apart from a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

/** An activity of the AndroidX fragment library. */
public class FragmentActivity extends Activity {
}
