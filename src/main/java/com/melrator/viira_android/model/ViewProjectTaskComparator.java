/*
 * Sorts tasks for a project view: tasks with the same status keep project order, and otherwise
 * completion decides which comes first.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class ViewProjectTaskComparator implements Comparator<Task> {
	private TaskProjectOrderComparator m_orderComparator = TaskProjectOrderComparator.getInstance();
	
	@Override
	public int compare(Task lhs, Task rhs) {
		// Only tasks with an equal status reach the project-order comparator.
		if (lhs.getStatus() ==  rhs.getStatus())
			return m_orderComparator.compare(lhs, rhs);
		else
			// incomplete tasks sort before completed ones
			return lhs.isCompleted() ? 1 : -1;
	}

}
