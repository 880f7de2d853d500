package unnamed;

/**
 * A processor in a chain that holds its successor; process may throw EventException.
 */
public interface ChainedProcessor{
    void setNext(ChainedProcessor next);
    ChainedProcessor getNext();
    void process(EventRecord.Kind kind, UserActionEvent event, ProcessingContext context) throws EventException;
}
