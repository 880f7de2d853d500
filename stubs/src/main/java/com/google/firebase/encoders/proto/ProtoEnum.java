// Stand-in for firebase-encoders-proto's com.google.firebase.encoders.proto.ProtoEnum.
package com.google.firebase.encoders.proto;

/** An enum written to protobuf as its number. */
public interface ProtoEnum {
    int getNumber();
}
