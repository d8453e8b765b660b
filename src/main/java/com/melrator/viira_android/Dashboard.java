/*
 * Runs the app's main hub screen: it picks a portrait or landscape layout, wires the dashboard
 * buttons and menu items to other activities, and keeps a status line and upgrade, renew and sync
 * buttons in line with the license and sync state. On a first launch, which it detects by a
 * missing preference key, it prepopulates the data model, stores the run date and starts a
 * background thread that sets up Play billing and queries the inventory. A purchase found there is
 * saved and then shown on the UI thread. On later launches it instead asks the app object for a
 * subscription status check. onCreate must run first, because onStart, onResume and the menu all
 * read the state manager, sync properties and settings adapter that it stores.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.inapppurchase.util.IabHelper;
import com.melrator.inapppurchase.util.IabResult;
import com.melrator.inapppurchase.util.Inventory;
import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.DataModelPrepopulator;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

import java.util.List;

public class Dashboard extends AbstractSyncNotifiableActivity implements View.OnClickListener
{
	static final String TAG = "Viira";
	private ViiraStateManager _stateManager;
	private TextView m_statusText; 
	private Button m_activateSyncBtn;
	private Button m_upgradeBtn;
	private Button m_upgradeViiraProBtn;
	private Button m_renewButton;
	private SettingsDBAdapter _settingsDbAdapter;
	private SyncProperties _syncProps;
    /**
     * Only the presence of this key is checked; its value, the date of the first run, is never
     * read here.
     */
    private static String PREFERENCE_FIRST_RUN = "FIRST_RUN";
	
    // Helper instance used for querying in-app purchase inventory.
	private IabHelper m_IabHelper;
    // Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener m_queryFinishedListener;
	// flag set to true when Activity is destroyed.
	private boolean m_activityDestroyed;
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // Only the layout is chosen by orientation here; the view lookups below are null-checked so
    // that a layout lacking a given button is tolerated.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    	this.setContentView(R.layout.dashboard_landscape);
    else
    	setContentView(R.layout.activity_dashboard);
    
	final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);    
    
    String appSharedPrefsFileName = this.getString(R.string.preferences_filename);
    SharedPreferences prefs = getSharedPreferences(appSharedPrefsFileName, Context.MODE_PRIVATE);
    if (prefs.contains(PREFERENCE_FIRST_RUN) == false) {
    	// The first run date is not set yet, this is a first run.
		
    	// prepopulate the model
    	DataModelPrepopulator prepopulator = new DataModelPrepopulator(DataModel.getInstance(this));
    	// Prepopulation runs on the main thread before the marker is written, so if it throws, no
    	// marker is saved and the next launch treats itself as a first run again.
    	prepopulator.prepopulateModel();
    	
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	prefEditor.putString(PREFERENCE_FIRST_RUN, new Date().toString());
    	// commit writes synchronously, so the first-run marker is stored before the billing query
    	// is even scheduled.
    	prefEditor.commit();

    	// Posting to a Handler defers starting the billing thread until after onCreate returns and
    	// the main looper reaches this message; the thread then keeps IabHelper setup off the UI
    	// thread.
    	Handler vHandler = new Handler();
    	vHandler.post(new Runnable() 
    	{
			@Override
			public void run() {
				// query in-app purchases off the main UI thread
				Thread vqueryInAppPurchaseThread = new Thread(new Runnable() 
				{
					public void run()
					{
						checkForInAppPurchases();
					}
		    	});
				vqueryInAppPurchaseThread.start();
			}
    	});
    }
    else {
    	// Later launches skip the inventory query and only ask the app object to check the
    	// subscription status.
    	ViiraApp.getInstance().performSubscriptionStatusCheck();
    }
    
    findViewById(R.id.button_contact_tasks).setOnClickListener(this);
    findViewById(R.id.button_email_tasks).setOnClickListener(this);
    
    View settingsButton = findViewById(R.id.button_settings);
    if (settingsButton != null) {
    	findViewById(R.id.button_settings).setOnClickListener(this);
    }
    
    m_activateSyncBtn = (Button)findViewById(R.id.activate_sync_button);
    m_upgradeBtn = (Button)findViewById(R.id.upgrade_button);
    m_upgradeViiraProBtn = (Button)findViewById(R.id.upgrade_viira_pro_button);
    m_renewButton = (Button)findViewById(R.id.renew_button);
    
    if (m_activateSyncBtn != null)
      m_activateSyncBtn.setOnClickListener(this);
    
    if (m_upgradeBtn != null)
      m_upgradeBtn.setOnClickListener(this);
    
    if (m_upgradeViiraProBtn != null)
    	m_upgradeViiraProBtn.setOnClickListener(this);
    
    if (m_renewButton != null)
        m_renewButton.setOnClickListener(this);
    
    m_statusText = (TextView)findViewById(R.id.version_status_field);
    
    _syncProps = ViiraApp.getInstance().getSyncProperties(); 
    _stateManager = ViiraApp.getInstance().getStateManager();
    _settingsDbAdapter = ViiraApp.getInstance().getSettingsDBAdapter();
    // The sync trial is checked before the app trial, so when both have expired the sync-oriented
    // message with its hide and disconnect extras wins. The reminder date is stored whenever
    // shouldRemindForUpgrade is true, even if neither trial has expired and no screen was opened.
    if (_stateManager.shouldRemindForUpgrade())
    {
    	if (_stateManager.isSyncFreeTrialExpired()) {
    	    Intent intent = new Intent(this, UpgradeActivity.class);
    	    intent.putExtra("UPGRADE_MESSAGE", "Your Viira Pro free trial has ended. Upgrade now and stay organized from wherever you are with Viira and the Viira Cloud Sync service!");
    	    // These flags are passed as the string "1" rather than as booleans, and
    	    // UpgradeActivity reads them under these exact keys.
    	    intent.putExtra("HIDE_VIIRA_APP_AREA", "1");
    	    intent.putExtra("SHOW_DISCONNECT_BUTTON", "1");
    	    startActivity(intent);
    	}
    	else if (_stateManager.isFreeTrialExpired()) {
    	    Intent intent = new Intent(this, UpgradeActivity.class);
    	    intent.putExtra("UPGRADE_MESSAGE", "The full functionality free period of Viira has ended. Upgrade now and stay organized with all the features that Viira has to offer!");
    	    startActivity(intent);
    	}    	
      _settingsDbAdapter.setLastUpgradeReminder(new Date());
    }
    
    // Auto sync is started on every creation of this activity, including a recreation after an
    // orientation change.
    ViiraApp.getInstance().startAutoSync();
  }
  
  @Override
  protected void onStart() {
	  super.onStart();
	  // This check runs each time the dashboard becomes visible; solicitFeedback stores the asked
	  // flag, which is what shouldSolicitFeedback can use to stop repeating the prompt.
	  if (_stateManager.shouldSolicitFeedback())
	  {
		  solicitFeedback ();
	  }
  }
  
  private void solicitFeedback()
  {
	  AlertDialog dlg = new AlertDialog.Builder(this)
						        .setTitle("Viira Review")
							.setMessage("Do you like what Viira can do? \n\nHelp us spread the word, write a review in Google Play and let others know!")
							.setPositiveButton("Write Review", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The market: URI opens the Play Store app;
										// queryIntentActivities reports whether any activity can
										// handle it, and if none can, the same intent is reused
										// with the web store URL.
										Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(marketUri);

										// fall back to the web store if no app handles the market link
										List<ResolveInfo> intents = getPackageManager().queryIntentActivities(intent, 0);
										if (intents!= null && intents.size()>0)
										{
											startActivity(intent);
										}
										else
										{
											Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id="
												+ getPackageName());
											intent.setData(webUri);
											startActivity(intent);
										}

										dialog.dismiss();
								}})
							.setNegativeButton("Dismiss", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
								}})
							.create();	
		
		  dlg.show();	
		  // The asked flag is stored as soon as the dialog is shown, whichever button the user
		  // later taps or if they tap none.
		  _settingsDbAdapter.setAppFeedbackAsked(true);
	  }
	  
  private void checkForInAppPurchases() 
  {
		// The billing public key is the concatenation of the two InAppPurchaseFragment results, in
		// this order.
		String base64EncodedPublicKey = InAppPurchaseFragment.helperFunc1();
		base64EncodedPublicKey += InAppPurchaseFragment.func2();

		// Both helper fields are assigned on the background thread that calls this method and are
		// then used from the billing callbacks.
		m_IabHelper = new IabHelper(this, base64EncodedPublicKey);
		m_IabHelper.enableDebugLogging(false);
		 
		// Only the "viira_full_android" item matters; a failed query or an inventory without that
		// purchase leaves the state unchanged and shows nothing.
		m_queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure() == false)
				{
					if (inv.hasPurchase("viira_full_android"))
					{
						processViiraPurchasedViaInApp();
					}
				}
			}
		};
		
        // Setup completes asynchronously; the inventory query runs only when setup succeeds and
        // the response code is not 3, and both other outcomes end silently.
        m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
                if (m_IabHelper == null || result.isSuccess() == false) 
                {
                	// Could not set up play store billing.
                }
                else if (result.getResponse() == 3)
                {
                    // Billing unavailable
                }	
                else
                {
                    m_IabHelper.queryInventoryAsync(m_queryFinishedListener);	
                }
            }
        });

  }
  
	/**
	 * With no status field in the current layout, nothing is updated. If sync is neither
	 * registered nor disconnected, only the activate button is shown and the other buttons keep
	 * their visibility. Otherwise all four buttons are hidden and at most one is revealed, in this
	 * priority: expired, expiring soon, subscription active, full version, free. For example, a
	 * full version with sync not activated, not disconnected and the sync trial running shows
	 * "Viira Pro trial" with the Pro upgrade button.
	 */
	private void updateVersionStatus()
	{
		if (m_statusText == null)
		  return;
		
		if (_stateManager.isRegisteredForSync() == false && _syncProps.isSyncDisconnected() == false) 
		{
			m_activateSyncBtn.setVisibility(View.VISIBLE);
			if (_stateManager.isFullVersionActivated())
			{
				m_statusText.setText("Full Version");
			}
			else
				m_statusText.setText("Viira Sync not activated!");
		}
		else
		{
			 m_upgradeViiraProBtn.setVisibility(View.GONE);
			 m_activateSyncBtn.setVisibility(View.GONE);
		     m_upgradeBtn.setVisibility(View.GONE);
		     m_renewButton.setVisibility(View.GONE);
		     
			// Expired takes priority over expiring soon, so both cases show the renew button but
			// with different text.
			if (_stateManager.isSyncSubscriptionExpired())
			{
				m_statusText.setText("Viira Pro expired!");
				m_renewButton.setVisibility(View.VISIBLE);
			}
			else if (_stateManager.isSyncSubscriptionExpiringSoon())
			{
				m_statusText.setText("Viira Pro - expires soon!");
				m_renewButton.setVisibility(View.VISIBLE);
			}
			else if (_stateManager.isSyncSubscriptionActivated())
			{
				m_statusText.setText("Full Version (Viira Pro)");
			}
			else if (_stateManager.isFullVersionActivated()) 
			{
				if (_stateManager.isSyncSubscriptionActivated() == false && _stateManager.isSyncDisconnected() == false && _stateManager.isSyncFreeTrialExpired() == false)
				{
					m_statusText.setText("Viira Pro trial");
					m_upgradeViiraProBtn.setVisibility(View.VISIBLE);
				}
				else
					m_statusText.setText("Full Version");
			}
			else
			{
				m_upgradeBtn.setVisibility(View.VISIBLE);
				// Without a full version, the upgrade button is always shown, and the label only
				// tells whether the free trial is still running.
				if (_stateManager.isFreeTrialExpired() == false)
					m_statusText.setText("Free Trial");
				else
					m_statusText.setText("Free Version");
			}
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		// setContentView replaces the whole view tree, so every listener and view field set in
		// onCreate points at discarded views until they are rebound below.
		super.onConfigurationChanged(newConfig);
	
		// Orientations other than landscape and portrait keep the current layout, but the views
		// are still rebound and the status refreshed.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setContentView(R.layout.dashboard_landscape);
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			this.setContentView(R.layout.activity_dashboard);
	    
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);     

		// The new layout's views take the listeners and fields that onCreate gave the old ones
		for (int buttonId : new int[] { R.id.button_contact_tasks, R.id.button_email_tasks, R.id.button_settings,
				R.id.activate_sync_button, R.id.upgrade_button, R.id.upgrade_viira_pro_button, R.id.renew_button }) {
			if (findViewById(buttonId) != null)
				findViewById(buttonId).setOnClickListener(this);
		}
		m_activateSyncBtn = (Button)findViewById(R.id.activate_sync_button);
		m_upgradeBtn = (Button)findViewById(R.id.upgrade_button);
		m_upgradeViiraProBtn = (Button)findViewById(R.id.upgrade_viira_pro_button);
		m_renewButton = (Button)findViewById(R.id.renew_button);
		m_statusText = (TextView)findViewById(R.id.version_status_field);
		// The status is refreshed here because onResume does not run for a configuration change
		// handled in place.
		updateVersionStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class runs first for every item, and this method returns false even after
		// handling one.
		super.onOptionsItemSelected(item);
		Intent intent = null;
		switch(item.getItemId()) 
		{
			case R.id.menu_settings:
				startSettingsView();
				break;
			case R.id.menu_contact_support:
				Util.sendSupportEmail(Dashboard.this);
				break;
			case R.id.menu_activate_sync:
				intent = new Intent(this, SyncRegistrationOrLogin.class);
				startActivity(intent);
				break;
			case R.id.menu_activate:
				intent = new Intent(this, ActivateFullVersion.class);
				startActivity(intent);
				break;	
			case R.id.menu_upgrade:
				startActivity(new Intent(this, UpgradeActivity.class));
				break;		
			case R.id.menu_cloud_sync_info:
				startActivity(new Intent(this, CloudSyncInfoActivity.class));
				break;				
			case R.id.menu_view_log:
				startActivity(new Intent(this, ViewLogActivity.class));
				break;
            case R.id.menu_item_search:
                startActivity(new Intent(this, Search.class));
                break;
            case R.id.menu_item_sign_up:
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gtd-app.example/gtdandroid/"));			            
    			startActivity(browserIntent);            			
            	break;
		}
		return false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on every resume shows the new status after the user returns from the upgrade,
		// renewal, activation or sync screens.
		updateVersionStatus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_activityDestroyed = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_dashboard, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		//Don't offer activation if viira sync is already active
		menu.findItem(R.id.menu_activate_sync).setVisible(!_syncProps.isRegisteredForSync());
		menu.findItem(R.id.menu_cloud_sync_info).setVisible(_syncProps.isRegisteredForSync());
		// Activate and Upgrade stay visible unless both the full version and the sync subscription
		// are activated.
		menu.findItem(R.id.menu_activate).setVisible(!_stateManager.isFullVersionActivated() || !_stateManager.isSyncSubscriptionActivated());
		menu.findItem(R.id.menu_upgrade).setVisible(!_stateManager.isFullVersionActivated() || !_stateManager.isSyncSubscriptionActivated());
		return super.onPrepareOptionsMenu(menu);
	}	

	public void startProjectView(View v) 
	{
		Intent intent = new Intent(this, ProjectsView.class);
        startActivity(intent);		               
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	   }
	
	public void startContextView(View v) 
	{
		Intent intent = new Intent(this, ContextsView.class);
		startActivity(intent);		               
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void startDayView(View v) 
	{
		Intent intent = new Intent(this, DayView.class);
		startActivity(intent);		               
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void startInBasket(View v) 
	{
		Intent intent = new Intent(this, InBasket.class);
		startActivity(intent);		               
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}
	
	public void startSearch(View v)
	{
	    startActivity(new Intent(this, Search.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void startNextActionsView(View v)
	{
		startActivity(new Intent(this, NextActionsView.class));
	    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

    private void startSettingsView() {
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }	

    /**
     * Overrides the base-class hook by returning the id of the sync action item in this activity's
     * menu.
     */
    @Override
    protected int getSyncMenuItemId() {
      return R.id.action_sync;
    }

	/**
	 * One listener serves all dashboard buttons; only the task and settings screens get the
	 * slide-in animation.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.button_email_tasks:
				startActivity(new Intent(Dashboard.this, EmailTasks.class));
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				break;
			case R.id.button_contact_tasks:
				startActivity(new Intent(Dashboard.this, ContactTasks.class));
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				break;
			case R.id.button_settings:
		        startSettingsView();
				break;
			case R.id.renew_button:
				startActivity(new Intent(this, RenewSubscriptionActivity.class));
				break;
			case R.id.upgrade_button:
				startActivity(new Intent(this, UpgradeActivity.class));
				break;
			case R.id.upgrade_viira_pro_button:
				// Opens the same upgrade screen as the plain upgrade button, but with the Pro-only
				// extras used by the expired-sync-trial reminder and without a message.
				Intent intent = new Intent(this, UpgradeActivity.class);
				intent.putExtra("SHOW_DISCONNECT_BUTTON", "1");
				intent.putExtra("HIDE_VIIRA_APP_AREA", "1");
				startActivity(intent);
				break;			
			case R.id.activate_sync_button:
				startActivity(new Intent(this, SyncRegistrationOrLogin.class));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Called from the inventory callback, possibly off the main thread, so the flag is saved and
	 * the state reloaded before any UI work. The UI work is then posted to the main thread and
	 * skipped if the activity has been destroyed.
	 */
	public void processViiraPurchasedViaInApp()
	{
		ViiraApp.getInstance().getSettingsDBAdapter().setFullVersionInApp(true);
		_stateManager.loadState();
		
		this.runOnUiThread (new Runnable() 
		{
		     public void run() 
		     {
		    	 if (!m_activityDestroyed)
		    	 {
		    		 updateVersionStatus();
		    		 Toast.makeText(Dashboard.this, "Full version of Viira (app only) activated", Toast.LENGTH_SHORT).show();		    		 
		    	 }
		     }
		});	
	}	

}
