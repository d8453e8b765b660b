/*
 * Adds a name and free-text notes to AbstractViiraObject; updateFromOther copies both from another
 * object and leaves this object's ids unchanged.
 */
package com.melrator.viira_android.model;

public class AbstractNameableObject extends AbstractViiraObject {

	protected String m_name;
	protected String m_notes;
	
	public AbstractNameableObject() {}
	
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	public String getNotes() {
		return m_notes;
	}
	public void setNotes(String notes) {
		this.m_notes = notes;
	}
	
	protected void updateFromOther(AbstractNameableObject other) {
		this.m_name = other.getName();
		this.m_notes = other.getNotes();
	}

}
