/*
 * Takes each message as an Object argument, so a schema stays separate from the messages it
 * handles. The two-argument equals and the one-argument hashCode are overloads, not overrides of
 * Object's methods.
 */
package unnamed;

/**
 * The operations on one message type's instances: merge, immutability, initialization, equality,
 * hash, serialized size, writing and new instances.
 */
public interface MessageSchema {

    /** Merges the other message's content into the message. */
    void mergeFrom(Object message, Object otherMessage);

    void makeImmutable(Object message);

    boolean isInitialized(Object message);

    boolean equals(Object message, Object otherMessage);

    int hashCode(Object message);

    int getSerializedSize(Object message);

    void writeTo(Object message, MessageWriter writer);

    /** A new empty message of this type. */
    Object newInstance();
}
