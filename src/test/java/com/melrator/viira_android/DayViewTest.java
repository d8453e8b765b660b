/*
 * Robolectric tests of the day view: a day's calendar events listed above its tasks, moving
 * between days by arrows, the date picker and go-to-today, the message when calendar access is
 * refused, and the overdue list with its bulk actions. Before each test a fake calendar is given
 * two events, and the shown day lives in the static DayView.SELECTED_DAY, which each test resets
 * to today.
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
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.provider.CalendarContract.Instances;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TimeOfDay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    private Activity dashboard;
    /**
     * Taken once per test; the checks assume the run does not cross midnight.
     */
    private final Date today = new Date();

    @Before
    public void startTheApp() throws Exception {
        // Static, so without this it would keep the day a previous test moved to.
        DayView.SELECTED_DAY = today;
        dashboard = startApp();
        Map<String, Object> dentist = new HashMap<>();
        // Ten in the morning of today, local time.
        long ten = new DateTime(today, new TimeOfDay(10, 0)).getTimeMillis();
        dentist.put(Instances.EVENT_ID, 7);
        dentist.put(Instances.TITLE, "Dentist");
        dentist.put(Instances.BEGIN, ten);
        dentist.put(Instances.END, ten + 3600000);
        Map<String, Object> conference = new HashMap<>();
        conference.put(Instances.EVENT_ID, 8);
        conference.put(Instances.TITLE, "Conference");
        // Conference runs from ten yesterday to ten tomorrow, so it touches three days; Dentist
        // lasts one hour, today only.
        conference.put(Instances.BEGIN, ten - 86400000);
        conference.put(Instances.END, ten + 86400000);
        RowsProvider.provide("com.android.calendar", Manifest.permission.READ_CALENDAR, Arrays.asList(dentist, conference));
    }

    private Activity openDayView() throws Exception {
        return open(dashboard, "Day View");
    }

    private static String shownDay(Activity dayView) {
        return ((TextView) dayView.findViewById(R.id.header_panel_date_line_2)).getText().toString();
    }

    @Test
    public void listsTheDaysEventsThenItsTasksAndMovesBetweenDays() throws Exception {
        // Granted before opening, so events are listed alongside the tasks.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        dayTask("Pay the rent", today);
        dayTask("Buy a gift", today.addDays(1));
        dayTask("Vote", new Date(3, 11, 2026));
        Activity dayView = openDayView();
        // Events come first with an "event " prefix, Conference before Dentist; tomorrow's task
        // and the far-off one stay out.
        assertEquals(Arrays.asList("event Conference", "event Dentist", "Pay the rent"), dayRows(dayView));

        dayView.findViewById(R.id.main_right).performClick();
        // One day ahead Dentist drops out, while Conference, which runs into tomorrow, stays.
        assertEquals(today.addDays(1), DayView.SELECTED_DAY);
        assertEquals(Arrays.asList("event Conference", "Buy a gift"), dayRows(dayView));
        // Two steps back from tomorrow land on yesterday.
        dayView.findViewById(R.id.main_left).performClick();
        dayView.findViewById(R.id.main_left).performClick();
        assertEquals(today.addDays(-1), DayView.SELECTED_DAY);

        dayView.findViewById(R.id.header_date_panel).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so 10 here is month 11 in Date.
        picker.updateDate(2026, 10, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new Date(3, 11, 2026), DayView.SELECTED_DAY);
        assertTrue(dayRows(dayView).contains("Vote"));
        // The date line begins with the two-digit day of the month.
        assertTrue(shownDay(dayView).startsWith("03 "));

        menu(dayView, R.id.menu_goto_today);
        assertEquals(today, DayView.SELECTED_DAY);
        assertTrue(dayRows(dayView).contains("Pay the rent"));
    }

    @Test
    public void withoutCalendarPermissionItSaysSoAndListsTasksOnly() throws Exception {
        dayTask("Pay the rent", today);
        DayView dayView = (DayView) openDayView();
        // A refusal is delivered by hand, as if the user had denied the request.
        dayView.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CALENDAR},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(find(dayView.getWindow().getDecorView(), dayView.getString(R.string.day_view_read_calendar_permissions_denied)));
        // With no permission no events are listed, only the day's task.
        assertEquals(Arrays.asList("Pay the rent"), dayRows(dayView));
    }

    /**
     * Runs an item of the overdue toolbar's menu, then presses a button of the dialog it opens.
     */
    private static void overdueAction(Activity dayView, int itemId, int button) {
        ((Toolbar) dayView.findViewById(R.id.overdue_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        press(button);
    }

    @Test
    public void overdueTasksAreThoseOfPastDaysNotCompleted() throws Exception {
        // Only tasks of past days that are not completed count: the completed one and today's stay
        // out.
        Task yesterday = dayTask("Yesterday's", today.addDays(-1));
        Task lastYear = dayTask("Last year's", today.addYears(-1));
        model().toggleCompleted(dayTask("Done already", today.addDays(-2)));
        dayTask("Today's", today);
        Activity dayView = openDayView();
        // Listed oldest day first.
        assertEquals(Arrays.asList("Last year's", "Yesterday's"), rows(dayView, R.id.overdue_tasks_list));

        // Cancelling the delete leaves both overdue tasks in place.
        overdueAction(dayView, R.id.menu_action_delete_all, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, model().getOverdueTasks().size());

        overdueAction(dayView, R.id.menu_action_assign_all_to_today, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 overdue tasks assigned to today", toast());
        assertEquals(today, reloaded().findTaskById(yesterday.getId()).getDay());
        // Assigned to today, neither task is overdue any longer, and last year's now shows in the
        // day list.
        assertTrue(rows(dayView, R.id.overdue_tasks_list).isEmpty());
        assertTrue(dayRows(dayView).contains("Last year's"));

        // Both put back on yesterday and saved, so they are overdue again for the next action.
        yesterday.setDay(today.addDays(-1));
        lastYear.setDay(today.addDays(-1));
        model().updateTaskInDB(yesterday);
        model().updateTaskInDB(lastYear);
        overdueAction(dayView, R.id.menu_action_mark_all_completed, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 overdue tasks marked as completed", toast());
        assertTrue(reloaded().findTaskById(lastYear.getId()).isCompleted());

        // Toggling yesterday back to not completed leaves it the only overdue task, so delete all
        // removes it alone, counts 1, and the completed last-year task survives.
        model().toggleCompleted(yesterday);
        overdueAction(dayView, R.id.menu_action_delete_all, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 overdue tasks deleted", toast());
        assertNull(reloaded().findTaskById(yesterday.getId()));
        assertFalse(reloaded().findTaskById(lastYear.getId()) == null);
    }
}
