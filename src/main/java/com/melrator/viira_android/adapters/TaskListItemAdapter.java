/*
 * Binds Task objects to rows showing a name, a completion-status icon and up to three flag icons.
 * Tapping the status icon sets the new icon at once, and 130 ms later a Handler toggles completion
 * through DataModel. When a comparator is present, the task is then removed and re-inserted by
 * addTaskSorted, the reorder highlight is cleared, the list is refreshed and any registered
 * TaskChangedInterface is told. An optional TaskFilter decides whether a re-inserted task is put
 * back at all. One row index can be marked for reordering and is drawn with a highlight
 * background.
 */
package com.melrator.viira_android.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrator.viira_android.R;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskFilter;
import com.melrator.viira_android.model.TaskStatus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TaskListItemAdapter extends ArrayAdapter {

    /**
     * Same list given to ArrayAdapter; getView reads entries from this reference by position
     * instead of through getItem.
     */
    private List list;
    /**
     * -1 means no override, and the name's text color is then left untouched.
     */
    private int m_taskColor = -1;
    private DataModel m_dataModel;
    private LayoutInflater mInflater;
    protected Comparator<Task> m_taskComparator;
    private int m_selectedForReorderColor;
    /**
     * -1 means no row is selected, and isIndexSelectedForReorder is false for every index.
     */
    private int m_indexSelectedForReorder = -1;
    private TaskChangedInterface m_taskChangedCallback;
    /**
     * When null, isTaskInFilter accepts every task.
     */
    protected TaskFilter m_taskFilter;

    public TaskListItemAdapter(Activity callingActivity, int layout, List list, Comparator<Task> comparator) {
        super(callingActivity, layout, list);
        this.list = list;
        m_dataModel = DataModel.getInstance(callingActivity);
        m_taskComparator = comparator;
        mInflater = LayoutInflater.from(callingActivity);
        m_selectedForReorderColor = Color.parseColor("#75b5d3");
    }

    public Task getTaskAt(int position) {
        return (Task) getItem(position);
    }

    public List getList() {
        return list;
    }

    public void setTaskColor(int taskColor) {
        m_taskColor = taskColor;
    }

    public void setTaskFilter(TaskFilter taskFilter) {
        m_taskFilter = taskFilter;
    }

    public void setTaskChangedCallback(TaskChangedInterface taskChanged) {
        m_taskChangedCallback = taskChanged;
    }

    private void notifyTaskChanged(Task taskItem) {
        if (m_taskChangedCallback != null) {
            m_taskChangedCallback.taskChanged(this, taskItem);
        }
    }

    private boolean isTaskInFilter(Task task) {
        return ((null == m_taskFilter) ? true : m_taskFilter.isMatch(task));
    }

    /**
     * Casts each entry to Task, so a subclass holding other entry types must handle them before
     * calling this.
     */
    public View getView(int position, View view, ViewGroup parent) {
        Task task = (Task) list.get(position);
        return getViewForTask(task, view, parent, isIndexSelectedForReorder(position));
    }

    /**
     * Rebuilds the row from the task on each call; highlightTaskItem decides the background, and
     * e.g. getView passes true only for the index stored by setIndexSelectedForReorder.
     */
    public View getViewForTask(Task task, View view, ViewGroup parent, boolean highlightTaskItem) {
        View v = view;
        TaskItemElement e;
        // Viewgroups containing this list item view are reused
        // by getView() method of the base class.
        // Item view can also be re-used when item type is other than task:
        // e.g. AppointmentItem element when we are in day view
        // Because of these facts we need check the type of viewgroup before using it.
        // If task item view is reused, views can be read from elements.
        // If task item is is other type, we need to inflate own view.
        if ((v == null) || !((v.getTag()) instanceof TaskItemElement)) {
            v = mInflater.inflate(R.layout.task_list_item, null);
            e = new TaskItemElement();
            e.name = (TextView) v.findViewById(R.id.main_item_name);
            e.icon = (ImageView) v.findViewById(R.id.main_item_icon);
            e.taskIcons = Arrays.asList((ImageView) v.findViewById(R.id.task_icon_1),
                                        (ImageView) v.findViewById(R.id.task_icon_2), (ImageView) v.findViewById(R.id.task_icon_3));
            v.setTag(e);
        } else
            e = (TaskItemElement) v.getTag();
        e.name.setText(task.getName());
        if (m_taskColor != -1)
            e.name.setTextColor(m_taskColor);
        // A new listener per bind keeps a recycled row from toggling the task it showed earlier.
        e.icon.setOnClickListener(new CompletedIconClickListener(v, e.icon, task));
        // Color 0 is fully transparent, so this also clears a highlight left on a recycled row.
        v.setBackgroundColor(highlightTaskItem ? m_selectedForReorderColor : 0);
        setIcon(e.icon, task.getStatus());

        boolean reminderIconReady = false;
        boolean nextActionIconReady = false;
        boolean contactTaskIconReady = false;
        boolean emailTaskIconReady = false;
        // fill the icon slots in priority order, hide the unused ones
        for (ImageView iconView : e.taskIcons) {
            // Each slot takes the first flag not yet shown, in the order reminder, contact, next
            // action, email. A task with a reminder and an email flag gets the reminder in slot 1,
            // email in slot 2, and slot 3 hidden. With all four flags set, the email icon gets no
            // slot.
            if (!reminderIconReady && task.hasReminder()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.reminder_task);
                reminderIconReady = true;
            } else if (!contactTaskIconReady && task.isContactTask()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.contact_task);
                contactTaskIconReady = true;
            } else if (!nextActionIconReady && task.isNextAction()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.nextaction_task);
                nextActionIconReady = true;
            } else if (!emailTaskIconReady && task.isEmailTask()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.email_task);
                emailTaskIconReady = true;
            } else
                iconView.setVisibility(View.GONE);
        }

        return (v);
    }

    public void setIndexSelectedForReorder(int index) {
        m_indexSelectedForReorder = index;
    }

    public int getIndexSelectedForReorder() {
        return m_indexSelectedForReorder;
    }

    /**
     * With no selection (-1), no index matches, including an index of -1.
     */
    public boolean isIndexSelectedForReorder(int index) {
        return ((m_indexSelectedForReorder == -1) ? false : (index == m_indexSelectedForReorder));
    }

    private void setNextActionIcon(ImageView nextActionsIcon, boolean nextAction) {
        if (nextAction == true) {
            nextActionsIcon.setImageResource(R.drawable.nextaction_task);
        } else
            nextActionsIcon.setImageResource(R.drawable.not_read);
    }

    private void setReminderIcon(ImageView reminderIcon, boolean hasReminder) {
        if (hasReminder == true) {
            reminderIcon.setVisibility(View.VISIBLE); // maybe this could done by task icons
            reminderIcon.setImageResource(R.drawable.reminder_task);
        } else
            reminderIcon.setVisibility(View.GONE);
    }

    private void setContactTaskIcon(ImageView contactTaskIcon, boolean contactTask) {
        contactTaskIcon.setVisibility(contactTask ? View.VISIBLE : View.INVISIBLE); // maybe this could done by task icons
        if (contactTask == true) {
            contactTaskIcon.setImageResource(R.drawable.contact_task);
        }
    }

    /**
     * Statuses other than these two leave the image as it was.
     */
    private void setIcon(ImageView statusImage, int status) {
        switch (status) {
            case TaskStatus.VALUE_NOT_COMPLETED:
                statusImage.setImageResource(R.drawable.not_completed);
                break;
            case TaskStatus.VALUE_COMPLETED:
                statusImage.setImageResource(R.drawable.completed);
                break;
        }
    }

    /**
     * The Handler binds to the caller's Looper, so this must be called from such a thread (the UI
     * thread via the click listener); the icon set in onClick shows for 130 ms before the model
     * changes.
     */
    public void toggleTaskCompleted(Task task) {
        final Task taskItem = task;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                toggleTaskCompleted_Internal(taskItem);
            }
        }, 130);
    }

    /**
     * Without a comparator, the status is still toggled in DataModel, but the list is not
     * re-sorted or refreshed and the callback is not invoked.
     */
    public void toggleTaskCompleted_Internal(Task task) {
        m_dataModel.toggleCompleted(task);
        if (m_taskComparator != null) {
            remove(task);
            addTaskSorted(task);
            // Cleared because the task may now sit at another position, and the old index could
            // point at a different row.
            setIndexSelectedForReorder(-1);
            notifyDataSetChanged();
            notifyTaskChanged(task);
        }
    }

    public void addTaskSorted(Task newTask) {
        // First check that task fits to filter in this view, if not, skip adding
        // NOTE: task will be lost forever (from view) in this case
        //       (later come up with different handling if needed)
        if (isTaskInFilter(newTask)) {
            if (m_taskComparator != null) {
                // Inserts before the first task the comparator ranks after newTask, so ties keep
                // the new task last; e.g. [T1, T3] with T1 < T2 < T3 inserts at i = 1. If none
                // ranks after it, or the list is empty, the task is appended.
                for (int i = 0; i < getCount(); i++) {
                    if (m_taskComparator.compare(newTask, getTaskAt(i)) < 0) {
                        insert(newTask, i);
                        return;
                    }
                }
                add(newTask);
            } else {
                add(newTask);
            }
        }
    }

    public class CompletedIconClickListener implements View.OnClickListener {

        private View view;

        private ImageView icon;

        private Task item;

        CompletedIconClickListener(View view, ImageView statusImage, Task task) {
            this.view = view;
            this.icon = statusImage;
            this.item = task;
        }

        @Override
        public void onClick(View v) {
            // The new status comes from the current one because the real toggle only runs after
            // the delay.
            int newStatus = item.isCompleted() ? TaskStatus.VALUE_NOT_COMPLETED : TaskStatus.VALUE_COMPLETED;
            setIcon(icon, newStatus);
            toggleTaskCompleted(item);
        }

    }

    /**
     * Row holder kept in the tag; getViewForTask checks the tag's type before reusing a row, so
     * rows of other kinds are replaced.
     */
    protected static class TaskItemElement {
        TextView name;
        ImageView icon;
        List<ImageView> taskIcons;
    }

    /**
     * Called after a completed-toggle has re-sorted the list, with this adapter and the changed
     * task.
     */
    public interface TaskChangedInterface {
        void taskChanged(TaskListItemAdapter adapter, Task task);
    }

}
