/*
 * A single shared comparator that ranks two tasks by the order value stored on their email
 * attachments, so a lower value sorts first; it is used to sort the email-task list and to place
 * new rows.
 */
package com.melrator.viira_android;

import com.melrator.viira_android.model.AbstractTaskListOrderComparator;
import com.melrator.viira_android.model.Task;

public class EmailTasksOrderComparer extends AbstractTaskListOrderComparator {
	public static EmailTasksOrderComparer _instance = new EmailTasksOrderComparer();
	
	private EmailTasksOrderComparer() {} // prevent instantiation
	
	public static EmailTasksOrderComparer getInstance() {
		return _instance;
	}

	@Override
	public int compareTasks(Task task1, Task task2) {
		return (task1.getEmailAttachment().getEmailTasksOrder() - task2.getEmailAttachment().getEmailTasksOrder());
	}
}
