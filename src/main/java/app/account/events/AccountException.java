package app.account.events;

public class AccountException extends Exception {
    BillingResult error;

    public AccountException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public AccountException(int responseCode, String message, Exception exception) {
        this(new BillingResult(responseCode, message), exception);
    }

    /**
     * The cause is null here.
     */
    public AccountException(BillingResult error) {
        this(error, null);
    }

    public AccountException(BillingResult error, Exception exception) {
        // The exception message is taken from the BillingResult, and the full error stays available
        // through getError.
        super(error.getMessage(), exception);
        this.error = error;
    }

    public BillingResult getError() {
        return error;
    }
}
