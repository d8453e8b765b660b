/*
 * A placeholder project with id -2 and a fixed label. Its name and notes setters do nothing, and
 * every instance, shared or newly built, equals every other.
 */
package com.melrator.viira_android.model;

public class NewProject extends Project {
	private static NewProject _instance = new NewProject();
	
	public static NewProject getInstance() {
		return _instance;
	}
	
	public NewProject() {
		super(-2, "<Create New Project>");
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
		return (o instanceof NewProject);
	}
}
