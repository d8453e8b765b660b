/*
 * Checks how the trial, free and full versions limit what can be created, and the paths that
 * upgrade or activate the app. These include the limit dialog, store purchases that end unpaid or
 * paid, email registration of a paid purchase, and refused licence keys, activation codes and an
 * expired subscription. AsyncTask bodies run inline on the calling thread, so background results
 * are in place by the next assertion. state is the app's own state manager. After changing
 * settings directly, the tests call loadState so that its decisions read the change.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrator.inapppurchase.util.IabHelper;
import com.melrator.inapppurchase.util.IabResult;
import com.melrator.inapppurchase.util.Purchase;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.InAppPurchase;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncProperties;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndActivationTest {

    private Activity dashboard;
    private ViiraStateManager state;

    @Before
    public void startTheApp() throws Exception {
        standIn();
        // Runnable::run runs each AsyncTask body at once on the calling thread instead of on a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dashboard = startApp();
        state = app().getStateManager();
    }

    @After
    public void stopAutoSync() {
        // Automatic sync is stopped after each test so that no sync is left running into the next
        // one.
        app().stopAutoSync();
    }

    private static String message() {
        // Message text of the dialog shown last.
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void trialAndFreeVersionLimitWhatCanBeCreated() {
        // The first run made 3 projects and 3 contexts; the trial allows 6 of each, the free version 4
        for (int i = 0; i < 3; i++) {
            // Each round checks before adding. The counts go 3, 4, 5 and are below the trial's 6
            // each time, and after the third round both reach 6 and creation is refused.
            assertTrue(state.canCreateNewProject());
            assertTrue(state.canCreateNewContext());
            model().addNewProject("Project " + i);
            model().addNewContext(new Context_Viira("Context " + i));
        }
        assertFalse(state.canCreateNewProject());
        assertFalse(state.canCreateNewContext());
        // The loop runs on the task count rather than a fixed number, so it fills up to
        // FREE_TRIAL_MAX_TASKS whatever tasks already exist.
        while (model().getTasks().size() < ViiraStateManager.FREE_TRIAL_MAX_TASKS) {
            assertTrue(state.canCreateNewTask());
            task("Task");
        }
        assertFalse(state.canCreateNewTask());

        // An expiry set to yesterday and a reload put the app into the free version.
        app().getSettingsDBAdapter().setFreeTrialExpiry(new Date().addDays(-1));
        state.loadState();
        assertTrue(state.isFreeVersion());
        // The six projects are over the free limit of 4. Two deletes leave 4, still refused, and
        // the third leaves 3, which is allowed.
        model().deleteProject(model().getProjects().get(0), false);
        model().deleteProject(model().getProjects().get(0), false);
        assertFalse(state.canCreateNewProject());
        model().deleteProject(model().getProjects().get(0), false);
        assertTrue(state.canCreateNewProject());
        // Deletes down to exactly FREE_VERSION_MAX_TASKS, where creation is refused. One more
        // delete brings the count below the limit and allows it.
        while (model().getTasks().size() > ViiraStateManager.FREE_VERSION_MAX_TASKS) {
            model().deleteTask(model().getTasks().get(0));
        }
        assertFalse(state.canCreateNewTask());
        model().deleteTask(model().getTasks().get(0));
        assertTrue(state.canCreateNewTask());

        // With the full version stored and loaded, adding "Unlimited" makes 4 projects, the free
        // limit, yet creation is still allowed.
        app().getSettingsDBAdapter().setFullVersionInApp(true);
        state.loadState();
        model().addNewProject("Unlimited");
        assertTrue(state.canCreateNewProject());
    }

    @Test
    public void pastTheLimitCreatingShowsLimitReachedAndCreatesNothing() throws Exception {
        // 3 existing projects plus these 3 make 6, the trial limit, so the menu item shows the
        // limit dialog instead of the new-project screen.
        for (int i = 0; i < 3; i++) {
            model().addNewProject("Project " + i);
        }
        Activity projects = open(dashboard, "Projects");
        menu(projects, R.id.new_project);
        assertEquals("Limit Reached", shadowOf(dialog()).getTitle().toString());
        assertTrue(message().contains("projects in the free trial of Viira (6)"));
        // Confirming the limit dialog starts UpgradeActivity.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(projects).getNextStartedActivity().getComponent().getClassName());

        // Switches to the free version and fills tasks up to its limit, which the message below
        // gives as 40.
        app().getSettingsDBAdapter().setFreeTrialExpiry(new Date().addDays(-1));
        state.loadState();
        while (model().getTasks().size() < ViiraStateManager.FREE_VERSION_MAX_TASKS) {
            task("Task");
        }
        int tasks = model().getTasks().size();
        Activity inBasket = open(dashboard, "In-Basket");
        // Quick add past the limit shows the task limit message, and the task count stays as it
        // was.
        type(inBasket, R.id.quick_add_edit_field, "One task too many");
        inBasket.findViewById(R.id.quick_add_button).performClick();
        assertTrue(message().contains("tasks in the free version of Viira (40)"));
        assertEquals(tasks, model().getTasks().size());
    }

    @Test
    public void googlePlayPurchasesEndUnpaidAndRecordNothing() throws Exception {
        // Both store purchase buttons end without payment under test: no purchase is stored, the
        // full version stays off and the upgrade screen stays open.
        menu(dashboard, R.id.menu_upgrade);
        Activity upgrade = next(dashboard);
        tap(upgrade, "Buy Viira From Google Play");
        tap(upgrade, "Buy Viira Pro From Google Play");
        assertTrue(app().getInAppPurchasesDBAdapter().getAll().isEmpty());
        assertFalse(state.isFullVersionActivated());
        assertFalse(upgrade.isFinishing());

        // The online button opens the register URL in a browser intent.
        tap(upgrade, "Buy Viira Online");
        assertEquals(URLS.BUY_VIIRA_APP_REGISTER_URL, shadowOf(upgrade).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPaidPurchaseIsRegisteredByEmail() throws Exception {
        menu(dashboard, R.id.menu_upgrade);
        Activity upgrade = next(dashboard);
        // Only here, in a test, does the store answer paid
        Field listener = InAppPurchaseFragment.class.getDeclaredField("m_purchaseFinishedListener");
        // Reflection reaches the upgrade fragment's private purchase listener, found by the tag
        // "inappfragment". It is called with an OK result and an app-only purchase, as the store
        // would call it after payment.
        listener.setAccessible(true);
        ((IabHelper.OnIabPurchaseFinishedListener) listener.get(upgrade.getFragmentManager().findFragmentByTag("inappfragment")))
                .onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Paid."),
                        new Purchase(InAppPurchase.SKU_VIIRA_APP_ONLY, "GPA.1234", System.currentTimeMillis()));
        // A paid result activates the full version at once, closes the upgrade screen and opens
        // the registration screen.
        assertTrue(state.isFullVersionActivated());
        assertTrue(upgrade.isFinishing());
        Activity register = next(upgrade);
        TextView error = (TextView) register.findViewById(R.id.email_error_msg);

        // An empty address and then one without an @ each show their own message in the same error
        // view.
        tap(register, "Register");
        assertEquals("Please enter your email address!", error.getText().toString());
        type(register, R.id.email_address_edit, "buyer at example");
        tap(register, "Register");
        assertEquals("The email address you have entered appears to be invalid.", error.getText().toString());

        type(register, R.id.email_address_edit, "buyer@example.com");
        tap(register, "Register");
        // A valid address hides the error view, shows the success dialog and stores the email on
        // the purchase, marked committed.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Registration Success", shadowOf(dialog()).getTitle().toString());
        InAppPurchase purchase = app().getInAppPurchasesDBAdapter().getAll().get(0);
        assertEquals("buyer@example.com", purchase.getEmail());
        assertTrue(purchase.getCommitted());
    }

    @Test
    public void aWrongLicenceKeyIsRefused() throws Exception {
        menu(dashboard, R.id.menu_activate);
        Activity activate = next(dashboard);
        tap(activate, "Activate Viira");
        // The tab host runs its tabs' activities; under Robolectric the manual tab is started as such
        assertEquals(ActivateViiraApp.class.getName(), shadowOf(activate).getNextStartedActivity().getComponent().getClassName());
        // Started directly with an explicit intent, because the tab host's activity is not run.
        Activity manual = start(ManualActivation.class, new Intent(app(), ManualActivation.class));
        tap(manual, "Activate");
        // An empty email is checked before the key.
        assertEquals("Please enter your email address", message());

        type(manual, R.id.editEmail, "buyer@example.com");
        // A ten-letter key is refused: nothing is activated, no key is stored and the status line
        // still reads free version.
        type(manual, R.id.licenseKey, "ABCDEFGHIJ");
        tap(manual, "Activate");
        assertEquals("Invalid Licese Key", shadowOf(dialog()).getTitle().toString());
        assertFalse(state.isFullVersionActivated());
        assertNull(app().getSettingsDBAdapter().getLicenseKey());
        assertEquals(manual.getString(R.string.activation_status_free_version),
                ((TextView) manual.findViewById(R.id.activation_status)).getText().toString());
    }

    @Test
    public void aWrongOrEmptyProCodeIsRefused() throws Exception {
        menu(dashboard, R.id.menu_activate);
        Activity activate = next(dashboard);
        Activity pro = open(activate, "Activate Viira Pro");
        // Without a sync account the manual button is disabled and a login-required warning is
        // shown.
        assertFalse(pro.findViewById(R.id.activate_manually_btn).isEnabled());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.warning_sync_service_login_required).getVisibility());

        // A stored sync username and the registered flag enable code entry once the tab is opened
        // again.
        app().getSyncProperties().setSyncUsername("buyer@example.com");
        state.setRegisteredForSync(true);
        pro = open(activate, "Activate Viira Pro");
        tap(pro, "Activate With Code");
        // An empty code and a malformed one get different dialog titles. Neither activates the
        // subscription or stores a code.
        assertEquals("Invalid Code", shadowOf(dialog()).getTitle().toString());
        type(pro, R.id.activation_code_edit_text, "NOT-A-CODE");
        tap(pro, "Activate With Code");
        assertEquals("Invalid Activation Code", shadowOf(dialog()).getTitle().toString());
        assertFalse(state.isSyncSubscriptionActivated());
        assertNull(app().getSyncProperties().getSyncSubscriptionCode());
    }

    @Test
    public void anExpiredSubscriptionLeadsToRenewal() throws Exception {
        SyncProperties props = app().getSyncProperties();
        props.setSyncUsername("buyer@example.com");
        props.setRegisteredForSync(true);
        props.setRecurringSubscriptionStatus(SyncProperties.SUBSCRIPTION_STATUS_EXPIRED);
        // The expired status is stored and loaded before a new Dashboard starts, so its status
        // line reads it.
        state.loadState();
        Activity dashboard = startApp();
        assertEquals("Viira Pro expired!", ((TextView) dashboard.findViewById(R.id.version_status_field)).getText().toString());
        Activity renew = open(dashboard, "Renew");
        assertEquals("Your Viira Pro subscription has expired!",
                ((TextView) renew.findViewById(R.id.warning_message_text_view)).getText().toString());

        // The store button records no purchase.
        tap(renew, "Buy From Google Play");
        assertTrue(app().getInAppPurchasesDBAdapter().getAll().isEmpty());
        tap(renew, "Renew Online");
        // The renewal URL carries the user's email as a query parameter, with @ encoded as %40.
        assertEquals(URLS.UPGRADE_URL + "?email=buyer%40example.com", shadowOf(renew).getNextStartedActivity().getDataString());
        tap(renew, "Activate Renewal");
        assertEquals(ActivateViiraPro.class.getName(), shadowOf(renew).getNextStartedActivity().getComponent().getClassName());
    }
}
