/*
 * Each onCallback posts a new ServiceRunnable wrapping this poster onto the main-looper handler of
 * the service's host.
 */
package unnamed;

public final class MainHandlerPoster implements CallbackHost.CallbackListener {

    public final ServiceOwner service;

    public MainHandlerPoster(ServiceOwner serviceEngine) {
        this.service = serviceEngine;
    }

    @Override
    public final void onCallback() {
        MainLooperHelper.getHandler(service.host).post(new ServiceRunnable(this));
    }
}
