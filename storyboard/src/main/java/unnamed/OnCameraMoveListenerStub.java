/*
 * Binder stub under a camera-move listener descriptor: transaction code 1 calls onCameraMove and
 * writes an empty success reply, while any other code returns false, marking it unhandled.
 */
package unnamed;

import android.os.Parcel;

public abstract class OnCameraMoveListenerStub extends BinderStub implements CameraMoveCallback {

   public OnCameraMoveListenerStub() {
      super("com.google.android.gms.maps.internal.IOnCameraMoveListener");
   }

   @Override
   public final boolean dispatchTransaction(final int code, final Parcel data, final Parcel reply, final int flags) {
      switch (code) {
         case 1:
            onCameraMove();
            reply.writeNoException();
            return true;
         default:
            return false;
      }
   }

}
