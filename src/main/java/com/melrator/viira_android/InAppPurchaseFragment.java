/*
 * A fragment with no view that wraps the in-app billing helper. onCreate starts the helper's setup
 * and builds the purchase-finished listener, and the two buy methods launch a purchase flow for
 * their SKU only after setup has succeeded. A finished purchase is saved in the purchase database,
 * then the app state is updated or the user is sent on to register the purchase or to sync
 * registration or login, and the optional host callback is told. The host activity must pass
 * activity results through isFragmentRequestCode and handleParentActivityResult for a flow to
 * finish. consumeViiraPurchase queries the inventory and consumes one matching purchase.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melrator.inapppurchase.util.IabHelper;
import com.melrator.inapppurchase.util.IabResult;
import com.melrator.inapppurchase.util.Inventory;
import com.melrator.inapppurchase.util.Purchase;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.model.InAppPurchase;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

public class InAppPurchaseFragment extends Fragment {
	/**
	 * One request code per SKU is passed to launchPurchaseFlow, and isFragmentRequestCode
	 * recognises exactly these two.
	 */
	private final static int REQ_CODE_VIIRA_APP = 1;
	private final static int REQ_CODE_VIIRA_PRO = 2;
	static final String TAG = "Viira";
	
	private IabHelper m_IabHelper;
	/**
	 * Set only in the setup callback on success; until then both buy methods show a toast instead
	 * of launching a flow.
	 */
	private boolean m_iabHelperInitialized;
	private IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener;
	private IabHelper.OnConsumeFinishedListener m_consumeFinishedListener;
	private IabHelper.QueryInventoryFinishedListener m_queryInventoryFinishedListener;
	/**
	 * Optional host listener; every call site checks it for null first.
	 */
	private InAppPurchaseCallbackInterface m_purchaseCallback;
	/**
	 * These come from the application singleton when the fragment object is built, before onCreate
	 * runs.
	 */
	private ViiraStateManager m_stateManager = ViiraApp.getInstance().getStateManager();
	private SyncProperties m_syncProperties = ViiraApp.getInstance().getSyncProperties();
	private InAppPurchaseDBAdapter m_inAppPurchaseDbAdapter = ViiraApp.getInstance().getInAppPurchasesDBAdapter();

	/**
	 * The host implements this to hear when a purchase flow finishes its follow-up step, or when
	 * setup reports billing unavailable.
	 */
	public interface InAppPurchaseCallbackInterface {
		public void purchaseCompleted();
		public void billingUnavailable();
	}

	public void setPurchaseNotificationCallback(InAppPurchaseCallbackInterface purchaseCallback) {
		m_purchaseCallback = purchaseCallback;
	}

	// the Google Play public key is assembled from these two parts
	public static String helperFunc1() {
		// Returns the reversed literal; initializeInAppPayments puts it before func2's result.
		return (new StringBuilder("IBIIM").reverse().toString());
	}

	public static String func2() {
		return "YOUR_GOOGLE_PLAY_PUBLIC_KEY_BODY";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeInAppPayments();

		m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "onIabPurchaseFinished returned. Result Response: " + result.getResponse() + ". Message: " + result.getMessage());
				// Failures and null purchases are only logged; the host callback is not called in
				// these cases.
				if (result.isFailure()) {
					Log.d(TAG, "Error purchasing: " + result);
				} else if (purchase == null) {
					Log.d(TAG, "OnIabPurchaseFinishedListener returned null purchase!");
				} else {
					Log.d(TAG, "onIabPurchaseFinished returned with purchase. Purchase SKU: " + purchase.getSku());
					if (purchase.getSku().equals("viira_full_android")) {
						Log.d(TAG, "viira_full_android purchased.");

						// Record purchase in db
						InAppPurchase inAppPurchase = new InAppPurchase(purchase);
						// Product type 1 is stored for this SKU and type 2 for the pro SKU below.
						inAppPurchase.setViiraProductType(1);
						m_inAppPurchaseDbAdapter.addInAppPurchase(inAppPurchase);
						Log.d(TAG, "In-app purchase recorded in DB.");

						// Update the runtime state of the application
						m_stateManager.activateInAppPurchase();
						// onDestroy sets the listener field to null, so this check skips starting
						// activities once the fragment is destroyed; the register screen receives
						// the new record's id.
						if (m_purchaseFinishedListener != null) {
							Log.d(TAG, "Prompt user to register purchase");
							Intent intent = new Intent(getActivity(), RegisterPurchaseActivity.class);
							intent.putExtra("purchase_id", inAppPurchase.getId());
							getActivity().startActivity(intent);
							if (m_purchaseCallback != null) {
								m_purchaseCallback.purchaseCompleted();
							}
						}

					} else if (purchase.getSku().equals("viira_pro_android")) {
						Log.d(TAG, "viira_pro_android purchased.");
						
						InAppPurchase inAppPurchase = new InAppPurchase(purchase);
						inAppPurchase.setViiraProductType(2);
						m_inAppPurchaseDbAdapter.addInAppPurchase(inAppPurchase);
						
						// Sync activation needs a registered sync account; without one, only the
						// record is saved here and the user is sent to sync registration or login.
						if (m_syncProperties.isRegisteredForSync()) {
							
							// activate sync and present confirmation dialog
							m_stateManager.activateSyncSubscriptionForPurchase(inAppPurchase);
							if (m_purchaseFinishedListener != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
										.setTitle("Purchase Successful")
										.setMessage("The full version of Viira Pro has been activated successfully.")
										.setCancelable(true)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss(); // removes the dialog
														// The host callback runs only when the user
														// dismisses the confirmation, not when the purchase
														// returns.
														if (m_purchaseCallback != null) {
															m_purchaseCallback.purchaseCompleted();
														}
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						} else {
							
							// prompt user to register or log in to the sync service

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
									.setTitle("Sync Registration/Login Required")
									.setMessage("Your purchase was successful.\n\nTo activate the full version of Viira Pro you need to register or log in to the Viira Sync service first.")
									.setCancelable(true)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss(); // removes the dialog
													// Here too, the callback waits until OK has opened
													// the sync registration or login screen.
													Intent intent = new Intent(getActivity(), SyncRegistrationOrLogin.class);
													getActivity().startActivity(intent);
													if (m_purchaseCallback != null) {
														m_purchaseCallback.purchaseCompleted();
													}
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no view, the fragment exists only for its billing methods and listeners.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing releases the helper, and clearing the helper and listener makes the null
		// guards in the setup callback and purchase listener skip their work afterwards.
		if (m_IabHelper != null) {
			// clean up
			m_IabHelper.dispose();
		}
		m_IabHelper = null;
		m_purchaseFinishedListener = null;
	}


	public void buyViiraAppFromGooglePlay() {
		// Until setup succeeds this shows a toast instead of starting the flow;
		// buyViiraProFromGooglePlay has the same guard.
		if (!m_iabHelperInitialized) {
			Toast.makeText(getActivity(), R.string.inapp_helper_not_initialized, Toast.LENGTH_LONG).show();
		} else {
			m_IabHelper.launchPurchaseFlow(getActivity(), "viira_full_android", REQ_CODE_VIIRA_APP, m_purchaseFinishedListener);
		}
	}

	public void buyViiraProFromGooglePlay() {
		if (!m_iabHelperInitialized) {
			Toast.makeText(getActivity(), R.string.inapp_helper_not_initialized, Toast.LENGTH_LONG).show();
		} else {
			m_IabHelper.launchPurchaseFlow(getActivity(), "viira_pro_android", REQ_CODE_VIIRA_PRO , m_purchaseFinishedListener);
		}
	}
	
	private void initializeInAppPayments() {

		// The key is the two helper results joined in this order.
		String base64EncodedPublicKey = helperFunc1();
		base64EncodedPublicKey += func2();


		m_IabHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

		m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// These checks skip the result when onDestroy has already disposed the helper
				// before setup finished.
				if (m_IabHelper != null) {
					if (!result.isSuccess()) {
						// response 3: billing unavailable
						if (result.getResponse() == 3) {
							if (m_purchaseCallback != null) {
								m_purchaseCallback.billingUnavailable();
							}
						}
					} else {
						if (m_IabHelper != null) {
							m_iabHelperInitialized = true;
						}
					}
				}
			}
		});
	}

	public void consumeViiraPurchase() {
		
		// The listeners are rebuilt on each call. Consuming only logs and shows a short toast, and
		// it changes neither the stored purchase records nor the app state.
		m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result.isSuccess()) {
					Log.d(TAG, "Purchase consumed successfully.");
					Toast.makeText(getActivity(), "Purchase consumed: " + purchase.getSku(), Toast.LENGTH_SHORT).show();
				} else {
					// handle error
					Log.e(TAG, "Error consuming purchase. Response: " + result.getResponse() + "  Message: " + result.getMessage());
				}
			}
		};

		m_queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.d(TAG, "QueryInventoryFinishedListener returned failure! Response: " + result.getResponse() + "  Message: " + result.getMessage());
				} else if (inventory.hasPurchase("viira_full_android")) {
					Log.d(TAG, "User purchase of viira_full_android detected in inventory."); 
                    Purchase viiraAppPurchase = inventory.getPurchase("viira_full_android");
                    m_IabHelper.consumeAsync(viiraAppPurchase, m_consumeFinishedListener);
                } else if (inventory.hasPurchase("viira_pro_android")) {
					Log.d(TAG, "User purchase of viira_pro_android detected in inventory."); 
                    Purchase viiraProPurchase = inventory.getPurchase("viira_pro_android");
                    m_IabHelper.consumeAsync(viiraProPurchase, m_consumeFinishedListener);
                } else {
					Toast.makeText(getActivity(), "No Viira purchases detected", Toast.LENGTH_SHORT).show();
                }
			}
		};
		
		Log.d(TAG, "Querying inventory for purchased items.");
		// Requires finished helper setup, since this method does not check m_iabHelperInitialized
		// itself.
		m_IabHelper.queryInventoryAsync(m_queryInventoryFinishedListener);
	}

	public boolean isFragmentRequestCode(int requestCode) {
		// Lets the host tell this fragment's purchase results apart from its own activity results.
		return (requestCode == REQ_CODE_VIIRA_APP || requestCode == REQ_CODE_VIIRA_PRO);
	}

	public boolean handleParentActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to the billing helper, which completes the pending purchase flow and
		// returns whether it handled the result; the helper must still exist, not yet disposed by
		// onDestroy.
		return m_IabHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
