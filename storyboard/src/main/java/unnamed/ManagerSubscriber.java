/*
 * On each Braze event trigger, passes the event to Validators.validate and then hands the held
 * manager and null to a static method of its class.
 */
package unnamed;

import com.braze.events.IEventSubscriber;

public final class ManagerSubscriber implements IEventSubscriber {
    public final bo.app.lf manager;

    public ManagerSubscriber(bo.app.lf manager) {
        this.manager = manager;
    }

    @Override
    public final void trigger(Object obj) {
        Validators.validate(obj);
        bo.app.lf.a(manager, null);
    }
}
