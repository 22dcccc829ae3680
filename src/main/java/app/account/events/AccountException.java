package app.account.events;

public class AccountException extends Exception {
    AccountError error;

    public AccountException(int responseCode, String message) {
        this(new AccountError(responseCode, message));
    }

    public AccountException(int responseCode, String message, Exception exception) {
        this(new AccountError(responseCode, message), exception);
    }

    /**
     * The cause is null here.
     */
    public AccountException(AccountError error) {
        this(error, null);
    }

    public AccountException(AccountError error, Exception exception) {
        // The exception message is taken from the AccountError, and the full error stays available
        // through getError.
        super(error.getMessage(), exception);
        this.error = error;
    }

    public AccountError getError() {
        return error;
    }
}
