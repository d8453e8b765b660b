/*
 * Orders incomplete tasks first, then next actions before other tasks; only ties on both go to the
 * subclass's compareTasks. A completed next action therefore sorts after every incomplete task.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public abstract class AbstractTaskListOrderComparator implements Comparator<Task> {

	@Override
	public int compare(Task task1, Task task2) {
		
		int result = 1;
		
		if (task1.isCompleted() != task2.isCompleted()) {
			result = task1.isCompleted() ? 1 : -1;
		} else if (task1.isNextAction() != task2.isNextAction()) {
			result = task1.isNextAction() ? -1 : 1;
		} else {
			result = compareTasks(task1, task2);
		}
		
		return result;
	}
	
	public abstract int compareTasks(Task task1, Task task2);
}
