/*
 * Collects what the server returns after an upload: a last-updated marker, objects to add or
 * update, objects to delete, per-trickle results and an optional system message.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.model.AbstractViiraObject;

import java.util.ArrayList;
import java.util.List;

public class UploadResponse {

	private String _lastUpdated;
	/**
	 * The lists start empty, so callers can iterate them without a null check; getters hand back
	 * the live lists, so a caller's changes alter this response.
	 */
	private List<AbstractViiraObject> _addsOrUpdates = new ArrayList<AbstractViiraObject>();
	private List<AbstractViiraObject> _deletes = new ArrayList<AbstractViiraObject>();
	private List<TrickleUpdateResponse> _trickleResponses = new ArrayList<TrickleUpdateResponse>();
	/**
	 * Stays null unless setSystemMessage is called.
	 */
	private SystemMessage _systemMessage;

	public String getLastUpdated() {
		return _lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this._lastUpdated = lastUpdated;
	}

	public List<AbstractViiraObject> getAddsOrUpdates() {
		return _addsOrUpdates;
	}

	public void addAddOrUpdate(AbstractViiraObject viiraObject) {
		_addsOrUpdates.add(viiraObject);
	}

	public List<AbstractViiraObject> getDeletes() {
		return _deletes;
	}

	public void addDelete(AbstractViiraObject viiraObject) {
		_deletes.add(viiraObject);
	}

	public List<TrickleUpdateResponse> getTrickleResponses() {
		return _trickleResponses;
	}

	public void addTrickleResponse(TrickleUpdateResponse trickleResponse) {
		_trickleResponses.add(trickleResponse);
	}

	/**
	 * Protected setters replace a whole list, and later add calls append to the replacement.
	 */
	protected void setAddsOrUpdates(List<AbstractViiraObject> addsOrUpdates) {
		this._addsOrUpdates = addsOrUpdates;
	}

	protected void setDeletes(List<AbstractViiraObject> deletes) {
		this._deletes = deletes;
	}

	protected void setTrickleUpdateResponses(List<TrickleUpdateResponse> trickleUpdateResponses) {
		this._trickleResponses = trickleUpdateResponses;
	}

	public SystemMessage getSystemMessage() {
		return _systemMessage;
	}

	public void setSystemMessage(SystemMessage systemMessage) {
		this._systemMessage = systemMessage;
	}

}
