/*
 * Callback through which QuickAddFragment hands a typed, non-blank task name to its host.
 */
package com.melrator.viira_android;

public interface QuickAddListener {

	/**
	 * This method is called by the QuickAddFragment class when the Submit
	 * button is clicked or Enter/Return is pressed on the keyboard.
	 */
	public boolean newTaskAdded(String taskName);
}
