/*
 * Holds one trickle log entry in memory: the object it refers to (type, local id and global id),
 * the operation performed, and whether it has been committed. TrickleLogDBAdapter fills these
 * fields through the setters when reading rows. Its stored codes match the OPERATION_ and
 * OBJECTTYPE_ constants declared here.
 */
package com.melrator.viira_android.db;

import com.melrator.viira_android.model.AbstractViiraObject;

public class TrickleUpdate {
	
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;
	
	/**
	 * Object type codes written to object_type; each add method of TrickleLogDBAdapter passes one
	 * of these.
	 */
	public static final int OBJECTTYPE_TASK = 1;
	public static final int OBJECTTYPE_PROJECT = 2;
	public static final int OBJECTTYPE_CONTEXT = 3;
	public static final int OBJECTTYPE_TASK_CONTEXT = 4;
	public static final int OBJECTTYPE_CONTACT_ATTACHMENT = 5;
	public static final int OBJECTTYPE_EMAIL_ATTACHMENT = 6;	
	
	/**
	 * Neither constructor nor the database reader sets this, so it stays null until setObject is
	 * called.
	 */
	private AbstractViiraObject m_object;
	private int m_operationType;
	private int m_trickleId;
	private int m_objectId;
	private int m_objectType;
	private int m_objectGlobalId;
	private boolean m_isCommitted;
	
	public TrickleUpdate() {
		
	}
	
	public TrickleUpdate(int operationType, int objectType, int objectId) {
		m_operationType = operationType;
		m_objectType = objectType;
		m_objectId = objectId;
	}
	
	/**
	 * A global id of 0 counts as unassigned, matching AbstractViiraObject.isAssignedGlobalId.
	 */
	public boolean isObjectAssignedGlobalId() {
		return m_objectGlobalId != 0;
	}
	
	public int getId() {
		return m_trickleId;
	}

	public void setId(int m_id) {
		this.m_trickleId = m_id;
	}

	public void setObject(AbstractViiraObject pObject) {
		this.m_object = pObject;
	}

	public AbstractViiraObject getObject() {
		return this.m_object;
	}

	public int getObjectType() {
		return m_objectType;
	}

	public void setObjectType(int objectType) {
		this.m_objectType = objectType;
	}

	public int getOperationType() {
		return m_operationType;
	}

	public void setOperationType(int operationType) {
		this.m_operationType = operationType;
	}

	public int getObjectId() {
		return m_objectId;
	}

	public void setObjectId(int objectId) {
		this.m_objectId = objectId;
	}

	public int getObjectGlobalId() {
		return m_objectGlobalId;
	}

	public void setObjectGlobalId(int globalId) {
		this.m_objectGlobalId = globalId;
	}

	public boolean isCommitted() {
		return m_isCommitted;
	}

	public void setCommitted(boolean committed) {
		this.m_isCommitted = committed;
	}
}
