package unnamed;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.PropertyReference1;

public class NoReceiverProperty extends PropertyReference1 {

    public NoReceiverProperty(Class type, String name, String returnType, int argsCount) {
        super(CallableReference.NO_RECEIVER, type, name, returnType, argsCount);
    }

    /**
     * Never returns normally: without kotlin-reflect, getReflected throws
     * KotlinReflectionNotSupportedError; throw null raises NullPointerException if it returns.
     */
    @Override
    public Object get(Object recv) {
        getReflected();
        throw null;
    }
}
