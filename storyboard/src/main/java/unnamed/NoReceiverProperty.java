package unnamed;

public class NoReceiverProperty extends PropertyBase {

    public NoReceiverProperty(Class type, String name, String returnType, int argsCount) {
        super(ReceiverKind.NO_RECEIVER, type, name, returnType, argsCount);
    }

    /**
     * Never returns normally: throw null raises NullPointerException if reportNoReceiver returns.
     */
    @Override
    public Object get(Object recv) {
        reportNoReceiver();
        throw null;
    }
}
