/*
 * Root model type holding a local id and a global id, both starting at 0; isAssignedGlobalId
 * treats a global id of 0 as unassigned.
 */
package com.melrator.viira_android.model;

public class AbstractViiraObject {
	
	protected int m_id = 0;
	protected int m_globalId = 0;
	
	public int id() {
		return m_id;
	}
	
	public int globalId() {
		return m_globalId;
	}
	
	public int getId() {
		return id();
	}
	
	public int getGlobalId() {
		return globalId();
	}
	
	public boolean isAssignedGlobalId() {
		return m_globalId != 0;
	}
	
	public void setId(int id) {
		m_id = id;
	}
	
	public void setGlobalId(int id) {
		m_globalId = id;
	}
}
