package com.melrator.viira_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.viira_android.calendar.AndroidCalendarEvent;
import com.melrator.viira_android.db.DB;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.Task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/** Drives the app as a user does: from a screen to the screen it starts, by taps and menu items. */
class TestSupport {

    static ViiraApp app() {
        return ViiraApp.getInstance();
    }

    static DataModel model() {
        return ViiraApp.getInstance().getDataModel();
    }

    private static SyncServer standIn;

    /** The stand-in sync and licence server, started once on the port that the build gave the app. */
    static SyncServer standIn() throws Exception {
        if (standIn == null) {
            standIn = SyncServer.start(Integer.parseInt(System.getProperty("viira.sync.server").replaceAll(".*:", "")));
        }
        return standIn;
    }

    /** Stops the stand-in server, and starts a new one with no accounts. */
    static void restartStandIn() throws Exception {
        standIn().stop();
        standIn = null;
        standIn();
    }

    /** Runs the main thread until the condition holds, while the app's background threads work. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run what it was given to do later, such as a tap's delayed action. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The model as the app reads it from its database at the next start. */
    static DataModel reloaded() {
        DB db = new DB(app());
        DataModel dataModel = new DataModel();
        dataModel.setSQLOpenHandler(db);
        dataModel.initialize();
        db.close();
        return dataModel;
    }

    static Task task(String name) {
        Task task = new Task(name);
        model().addNewTask(task);
        return task;
    }

    static Task dayTask(String name, Date day) {
        Task task = new Task(name);
        task.setDay(day);
        task.setDateOrder(model().getNextAvailableDayOrder(day));
        model().addNewTask(task);
        return task;
    }

    static void type(Activity activity, int fieldId, String text) {
        ((TextView) activity.findViewById(fieldId)).setText(text);
        idle();
    }

    static void clickRow(Activity activity, int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        idle();
    }

    /** Taps a view in a row of a list, such as a task's status icon or a project's star. */
    static void tapInRow(Activity activity, int listId, int position, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        later();
    }

    static List<String> rows(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A content provider such as the calendar's or the contacts', answering each query from the given rows. */
    public static class RowsProvider extends ContentProvider {
        static String permission;
        static List<Map<String, Object>> rows = new ArrayList<>();

        static void provide(String authority, String readPermission, List<Map<String, Object>> providedRows) {
            permission = readPermission;
            rows = providedRows;
            Robolectric.buildContentProvider(RowsProvider.class).create(authority);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission denial: " + permission);
            }
            // The rows go into a table of their own, so that the query's selection and order apply as on a device
            Set<String> columns = new LinkedHashSet<>(Arrays.asList(projection));
            rows.forEach(row -> columns.addAll(row.keySet()));
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE provided (\"" + String.join("\" NUMERIC, \"", columns) + "\" NUMERIC)");
            for (Map<String, Object> row : rows) {
                ContentValues values = new ContentValues();
                row.forEach((column, value) -> values.put(column, String.valueOf(value)));
                db.insert("provided", null, values);
            }
            return db.query("provided", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does. */
    static Activity startApp() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent lastStarted;

    /** Opens the screen that the given one started last. */
    static Activity next(Activity from) throws Exception {
        idle();
        lastStarted = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(lastStarted.getComponent().getClassName()).asSubclass(Activity.class), lastStarted);
    }

    /** Taps the button or link that shows the given text, and opens the screen that it starts. */
    static Activity open(Activity from, String text) throws Exception {
        tap(from, text);
        return next(from);
    }

    /** The day view's rows: its calendar events by title, then its tasks. */
    static List<String> dayRows(Activity dayView) {
        ListAdapter adapter = ((ListView) dayView.findViewById(R.id.main_by_day_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof AndroidCalendarEvent ? "event " + ((AndroidCalendarEvent) item).getTitle() : item.toString());
        }
        return rows;
    }

    /** Hands the result of the screen that next() opened back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(lastStarted, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Taps the view that shows the given text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
