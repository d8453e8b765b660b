/*
 * Holds one server result for a trickle update: the operation type, the trickle id, the object's
 * global id and an error flag, each filled through its setter.
 */
package com.melrator.viira_android.sync;

public class TrickleUpdateResponse {
	
	/**
	 * Until their setters run, the flag stays false and the ids stay 0.
	 */
	private boolean _error;
	private int _operationType;
	private int _trickleId;	
	private int _objectGlobalId;
	
	public int getOperationType() {
		return _operationType;
	}
	
	public void setOperationType(int operationType) {
		this._operationType = operationType;
	}
	
	public int getTrickleId() {
		return _trickleId;
	}
	
	public void setTrickleId(int trickleId) {
		this._trickleId = trickleId;
	}
	
	public int getObjectGlobalId() {
		return _objectGlobalId;
	}
	
	public void setObjectGlobalId(int objectGlobalId) {
		this._objectGlobalId = objectGlobalId;
	}
	
	public boolean isError() {
		return _error;
	}
	
	public void setError(boolean error) {
		this._error = error;
	}	

	
}
