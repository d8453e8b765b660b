/*
 * Schedules, reschedules and cancels task reminder alarms on the IntentService worker thread.
 * POPULATE walks all tasks and schedules each uncompleted task that has a displayed reminder.
 * CREATE and UPDATE schedule one alarm from a task id and a serialized reminder time. CANCEL
 * removes one. Each alarm is a broadcast PendingIntent to AlarmReceiver with a per-task action,
 * and cancelAlarm must rebuild that same intent so AlarmManager can match it.
 */
package com.melrator.viira_android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.Task;

import java.util.List;

public class AlarmService extends IntentService {

    private static final String TAG = AlarmService.class.getSimpleName();
    /**
     * Only the four actions registered in the constructor pass this filter; any other intent is
     * ignored.
     */
    private IntentFilter matcher;
    public static final String POPULATE = "POPULATE";
    public static final String CREATE = "CREATE";
    public static final String UPDATE = "UPDATE";
    public static final String CANCEL = "CANCEL";
    public static final String EXTRA_TASK_ID = "task_id";
    public static final String EXTRA_REMINDER_TIME = "reminder_time";

    public AlarmService() {
        super(AlarmService.class.getSimpleName());

        matcher = new IntentFilter();
        matcher.addAction(POPULATE);
        matcher.addAction(UPDATE);
        matcher.addAction(CREATE);
        matcher.addAction(CANCEL);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The id defaults to 0 when absent. The reminder string is only used by CREATE and UPDATE.
        int taskId = intent.getIntExtra(EXTRA_TASK_ID, 0);
        String alarmDateTime = intent.getStringExtra(EXTRA_REMINDER_TIME);
        if (matcher.matchAction(action)) {
            if (POPULATE.equals(action)) {
                loadAlarms();
            }
            // CREATE and UPDATE share one path. Setting an alarm with an equal PendingIntent
            // replaces the alarm already scheduled for that task.
            if (CREATE.equals(action) || UPDATE.equals(action)) {
                createOrUpdateAlarm(taskId, alarmDateTime);
            }
            if (CANCEL.equals(action)) {
                cancelAlarm(taskId);
            }
        }
    }

    private void loadAlarms() {
        DataModel dataModel = ViiraApp.getInstance().getDataModel();
        List<Task> tasks = dataModel.getTasks();
        for(Task task : tasks) {
            // schedule alarms only for uncompleted tasks with a displayed reminder
            if(task.hasReminder() && !task.isCompleted() && task.getReminder().getDisplay()) {
                // Alarms are set directly on this worker thread rather than through further
                // intents to the service.
                createOrUpdateAlarm(task.getId(), task.getReminder().getDateTime().getSerializableString());
            }
        }
    }

    private void cancelAlarm(int taskId) {
        Intent i = new Intent(this, AlarmReceiver.class);
        // The action must match the one in createOrUpdateAlarm for cancel to find the alarm; the
        // extra is left out because it plays no part in matching.
        i.setAction("com.melrator.viira_android.reminder." + taskId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private void createOrUpdateAlarm(int taskId, String reminderDateTime) {
        Intent i = new Intent(this, AlarmReceiver.class);
        i.setAction("com.melrator.viira_android.reminder." + taskId);
        i.putExtra(EXTRA_TASK_ID, taskId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The string is expected in the format produced by DateTime.getSerializableString, as
        // loadAlarms passes it.
        DateTime dateTime = DateTime.parseFromString(reminderDateTime);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at a wall-clock time and wakes the device. On newer platform versions
        // set() is inexact, so delivery may come somewhat later.
        am.set(AlarmManager.RTC_WAKEUP, dateTime.getTimeMillis(), pendingIntent);
    }
}
