/*
 * Puts next actions ahead of other tasks. Among tasks alike on that, tasks on the same day sort by
 * ascending date order, and tasks on different days sort by their days' own compare method.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class OverdueTasksComparator implements Comparator<Task> {
	public static OverdueTasksComparator _instance = new OverdueTasksComparator();
	
	private OverdueTasksComparator() {}
	
	public static OverdueTasksComparator getInstance() {
		return _instance;
	}
	
	@Override
	public int compare(Task o1, Task o2) {
		int result = 0;
		
		if (o1.isNextAction() != o2.isNextAction()) {
			result = o1.isNextAction() ? -1 : 1;
		} else if (o1.getDay().equals(o2.getDay())) {
			result = o1.getDateOrder() - o2.getDateOrder();
		} else {
			result = o1.getDay().compare(o2.getDay());
		}
		
		return result;
	}
}
