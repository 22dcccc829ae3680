/*
 * Re-exports entries of the generated R.string class as final constants, so the agreement texts,
 * the continue and decline buttons and the subscription account name are referenced from one
 * place.
 */
package app.ui;

import org.dorrivo.relichunter.R;

/**
 * String resource ids of the subscription dialog.
 */
public final class DialogStrings {
    public static final int GOOGLE_PLAY_SUBSCRIPTION_ACCOUNT_NAME = R.string.google_play_subscription_account_name;
    public static final int SUBSCRIPTION_AGREEMENT_SUBS = R.string.subscription_agreement_subs;
    public static final int SUBSCRIPTION_AGREEMENT_GET = R.string.subscription_agreement_get;
    public static final int SUBSCRIPTION_AGREEMENT_RENEW = R.string.subscription_agreement_renew;
    public static final int AGREEMENT_CONTINUE = R.string.agreement_continue;
    public static final int AGREEMENT_DECLINE = R.string.agreement_decline;
}
