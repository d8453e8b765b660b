/*
 * Robolectric tests of the start screen: first-run sample data and trial, the status line, buttons
 * and menu in each licence state in portrait and landscape, the support mail and sign-up page, the
 * error-log screen and the sync-automatically setting. Each state is set up by changing stored
 * settings, calling loadState and then starting a new dashboard, and results are read back from
 * its views, the intents it started and the app's fields.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.ViiraStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The version status line's text as the user sees it.
     */
    private static String status(Activity dashboard) {
        return ((TextView) dashboard.findViewById(R.id.version_status_field)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appStartsOnTheDashboardWithTheFirstRunsSampleDataAndAFreeTrial() throws Exception {
        Activity dashboard = startApp();

        assertTrue(dashboard instanceof Dashboard);
        // These counts pin the first-run sample data, so changing what is seeded breaks them.
        assertEquals(3, model().getProjects().size());
        assertEquals(3, model().getContexts().size());
        assertNotNull(model().findProjectByName("Viira: Getting Started"));
        assertTrue(model().getTasks().size() > 20);
        // Date equality compares only year, month and day, so this holds at any time of day unless
        // the run crosses midnight.
        assertEquals(new Date().addDays(ViiraStateManager.FREE_TRIAL_DAYS), app().getSettingsDBAdapter().getFreeTrialExpiryDate());
        assertEquals("Viira Sync not activated!", status(dashboard));
        assertTrue(shown(dashboard, R.id.activate_sync_button));
    }

    @Test
    public void statusLineButtonsAndMenuFollowTheState() throws Exception {
        ViiraStateManager state = app().getStateManager();
        // Each settings change is followed by loadState so the state manager picks it up before
        // the next dashboard starts.
        app().getSyncProperties().setSyncDisconnected(true);
        state.loadState();
        Activity dashboard = startApp();
        assertEquals("Free Trial", status(dashboard));
        assertTrue(shown(dashboard, R.id.upgrade_button));
        assertFalse(shown(dashboard, R.id.activate_sync_button));
        Menu menu = shadowOf(dashboard).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_upgrade).isVisible());
        assertFalse(menu.findItem(R.id.menu_cloud_sync_info).isVisible());
        assertFalse(menu.findItem(R.id.action_sync).isVisible());

        // Trial over: the free version, and a reminder to upgrade
        app().getSettingsDBAdapter().setFreeTrialExpiry(new Date().addDays(-1));
        state.loadState();
        dashboard = startApp();
        assertEquals("Free Version", status(dashboard));
        // The reminder is UpgradeActivity, read as the next activity the dashboard started, with
        // its message in an extra.
        Intent upgrade = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getStringExtra("UPGRADE_MESSAGE").startsWith("The full functionality free period"));

        // The in-app full version wins over the expired trial left from the step above.
        app().getSettingsDBAdapter().setFullVersionInApp(true);
        state.loadState();
        assertEquals("Full Version", status(startApp()));

        // Turned on its side, the Dashboard's landscape layout shows the status and its buttons work
        ActivityController<Dashboard> turned = Robolectric.buildActivity(Dashboard.class).setup();
        // The qualifier plus configurationChange apply landscape resources to the dashboard
        // already built by setup.
        RuntimeEnvironment.setQualifiers("+land");
        turned.configurationChange();
        assertEquals("Full Version", status(turned.get()));
        // The Contact Tasks button leads to the ContactTasks screen, checked by class.
        assertEquals(ContactTasks.class, open(turned.get(), "Contact Tasks").getClass());
    }

    @Test
    public void supportAndNewsOpenTheirEmailAndPage() throws Exception {
        Activity dashboard = startApp();
        menu(dashboard, R.id.menu_contact_support);
        // The support item starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent email = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Message from Viira for Android 5.0", email.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(dashboard, R.id.menu_item_sign_up);
        Intent page = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.gtd-app.example/gtdandroid/", page.getDataString());
    }

    @Test
    public void errorLogShowsEachLineAndSendsItToSupport() throws Exception {
        Activity dashboard = startApp();
        menu(dashboard, R.id.menu_view_log);
        Activity log = next(dashboard);
        // Nothing logged yet, so the screen shows an empty string.
        assertEquals("", ((TextView) log.findViewById(R.id.log_text)).getText().toString());

        ViiraLog.getInstance().error("first problem");
        ViiraLog.getInstance().error("second problem");
        // The screen is opened again because it reads the log only when created.
        menu(dashboard, R.id.menu_view_log);
        log = next(dashboard);
        String[] lines = ((TextView) log.findViewById(R.id.log_text)).getText().toString().split("\n");
        assertEquals(2, lines.length);
        // Only the ending is checked: each line has a tab before the message, with something in
        // front of it.
        assertTrue(lines[0].endsWith("\tfirst problem"));
        assertTrue(lines[1].endsWith("\tsecond problem"));

        menu(log, R.id.menu_send_log);
        Intent email = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail body starts with the shown lines joined by a newline, and may go on after them.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(lines[0] + "\n" + lines[1]));
    }

    @Test
    public void syncAutomaticallySettingIsStoredAndStopsOrStartsAutoSync() throws Exception {
        // Registered for sync so that starting the app starts the auto-sync timer.
        app().getSyncProperties().setRegisteredForSync(true);
        Activity dashboard = startApp();
        // The private _autosyncTimer field is read by reflection; null means auto-sync is stopped.
        java.lang.reflect.Field timer = ViiraApp.class.getDeclaredField("_autosyncTimer");
        timer.setAccessible(true);
        assertNotNull(timer.get(app()));

        Activity settings = open(dashboard, "Settings");
        CheckBox syncAutomatically = (CheckBox) settings.findViewById(R.id.sync_automatically_checkbox);
        assertTrue(syncAutomatically.isChecked());
        // performClick toggles the box and fires its listener, which writes the preference and
        // stops the timer.
        syncAutomatically.performClick();
        assertNull(timer.get(app()));
        assertFalse(app().getSharedPreferences(app().getString(R.string.preferences_filename), 0)
                .getBoolean(app().getString(R.string.preferences_sync_automatically), true));

        syncAutomatically.performClick();
        assertNotNull(timer.get(app()));
        // Stops the timer started by the second click so it does not run on after the test.
        app().stopAutoSync();
    }
}
