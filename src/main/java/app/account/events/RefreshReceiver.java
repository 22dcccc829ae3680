/*
 * Forwards every broadcast it receives to the Callback's onAccountChanged, ignoring the intent's
 * contents. With a null callback it does nothing.
 */
package app.account.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshReceiver extends BroadcastReceiver {
    public interface Callback {
        void onAccountChanged();
    }

    private final Callback listener;

    public RefreshReceiver(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onAccountChanged();
        }
    }
}
