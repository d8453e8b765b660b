/*
 * Links a task to one context together with the task's sort position inside that context. The
 * resolved Context_Viira and the raw stored ids are separate fields, and nothing here keeps them
 * in step. The two-argument constructor sets only the context and the order, leaving both raw ids
 * at 0.
 */
package com.melrator.viira_android.model;

public class TaskContext extends AbstractAttachmentObject {
    private Context_Viira _context;
    private long _rawContextId;
    private int _rawContextGlobalId;
    private int _contextOrder;

    public TaskContext() {
    }

    public TaskContext(Context_Viira context, int rawContextOrder) {
        this._context = context;
        this._contextOrder = rawContextOrder;
    }

    public long getRawContextId() {
        return _rawContextId;
    }

    public void setRawContextId(long rawContextId) {
        this._rawContextId = rawContextId;
    }

    public int getRawContextGlobalId() {
        return _rawContextGlobalId;
    }

    public void setRawContextGlobalId(int rawContextGlobalId) {
        this._rawContextGlobalId = rawContextGlobalId;
    }

    public int getContextOrder() {
        return _contextOrder;
    }

    public void setContextOrder(int contextOrder) {
        this._contextOrder = contextOrder;
    }

    public Context_Viira getContext() {
        return _context;
    }

    public void setContext(Context_Viira context) {
        this._context = context;
    }
}
