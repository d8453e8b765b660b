/*
 * Shared comparator for date lists: open tasks precede completed ones, next actions precede other
 * tasks, and remaining ties go by ascending date order.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class TaskDateOrderComparator implements Comparator<Task> {
    public static TaskDateOrderComparator _instance = new TaskDateOrderComparator();

    private TaskDateOrderComparator() { }

    public static TaskDateOrderComparator getInstance() {
        return _instance;
    }

    @Override
    public int compare(Task task1, Task task2) {
        int order = 1;
        if (task1.isCompleted() != task2.isCompleted()) {
            order = task1.isCompleted() ? 1 : -1;
        } else if (task1.isNextAction() != task2.isNextAction()) {
            order = task1.isNextAction() ? -1 : 1;
        } else {
            // Example: date orders 3 and 7 give -4, so the first task sorts earlier.
            order = task1.getDateOrder() - task2.getDateOrder();
        }
        return order;
    }
}
