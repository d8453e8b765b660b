/*
 * Lets one day list mix Task rows with AndroidCalendarEvent rows. getView hands Task entries to
 * the parent's row code and builds a separate event row showing title, start time and end time.
 * The constructor replaces the null comparator given to the parent with the date-order comparator.
 * With that comparator set, toggling a task's completion in the parent re-sorts it through this
 * class's addTaskSorted, which steps over calendar events.
 */
package com.melrator.viira_android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrator.viira_android.R;
import com.melrator.viira_android.Util;
import com.melrator.viira_android.calendar.AndroidCalendarEvent;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskDateOrderComparator;

import java.util.List;

public class DayViewListItemAdapter extends TaskListItemAdapter {

    private LayoutInflater mInflater;
    private List list;

    public DayViewListItemAdapter(Activity callingActivity, int layout, List list) {
        super(callingActivity, layout, list, null);
        this.list = list;
        mInflater = LayoutInflater.from(callingActivity);
        // Set after super() because the parent stored the null passed to it; from here on
        // toggleTaskCompleted_Internal in the parent removes and re-inserts tasks.
        m_taskComparator = TaskDateOrderComparator.getInstance();
    }

    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        final Object obj = list.get(position);
        if (obj instanceof Task) {
            // The recycled view is passed on; the parent inflates a new task row whenever the
            // view's tag is not a task holder, e.g. a row last used for an event.
            v = super.getView(position, view, parent);
        } else if (obj instanceof AndroidCalendarEvent) {
            final AndroidCalendarEvent calendarEvent = (AndroidCalendarEvent) obj;
            // Event rows are inflated on every call and get no tag, so they are never reused as
            // event rows and are replaced when handed to the task path.
            v = mInflater.inflate(R.layout.dayview_event_item, null);
            if (calendarEvent != null) {
                final TextView calendarName = (TextView) v.findViewById(R.id.main_item_name);
                final TextView startTimeView = (TextView) v.findViewById(R.id.start_time);
                final TextView endTimeView = (TextView) v.findViewById(R.id.end_time);
                if (calendarName != null) {
                    calendarName.setText(calendarEvent.getTitle());
                    calendarName.setTextColor(Util.getTextColor()); // color from theme
                }
                if (startTimeView != null) {
                    startTimeView.setText(calendarEvent.getStartTimeStr());
                    startTimeView.setTextColor(Util.getTextColor()); // color from theme
                }
                if (endTimeView != null) {
                    endTimeView.setText(calendarEvent.getEndTimeStr());
                    endTimeView.setTextColor(Util.getTextColor()); // color from theme
                }

            }
        }

        return (v);
    }

    /**
     * Overrides the parent version, so no TaskFilter check happens here. Events are skipped, and
     * the task goes before the first task that sorts after it. E.g. [T1, E, T3] with T1 < T2 < T3:
     * i = 0 is not less, i = 1 is skipped, and i = 2 inserts, giving [T1, E, T2, T3]. When no task
     * sorts after it, the task is appended.
     */
    public void addTaskSorted(Task newTask) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) instanceof AndroidCalendarEvent)
                continue;
            if ((getItem(i) instanceof Task) && m_taskComparator.compare(newTask, (Task)getItem(i)) < 0) {
                insert(newTask, i);
                return;
            }
        }
        add(newTask);
    }

    private static class EventElement {
        TextView title;
        TextView descrition;
        TextView start;
        TextView end;
    }

}
