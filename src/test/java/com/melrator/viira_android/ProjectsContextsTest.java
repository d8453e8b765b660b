/*
 * Drives the project and context screens under Robolectric and checks both what their lists show
 * and what a model reloaded from storage holds. Each test starts from the Dashboard and walks one
 * kind of list. It lists the entries the app starts with, stars one so that it moves up, and adds
 * a new entry through a dialog that refuses blank names and names differing only in case from an
 * existing one. It then opens an entry to check its tasks, the delegate email text, renaming and
 * deleting. The statically imported TestSupport helpers open screens, tap rows, press dialog
 * buttons and reload the model.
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
import android.widget.TextView;

import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectsContextsTest {

    private Activity dashboard;

    @Before
    public void startTheApp() throws Exception {
        // Each test opens its screens from the Dashboard that startApp returns, so no test depends
        // on where another one left off.
        dashboard = startApp();
    }

    /** Types a name into the dialog that AddOrEditProject or AddOrEditContext shows, and presses OK. */
    private static String enterName(int fieldId, String name) {
        ((TextView) dialog().findViewById(fieldId)).setText(name);
        // A refused name leaves the dialog showing with a warning, so the error text read right
        // after is that warning. An accepted name closes the add or rename screen, and callers
        // then ignore the returned text.
        press(AlertDialog.BUTTON_POSITIVE);
        return ((TextView) dialog().findViewById(R.id.error_message_text)).getText().toString();
    }

    @Test
    public void projectsAreListedStarredAddedAndOpened() throws Exception {
        // rows returns the row texts of the list in screen order; open taps the named Dashboard
        // item and returns the screen it starts.
        Activity projects = open(dashboard, "Projects");
        assertEquals(Arrays.asList("Viira: Getting Started", "Viira: Explore Features (Android)", "Viira: Set Up Cloud Sync"),
                rows(projects, R.id.main_cat_list));

        // After starring, the last project is expected at index 1, not 0. reloaded() reads the
        // model back from storage, so the star must have been written, not just drawn.
        tapInRow(projects, R.id.main_cat_list, 2, R.id.star_icon);
        assertEquals("Viira: Set Up Cloud Sync", rows(projects, R.id.main_cat_list).get(1));
        assertTrue(reloaded().findProjectByName("Viira: Set Up Cloud Sync").getStar());

        menu(projects, R.id.new_project);
        Activity newProject = next(projects);
        // A single space counts as empty, and the lower-case copy of an existing name counts as a
        // duplicate. The dialog stays open after each refusal, so enterName can be called again on
        // it.
        assertEquals(newProject.getString(R.string.warning_empty_project_name), enterName(R.id.project_name, " "));
        assertEquals(newProject.getString(R.string.warning_duplicate_project_name), enterName(R.id.project_name, "viira: set up cloud sync"));
        enterName(R.id.project_name, "Garden");
        // An accepted name finishes the add screen; returnResult hands its result back to
        // Projects, which then starts the new project's own screen.
        assertTrue(newProject.isFinishing());
        returnResult(projects, newProject);
        Activity garden = next(projects);
        assertEquals("Garden", garden.getTitle().toString());
        // The new project is stored fourth, index 3, after the three projects the list started
        // with.
        assertEquals("Garden", reloaded().getProjects().get(3).getName());
    }

    @Test
    public void projectShowsItsTasksAndIsRenamedDelegatedAndDeleted() throws Exception {
        Project project = model().findProjectByName("Viira: Set Up Cloud Sync");
        Task first = model().getProjectTasks(project).get(0);
        // The second task is completed before the screen opens, so the delegate text below can be
        // checked to leave it out.
        model().toggleCompleted(model().getProjectTasks(project).get(1)); // "Sync"
        Activity projects = open(dashboard, "Projects");
        clickRow(projects, R.id.main_cat_list, 2);
        Activity view = next(projects);
        assertEquals("Viira: Set Up Cloud Sync", view.getTitle().toString());
        assertEquals(first.getName(), rows(view, R.id.task_group_list).get(0));
        assertEquals(model().getProjectTasks(project).size(), rows(view, R.id.task_group_list).size());
        clickRow(view, R.id.task_group_list, 0);
        // Tapping a task row starts the task screen with the task's id under "TASK_ID". The
        // default of 0 is what a missing extra would give, and the check would then fail.
        assertEquals(first.getId(), shadowOf(view).getNextStartedActivity().getIntExtra("TASK_ID", 0));

        menu(view, R.id.menu_delegate);
        // Delegating starts a chooser whose wrapped intent, under EXTRA_INTENT, is the email. Its
        // text starts with a newline and the project name, then lists each open task on a line
        // indented by a tab.
        Intent email = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("\nViira: Set Up Cloud Sync\n\t" + first.getName() + "\n"));
        assertFalse(text.contains("\tSync\n"));

        menu(view, R.id.menu_rename);
        Activity rename = next(view);
        // The rename dialog opens filled with the current name.
        assertEquals("Viira: Set Up Cloud Sync", ((TextView) dialog().findViewById(R.id.project_name)).getText().toString());
        enterName(R.id.project_name, "Cloud Sync");
        assertEquals("Cloud Sync", reloaded().findProjectById(project.getId()).getName());

        menu(view, R.id.menu_delete);
        // The neutral button deletes the project but keeps its tasks, which are left with no
        // project. In the contexts test the positive button deletes the tasks as well.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(view.isFinishing());
        DataModel stored = reloaded();
        assertNull(stored.findProjectById(project.getId()));
        assertFalse(stored.findTaskById(first.getId()).isAssignedToAnyProject());
    }

    @Test
    public void contextsAreListedAddedAndOpenedWithTheirTasks() throws Exception {
        Context_Viira home = model().findContextByName("@Home");
        Task task = new Task("Paint the door");
        task.addContext(home, 1);
        // The added task gives @Home a row to show when its screen opens.
        model().addNewTask(task);
        Activity contexts = open(dashboard, "Contexts");
        assertEquals(Arrays.asList("@Home", "@Work", "Shopping List"), rows(contexts, R.id.contexts_view_context_list));
        tapInRow(contexts, R.id.contexts_view_context_list, 2, R.id.star_icon);
        // Here the starred context moves to the very top, from index 2 to 0.
        assertEquals(Arrays.asList("Shopping List", "@Home", "@Work"), rows(contexts, R.id.contexts_view_context_list));
        assertTrue(reloaded().findContextByName("Shopping List").getStar());

        menu(contexts, R.id.new_context);
        Activity newContext = next(contexts);
        // The empty string is refused, and "SHOPPING list" is refused as a duplicate of "Shopping
        // List" regardless of case.
        assertEquals(newContext.getString(R.string.warning_empty_context_name), enterName(R.id.add_context_name, ""));
        assertEquals(newContext.getString(R.string.warning_duplicate_context_name), enterName(R.id.add_context_name, "SHOPPING list"));
        enterName(R.id.add_context_name, "@Phone");
        returnResult(contexts, newContext);
        assertEquals("@Phone", next(contexts).getTitle().toString());

        // After the star, row 1 is "@Home".
        clickRow(contexts, R.id.contexts_view_context_list, 1);
        Activity view = next(contexts);
        assertEquals("@Home", view.getTitle().toString());
        assertEquals(Arrays.asList("Paint the door"), rows(view, R.id.task_group_list));

        menu(view, R.id.menu_delegate);
        Intent email = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n@Home\n\tPaint the door\n"));

        menu(view, R.id.menu_rename);
        next(view);
        enterName(R.id.add_context_name, "@House");
        assertEquals("@House", reloaded().findContextById(home.getId()).getName());

        menu(view, R.id.menu_delete);
        // The positive button removes the context together with the task in it, so neither is
        // found in storage.
        press(AlertDialog.BUTTON_POSITIVE);
        DataModel stored = reloaded();
        assertNull(stored.findContextById(home.getId()));
        assertNull(stored.findTaskById(task.getId()));
    }
}
