/*
 * Exercises the settings screen and the account model behind it. The unit choice changes how a
 * find's details are rendered, and the account entry summarises access and opens the product
 * dialog. Purchases held by the billing client before launch are written to the account table at
 * start. Dialogs are read through Robolectric's ShadowDialog, and their choices are compared as
 * the toString of each adapter item. The last test checks Account2's renewal arithmetic directly,
 * with no activity.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.account.Account2;
import app.account.AccountTable;
import app.account.events.BillingClient;
import app.account.events.Purchase;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.relichunter.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Opens settings from the home button. The cast assumes the fragment on top after idling is a
     * PreferenceFragment.
     */
    private static PreferenceFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.button_settings).performClick();
        idle();
        return (PreferenceFragment) top(activity);
    }

    /**
     * Collects the dialog's choices as strings in adapter order, so the offered products can be
     * compared as a plain list.
     */
    private static List<String> options(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void imperialUnitsShowTheDepthInInches() {
        MainActivity activity = launch();
        Marker coin = saveFind(activity, "Coin", "Coin", new Date());
        // Depth 25 and weight 100, in stored units, are the values the table rows below display
        // converted.
        saveDetails(activity, coin, 25, 100, "", "");

        PreferenceFragment settings = openSettings(activity);
        ((ListPreference) settings.findPreference("app.units")).setValue(activity.getString(R.string.unit_imperial));
        activity.onBackPressed();
        idle();

        activity.showFragment(MarkerViewFragment.newInstance(coin.getId(), 0));
        idle();
        TableLayout table = activity.findViewById(R.id.view_marker_type_data_table);
        // Depth 25 appears as 9.84in, which is 25 / 2.54 to two places. Row 1 shows weight 100 as
        // 3.53ozt.
        assertEquals("9.84in", ((TextView) ((TableRow) table.getChildAt(0)).findViewById(R.id.view_marker_type_data)).getText().toString());
        assertEquals("3.53ozt", ((TextView) ((TableRow) table.getChildAt(1)).findViewById(R.id.view_marker_type_data)).getText().toString());
    }

    @Test
    public void accountEntrySumsUpAnUnpaidAccountAndOpensTheProducts() {
        MainActivity activity = launch();
        PreferenceFragment settings = openSettings(activity);
        Preference access = settings.findPreference("app.access");
        String summary = access.getSummary().toString();
        // The summary of an unpaid account starts with the Google Play account name and ends with
        // the prompt to subscribe.
        assertTrue(summary, summary.startsWith("Account: Google Play"));
        assertTrue(summary, summary.endsWith(activity.getString(R.string.click_to_subscribe)));
        assertEquals(activity.getString(R.string.online), settings.findPreference("app.internet").getSummary().toString());
        assertTrue(settings.findPreference("app.version").getSummary().toString().contains("1.80"));
        assertNull(settings.findPreference("app.debug.cancel"));

        // Taps the entry through the preference screen's item click at its adapter position. The
        // null parent and view are enough for the click to reach the preference.
        settings.getPreferenceScreen().onItemClick(null, null, position(settings, access), 0);
        AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
        // An unpaid account is offered all three products, in this order.
        assertEquals(java.util.Arrays.asList("Monthly subscription", "Yearly subscription", "One year"), options(products));

        // The store stand-in takes no payment: the account stays unpaid.
        products.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button the account still has no subscription and an empty sku.
        assertFalse(activity.hasActiveSubscription());
        assertEquals("", activity.getUserData().getSku());
    }

    /**
     * Finds where a preference sits in the screen's flattened root adapter, comparing by identity.
     * If the preference is not listed, the test fails with an AssertionError.
     */
    private static int position(PreferenceFragment settings, Preference preference) {
        android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) == preference) return i;
        throw new AssertionError("not listed");
    }

    @Test
    public void aPurchaseHeldByTheStoreIsRecordedOnTheAccountAtStart() throws Exception {
        // The purchase is held before launch, because the account is updated from held purchases
        // while the app starts.
        holdMonthlySubscription();
        MainActivity activity = launch();
        Account2 stored = ((AccountTable) activity.getAppComponent().getDao(AccountTable.class.getName()))
                .findByAccountId(activity.getString(R.string.google_play_subscription_account_name));
        // The held monthly subscription is recorded as sku month_2, access month and type subs,
        // with auto-renew set.
        assertEquals("month_2", stored.getSku());
        assertEquals("month", stored.getAccess());
        assertEquals("subs", stored.getType());
        assertTrue(stored.isAutoRenew());
        assertTrue(activity.hasActiveSubscription());
        // Subscribed: the advert is hidden and the summary names the product and its renewal.
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.subscribe_advert).getVisibility());
        String summary = openSettings(activity).findPreference("app.access").getSummary().toString();
        assertTrue(summary, summary.contains("Monthly subscription"));
        assertTrue(summary, summary.contains(activity.getString(R.string.expiry) + ": "));

        // An auto-renewing monthly subscriber is offered only the other subscription.
        activity.showSubscriptionDialog(null);
        assertEquals(java.util.Collections.singletonList("Yearly subscription"), options((AlertDialog) ShadowDialog.getLatestDialog()));
        // Once it no longer renews, the own product is offered again.
        activity.getUserData().setAutoRenew(false);
        activity.showSubscriptionDialog(null);
        assertEquals(java.util.Arrays.asList("Monthly subscription", "Yearly subscription"), options((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anExpiredInAppPurchaseIsConsumedAndTheAccessReset() throws Exception {
        // The developer payload names the Google Play account, which ties the held purchase to
        // that account.
        String account = RuntimeEnvironment.getApplication().getString(R.string.google_play_subscription_account_name);
        Calendar bought = Calendar.getInstance();
        // A one-year in-app product bought 13 months ago has run out by launch.
        bought.add(Calendar.MONTH, -13);
        BillingClient.holdPurchase(new Purchase("inapp", "{\"productId\":\"year_single\",\"purchaseTime\":"
                + bought.getTimeInMillis() + ",\"developerPayload\":\"" + account + "\"}"));
        MainActivity activity = launch();
        // The expired purchase leaves no active subscription, and access is empty both in memory
        // and in the account table.
        assertFalse(activity.hasActiveSubscription());
        assertEquals("", activity.getUserData().getAccess());
        assertEquals("", ((AccountTable) activity.getAppComponent().getDao(AccountTable.class.getName()))
                .findByAccountId(account).getAccess());
    }

    @Test
    public void renewalDatesFollowTheProduct() {
        Calendar purchase = Calendar.getInstance();
        // A purchase 45 days ago is past a one-month period but inside a one-year one, which
        // separates the expired and live cases below.
        purchase.add(Calendar.DATE, -45);
        Account2 account = new Account2("a@b");
        account.setPurchaseDate(purchase.getTime());

        // In-app: one period after the purchase.
        account.setType("inapp");
        account.setAccess("month");
        // For inapp the renewal date is the purchase plus one period. A month after 45 days ago
        // has already passed, so isExpired is true.
        assertEquals(shifted(purchase, Calendar.MONTH, 1), account.computeRenewalDate());
        assertTrue(account.isExpired());
        account.setAccess("year");
        assertEquals(shifted(purchase, Calendar.YEAR, 1), account.computeRenewalDate());
        assertFalse(account.isExpired());

        // Subscriptions roll forward past today.
        account.setType("subs");
        account.setAccess("month");
        // A monthly subscription is moved forward until its renewal lies after now, so it falls
        // within the coming month.
        Date renewal = account.computeRenewalDate();
        assertTrue(renewal.after(new Date()));
        assertTrue(renewal.before(shifted(Calendar.getInstance(), Calendar.MONTH, 1)));
        account.setAccess("year");
        // A year after the purchase is still ahead, so the yearly subscription needs no rolling
        // and keeps purchase plus one year.
        assertEquals(shifted(purchase, Calendar.YEAR, 1), account.computeRenewalDate());

        // Premium never renews and counts as expired.
        account.setAccess("premium");
        // Premium has no renewal date and still reports itself expired.
        assertNull(account.computeRenewalDate());
        assertTrue(account.isExpired());
    }

    /**
     * Clones the calendar so that add does not move the caller's instance.
     */
    private static Date shifted(Calendar from, int field, int amount) {
        Calendar c = (Calendar) from.clone();
        c.add(field, amount);
        return c.getTime();
    }
}
