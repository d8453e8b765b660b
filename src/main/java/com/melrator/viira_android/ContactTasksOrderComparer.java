/*
 * Orders tasks by ascending contact task order, read from their contact attachments; every caller
 * uses the single instance from getInstance.
 */
package com.melrator.viira_android;

import com.melrator.viira_android.model.AbstractTaskListOrderComparator;
import com.melrator.viira_android.model.Task;

public class ContactTasksOrderComparer extends AbstractTaskListOrderComparator {

	public static ContactTasksOrderComparer _instance = new ContactTasksOrderComparer();
	
	private ContactTasksOrderComparer() {
	}
	
	public static ContactTasksOrderComparer getInstance() {
		return _instance;
	}
	
	@Override
	public int compareTasks(Task lhs, Task rhs) {
		// For orders 2 and 7 this returns -5, so lhs sorts first. Both tasks must have a contact
		// attachment.
		return lhs.getContactAttachment().getContactTaskOrder() - rhs.getContactAttachment().getContactTaskOrder();
	}
}
