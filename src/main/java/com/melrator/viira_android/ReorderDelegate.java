/*
 * Moves the task chosen for reordering one place up or down in a TaskListItemAdapter list. Each
 * move is first checked by canReorderTasks, which shows a toast and refuses when the move breaks
 * the ordering rules. An allowed move calls the executor to persist the new order, swaps the two
 * entries in the adapter's list, moves the selection index with the task, and refreshes the view.
 */
package com.melrator.viira_android;

import android.content.Context;
import android.widget.Toast;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.Task;

import java.util.Collections;

public class ReorderDelegate
{
    protected Context m_context;
    protected TaskListItemAdapter m_adapter;
    protected TaskReorderExecutor m_executor;

    public ReorderDelegate(
        Context context, 
        TaskListItemAdapter adapter,
        TaskReorderExecutor executor)
    {
        m_context = context;
        m_adapter = adapter;
        m_executor = executor;
    }

    public void onUpClicked()
    {
        // Index 0 has nothing above it, and negative values fail the check below, so both cases do
        // nothing. For example, index 3 swaps entries 2 and 3, and the selection becomes 2.
        int selectedIndex = m_adapter.getIndexSelectedForReorder();
        
        if (selectedIndex >= 1)
        {
            Task previous = m_adapter.getTaskAt(selectedIndex - 1);
            Task current = m_adapter.getTaskAt(selectedIndex);

            if (canReorderTasks(previous, current, true))
            {
                m_executor.swapTaskOrder(previous, current);
                Collections.swap(m_adapter.getList(), selectedIndex - 1, selectedIndex);
                m_adapter.setIndexSelectedForReorder(selectedIndex - 1);
                m_adapter.notifyDataSetChanged();
            }
        }
    }

    public void onDownClicked()
    {
        int selectedIndex = m_adapter.getIndexSelectedForReorder();

        // The last index has nothing below it. In a list of 5, only indices 0 to 3 can move down.
        if (selectedIndex >= 0 && selectedIndex < (m_adapter.getList().size() - 1))
        {
            Task next = m_adapter.getTaskAt(selectedIndex + 1);
            Task curr = m_adapter.getTaskAt(selectedIndex);

            if (canReorderTasks(curr, next, false))
            {
                m_executor.swapTaskOrder(next, curr);
                Collections.swap(m_adapter.getList(), selectedIndex + 1, selectedIndex);
                m_adapter.setIndexSelectedForReorder(selectedIndex + 1);
                m_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * task1 is the entry that sits higher before the move and task2 the lower one. Returns false
     * and shows a toast when the higher task is a next action and the lower is not, or when the
     * lower task is completed and the higher is not. moveUp only picks the wording of the message.
     */
    public boolean canReorderTasks(
        Task task1, 
        Task task2, 
        boolean moveUp)
    {
        boolean ok = false;

        if (task1.isNextAction() && !task2.isNextAction())
        {
            Toast.makeText(
                m_context, 
                moveUp ? 
                    "Cannot reorder a regular task ahead of a next action" : 
                    "Cannot reorder a next action after a regular task",
                Toast.LENGTH_SHORT).show();
        }
        else if (task2.isCompleted() && !task1.isCompleted())
        {
            Toast.makeText(
                m_context, 
                moveUp ? 
                    "Cannot reorder a task that was completed ahead of a not completed task" : 
                    "Cannot reorder a not completed task after a completed task",
                Toast.LENGTH_SHORT).show();
        }
        else
        {
            ok = true;
        }

        return ok;
    }

    /**
     * Implemented by the caller to persist the swap of the two tasks' order; it is called before
     * the in-memory list is changed.
     */
    public interface TaskReorderExecutor
    {
        void swapTaskOrder(Task task1, Task task2);
    }
}
