/*
 * Holds a billing response code and a message; only code zero counts as success.
 */
package app.account.events;

public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int responseCode, String message) {
    	this.responseCode = responseCode;
    	// A blank or null message becomes the code's description; otherwise that description is
    	// appended, as "text (response: description)".
    	if (message == null || message.trim().length() == 0)
            message = BillingClient.getResponseDescription(responseCode);
        else
            message = message + " (response: " + BillingClient.getResponseDescription(responseCode) + ")";
    	this.message = message;
    }

    public String getMessage() { return this.message; }
    public boolean isFailure() { return !this.isSuccess(); }
    public boolean isSuccess() { return this.responseCode == 0; }

    @Override public String toString() { return "IabResult: " + this.getMessage(); }
}
