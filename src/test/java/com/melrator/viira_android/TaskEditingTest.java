/*
 * Robolectric tests that drive the task editor, reminders and the task card as a user would, using
 * TestSupport helpers to open screens, type, tap and pick menu items. Each test then checks both
 * the live model and a model read back from the database. Every test starts from the launcher
 * screen with the day view set to today, so a task created from the day view gets today as its
 * day. Reminders are followed from the alarm service to the alarm manager, then to the receiver's
 * notification and the card that notification opens.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.NewContext_Viira;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TimeOfDay;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskEditingTest {

    private Activity dashboard;
    /**
     * Read once per test instance, so the day that setup selects and the day the assertions expect
     * are the same value.
     */
    private final Date today = new Date();

    @Before
    public void startTheApp() throws Exception {
        // The selected day is a static field that outlives a test, so it is set again before each
        // start; it must be set before startApp for the day view to open on today.
        DayView.SELECTED_DAY = today;
        dashboard = startApp();
    }

    /**
     * Leaves the editor open and unsaved, with only the name typed; callers add more fields and
     * then pick menu_save themselves.
     */
    private EditTask newTaskFromDayView(String name) throws Exception {
        Activity dayView = open(dashboard, "Day View");
        menu(dayView, R.id.menu_new_task);
        EditTask editor = (EditTask) next(dayView);
        type(editor, R.id.view_task_name, name);
        return editor;
    }

    /**
     * Matches items with equals, so a project or context from the model must be the same kind of
     * object the adapter holds. It idles after selecting so that selection listeners run, such as
     * one that opens another screen. If nothing matches it throws an AssertionError naming the
     * item, instead of leaving the default selection in place.
     */
    private static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /**
     * The checkbox is checked before the edit button is clicked, and the time picker is taken as
     * the latest dialog shown, so that click must be what opens it. Only the time is chosen here;
     * the date of the reminder comes from the task's day, and the test below expects today.
     */
    private static void setReminder(EditTask editor, int hours, int minutes) {
        ((CheckBox) editor.findViewById(R.id.reminder_checkbox)).setChecked(true);
        editor.findViewById(R.id.reminder_edit_btn).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hours, minutes);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editorStoresANewTaskWithAllItsParts() throws Exception {
        EditTask editor = newTaskFromDayView("Plan the trip");
        type(editor, R.id.view_task_notes, "See www.example.com");
        // Projects and contexts are looked up by name in the live model, so they must already
        // exist in the app's starting data.
        select(editor.getProjectsSpinner(), model().findProjectByName("Viira: Set Up Cloud Sync"));
        select(editor.getContextSpinners().get(0), model().findContextByName("@Home"));
        // Adds a second context spinner, which is why the next selection uses index 1.
        editor.findViewById(R.id.add_context_button).performClick();
        select(editor.getContextSpinners().get(1), model().findContextByName("@Work"));
        setReminder(editor, 10, 0);
        ((CheckBox) editor.findViewById(R.id.next_action_checkbox)).setChecked(true);
        menu(editor, R.id.menu_save);
        assertTrue(editor.isFinishing());

        // A reloaded model reads the database, so these checks cover what was stored and not only
        // the in-memory objects.
        DataModel stored = reloaded();
        Task task = stored.getNextActions().get(0);
        assertEquals("Plan the trip", task.getName());
        assertEquals("See www.example.com", task.getNotes());
        assertEquals("Viira: Set Up Cloud Sync", task.getProject().getName());
        assertTrue(task.isAssignedToContext(stored.findContextByName("@Home")));
        assertTrue(task.isAssignedToContext(stored.findContextByName("@Work")));
        assertEquals(today, task.getDay());
        // The reminder combines the task's day, today, with the 10:00 chosen in the picker.
        assertEquals(new DateTime(today, new TimeOfDay(10, 0)), task.getReminder().getDateTime());
        assertFalse(task.isCompleted());
    }

    @Test
    public void editorWarnsOfANewContextThatExistsAlready() throws Exception {
        EditTask editor = newTaskFromDayView("Plan the trip");
        // Choosing this special spinner entry makes the editor start the new-context screen, which
        // next() then opens.
        select(editor.getContextSpinners().get(0), NewContext_Viira.getInstance());
        Activity newContext = next(editor);
        TextView name = (TextView) dialog().findViewById(R.id.add_context_name);
        // "@WORK" differs from the existing "@Work" only in case, yet the duplicate warning is
        // expected, so the name check ignores case.
        name.setText("@WORK");
        press(AlertDialog.BUTTON_POSITIVE);
        TextView error = (TextView) dialog().findViewById(R.id.error_message_text);
        assertEquals(newContext.getString(R.string.warning_duplicate_context_name), error.getText().toString());
        // The count stays at the starting three, which shows the duplicate was not added.
        assertEquals(3, model().getContexts().size());
    }

    @Test
    public void aReminderNeedsADay() throws Exception {
        Activity nextActions = open(dashboard, "Next Actions");
        menu(nextActions, R.id.new_next_action);
        // A task started from Next Actions has no day, so its reminder checkbox begins disabled.
        Activity editor = next(nextActions);
        CheckBox day = (CheckBox) editor.findViewById(R.id.view_item_day_cb);
        CheckBox reminder = (CheckBox) editor.findViewById(R.id.reminder_checkbox);
        assertFalse(reminder.isEnabled());
        day.setChecked(true);
        assertTrue(reminder.isEnabled());
        reminder.setChecked(true);
        // Clearing the day both disables and unchecks the reminder, so a task cannot keep a
        // reminder without a day.
        day.setChecked(false);
        assertFalse(reminder.isEnabled());
        assertFalse(reminder.isChecked());
    }

    /** Runs the alarm service on what the app asked of it, as Android does. */
    private static void runAlarmService() {
        Intent request;
        // Each call takes one queued start-service intent, so the loop ends once the queue is
        // empty. A fresh AlarmService handles each request by a direct call to onHandleIntent.
        while ((request = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildService(AlarmService.class).create().get().onHandleIntent(request);
        }
    }

    @Test
    public void aReminderSetsAnAlarmWhoseNotificationOpensTheTaskCard() throws Exception {
        EditTask editor = newTaskFromDayView("Call the plumber");
        setReminder(editor, 10, 0);
        menu(editor, R.id.menu_save);
        // Saving only queues a request to the alarm service; the alarm is set once that request is
        // handled.
        runAlarmService();
        Task task = model().getTasksForDay(today).get(0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(new DateTime(today, new TimeOfDay(10, 0)).getTimeMillis(), alarm.triggerAtTime);
        // Delivers the alarm's saved intent to the receiver directly, as the alarm firing at 10:00
        // would.
        new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        List<Notification> notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Call the plumber", shadowOf(notifications.get(0)).getContentText());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        // Starts the card with the notification's content intent, as tapping the notification
        // would.
        Activity card = start(ViewTaskCard.class, open);
        assertEquals("Call the plumber", ((TextView) card.findViewById(R.id.task_card_name)).getText().toString());

        menu(card, R.id.menu_mark_completed);
        // Completing the task queues another service request, and handling it leaves no alarm
        // scheduled.
        runAlarmService();
        assertTrue(task.isCompleted());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void taskCardShowsTheTaskAndEachActionChangesTheStoredTask() throws Exception {
        Task task = task("Fix the bike");
        task.setNotes("Parts at www.example.com");
        model().updateTaskInDB(task);
        Activity inBasket = open(dashboard, "In-Basket");
        clickRow(inBasket, R.id.inbasket_task_list, 0);
        Activity card = next(inBasket);
        assertEquals("Fix the bike", ((TextView) card.findViewById(R.id.task_card_name)).getText().toString());
        // The web address in the notes becomes exactly one link on the card.
        assertEquals(1, ((TextView) card.findViewById(R.id.task_card_notes)).getUrls().length);
        assertTrue(((TextView) card.findViewById(R.id.task_card_details)).getText().toString().contains("Status: Not Completed"));

        menu(card, R.id.menu_mark_next_action);
        assertTrue(reloaded().findTaskById(task.getId()).isNextAction());
        menu(card, R.id.menu_mark_completed);
        assertTrue(reloaded().findTaskById(task.getId()).isCompleted());
        assertTrue(((TextView) card.findViewById(R.id.task_card_details)).getText().toString().contains("Status: Completed"));

        // The editor is started from the card, and each save writes to the database, which the
        // reloaded model confirms.
        menu(card, R.id.menu_edit);
        EditTask editor = (EditTask) next(card);
        type(editor, R.id.view_task_name, "Fix the old bike");
        menu(editor, R.id.menu_save);
        assertEquals("Fix the old bike", reloaded().findTaskById(task.getId()).getName());
        menu(card, R.id.menu_edit);
        editor = (EditTask) next(card);
        type(editor, R.id.view_task_name, " ");
        // Clears earlier toasts, so the null check below shows that the blank-name save made no
        // toast of its own.
        ShadowToast.reset();
        // A name of a single space is refused: a dialog appears, the editor stays open and the
        // stored name keeps its last value.
        menu(editor, R.id.menu_save);
        assertEquals("Please enter a name for this task", shadowOf(dialog()).getMessage().toString());
        assertNull(toast());
        assertFalse(editor.isFinishing());
        assertEquals("Fix the old bike", reloaded().findTaskById(task.getId()).getName());

        menu(card, R.id.menu_delete);
        assertEquals(card.getString(R.string.toast_task_deleted), toast());
        assertTrue(card.isFinishing());
        assertNull(reloaded().findTaskById(task.getId()));

        // Opening the card for the deleted id shows a not-found dialog, and its neutral button
        // closes the card.
        Activity gone = start(ViewTaskCard.class, new Intent(app(), ViewTaskCard.class).putExtra("TASK_ID", task.getId()));
        assertEquals("Task Not Found", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(gone.isFinishing());
    }
}
