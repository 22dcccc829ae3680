/*
 * A settings screen for the main activity that shows account, network and version status as
 * preference summaries and turns preference clicks into subscription and debug-cancel dialogs.
 * onCreate loads the preference hierarchy, stores the host in the activity field and registers
 * with it through addListener. onNotify rebuilds every summary through updateSummaries, and
 * onViewCreated calls the activity's notifyListeners once the view exists. onCreateView hides the
 * add-marker button and sets up the action bar, and onPause shows the button again. Every callback
 * after onCreate reads the activity field, so onCreate must run first.
 */
package org.dorrivo.hunter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Date;

import org.dorrivo.relichunter.R;

import app.ui.BaseActivity;
import app.account.Account2;
import app.db.DbHelper;
import org.dorrivo.hunter.ui.BackStackFragment;

public class SettingsFragment extends PreferenceFragment
	implements BackStackFragment, BaseActivity.Listener
{
	/**
	 * Set in onCreate and read by every later callback. It is null until onCreate has run.
	 */
	public MainActivity activity;
		
	/**
	 * Returns null when the key has no stored value, because null is passed as the default.
	 */
	public static String getPreferenceValue(Context context, String preference)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preference, null);
	}
	
	private void updateSummaries()
	{
		// getString and findPreference need an attached activity, so a notification that arrives
		// after detaching does nothing.
		if (getActivity() == null)
			return;
		
		Preference pCancel = findPreference("app.debug.cancel");
		PreferenceCategory pCat = (PreferenceCategory)findPreference("app.account.preference");		
 		Preference pNetwork = findPreference("app.internet");
 		Preference pAccess = findPreference("app.access");
 		Preference pVersion = findPreference("app.version");
 		Preference pAccount = findPreference("app.account");
 		
 		Account2 account = activity.getUserData();

 		// The text grows line by line and is applied once at the end. In debug mode the first line
 		// gains the internal id, for example "Account: X [ID: 7]".
 		String text = getString(R.string.account) + ": " + account.getAccountId();
 		if (activity.isDebugMode())
 			text += " ["+getString(R.string.acc_id) +": "+ account.getId() +"]";
 		
 		if (activity.isNetworkConnected()) {
 			pNetwork.setIcon(R.mipmap.ic_online);
 			pNetwork.setSummary(R.string.online);
 		} else {
 			pNetwork.setIcon(R.mipmap.ic_offline);
 			pNetwork.setSummary(R.string.offline);
 			// When offline, the access entry is disabled, so its click cannot open the
 			// subscription dialog.
 			pAccess.setEnabled(false);
 		}
 	
 		// With a subscription, the SKU title is appended, and renewal details are added only when
 		// a renewal date can be computed.
 		if (activity.hasActiveSubscription()) {
 			
 			String sku = account.getSku();
 			
 			
 			text += "\n" + activity.getSkuTitle(sku);
 			 	
	 		Date renewalDate = account.computeRenewalDate();
	 		
	 		if (renewalDate != null)
	 		{
				java.text.DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(activity);
	 			
	 			if (!account.isExpired())
	 			{
					// An order id and a "change" hint appear only for type "subs". The expiry date
					// is shown for any unexpired plan.
					if (account.getType().equals("subs"))
			 			text += "\n" + getString(R.string.order_id) + ": " + account.getOrderId();

					text += "\n" + getString(R.string.expiry) + ": " + dtFormat.format(renewalDate);
	 				
					if (account.getType().equals("subs"))
						text += "\n" + getString(R.string.click_to_change);
	 			}
	 			else {
	 				
	 				// An expired plan shows its end date and a subscribe hint, and the debug
	 				// cancel entry is dropped from its category.
	 				text += "\n" + getString(R.string.expired) + ": " + dtFormat.format(renewalDate) + "\n" + getString(R.string.click_to_subscribe); 
	 						
	 				
	 				// findPreference returns null once onCreateView has removed the entry outside
	 				// debug mode, hence the check.
	 				if (pCancel != null)
		 				pCat.removePreference(pCancel);
	 			}
	 		}
 		
 			// The title changes for any subscription, with or without a renewal date.
 			pAccess.setTitle(getString(R.string.registration_details));
	 		
	 		if (pCancel != null)
	 			pCancel.setEnabled(true);
	 		
 		} else { 
 			// With no subscription, only the subscribe hint is added, and the cancel entry is
 			// removed.
 			text += "\n" + activity.getString(R.string.click_to_subscribe);
 			
 			if (pCancel != null)
  				pCat.removePreference(pCancel);
  		}
 		
 		pAccess.setSummary(text);
 		pVersion.setSummary(getString(R.string.version) +": "+ activity.getVersion() + "\n" + getString(R.string.copyright));
 		pAccess.setDefaultValue(account.getAccess());
	}	
	
	@Override
	public void onNotify(BaseActivity activity) {
		updateSummaries();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before any findPreference call, which finds nothing until the hierarchy is
		// loaded.
		addPreferencesFromResource(R.xml.preferences);
		setHasOptionsMenu(true);
		
		// The host must be a MainActivity. Registering as a listener, until onDestroy, lets
		// onAccountChanged refresh the summaries.
		activity = ((MainActivity)getActivity());
		activity.addListener(this);
	}

	@Override
	public void onDestroy() {
		// Unregisters before super so the activity stops calling back into a destroyed fragment.
		activity.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Without a view from super, none of the setup below is done.
		if (view == null) return null;

		// Stop click events from filtering to underlying views.
		view.setClickable(true);
		
		// Try and hide button.
		activity.getAddMarkerButton().hide();
		
		// While this screen is visible, the action bar shows up-navigation and the settings title.
		androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			
			actionBar.setTitle(getString(R.string.settings));
			
			actionBar.show();
		}
		
		// Set onPreferenceClick Listeners for preferences
		Preference pCancel = findPreference("app.debug.cancel");

		if (pCancel != null)
		{
			// In debug mode a click asks for confirmation. Outside debug mode the entry is
			// removed, so updateSummaries later finds it null.
			if (activity.isDebugMode())
			{
				pCancel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
					@Override
					public boolean onPreferenceClick(Preference preference) {
		
						new AlertDialog.Builder(activity)
					    .setTitle("Cancel Subscription")
					    .setMessage("Do you really want to cancel your subscription?")
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		
					        @Override
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	// Calls resetIfEmpty on the account, then saves that same account
					        	// object and notifies the activity's listeners so the summaries
					        	// are rebuilt.
					        	activity.getUserData().resetIfEmpty();
					        	
								Account2 account = activity.getUserData();
		
								account.save(DbHelper.getInstance());
								activity.notifyListeners();
								
								Toast.makeText(activity, "Debug: Your Registration has been cancelled.", Toast.LENGTH_SHORT).show();
								
					        }})
					    .setNegativeButton(android.R.string.no, null).show();
						
					// Returning false leaves the click unconsumed, so default preference handling
					// still runs.
					return false;
					}
				});
			}
			else {
				PreferenceCategory pCat = (PreferenceCategory)findPreference("app.account.preference");
				pCat.removePreference(pCancel);
			}
		}
		
		Preference pAccess = findPreference("app.access");
		pAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Account2 account = activity.getUserData();
				
				// Unsubscribed users, and any user in debug mode, get the subscription dialog.
				// Subscribed users outside debug mode get nothing.
				if (!account.isSubscribed() || activity.isDebugMode())
					activity.showSubscriptionDialog(view);
					
				return false;
			}
		});
		
		Preference pVersion = findPreference("app.version");
		pVersion.setSummary(getString(R.string.version) +": "+ activity.getVersion());
		pAccess.setDefaultValue(activity.getVersion());
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Restore button, in case no OnViewCreated is called.
		activity.getAddMarkerButton().show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the preference views exist, so the refresh it triggers can fill in every
		// summary.
		activity.notifyListeners();
	}
}
