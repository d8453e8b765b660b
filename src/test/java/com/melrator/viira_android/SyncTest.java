/*
 * Exercises cloud sync end to end. It covers registering and logging in to an account, the
 * trickle-log entries queued for upload, and syncing between this app and a second device on its
 * own database. It also covers a network failure, automatic sync, logging in again after a
 * password change, subscription checks and disconnecting. Each test gets its own email address
 * from a counter shared by the class, so accounts registered by earlier tests do not clash.
 * AsyncTask bodies run inline and automatic sync starts off, so the only syncs are the ones a test
 * starts. syncFrom waits for the sync thread and then idles the main looper before any assertion
 * reads the outcome.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract.Instances;
import android.view.View;
import android.widget.TextView;

import com.melrator.viira_android.db.DB2;
import com.melrator.viira_android.db.InAppPurchaseDBAdapter;
import com.melrator.viira_android.db.SettingsDBAdapter;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskEmailAttachment;
import com.melrator.viira_android.model.TimeOfDay;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.sync.SyncProperties;
import com.melrator.viira_android.sync.SyncServiceActivator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Static, so the counter lasts across test instances and gives user1@..., user2@... in turn.
     */
    private static final AtomicInteger accounts = new AtomicInteger();
    private final String email = "user" + accounts.incrementAndGet() + "@example.com";

    @Before
    public void setUp() throws Exception {
        standIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Off by default; only the auto-sync test turns it on.
        autoSync(false);
    }

    @After
    public void stopAutoSync() {
        app().stopAutoSync();
    }

    private static void autoSync(boolean on) {
        // Writes the shared preference that switches automatic sync. commit writes it before
        // returning.
        app().getSharedPreferences(app().getString(R.string.preferences_filename), 0).edit()
                .putBoolean(app().getString(R.string.preferences_sync_automatically), on).commit();
    }

    private static String error(Activity screen, int errorId) {
        TextView error = (TextView) screen.findViewById(errorId);
        // A hidden error view gives null, so null means no error is shown.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static Activity register(Activity dashboard, String email, String password) throws Exception {
        // Leaves the outcome on screen, either a dialog or an error text, for the caller to check.
        Activity screen = open(dashboard, "Activate Sync");
        type(screen, R.id.email_address_edit, email);
        type(screen, R.id.enterPassword, password);
        tap(screen, "Register");
        return screen;
    }

    /** Starts the app and registers this test's account from the Dashboard. */
    private Activity registeredApp() throws Exception {
        Activity dashboard = startApp();
        register(dashboard, email, "secret");
        // Dismisses the success dialog that registration shows.
        press(AlertDialog.BUTTON_POSITIVE);
        return dashboard;
    }

    @Test
    public void registeringStoresTheAccountAndQueuesTheModel() throws Exception {
        Activity dashboard = startApp();
        Activity screen = register(dashboard, email, "secret");
        assertEquals("Registration Successful", shadowOf(dialog()).getTitle());
        SyncProperties props = app().getSyncProperties();
        assertTrue(props.isRegisteredForSync());
        assertEquals(email, props.getSyncUsername());
        // The password is stored only as its MD5 hash.
        assertEquals(Util.md5("secret"), props.getSyncPasswordHash());
        assertNotNull(props.getClientToken());
        int objects = model().getProjects().size() + model().getContexts().size() + model().getTasks().size();
        // Registration queues one outstanding trickle for each project, context and task, so the
        // first sync uploads the whole model.
        assertEquals(objects, model().getTrickleLogDBAdapter().getOutstandingTrickles().size());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registrationRefusesATakenEmailAnInvalidEmailAndAnEmptyPassword() throws Exception {
        Activity dashboard = registeredApp();

        // The already registered address gets the in-use message, and an address that is not an
        // email and a blank password are each refused in turn. The stored username is still the
        // first one.
        Activity screen = register(dashboard, email, "other");
        assertEquals("This email address is already in use.", error(screen, R.id.syncRegErrorMessage));
        screen = register(dashboard, "not an email", "secret");
        assertEquals(screen.getString(R.string.sync_error_invalid_email), error(screen, R.id.syncRegErrorMessage));
        screen = register(dashboard, "new" + email, " ");
        assertEquals("Please enter a password.", error(screen, R.id.syncRegErrorMessage));
        assertEquals(email, app().getSyncProperties().getSyncUsername());
    }

    /** Another device with the app, on a database of its own: the development database, DB2. */
    private static class OtherDevice {
        /**
         * The model gets its DB2 handler before initialize, so it is built on that database.
         */
        final DataModel model = new DataModel();
        final SyncController sync;
        final SyncServiceActivator activator;

        OtherDevice() {
            DB2 db = new DB2(app());
            model.setSQLOpenHandler(db);
            model.initialize();
            SyncProperties props = new SyncProperties(db);
            InAppPurchaseDBAdapter purchases = new InAppPurchaseDBAdapter(db);
            // The state manager and activator read DB2's settings, sync properties and purchases,
            // not the app's.
            activator = new SyncServiceActivator(props, new ViiraStateManager(model, new SettingsDBAdapter(db), props, purchases), purchases);
            sync = new SyncController(model, props, null);
        }

        void register(String email) {
            // Registration must succeed. The model then has syncing enabled and is queued whole,
            // so uploadTrickles sends everything.
            assertTrue(activator.registerForSync(email, "secret", false).isOK());
            model.setSyncDisabled(false);
            model.addModelToTrickleLog();
        }
    }

    private static void syncFrom(Activity screen) throws Exception {
        // The menu item starts the sync; the thread is read by reflection and joined so that the
        // sync has ended.
        menu(screen, R.id.action_sync);
        // The sync's thread hands its outcome to the screen as it ends
        Field syncThread = SyncController.class.getDeclaredField("m_syncThread");
        syncThread.setAccessible(true);
        ((Thread) syncThread.get(app().getSyncController())).join();
        // idle then runs the work posted to the main looper, so the toast, dialog or list refresh
        // exists before assertions read it.
        idle();
    }

    @Test
    public void changesMadeOnOneDeviceReachTheOtherAfterItsSync() throws Exception {
        Date today = new Date();
        OtherDevice other = new OtherDevice();
        other.register(email);
        Project garden = new Project("Garden");
        other.model.addNewProject(garden);
        Context_Viira shed = new Context_Viira("@Shed");
        other.model.addNewContext(shed);
        Task roses = new Task("Plant roses");
        roses.setProject(garden);
        roses.setDay(today);
        roses.addContext(shed, 1);
        other.model.addNewTask(roses);
        Task answer = new Task("Answer Ann");
        answer.setEmailAttachment(new TaskEmailAttachment(answer, "Budget", "ann@example.com", "About the budget", "2015/01/05 10:00"));
        other.model.addNewTask(answer);
        // Sends the other device's queued trickles; a false failure flag means the upload went
        // through.
        other.sync.uploadTrickles();
        assertFalse(other.sync.hasLastSyncFailed());

        // This device has run before and holds nothing; it logs in to the same account
        app().getSharedPreferences(app().getString(R.string.preferences_filename), 0).edit().putString("FIRST_RUN", "before").commit();
        // Logging in, rather than registering, attaches this device to the account that the other
        // device filled.
        Activity dashboard = startApp();
        Activity login = open(dashboard, "Activate Sync");
        tap(login, "Already registered? Sign in here");
        type(login, R.id.sync_login_email, email);
        type(login, R.id.sync_login_password, "secret");
        tap(login, "Log In");
        assertEquals("Login Successful", shadowOf(dialog()).getTitle().toString());

        // The changes arrive while the empty project and context lists and the day with a calendar event are open
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // A calendar row for 10:00 today is served through RowsProvider behind READ_CALENDAR, so
        // Day View shows it before the task.
        Map<String, Object> dentist = new HashMap<>();
        dentist.put(Instances.TITLE, "Dentist");
        dentist.put(Instances.BEGIN, new DateTime(today, new TimeOfDay(10, 0)).getTimeMillis());
        RowsProvider.provide("com.android.calendar", Manifest.permission.READ_CALENDAR, Arrays.asList(dentist));
        DayView.SELECTED_DAY = today;
        Activity projects = open(dashboard, "Projects");
        Activity contexts = open(dashboard, "Contexts");
        Activity dayView = open(dashboard, "Day View");
        // Sync runs from Day View while Projects and Contexts stay open. waitFor polls because the
        // lists can refresh after the toast.
        syncFrom(dayView);
        assertEquals("Sync completed", toast());
        waitFor(() -> dayRows(dayView).equals(Arrays.asList("event Dentist", "Plant roses")));
        waitFor(() -> rows(projects, R.id.main_cat_list).equals(Arrays.asList("Garden")));
        waitFor(() -> rows(contexts, R.id.contexts_view_context_list).equals(Arrays.asList("@Shed")));
        // Looked up by the global id that both devices share.
        Task received = model().findTaskByGlobalId(roses.getGlobalId());
        assertEquals("Garden", received.getProject().getName());
        assertTrue(received.isAssignedToContext(model().findContextByName("@Shed")));
        // The day is checked on the reloaded model, so it must have been stored as well.
        assertEquals(today, reloaded().findTaskById(received.getId()).getDay());
        assertEquals("Budget", model().getEmailTasks().get(0).getEmailAttachment().getSubject());

        // The other device renames the task and deletes its project, then uploads. After the
        // second sync, the same received object carries the new name and no project, the project
        // is gone from storage and both tasks remain.
        roses.setName("Plant red roses");
        other.model.updateTaskInDB(roses);
        other.model.deleteProject(garden, false);
        other.sync.uploadTrickles();
        syncFrom(dayView);
        waitFor(() -> rows(projects, R.id.main_cat_list).isEmpty());
        assertEquals("Plant red roses", received.getName());
        assertFalse(received.isAssignedToAnyProject());
        assertNull(reloaded().findProjectByName("Garden"));
        assertEquals(2, model().getTasks().size());
    }

    @Test
    public void syncWithTheServerDownShowsANetworkError() throws Exception {
        Activity dashboard = registeredApp();
        // Stopping what standIn() returns leaves the sync with no server. The finally block
        // restarts it so that later tests can reach a server.
        standIn().stop();
        try {
            syncFrom(dashboard);
            assertEquals("Sync Error", shadowOf(dialog()).getTitle().toString());
            assertEquals("Network error during sync. Please check your network connection and try again.", shadowOf(dialog()).getMessage().toString());
            // The queued trickles stay pending after the failed sync.
            assertTrue(model().getTrickleLogDBAdapter().hasPendingTrickles());
        } finally {
            restartStandIn();
        }
    }

    @Test
    public void autoSyncRunsWhileSwitchedOnAndReloginRestoresSyncing() throws Exception {
        autoSync(true);
        Activity dashboard = registeredApp();
        // The first automatic sync comes three seconds after the timer starts
        waitFor(() -> app().getSyncProperties().getLastSync() != null);
        assertFalse(model().getTrickleLogDBAdapter().hasPendingTrickles());
        // Automatic sync is switched off and its timer stopped, so the syncs below are only the
        // ones this test starts.
        autoSync(false);
        app().stopAutoSync();

        // The password was changed on another device, so the server asks this one to log in again
        app().getSyncProperties().setSyncPasswordHash(Util.md5("old password"));
        // The task queues a trickle that can be sent only after logging in again; the final check
        // finds none pending.
        task("Made offline");
        syncFrom(dashboard);
        // The refused sync opens ReloginActivity.
        Activity relogin = next(dashboard);
        assertEquals(ReloginActivity.class, relogin.getClass());
        // A separate ReloginActivity is set up and recreated, as on a rotation, and must then hold
        // exactly one fragment.
        ActivityController<ReloginActivity> turned = Robolectric.buildActivity(ReloginActivity.class).setup().recreate();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());
        // A wrong password shows the login error. The right one shows the success dialog, after
        // which a sync completes and empties the queue.
        type(relogin, R.id.sync_login_password, "wrong");
        tap(relogin, "Log In");
        assertEquals("Login failed. Please check your email and password and try again.", error(relogin, R.id.sync_login_error));
        type(relogin, R.id.sync_login_password, "secret");
        tap(relogin, "Log In");
        assertEquals("Login Successful", shadowOf(dialog()).getTitle().toString());
        syncFrom(dashboard);
        assertEquals("Sync completed", toast());
        assertFalse(model().getTrickleLogDBAdapter().hasPendingTrickles());
    }

    @Test
    public void subscriptionChecksStoreTheAnswerAndChangeNothingElse() throws Exception {
        Activity dashboard = registeredApp();
        SyncProperties props = app().getSyncProperties();
        props.setLastSubscriptionCheck(null);
        // A check 30 days old is stored before the check is run by hand.
        props.setLastSubscriptionCheck(new Date().addDays(-30));

        menu(dashboard, R.id.menu_activate);
        Activity activate = next(dashboard);
        Activity pro = open(activate, "Activate Viira Pro");
        tap(pro, "Activate Wirelessly");
        // Activating wirelessly stamps today's date as the last check and shows no error. The
        // account has no subscription, so nothing is activated and no code is stored.
        assertEquals(new Date(), props.getLastSubscriptionCheck());
        assertNull(error(pro, R.id.wireless_activation_error_msg));
        assertFalse(app().getStateManager().isSyncSubscriptionActivated());
        assertNull(props.getSyncSubscriptionCode());

        // At start the app checks a subscription that has run out, in the background
        props.setRecurringSubscriptionStatus(SyncProperties.SUBSCRIPTION_STATUS_EXPIRED);
        // The expired status and an old check date are loaded before startApp. waitFor polls until
        // the background check stamps today, and the status is still expired afterwards.
        props.setLastSubscriptionCheck(new Date().addDays(-30));
        app().getStateManager().loadState();
        startApp();
        waitFor(() -> new Date().equals(props.getLastSubscriptionCheck()));
        assertEquals(SyncProperties.SUBSCRIPTION_STATUS_EXPIRED, props.getRecurringSubscriptionStatus());
    }

    @Test
    public void wirelessLicenceActivationIsRefused() throws Exception {
        Activity dashboard = startApp();
        menu(dashboard, R.id.menu_activate);
        Activity activate = next(dashboard);
        tap(activate, "Activate Viira");
        // The tab host runs its tabs' activities; under Robolectric the wireless tab is started as such
        assertEquals(ActivateViiraApp.class.getName(), shadowOf(activate).getNextStartedActivity().getComponent().getClassName());
        // Started directly with an explicit intent, because the tab host's activity is not run.
        Activity wireless = start(WirelessActivation.class, new Intent(app(), WirelessActivation.class));
        type(wireless, R.id.editEmail, email);
        type(wireless, R.id.editPassword, "secret");
        tap(wireless, "Activate");
        // This address is only a sync account, so activating the licence with it is refused and
        // the full version stays off.
        assertEquals("Not A Buyer", shadowOf(dialog()).getTitle().toString());
        assertFalse(app().getStateManager().isFullVersionActivated());
    }

    @Test
    public void cloudSyncInfoShowsTheAccountAndTheLastSync() throws Exception {
        Activity dashboard = registeredApp();
        // One sync sets the last-sync value, which the info screen shows as the same text.
        syncFrom(dashboard);
        menu(dashboard, R.id.menu_cloud_sync_info);
        Activity info = next(dashboard);
        assertEquals(email, ((TextView) info.findViewById(R.id.sync_info_username)).getText().toString());
        assertEquals(app().getSyncProperties().getLastSync(), ((TextView) info.findViewById(R.id.sync_info_last_sync)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.status_row_free_trial).getVisibility());
    }

    @Test
    public void disconnectingHidesTheSyncItemAndPurgesTheTrickleLog() throws Exception {
        Activity dashboard = registeredApp();
        // With the sync trial start moved back 20 days and the state reloaded, the sync menu item
        // opens an upgrade screen instead of syncing.
        app().getSyncProperties().setSyncFreeTrialStart(new Date().addDays(-20));
        app().getStateManager().loadState();
        menu(dashboard, R.id.action_sync);
        Activity upgrade = next(dashboard);
        tap(upgrade, "Disconnect Sync");
        // The negative button cancels: sync stays connected and the trickles queued at
        // registration are still pending.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(app().getStateManager().isSyncDisconnected());
        assertTrue(model().getTrickleLogDBAdapter().hasPendingTrickles());

        tap(upgrade, "Disconnect Sync");
        // The positive button disconnects. The screen closes, the flag is stored and the trickle
        // log is purged. A new task queues nothing, and the sync item is hidden on a new
        // Dashboard.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(upgrade.isFinishing());
        assertTrue(app().getSyncProperties().isSyncDisconnected());
        assertFalse(model().getTrickleLogDBAdapter().hasPendingTrickles());
        task("Not queued");
        assertFalse(model().getTrickleLogDBAdapter().hasPendingTrickles());
        assertFalse(shadowOf(startApp()).getOptionsMenu().findItem(R.id.action_sync).isVisible());
    }
}
