// Stand-in for the Play in-app billing helper library (io.vec.util.billing): the outcome of one billing call,
// a Play billing response code (0 OK, 1 USER_CANCELED, 8 ITEM_NOT_OWNED, ...) with a message.
package io.vec.util.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
