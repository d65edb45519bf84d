// Stand-in for Cling 1.0 (org.teleal.cling.model.meta): the descriptive fields of a device.
package org.teleal.cling.model.meta;

public class DeviceDetails {
    private final String friendlyName;
    private final String modelName;

    public DeviceDetails(String friendlyName, String modelName) {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    String getModelName() {
        return modelName;
    }
}
