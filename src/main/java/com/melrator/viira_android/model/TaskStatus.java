/*
 * Defines task status codes and one shared TaskStatus object per code, each pairing the int value
 * with display text. getCompleteOptionFromValue maps a stored int back to its shared object.
 * Equality and hashing use the value alone, so a separately constructed status with the same value
 * equals the shared one.
 */
package com.melrator.viira_android.model;

import java.util.ArrayList;
import java.util.List;

public class TaskStatus {
    public static final int VALUE_NOT_COMPLETED = 0;
    public static final int VALUE_COMPLETED = 1;
    public static final int VALUE_WAITING = 2;

    /**
     * Built lazily by getAllStatusOptions; it has no initializer and is only filled on the first
     * call, when the constants already exist.
     */
    private static List<TaskStatus> _statusOptions;
    public static TaskStatus COMPLETED = new TaskStatus(VALUE_COMPLETED, "Completed");
    public static TaskStatus WAITING = new TaskStatus(VALUE_WAITING, "Waiting");
    public static TaskStatus NOT_COMPLETED = new TaskStatus(VALUE_NOT_COMPLETED, "Not Completed");

    private int _value;
    private String _displayText;

    public TaskStatus(int value, String displayText) {
        this._value = value;
        this._displayText = displayText;
    }

    public static List<TaskStatus> getAllStatusOptions() {
        if (_statusOptions == null) {
            // Lists only not-completed and completed, in that order; WAITING is left out of the
            // options.
            _statusOptions = new ArrayList<TaskStatus>(2);
            _statusOptions.add(NOT_COMPLETED);
            _statusOptions.add(COMPLETED);
        }

        return _statusOptions;
    }

    public String toString() {
        return this._displayText;
    }

    public int getValue() {
        return this._value;
    }

    public static TaskStatus getCompleteOptionFromValue(int value) {
        TaskStatus result = null;

        switch (value) {
            case VALUE_NOT_COMPLETED:
                result = TaskStatus.NOT_COMPLETED;
                break;
            case VALUE_COMPLETED:
                result = TaskStatus.COMPLETED;
                break;
            case VALUE_WAITING:
                result = TaskStatus.WAITING;
                break;
            default:
                // Any value other than 0, 1 or 2 throws IllegalArgumentException; value 2 returns
                // WAITING.
                throw new IllegalArgumentException("Inknown status type: " + value);
        }

        return result;
    }

    @Override
    public boolean equals(Object that) {
        boolean equals = false;
        if (that instanceof TaskStatus) {
            equals = this.getValue() == ((TaskStatus) that).getValue();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return this.getValue();
    }

}
