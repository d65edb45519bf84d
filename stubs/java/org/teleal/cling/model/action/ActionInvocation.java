// Stand-in for Cling 1.0 (org.teleal.cling.model.action): one call of a service's action, with its
// input arguments in the order they are sent.
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Service;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation {
    private final Service service;
    private final String actionName;
    private final Map<String, String> input = new LinkedHashMap<String, String>();

    public ActionInvocation(Service service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    public Service getService() {
        return service;
    }

    public String getActionName() {
        return actionName;
    }

    public Map<String, String> getInput() {
        return input;
    }

    public void setInput(String name, String value) {
        input.put(name, value);
    }
}
