package com.melrator.viira_android.model;

public class AbstractNameableObject extends AbstractViiraObject {

	protected String m_name;
	protected String m_notes;
	
	public AbstractNameableObject() {}
	
	public String getName() {
		return m_name;
	}
	public void setName(String m_name) {
		this.m_name = m_name;
	}
	public String getNotes() {
		return m_notes;
	}
	public void setNotes(String m_notes) {
		this.m_notes = m_notes;
	}
	
	protected void updateFromOther(AbstractNameableObject other) {
		this.m_name = other.getName();
		this.m_notes = other.getNotes();
	}

}
