// Stand-in for Cling 1.0 (org.teleal.cling.model.message): the HTTP status a device answered with.
package org.teleal.cling.model.message;

public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getResponseDetails() {
        return statusCode + " " + statusMessage;
    }
}
