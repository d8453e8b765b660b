/*
 * Orders incomplete tasks before completed ones, then by ascending next-action order. For example,
 * orders 3 and 5 give -2, which puts the first task ahead.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class NextActionsOrderComparator implements Comparator<Task> {
	public static NextActionsOrderComparator _instance = new NextActionsOrderComparator();
	
	private NextActionsOrderComparator() {}
	
	public static NextActionsOrderComparator getInstance() {
		return _instance;
	}
	
	@Override
	public int compare(Task o1, Task o2) {
		int result = 0;
		
		if (o1.isCompleted() != o2.isCompleted()) {
			result = o1.isCompleted() ? 1 : -1;
		} else {
			result = o1.getNextActionOrder() - o2.getNextActionOrder();
		}
		
		return result;
	}
}
