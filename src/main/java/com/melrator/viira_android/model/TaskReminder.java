/*
 * A reminder for one task, holding its id, the stored task id, the task reference, a date-time, a
 * string form and a display flag. createForTask links both directions by also calling
 * task.setReminder, while the constructors set only the reminder's side of the link.
 */
package com.melrator.viira_android.model;

public class TaskReminder {
    private int id;
    /**
     * Stored task id kept apart from _task; setTask does not update it.
     */
    private int rawTaskId;
    private Task _task;
    private boolean _display;
    private DateTime _dateTime;
    private String _reminderStr;

    public TaskReminder() {
        // Reminders start displayed; both constructors set this, since a boolean field would
        // otherwise default to false.
        this._display = true;
    }

    public TaskReminder(Task task, DateTime dateTime) {
        this._display = true;
        this._task = task;
        this._dateTime = dateTime;
    }

    public static TaskReminder createForTask(Task task, DateTime dateTime) {
        TaskReminder reminder = new TaskReminder(task, dateTime);
        task.setReminder(reminder);
        return reminder;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRawTaskId() {
        return this.rawTaskId;
    }

    public void setRawTaskId(int rawTaskId) {
        this.rawTaskId = rawTaskId;
    }

    public Task getTask() {
        return this._task;
    }

    public void setTask(Task task) {
        this._task = task;
    }

    public DateTime getDateTime() {
        return this._dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this._dateTime = dateTime;
    }

    public String getReminderStr() {
        return this._reminderStr;
    }

    public void setReminderStr(String reminderStr) {
        this._reminderStr = reminderStr;
    }

    public boolean getDisplay() {
        return this._display;
    }

    public void setDisplay(boolean display) {
        this._display = display;
    }
}
