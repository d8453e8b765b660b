/*
 * A shared context meaning no context, with id -1 and a fixed label. Its id, name and notes
 * setters do nothing, isNull returns true, and equals matches any instance of this class.
 */
package com.melrator.viira_android.model;

public class NullContext extends Context_Viira {
	private static NullContext _instance = new NullContext();
	
	public static NullContext getInstance() {
		return _instance;
	}
	
	private NullContext() {
		super(-1, "<No Context>");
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
		return (o instanceof NullContext);
	}
	
	@Override
	public boolean isNull() {
		return true;
	}
}
