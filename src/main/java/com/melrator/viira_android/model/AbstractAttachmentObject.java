/*
 * Base for attachments belonging to a task, keeping the task's local and global ids as raw values
 * alongside an optional reference to the loaded Task.
 */
package com.melrator.viira_android.model;

public class AbstractAttachmentObject extends AbstractViiraObject {
	
	protected long _rawTaskId;
	protected int _rawTaskGlobalId;

	protected Task _task;
	
	public long getRawTaskId() {
		return _rawTaskId;
	}

	public void setRawTaskId(long taskId) {
		_rawTaskId = taskId;
	}

	public int getRawTaskGlobalId() {
		return _rawTaskGlobalId;
	}
	
	public void setRawTaskGlobalId(int rawTaskGlobalId) {
		_rawTaskGlobalId = rawTaskGlobalId;
	}
	
	public Task getTask() {
		return _task;
	}

	public void setTask(Task task) {
		_task = task;
	}
}
