/*
 * Context model with a name, notes and star flag. equals and hashCode depend only on the local id,
 * so two contexts with the same id but different names are equal.
 */
package com.melrator.viira_android.model;

public class Context_Viira extends AbstractStarrableObject {
	
	public static Context_Viira getNullObject() {
		return NullContext.getInstance();
	}
	
	public Context_Viira() {}
	
	public Context_Viira(int id, String name) {
		this.m_id = id;
		this.m_name = name;
	}
	
	public Context_Viira(String name) {
		this.m_name = name;
	}
	
	@Override 
	public String toString() {
		return this.m_name;
	}
	
	@Override 
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Context_Viira) {
			if (this.m_id == ((Context_Viira) o).getId()) {
				result =  true;
			}
		}
		
		
		return result;
	}
	
	@Override 
	public int hashCode() {
		return this.m_id * 37 + 8;
	}
	
	public boolean isNull() {
		return false;
	}
	
	/**
	 * Copies name, notes and star from other while keeping this context's ids.
	 */
	public void updateFromOtherContext(Context_Viira other) {
		super.updateFromOther(other);
		this.m_star = other.getStar();
	}


}
