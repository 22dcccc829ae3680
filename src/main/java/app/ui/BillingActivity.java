/*
 * Adds in-app billing on top of the location base. onCreate finds the device's Google account,
 * loads or creates the Account2 row for it, builds a BillingClient from getPublicKey and starts
 * setup. A successful setup registers the purchases-updated receiver and queries the inventory;
 * that listener records a verified owned product into the row, consumes an expired in-app product
 * and calls notifyListeners. Subclasses supply SKU ids, titles and enabled flags as parallel
 * arrays matched by index. showSubscriptionDialog lists the eligible titles with this activity as
 * click listener, and onClick launches the purchase flow or, in debug mode, writes a simulated
 * purchase directly.
 */
package app.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.account.Account2;
import app.account.AccountTable;
import app.account.events.BillingClient;
import app.account.events.BillingResult;
import app.account.events.Inventory;
import app.account.events.Purchase;
import app.account.events.RefreshReceiver;
import app.db.DbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Base activity for in-app billing. Contains purchase events that can be listened to in this
 * activity or from another activity.<br/><br/>
 * <p>
 * Subclasses implement getPublicKey() to return the key passed to the billing helper.<br/>
 */
public abstract class BillingActivity extends BaseLocationActivity
        implements RefreshReceiver.Callback, DialogInterface.OnClickListener {

    public static final String TAG = BillingActivity.class.getSimpleName();
    /**
     * Null until onCreate and again after onDestroy. The billing listeners return early when it is
     * null, because their callbacks can arrive after disposal.
     */
    private BillingClient billingHelper;
    private RefreshReceiver purchaseReceiver;
    /**
     * Loaded or created in onCreate. getUserData, and every method that dereferences its result,
     * sees null before then.
     */
    private Account2 userData;
    /**
     * Cached by getDeviceAccount, so the first lookup, or the placeholder it falls back to, holds
     * for this activity's lifetime.
     */
    private Account account = null;
    /**
     * Payload is used to validate that the purchase has come from a user.
     */
    private String payload = "";
    /**
     * Array of SkuIds for users to select subscriptions from
     */
    private List<String> skuIds = new ArrayList<String>();
    /**
     * Sku titles shown in the subscription dialog, in the same order as the SkuIds
     */
    private List<String> skuTitles = new ArrayList<String>();
    /**
     * Enabled flags ("true" or "false"), in the same order as the SkuIds
     */
    private List<String> skuEnabledFlags = new ArrayList<String>();

    /**
     * Guards registerPurchaseReceiver and unregisterPurchaseReceiver. They are called from
     * onCreate, setup, onResume, onPause and onDestroy, and the flag keeps the receiver registered
     * at most once at a time.
     */
    private boolean receiverRegistered = false;
    /**
     * Variable for holding dialog selection.
     */
    private String selectedSku = "";
    /**
     * Array of SkuIds used to store available options for the skuListDialog
     */
    private List<String> skuOptions = new ArrayList<String>();
    /**
     * Listens for inventory updates (Purchasing in-app product)
     */
    BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
        public void onInventoryReceived(BillingResult result, Inventory inventory) {
            // A disposed helper means the activity is gone, so the inventory result is dropped.
            if (billingHelper == null) return;
            try {
                // Failures are thrown into the catch below, which only logs them; user data and
                // listeners are then left untouched.
                if (result.isFailure()) {
                    throw new Exception("Failed to query inventory: " + result);
                }
                Account2 user = getUserData();
                Purchase activePurchase = null;

                // Every configured SKU is checked, and the last verified one in skuIds order wins.
                // For example, with ids [month_a, year_b] and both owned, year_b is recorded.
                for (String skuId : skuIds) {
                    Purchase currentPurchase = inventory.getPurchase(skuId);
                    if (currentPurchase != null) {
                        // Purchases for another account id are skipped, not reported.
                        if (verifyPurchase(currentPurchase)) {
                            activePurchase = currentPurchase;
                        }
                    }
                }
                if (activePurchase != null) {
                    recordPurchase(activePurchase);
                    user.save(DbHelper.getInstance());
                    // After recordPurchase the stored type is the purchase's own type. So only an
                    // in-app product that Account2 reports as expired is consumed, and
                    // consumeListener finishes the reset.
                    if (user.getType().equals("inapp")) {
                        if (user.isExpired()) {
                            // Consume in-app product.
                            billingHelper.consumeAsync(activePurchase, consumeListener);
                        }
                    }
                } else {
                    // With nothing owned, an expired user goes through Account2's resetIfEmpty.
                    if (user.isExpired()) {
                        user.resetIfEmpty();
                    }
                }
                // Runs in both branches, so listeners see the outcome of every successful query.
                notifyListeners();
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };
    /**
     * Consume listener for v3 purchases
     */
    BillingClient.ConsumeListener consumeListener = new BillingClient.ConsumeListener() {
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // A failed consume is only logged; user data and listeners are not touched.
            if (!result.isSuccess()) {
                Log.e(TAG, "Failed to expire in-app product");
                return;
            }
            Account2 user = getUserData();
            if (user.getType().equals("inapp")) {
                // Only a premium-prefixed in-app product whose user is expired and no longer
                // premium triggers the reset and save.
                if (isPremiumSku(purchase.getSku())) {
                    if (user.isExpired() && !user.isPremium()) {
                        user.resetIfEmpty();
                        user.save(DbHelper.getInstance());
                    }
                }
            }
            notifyListeners();
        }
    };
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) return;
            try {
                // Both a billing failure and a failed verification are thrown, so the catch shows
                // their message to the user as a toast.
                if (result.isFailure()) {
                    throw new Exception("Error purchasing: " + result);
                }
                if (!verifyPurchase(purchase)) {
                    throw new Exception("Error purchasing. Authenticity verification failed.");
                }
                // Subscribe
                if (isPremiumSku(purchase.getSku())) {
                    // Only SKUs starting with month, year or premium are recorded and saved. Any
                    // other verified purchase only notifies listeners.
                    recordPurchase(purchase);
                    getUserData().save(DbHelper.getInstance());
                }
                notifyListeners();
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /*-------------------------------------------------------------------------------------*/
    /*  Setup & Publishing                                                                 */
    /*-------------------------------------------------------------------------------------*/
    /**
     * Sets up the Billing/License service and retrieves the purchases
     */
    BillingClient.SetupListener setupListener = new BillingClient.SetupListener() {
        public void onSetupFinished(BillingResult result) {
            try {
                // A setup failure is thrown into the catch and only logged. In that case the
                // receiver is not registered here and no inventory query runs, so the activity
                // keeps its stored user data.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    throw new Exception("Problem setting up in-app billing: " + result);
                }
                // The Helper object has been disposed of, so we can't query for available subs.
                if (billingHelper == null) return;
                // IAB is fully set up.
                registerPurchaseReceiver();
                // Query the purchased items.
                billingHelper.queryInventoryAsync(inventoryListener);

            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };

    /**
     * Return the current users account name
     *
     * @return A string with a specific user account name.
     */
    private String getAccountName() {
        // Returns an empty name when no account has been resolved yet; onCreate resolves one
        // before using this.
        if (account != null) {
            return account.name;
        }
        return "";
    }

    /**
     * Returns Array of accounts on the device.
     *
     * @return Account array
     */
    private Account[] getDeviceAccounts() {
        AccountManager accountManager = AccountManager.get(this);
        // Without GET_ACCOUNTS, the permission is requested with code 101 and null is returned at
        // once. The grant arrives only later, in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = {Manifest.permission.GET_ACCOUNTS};
            ActivityCompat.requestPermissions(this, permissions, 101);
            Log.e(TAG, "Cannot access android.permission.GET_ACCOUNTS");
            return null;
        }
        // Only accounts of the Google type are returned, and the array may be empty.
        return accountManager.getAccountsByType("com.google");
    }

    /**
     * Registers the receiver for monitoring when purchases have been processed.
     */
    private void registerPurchaseReceiver() {
        if (!receiverRegistered) {
            if (purchaseReceiver == null) {
                // Created lazily with this activity as its callback, so its broadcasts end in
                // onAccountChanged.
                purchaseReceiver = new RefreshReceiver(this);
            }
            final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(purchaseReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * This unregisters the purchase receiver.
     */
    private void unregisterPurchaseReceiver() {
        if (receiverRegistered) {
            if (purchaseReceiver != null) {
                unregisterReceiver(purchaseReceiver);
                // Dropping the instance means the next registration creates a fresh receiver.
                purchaseReceiver = null;
            }
            receiverRegistered = false;
        }
    }

    public Account2 getUserData() {
        return userData;
    }

    /**
     * Get the public key passed to the billing helper
     *
     * @return the public key
     */
    public abstract String getPublicKey();

    /**
     * Returns the first Google account on the device, or a placeholder account if none is available
     */
    public Account getDeviceAccount() {
        if (account == null) {
            // The placeholder gets a name from a string resource and the type "null". It stays
            // when no accounts are available; otherwise the first listed account replaces it.
            // Because the field is then non-null, later calls never look again, even after
            // GET_ACCOUNTS is granted.
            account = new Account(getString(DialogStrings.GOOGLE_PLAY_SUBSCRIPTION_ACCOUNT_NAME), "null");
            try {
                Account[] accounts = this.getDeviceAccounts();
                if ((accounts != null) && (accounts.length > 0) && (accounts[0] != null)) {
                    account = accounts[0];
                    Log.i(TAG, "deviceAccount.name = " + account.name);
                } else {
                    Log.w(TAG, "deviceAccount.list = empty");
                }
            } catch (SecurityException e) {
                // A SecurityException also leaves the placeholder in place.
                Log.e(TAG, "Cannot access device accounts. Please create a device account.");
            }
        }
        return account;
    }
    /*------------------------------------------------------------------*/
    /* Public Purchase events                                           */
    /*------------------------------------------------------------------*/

    /**
     * Checks if the skuId should be used for subscriptions
     *
     * @param sku Sku Id used to identify product purchase.
     * @return true or false
     */
    public boolean isPremiumSku(String sku) {
        // Matches on prefix only. For example, "month_basic" and "premium_single" are premium and
        // "gold" is not; a null sku throws.
        return sku.startsWith("month") || sku.startsWith("year") || sku.startsWith("premium");
    }
    /*------------------------------------------------------------------*/
    /* Public SKU events                                                */
    /*------------------------------------------------------------------*/

    /**
     * Has the user purchased the subscription
     *
     * @return true if the user data is subscribed
     */
    public boolean hasActiveSubscription() {
        // Reads userData, so it must not be called before onCreate.
        return getUserData().isSubscribed();
    }

    /**
     * Returns the skus that are have the enabled flag set to true
     *
     * @param sku Sku Id used to identify product purchase.
     * @return true or false
     */
    public boolean isSkuEnabled(String sku) {
        // Looks up the flag at the same index in skuEnabledFlags, so that list must cover every
        // index of skuIds. "TRUE" or "True" also count, and with duplicate ids any enabled entry
        // is enough. For example, ids [a, b] with flags ["false", "true"] gives false for a and
        // true for b.
        boolean result = false;
        for (int i = 0; i < skuIds.size(); i++) {
            if (skuIds.get(i).equals(sku)) {
                String flag = skuEnabledFlags.get(i);
                if (flag.toLowerCase().equals("true")) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the id at the first matching title, or an empty string, which then matches nothing
     * in the later lookups.
     */
    public String getSkuIdForTitle(String title) {
        for (int i = 0; i < skuTitles.size(); i++) {
            if (skuTitles.get(i).equals(title)) {
                return skuIds.get(i);
            }
        }
        return "";
    }

    /**
     * Displays the Subscription Dialog with the available purchase options
     *
     * @param view
     * @return the number of options shown
     */
    public int showSubscriptionDialog(View view) {
        Account2 user = getUserData();

        // Premium users get no dialog and a return of 0, except in debug mode, where purchases can
        // be simulated again.
        if (user.isPremium() && !isDebugMode()) {
            return 0;
        }
        // Only a warning; the dialog is still built without a connection.
        if (!isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "Internet connection unavailable.", Toast.LENGTH_SHORT).show();
        }
        // The subscription dialog is not available
        if (!billingHelper.supportsSubscriptions()) {
            // Checked before any option is built, so devices without subscription support never
            // see in-app options either.
            Toast.makeText(getApplicationContext(),
                    "Subscriptions not supported on your device yet. Sorry!", Toast.LENGTH_SHORT).show();
            return 0;
        }

        // Cleared on every call so an earlier dialog's choice and options cannot carry over into
        // this one.
        selectedSku = "";
        skuOptions.clear();

        if (billingHelper.supportsSubscriptions()) {
            // A title is offered when the user owns nothing, or when the user holds a subscription
            // and the title is a subscription other than a current auto-renewing one. For example,
            // a user owning auto-renewing "month_a" does not see month_a or "premium_single" but
            // does see "year_b". With auto-renew off, month_a is offered again. A user owning an
            // in-app product sees nothing, and disabled SKUs are always dropped.
            for (String title : skuTitles) {
                String sku = getSkuIdForTitle(title);
                // 0. Users without a sku display all enabled options
                // 1. The owned sku is hidden unless it is a subscription that does not auto renew
                // 2. Users with a sku display subscription skuOptions only if they are subscribed
                if (/* 0. */(user.getSku().equals("")) ||
                        (/* 1. */!(user.getSku().equals(sku) &&
                        ((!user.getType().equals("subs") || user.isAutoRenew())))
                        && /* 2. */((user.getType().equals("subs")
                        && getSkuType(sku).equals("subs")))))
                    if (isSkuEnabled(sku)) {
                        skuOptions.add(title);
                    }
            }
        }
        // Returns 0 without showing a dialog, so callers can tell that nothing could be offered.
        if (skuOptions.size() == 0) {
            Log.d(TAG, "No SKU Options available");
            return 0;
        }
        CharSequence[] optionsSequence = skuOptions.toArray(new CharSequence[skuOptions.size()]);
        // The title defaults to the subscriber text. Users without an access group get the
        // purchase text instead, or the renew text when they hold a subscription that does not
        // auto-renew.
        int message = DialogStrings.SUBSCRIPTION_AGREEMENT_SUBS;
        if (user.getAccess().equals("")) {
            message = DialogStrings.SUBSCRIPTION_AGREEMENT_GET;
            if (user.getType().equals("subs")) {
                if (!user.isAutoRenew()) {
                    message = DialogStrings.SUBSCRIPTION_AGREEMENT_RENEW;
                }
            }
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The first item is shown checked, but no click is delivered for it, so selectedSku stays
        // empty until the user taps an item. The positive branch of onClick then falls back to
        // option 0, which matches what was shown.
        alertDialogBuilder
                .setTitle(message)
                .setSingleChoiceItems(optionsSequence, 0, this)
                .setPositiveButton(DialogStrings.AGREEMENT_CONTINUE, this)
                .setNegativeButton(DialogStrings.AGREEMENT_DECLINE, this);
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        return skuOptions.size();
    }

    /**
     * Queries the inventory again when the purchase receiver gets a broadcast.
     */
    @Override
    public void onAccountChanged() {
        try {
            Log.d(TAG, "---   receivedBroadcast: ????");
            // Re-running the query lets the inventory listener update the stored user. Any
            // exception, including a null billingHelper after onDestroy, is only logged.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void addEnabledFlags(String[] skuEnabled) {
        // Each call appends, so all three SKU lists must be extended together and in the same
        // order to keep their indexes aligned.
        skuEnabledFlags.addAll(Arrays.asList(skuEnabled));
    }

    /**
     * Adds an array of Sku titles to enable sku selection
     *
     * @param skuTitleArray Array of Sku Titles
     */
    public void addSkuTitles(String[] skuTitleArray) {
        // Titles are matched to ids by position, so this list must stay aligned with skuIds.
        skuTitles.addAll(Arrays.asList(skuTitleArray));
    }

    /**
     * Adds an array of Sku Ids to enable sku queries
     *
     * @param skuIdArray Array of Sku Ids
     */
    public void addSkuIds(String[] skuIdArray) {
        // Ids are appended; titles and enabled flags are found at the same positions.
        skuIds.addAll(Arrays.asList(skuIdArray));
    }
    /*------------------------------------------------------------------*/
    /* Misc                                                             */
    /*------------------------------------------------------------------*/

    /**
     * Stores purchase information in the Activities user object
     *
     * @param purchase InAppBilling purchase record returned from a sku purchase.
     */
    public void recordPurchase(Purchase purchase) {
        Account2 user = getUserData();
        // Overwrites the user's purchase fields in memory only; callers save the row afterwards.
        user.setPurchaseDate(new Date(purchase.getPurchaseTime()));
        user.setSku(purchase.getSku());
        user.setOrderId("");
        // Reads the type stored before setType below replaces it with the purchase's type. The
        // order id is therefore kept only when the user already had a subscription.
        if (user.getType().equals("subs")) {
            user.setOrderId(purchase.getOrderId());
        }
        user.setType(purchase.getType());
        // The access group is the SKU's prefix, for example "year" for "year_pro", or empty for
        // other ids.
        user.setAccess(getSkuGroup(purchase.getSku()));
        user.setAutoRenew(purchase.isAutoRenewing());
        // The expiry is set to the time of recording, not derived from the purchase time.
        user.setExpiry(new Date());
    }

    /**
     * Forward onActivityResult to the billingHelper
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Results are offered to billingHelper first; only those it does not handle, or all of
            // them while it is null, reach the superclass.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Purchases the sku when the dialog option has been confirmed.
     *
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Taps on list items arrive as their index and store the title, not the SKU id. Button
        // codes are negative, so they fall through to the branches below.
        if (which >= 0 && which < skuOptions.size()) {
            // Purchase with the selected SKU option
            selectedSku = skuOptions.get(which);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            if (skuOptions.size() <= 0) {
                return;
            }
            // defaults to first option if not set
            if (TextUtils.isEmpty(selectedSku)) {
                // Matches the item that was shown checked when the dialog opened.
                selectedSku = skuOptions.get(0);
            }

            List<String> oldSkus = new ArrayList<String>();
            // Group and type come from the SKU id looked up by title. For example,
            // "premium_single" gives group "premium" and type "inapp", and "month_basic" gives
            // "month" and "subs".
            String selectedGroup = getSkuGroup(getSkuIdForTitle(selectedSku));
            String sku = getSkuIdForTitle(selectedSku);
            String selectedType = getSkuType(sku);

            // A previously purchased sku of another group is replaced.
            Account2 user = getUserData();
            // An owned SKU from a different group is passed on as the one being replaced. Owning
            // "month_a" and choosing "year_b" gives oldSkus [month_a]; choosing "month_c" leaves
            // the list empty.
            if (!user.getSku().equals("")) {
                if (!user.getAccess().equals(selectedGroup)) {
                    oldSkus.add(user.getSku());
                }
            }

            if (isDebugMode()) {
                Log.d(TAG, "--- ---------------------------------------------++");
                Log.d(TAG, "--- dialogSelected: " + selectedSku);
                Log.d(TAG, "--- oldSkus: " + oldSkus.toString());
                Log.d(TAG, "--- payload: " + payload);
                Log.d(TAG, "--- selectedType: " + selectedType);
                Log.d(TAG, "--- sku: " + getSkuIdForTitle(selectedSku));
                Log.d(TAG, "--- ---------------------------------------------==");
            }
            // Launch the subscription flow
            try {
                // This is strictly for Debugging purposes
                if (isDebugMode()) {
                    // Record a simulated purchase
                    user.setPurchaseDate(Account2.toCalendar(new java.util.Date()).getTime());
                    // Debug mode writes the purchase straight into the user row without the
                    // billing service. Subscriptions get a fixed order id and auto-renew, in-app
                    // products get neither, and listeners are notified at once.
                    user.setType(selectedType);
                    if (user.getType().equals("subs"))
                        user.setOrderId("GPA.999-999-999-9999");
                    user.setSku(sku);
                    user.setAccess(selectedGroup);
                    user.setAutoRenew((user.getType().equals("subs")));
                    user.save(DbHelper.getInstance());
                    Toast.makeText(getApplicationContext(),
                            selectedSku + " Subscription Purchased", Toast.LENGTH_LONG).show();
                    notifyListeners();
                } else {
                    // Request code 10001 identifies the flow whose result comes back through
                    // onActivityResult. purchaseListener receives the outcome, and payload holds
                    // the user's account id.
                    billingHelper.launchPurchaseFlow(this, getSkuIdForTitle(selectedSku), selectedType,
                            oldSkus, 10001, purchaseListener, payload);
                }
            } catch (Exception ex) {
                // Any exception here, including a null billingHelper, is reported to the user as a
                // failed launch.
                Log.w(TAG, "Error launching purchase flow");
                Toast.makeText(getApplicationContext(), "Error launching purchase flow. Try Again Later.",
                        Toast.LENGTH_LONG).show();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            //  Cancel - dismiss
        } else {
            Log.e(TAG, "Unknown button clicked in subscription dialog: " + which);
        }
    }
    /*------------------------------------------------------------------*/
    /* Misc                                                             */
    /*------------------------------------------------------------------*/

    /**
     * Loads the user data of the device account and starts the billing setup.<br>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseLocationActivity and BaseActivity run first, so the debug flag is already restored
        // when it is read for the helper's logging below.
        super.onCreate(savedInstanceState);

        AccountTable users = (AccountTable) DbHelper.getInstance().getDao(AccountTable.class.getName());

        // Load the user data of the device account from the db
        account = getDeviceAccount();
        // Without a device account, the lookup uses the placeholder name, so all such users share
        // one row.
        this.userData = users.findByAccountId(getAccountName());
        if (userData == null) userData = new Account2(getAccountName());
        // Saved right away so the row exists before any billing callback updates it.
        userData.save(DbHelper.getInstance());
        // getPublicKey is called during onCreate, so a subclass must be able to answer before its
        // own onCreate code runs. Setup then completes asynchronously through setupListener. The
        // receiver registered below is guarded against the second registration made on setup
        // success.
        billingHelper = new BillingClient(this, getPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        billingHelper.enableDebugLogging(isDebugMode(), TAG);
        // Generate the purchase payload.
        payload = getUserData().getAccountId();
        // start IAB process
        billingHelper.startSetup(setupListener);
        // Create receiver for products
        registerPurchaseReceiver();
    }

    /**
     * Cleans up and disposes of the BillingHelper object
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first so no broadcast reaches onAccountChanged after the helper is
        // disposed.
        unregisterPurchaseReceiver();
        // very important:
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception ex) {
                Log.w(TAG, "Error disposing of IabHelper object");
            }
            // Set to null even if dispose threw, so any later billing callback returns early.
            billingHelper = null;
        }
    }

    /**
     * Keeps the purchase receiver registered while paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The base onPause has already stopped location updates. Registering again here does
        // nothing while the receiver is already registered.
        registerPurchaseReceiver();
    }

    /**
     * Callback for the GET_ACCOUNTS permissions request
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 101 comes from getDeviceAccounts. A grant is only logged, and the cached
            // placeholder account remains until the activity is created again.
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "GET_ACCOUNTS permission granted");
                }
                break;
            }
            default: {
                // Other codes, such as the location permission request, go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    /**
     * Register receivers for broadcasts
     */
    @Override
    public void onResume() {
        super.onResume();
        // Repeated on every resume; the flag turns it into a no-op while the receiver is
        // registered.
        registerPurchaseReceiver();
    }

    /**
     * @param skuId Sku Id used to identify product purchase.
     * @return the group prefix of the sku, or an empty string
     */
    public String getSkuGroup(String skuId) {
        // Checked in this order, on prefixes only; for example "monthly" gives "month". Ids with
        // none of the prefixes give an empty group.
        if (skuId.startsWith("month")) return "month";
        if (skuId.startsWith("year")) return "year";
        if (skuId.startsWith("premium")) return "premium";
        return "";
    }

    /**
     * Returns InApp or Subscription based on the Sku Id
     *
     * @param skuId Sku Id used to identify product purchase.
     * @return "inapp" or "subs"
     */
    public String getSkuType(String skuId) {
        String result = "inapp";
        // Any id without "_single" counts as a subscription. For example, "month_basic" is "subs"
        // and "premium_single" is "inapp".
        if (skuId.contains("_single")) {
            result = "inapp";
        } else {
            result = "subs";
        }
        return result;
    }

    /**
     * Returns the sku display title
     *
     * @param skuId Sku Id used to identify product purchase.
     * @return Display title
     */
    public String getSkuTitle(String skuId) {
        // The reverse of getSkuIdForTitle, by index, so skuTitles must be at least as long as
        // skuIds.
        for (int i = 0; i < skuIds.size(); i++) {
            if (skuIds.get(i).equals(skuId)) {
                return skuTitles.get(i);
            }
        }
        return "";
    }

    /**
     * A purchase counts only when its account id equals the loaded user's account id. userData
     * must already be set, so this works only after onCreate.
     */
    boolean verifyPurchase(Purchase purchase) {
        // Does the purchase belong to the account
        return (purchase.getAccountId().equals(this.userData.getAccountId()));
    }
}
