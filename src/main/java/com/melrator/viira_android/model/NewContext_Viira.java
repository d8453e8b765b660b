/*
 * A shared placeholder context with id -2 and a fixed label. Its name and notes setters do
 * nothing, and equals matches any instance of this class.
 */
package com.melrator.viira_android.model;

public class NewContext_Viira extends Context_Viira {
	private static NewContext_Viira _instance = new NewContext_Viira();
	
	public static NewContext_Viira getInstance() {
		return _instance;
	}
	
	private NewContext_Viira() {
		super(-2, "<Create New Context>");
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
		return (o instanceof NewContext_Viira);
	}
}
