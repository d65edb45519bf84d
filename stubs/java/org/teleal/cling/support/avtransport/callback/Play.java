// Stand-in for Cling 1.0 (org.teleal.cling.support.avtransport.callback): the AVTransport action that
// makes a renderer (instance 0) play its URI at normal speed.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
    public Play(Service service) {
        super(new ActionInvocation(service, "Play"));
        getActionInvocation().setInput("InstanceID", "0");
        getActionInvocation().setInput("Speed", "1");
    }

    /**
     * Nothing more to do once the renderer plays.
     */
    @Override
    public void success(ActionInvocation invocation) {
    }
}
