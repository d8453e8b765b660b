/*
 * Adds a starred flag to a named object; ContextNameComparator sorts on it.
 */
package com.melrator.viira_android.model;

public class AbstractStarrableObject extends AbstractNameableObject {

	protected boolean m_star;

	public boolean getStar() {
		return m_star;
	}
	public void setStar(boolean star) {
		this.m_star = star;
	}
	
}
