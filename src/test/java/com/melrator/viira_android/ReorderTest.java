/*
 * Checks the reorder mode of four task lists: Day View, Next Actions, Contact Tasks and Email
 * Tasks. A menu item shows a reorder panel, and Up and Down move the selected row. Each move must
 * show in the list and be stored in the order field that list reads. Moves across a completed task
 * or a next action are refused with a toast and leave the list as it was. DayView.SELECTED_DAY is
 * set to today before the app starts, so tasks dated today appear in Day View.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskEmailAttachment;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderTest {

    private Activity dashboard;

    @Before
    public void startTheApp() throws Exception {
        // A static field, so it has to be set before startApp for Day View to show today.
        DayView.SELECTED_DAY = new Date();
        dashboard = startApp();
    }

    private Activity reorderIn(String screen) throws Exception {
        Activity activity = open(dashboard, screen);
        menu(activity, R.id.menu_reorder);
        // Reorder mode is on only while the panel is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reorder_panel).getVisibility());
        return activity;
    }

    private static void move(Activity screen, int listId, int position, String button) {
        // Clicking a row selects it, and the button then moves the selected task.
        clickRow(screen, listId, position);
        tap(screen, button);
    }

    /** Moves the first of two tasks down and back up, checking the list and the stored order each time. */
    private void movesDownAndUp(String screen, int listId, Task first, Task second, BiFunction<DataModel, Task, Integer> order) throws Exception {
        Activity activity = reorderIn(screen);
        // The two tasks must be the only rows, first above second, for the positions below to
        // hold.
        assertEquals(Arrays.asList(first.getName(), second.getName()), rows(activity, listId));
        move(activity, listId, 0, "Down");
        assertEquals(Arrays.asList(second.getName(), first.getName()), rows(activity, listId));
        // Orders are read from a model reloaded from storage, so the move must have been saved. A
        // smaller value means the task comes earlier.
        DataModel stored = reloaded();
        assertTrue(screen, order.apply(stored, second) < order.apply(stored, first));
        // After Down the first task sits at row 1, so Up on row 1 puts it back.
        move(activity, listId, 1, "Up");
        stored = reloaded();
        assertTrue(screen, order.apply(stored, first) < order.apply(stored, second));
        // Done leaves reorder mode and hides the panel.
        tap(activity, "Done");
        assertEquals(View.GONE, activity.findViewById(R.id.reorder_panel).getVisibility());
    }

    @Test
    public void aTaskMovesUpAndDownInEachListAndTheOrderIsStored() throws Exception {
        Date today = new Date();
        movesDownAndUp("Day View", R.id.main_by_day_list, dayTask("Day one", today), dayTask("Day two", today),
                (stored, task) -> stored.findTaskById(task.getId()).getDateOrder());

        Task first = task("Next one");
        Task second = task("Next two");
        // Both tasks are made next actions so that they appear in Next Actions.
        model().toggleNextAction(first);
        model().toggleNextAction(second);
        movesDownAndUp("Next Actions", R.id.view_task_list, first, second,
                (stored, task) -> stored.findTaskById(task.getId()).getNextActionOrder());

        first = new Task("Call Ann");
        first.setContactAttachment(new TaskContactAttachment(first, "Ann", null, "Ann", null));
        // Contact orders 1 and 2 put Ann above Bob before the moves; the email tasks below are set
        // up the same way.
        first.getContactAttachment().setContactTaskOrder(1);
        model().addNewTask(first);
        second = new Task("Call Bob");
        second.setContactAttachment(new TaskContactAttachment(second, "Bob", null, "Bob", null));
        second.getContactAttachment().setContactTaskOrder(2);
        model().addNewTask(second);
        movesDownAndUp("Contact Tasks", R.id.view_task_list, first, second,
                (stored, task) -> stored.findTaskById(task.getId()).getContactAttachment().getContactTaskOrder());

        first = new Task("Answer Ann");
        first.setEmailAttachment(new TaskEmailAttachment(first, "Hi", "ann@example.com", "", ""));
        first.getEmailAttachment().setEmailTasksOrder(1);
        model().addNewTask(first);
        second = new Task("Answer Bob");
        second.setEmailAttachment(new TaskEmailAttachment(second, "Hi", "bob@example.com", "", ""));
        second.getEmailAttachment().setEmailTasksOrder(2);
        model().addNewTask(second);
        movesDownAndUp("Email Tasks", R.id.view_task_list, first, second,
                (stored, task) -> stored.findTaskById(task.getId()).getEmailAttachment().getEmailTasksOrder());
    }

    @Test
    public void completedTasksAndNextActionsKeepTheirPlace() throws Exception {
        Date today = new Date();
        Task open = dayTask("Open", today);
        Task done = dayTask("Done", today);
        // Completing "Done" lists it after "Open".
        model().toggleCompleted(done);
        Activity dayView = reorderIn("Day View");
        // Moving the open task down past the completed one, or the completed one up past the open
        // one, is refused with its own message, and the order is unchanged.
        move(dayView, R.id.main_by_day_list, 0, "Down");
        assertEquals("Cannot reorder a not completed task after a completed task", toast());
        move(dayView, R.id.main_by_day_list, 1, "Up");
        assertEquals("Cannot reorder a task that was completed ahead of a not completed task", toast());
        assertEquals(Arrays.asList("Open", "Done"), rows(dayView, R.id.main_by_day_list));

        // "Done" becomes a next action and is toggled back to not completed. With "Next" also a
        // next action, both list ahead of the regular task "Open".
        model().toggleNextAction(done);
        model().toggleCompleted(done);
        Task next = dayTask("Next", today);
        model().toggleNextAction(next);
        dayView = reorderIn("Day View");
        assertEquals(Arrays.asList("Done", "Next", "Open"), rows(dayView, R.id.main_by_day_list));
        // Row 2 is "Open", a regular task that cannot go ahead of a next action. Row 1 is "Next",
        // which cannot go after a regular task.
        move(dayView, R.id.main_by_day_list, 2, "Up");
        assertEquals("Cannot reorder a regular task ahead of a next action", toast());
        move(dayView, R.id.main_by_day_list, 1, "Down");
        assertEquals("Cannot reorder a next action after a regular task", toast());
        // The stored date orders are still 1 for "Open" and 3 for "Next", so the refused moves
        // wrote nothing.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(reloaded().findTaskById(open.getId()).getDateOrder(), reloaded().findTaskById(next.getId()).getDateOrder()));
    }
}
