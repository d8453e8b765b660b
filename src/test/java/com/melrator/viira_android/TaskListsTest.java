/*
 * Robolectric tests of the task lists reached from the dashboard: In-Basket, Day View, Next
 * Actions, Email Tasks, Contact Tasks and Search, each driven through TestSupport as a user would.
 * A test adds tasks either to the live model or through a screen's quick-add field, opens a list,
 * and compares its rows with the expected names. The rows are the toString of each adapter item.
 * Stored results are checked through a model reloaded from the database. Contact lookups are
 * answered by TestSupport.RowsProvider, which refuses queries unless the contacts permission has
 * been granted.
 */
package com.melrator.viira_android;

import static com.melrator.viira_android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskEmailAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskListsTest {

    private Activity dashboard;

    @Before
    public void startTheApp() throws Exception {
        // The day view opens on the selected day, which is set to today so that quick-added day
        // tasks land on today.
        DayView.SELECTED_DAY = new Date();
        dashboard = startApp();
    }

    /**
     * The same steps work on any screen that has the quick-add field and button; what the new task
     * gets depends on which screen it was added from.
     */
    private static void quickAdd(Activity host, String name) {
        type(host, R.id.quick_add_edit_field, name);
        host.findViewById(R.id.quick_add_button).performClick();
        idle();
    }

    @Test
    public void quickAddStoresTheTaskWithWhatItsHostGivesIt() throws Exception {
        Activity inBasket = open(dashboard, "In-Basket");
        quickAdd(inBasket, "Buy milk");
        // Takes the last task in the model as the one just added.
        Task unfiled = model().getTasks().get(model().getTasks().size() - 1);
        assertEquals("Buy milk", unfiled.getName());
        assertTrue(unfiled.isInBasketTask());
        assertTrue(rows(inBasket, R.id.inbasket_task_list).contains("Buy milk"));

        Activity dayView = open(dashboard, "Day View");
        quickAdd(dayView, "Call Bob");
        Task dayTask = model().getTasksForDay(new Date()).get(0);
        assertEquals("Call Bob", dayTask.getName());
        // Today has no earlier task here, so the first quick-added day task gets day order 1.
        assertEquals(1, dayTask.getDateOrder());

        Activity nextActions = open(dashboard, "Next Actions");
        quickAdd(nextActions, "Write report");
        quickAdd(nextActions, "Send report");
        // Two quick adds on Next Actions are listed in the order they were entered, and the second
        // one gets next-action order 2.
        assertEquals(Arrays.asList("Write report", "Send report"), rows(nextActions, R.id.view_task_list));
        assertEquals(2, model().getNextActions().get(1).getNextActionOrder());
        assertEquals("Send report", reloaded().getNextActions().get(1).getName());
    }

    @Test
    public void quickAddRefusesABlankName() throws Exception {
        int tasks = model().getTasks().size();
        Activity inBasket = open(dashboard, "In-Basket");
        // A name of spaces alone brings up an invalid-name dialog, and the task count stays
        // unchanged.
        quickAdd(inBasket, "   ");
        assertEquals("Invalid Task Name", shadowOf(dialog()).getTitle());
        assertEquals(tasks, model().getTasks().size());
    }

    @Test
    public void inBasketListsTheUnfiledTasksAndOpensTheirCard() throws Exception {
        Task unfiled = task("Sort the mail");
        Task nextAction = task("Plan the week");
        // Making the task a next action takes it out of the In-Basket, so only the unfiled task is
        // listed.
        model().toggleNextAction(nextAction);
        Activity inBasket = open(dashboard, "In-Basket");
        assertEquals(Arrays.asList("Sort the mail"), rows(inBasket, R.id.inbasket_task_list));

        clickRow(inBasket, R.id.inbasket_task_list, 0);
        // The intent the row click started is inspected, not opened; it names the card screen and
        // carries the task's id in TASK_ID.
        Intent card = shadowOf(inBasket).getNextStartedActivity();
        assertEquals(ViewTaskCard.class.getName(), card.getComponent().getClassName());
        assertEquals(unfiled.getId(), card.getIntExtra("TASK_ID", 0));
    }

    @Test
    public void tappingTheStatusIconMarksTheTaskDoneAndStoresIt() throws Exception {
        Task task = task("Water the plants");
        Activity inBasket = open(dashboard, "In-Basket");
        // tapInRow clicks the icon on a fresh row view from the adapter and then runs delayed
        // actions. After that, both the live task and the stored one are completed.
        tapInRow(inBasket, R.id.inbasket_task_list, 0, R.id.main_item_icon);
        assertTrue(task.isCompleted());
        assertTrue(reloaded().findTaskById(task.getId()).isCompleted());
    }

    @Test
    public void nextActionsListInOrderAndDeleteTheCompletedOnes() throws Exception {
        Task second = task("Second");
        Task first = task("First");
        // "Second" becomes a next action before "First" and is listed first; the third task is
        // never marked and does not appear.
        model().toggleNextAction(second);
        model().toggleNextAction(first);
        task("Not a next action");
        Activity nextActions = open(dashboard, "Next Actions");
        assertEquals(Arrays.asList("Second", "First"), rows(nextActions, R.id.view_task_list));

        model().toggleCompleted(second);
        // Deleting completed tasks first asks for confirmation; the positive button removes the
        // task from the list and from the database.
        menu(nextActions, R.id.delete_completed);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("First"), rows(nextActions, R.id.view_task_list));
        assertNull(reloaded().findTaskById(second.getId()));
    }

    @Test
    public void emailTasksListTheTasksWithAnEmailAttached() throws Exception {
        // The task is built by hand because the task() helper adds a task without an email
        // attachment.
        Task emailTask = new Task("Answer Ann");
        emailTask.setEmailAttachment(new TaskEmailAttachment(emailTask, "Budget", "ann@example.com", "About the budget", "2015/01/05 10:00"));
        model().addNewTask(emailTask);
        task("No email here");
        Activity emailTasks = open(dashboard, "Email Tasks");
        assertEquals(Arrays.asList("Answer Ann"), rows(emailTasks, R.id.view_task_list));
    }

    @Test
    public void aContactPickedForANewContactTaskIsAttachedToIt() throws Exception {
        // A single contact row with a lookup key and a display name. It is served under the
        // contacts authority only to callers holding READ_CONTACTS, and the test grants that
        // permission.
        Map<String, Object> ann = new HashMap<>();
        ann.put(ContactsContract.Contacts.LOOKUP_KEY, "0r5-ANN");
        ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Smith");
        RowsProvider.provide(ContactsContract.AUTHORITY, Manifest.permission.READ_CONTACTS, Arrays.asList(ann));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contactTasks = open(dashboard, "Contact Tasks");
        menu(contactTasks, R.id.new_contact_task);
        Intent pick = shadowOf(contactTasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked contact's URI comes back as the picker's result. The name and lookup key
        // stored with the task below come from the one provided row.
        shadowOf(contactTasks).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        Activity editor = next(contactTasks);
        type(editor, R.id.view_task_name, "Call Ann");
        menu(editor, R.id.menu_save);

        Task task = reloaded().getContactTasks().get(0);
        assertEquals("Call Ann", task.getName());
        assertEquals("Ann Smith", task.getContactAttachment().getDisplayName());
        assertEquals("0r5-ANN", task.getContactAttachment().getContactId());
        // Opens Contact Tasks again, so its list is built fresh from the stored task.
        assertEquals(Arrays.asList("Call Ann"), rows(open(dashboard, "Contact Tasks"), R.id.view_task_list));
    }

    @Test
    public void withoutContactsPermissionNoContactIsPicked() throws Exception {
        ContactTasks contactTasks = (ContactTasks) open(dashboard, "Contact Tasks");
        menu(contactTasks, R.id.new_contact_task);
        // No permission is granted in this test, so the menu item asks for it instead of starting
        // the contact picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(contactTasks).getNextStartedActivity().getAction());
        // The denial is delivered by calling the screen's handler directly. After it, no picker is
        // started and a denial message is shown.
        contactTasks.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(contactTasks).getNextStartedActivity());
        assertNotNull(find(contactTasks.getWindow().getDecorView(),
                contactTasks.getString(R.string.contact_tasks_read_contact_tasks_permissions_denied)));

        // A task whose contact is known by name only: without the permission the contact is not looked up
        RowsProvider.provide(ContactsContract.AUTHORITY, Manifest.permission.READ_CONTACTS, new ArrayList<>());
        // A contact attachment that holds only a display name, so the app has to query the
        // provider to show the contact, and that query needs the permission.
        Task call = new Task("Call Ann");
        call.setContactAttachment(new TaskContactAttachment(call, null, null, "Ann Smith", null));
        model().addNewTask(call);
        Activity editor = start(EditTask.class, new Intent(app(), EditTask.class).putExtra(EditTask.INTENT_EXTRA_TASK_ID, call.getId()));
        editor.findViewById(R.id.view_contact_btn).performClick();
        assertEquals("Contacts permission denied: the contact cannot be shown.", toast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void searchNarrowsAsOneTypesAndOpensTheCard() throws Exception {
        // An empty search lists every task, and each longer prefix leaves strictly fewer rows.
        // "search" matches only the task named "Search", and "SEARCH" finds it too, so matching
        // ignores case.
        Activity search = open(dashboard, "Search");
        int all = rows(search, R.id.search_results).size();
        assertEquals(model().getTasks().size(), all);
        type(search, R.id.search_field, "s");
        int withS = rows(search, R.id.search_results).size();
        type(search, R.id.search_field, "se");
        int withSe = rows(search, R.id.search_results).size();
        type(search, R.id.search_field, "search");
        assertTrue(all > withS && withS > withSe && withSe > 1);
        assertEquals(Arrays.asList("Search"), rows(search, R.id.search_results));
        type(search, R.id.search_field, "no such task");
        assertTrue(rows(search, R.id.search_results).isEmpty());

        type(search, R.id.search_field, "SEARCH");
        clickRow(search, R.id.search_results, 0);
        Intent card = shadowOf(search).getNextStartedActivity();
        assertEquals("Search", model().findTaskById(card.getIntExtra("TASK_ID", 0)).getName());
    }
}
