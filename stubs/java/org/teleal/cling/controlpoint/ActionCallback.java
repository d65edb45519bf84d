// Stand-in for Cling 1.0 (org.teleal.cling.controlpoint): an action to run through the ControlPoint,
// told on the ControlPoint's thread whether the device did it.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class ActionCallback {
    private final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    /**
     * operation is null when the device could not be reached.
     */
    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
