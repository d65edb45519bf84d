// Stand-in for Cling 1.0 (org.teleal.cling.controlpoint): runs actions on the services of remote
// devices. Each action is sent on its own thread as a UPnP control request, a SOAP envelope POSTed to
// the service's control URL; an HTTP 200 answer is success, any other answer or none a failure.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Unlike Cling, each action gets a new thread, and only the HTTP status is checked. The response
 * body is never read, so output arguments and SOAP fault details are not returned to the callback.
 */
public class ControlPoint {
    public void execute(final ActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(callback);
            }
        }, "cling-action").start();
    }

    private static void send(ActionCallback callback) {
        ActionInvocation invocation = callback.getActionInvocation();
        String serviceType = invocation.getService().getServiceType().toString();
        String action = invocation.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + serviceType + "\">");
        for (Map.Entry<String, String> arg : invocation.getInput().entrySet()) {
            String value = arg.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            body.append('<').append(arg.getKey()).append('>').append(value).append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection connection = (HttpURLConnection) invocation.getService().getControlURL().openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            UpnpResponse response = new UpnpResponse(code, connection.getResponseMessage());
            connection.disconnect();
            if (code == 200) {
                callback.success(invocation);
            } else {
                callback.failure(invocation, response, "Error: " + response.getResponseDetails());
            }
        } catch (IOException e) {
            callback.failure(invocation, null, "Error: " + e);
        }
    }
}
