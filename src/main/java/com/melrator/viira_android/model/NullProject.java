/*
 * A shared project meaning no project, with id -1 and a fixed label. Its id, name and notes
 * setters do nothing, isNull returns true, and equals matches any instance of this class.
 */
package com.melrator.viira_android.model;

public class NullProject extends Project {
	private static NullProject _instance = new NullProject();
	
	public static NullProject getInstance() {
		return _instance;
	}
	
	private NullProject() {
		super(-1, "<No Project>");
	}
	
	@Override
	public void setId(int id) {
		//intentionally empty
	}
	
	@Override
	public void setName(String name) {
		//intentionally empty
	}
	
	@Override
	public void setNotes(String notes) {
		//intentionally empty
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof NullProject);
	}
	
	@Override
	public boolean isNull() {
		return true;
	}
}
