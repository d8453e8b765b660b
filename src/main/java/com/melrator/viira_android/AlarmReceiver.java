/*
 * Handles the broadcast that AlarmService schedules for a task reminder by posting a notification
 * for that task. The task id is read from the intent extra and used to look up the task's name.
 * The same id serves as the notification id, so a second alarm for the same task replaces the
 * first notification. Tapping the notification opens ViewTaskCard for the task.
 */
package com.melrator.viira_android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which is then used as the lookup id and the notification id.
        int taskId = intent.getIntExtra(AlarmService.EXTRA_TASK_ID, 0);
        DataModel dataModel = ViiraApp.getInstance().getDataModel();

        Task task = dataModel.findTaskById(taskId);
        // If the task no longer exists, a notification is still posted, with empty text.
        String taskName = "";
        if(task != null) {
            taskName = task.getName();
        }
        Intent taskDetailsIntent = new Intent(context, ViewTaskCard.class);
        // A per-task action keeps the PendingIntents of different tasks distinct. Extras are not
        // part of intent matching, so without it FLAG_UPDATE_CURRENT would overwrite one task's id
        // with another's.
        taskDetailsIntent.setAction("com.melrator.viira_android.view_task." + taskId);
        taskDetailsIntent.putExtra("TASK_ID", taskId);
        PendingIntent taskDetailsPendingIntent = PendingIntent.getActivity(context, 0, taskDetailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("Viira Reminder")
                        .setContentText(taskName)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(taskDetailsPendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(taskId, builder.build());
    }
}
