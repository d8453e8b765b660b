/*
 * Orders tasks for one context: open tasks before completed ones, next actions before other tasks,
 * then ascending by each task's order in the context given to the constructor.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class TaskContextOrderComparator implements Comparator<Task> {
    private Context_Viira _context;

    public TaskContextOrderComparator(Context_Viira context) {
        this._context = context;
    }

    @Override
    public int compare(Task task1, Task task2) {
        int order = 1;
        if (task1.isCompleted() != task2.isCompleted()) {
            order = task1.isCompleted() ? 1 : -1;
        } else if (task1.isNextAction() != task2.isNextAction()) {
            order = task1.isNextAction() ? -1 : 1;
        } else {
            // A task not in the context has order -1, so it sorts ahead of assigned tasks.
            order = task1.getContextOrder(this._context) - task2.getContextOrder(this._context);
        }
        return order;
    }
}
