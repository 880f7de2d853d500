// Stand-in for firebase-encoders' com.google.firebase.encoders.FieldDescriptor; the stand-in carries the protobuf
// field number directly.
package com.google.firebase.encoders;

/** A field's name and protobuf number. */
public final class FieldDescriptor {
    private final String name;
    private final int tag;

    private FieldDescriptor(String name, int tag) {
        this.name = name;
        this.tag = tag;
    }

    public static FieldDescriptor of(String name, int tag) {
        return new FieldDescriptor(name, tag);
    }

    public int getTag() {
        return tag;
    }
}
