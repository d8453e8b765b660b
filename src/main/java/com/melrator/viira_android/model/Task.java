/*
 * Task holds one to-do item and the ways it can be filed: a project (defaulting to the shared null
 * project), a day, contexts each with their own order, a next-action flag, a status, and optional
 * reminder, contact and email attachments. Separate order fields let each list view sort the task
 * on its own, and the raw project ids keep stored references alongside the resolved Project.
 * Derived predicates such as isInBasketTask and isOverdueTask read these fields, so any setter can
 * change which lists a task falls into. Equality and hashing use only the id.
 */
package com.melrator.viira_android.model;

import java.util.ArrayList;
import java.util.List;

public class Task extends AbstractNameableObject {
    /**
     * Starts as the null project rather than null, so a new task counts as unassigned;
     * isAssignedToAnyProject treats a plain null the same way.
     */
    private Project _project = Project.getNullObject();
    private Date _day = null;
    /**
     * Stored project ids kept apart from _project; nothing in this class keeps them in step with
     * setProject.
     */
    private int _rawProjectId;
    private int _rawProjectGlobalId;
    /**
     * Holds a TaskStatus value; only VALUE_COMPLETED counts as completed, so a waiting task is
     * treated as open by isCompleted and by the comparators.
     */
    private int _status;
    private int _projectOrder;
    private int _dateOrder;
    private int _inbasketOrder;
    private boolean _isNextAction;
    private int _nextActionOrder;
    private ArrayList<TaskContext> _taskContexts = new ArrayList<TaskContext>();
    private TaskReminder _reminder;
    private TaskContactAttachment _contactAttachment;
    private TaskEmailAttachment _emailAttachment;

    public Task() {
    }

    public Task(String name) {
        this.m_name = name;
    }

    public Task(int id, String name) {
        this(name);
        this.m_id = id;
    }

    public int getRawProjectId() {
        return this._rawProjectId;
    }

    public void setRawProjectId(int projectId) {
        this._rawProjectId = projectId;
    }

    public int getRawProjectGlobalId() {
        return _rawProjectGlobalId;
    }

    public void setRawProjectGlobalId(int projectGlobalId) {
        this._rawProjectGlobalId = projectGlobalId;
    }

    public Project getProject() {
        return this._project;
    }

    public void setProject(Project p) {
        this._project = p;
    }

    public int getStatus() {
        return this._status;
    }

    public void setStatus(int status) {
        this._status = status;
    }

    /**
     * Maps false to VALUE_NOT_COMPLETED, so calling it on a waiting task replaces the waiting
     * status.
     */
    public void setCompleted(boolean isComplete) {
        this._status = isComplete? TaskStatus.VALUE_COMPLETED : TaskStatus.VALUE_NOT_COMPLETED;
    }

    public Date getDay() {
        return this._day;
    }

    public void setDay(Date day) {
        this._day = day;
    }

    public int getProjectOrder() {
        return this._projectOrder;
    }

    public void setProjectOrder(int order) {
        this._projectOrder = order;
    }

    public int getDateOrder() {
        return this._dateOrder;
    }

    public void setDateOrder(int order) {
        this._dateOrder = order;
    }

    public boolean isDayTask() {
        return this._day != null;
    }

    public boolean isNextAction() {
        return this._isNextAction;
    }

    public boolean isOverdueTask() {
        // Completed tasks are never overdue; for open day tasks, a negative compare of the day
        // against a newly constructed Date marks the task overdue. isDayTask is checked first so
        // _day is never dereferenced when it is null.
        return !this.isCompleted() && this.isDayTask() && this._day.compare(new Date()) < 0;
    }

    public void setNextAction(boolean isNextAction) {
        _isNextAction = isNextAction;
    }

    public int getNextActionOrder() {
        return _nextActionOrder;
    }

    public void setNextActionOrder(int nextActionOrder) {
        this._nextActionOrder = nextActionOrder;
    }

    public int getInbasketOrder() {
        return _inbasketOrder;
    }

    public void setInbasketOrder(int inbasketOrder) {
        this._inbasketOrder = inbasketOrder;
    }

    public TaskReminder getReminder() {
        return _reminder;
    }

    public void setReminder(TaskReminder reminder) {
        this._reminder = reminder;
    }

    public boolean isCompleted() {
        return this._status == TaskStatus.VALUE_COMPLETED;
    }

    public void addContext(Context_Viira context, int context_order) {
        // Skips null, the shared null context and contexts already present, so a context is added
        // at most once through this method.
        if (context != null && !Context_Viira.getNullObject().equals(context) && !isAssignedToContext(context)) {
            this._taskContexts.add(new TaskContext(context, context_order));
        }
    }

    public void removeContext(Context_Viira context) {
        // Clear the old contexts
        for (int ii = this._taskContexts.size() - 1; ii >= 0; --ii) {
            if (context.equals(this._taskContexts.get(ii).getContext())) {
                this._taskContexts.remove(ii);
            }
        }
    }

    public boolean isAssignedToContext(Context_Viira targetContext) {
        boolean assigned = false;

        for (TaskContext taskContext : this._taskContexts) {
            if (targetContext.equals(taskContext.getContext())) {
                assigned = true;
                break;
            }
        }

        return assigned;
    }

    public boolean isAssignedToAnyContext() {
        return this._taskContexts.size() != 0;
    }

    public boolean isAssignedToAnyProject() {
        return this._project != null && !Project.getNullObject().equals(this._project);
    }

    public boolean hasReminder() {
        return _reminder != null;
    }

    public boolean isContactTask() {
        return this._contactAttachment != null;
    }

    public TaskContactAttachment getContactAttachment() {
        return _contactAttachment;
    }

    public void setContactAttachment(TaskContactAttachment contactAttachment) {
        this._contactAttachment = contactAttachment;
    }

    public boolean isEmailTask() {
        return this._emailAttachment != null;
    }

    public TaskEmailAttachment getEmailAttachment() {
        return _emailAttachment;
    }

    public void setEmailAttachment(TaskEmailAttachment emailAttachment) {
        this._emailAttachment = emailAttachment;
    }

    public boolean isInBasketTask() {
        // A task is in the basket only when every filing is absent: no project, no context, not
        // completed, not a next action and no day.
        return !this.isAssignedToAnyProject() && !this.isAssignedToAnyContext() && !this.isCompleted() && !this.isNextAction() && !this.isDayTask();
    }

    public TaskContext getTaskContextForContext(Context_Viira targetContext) {
        TaskContext targetTaskContext = null;

        for (TaskContext taskContext : this._taskContexts) {
            if (targetContext.equals(taskContext.getContext())) {
                targetTaskContext = taskContext;
                break;
            }
        }

        return targetTaskContext;
    }

    public int getContextOrder(Context_Viira targetContext) {
        // -1 signals that the task is not assigned to targetContext.
        int contextOrder = -1;

        TaskContext targetTaskContext = this.getTaskContextForContext(targetContext);
        if (targetTaskContext != null) {
            contextOrder = targetTaskContext.getContextOrder();
        }

        return contextOrder;
    }

    public List<TaskContext> getTaskContexts() {
        // Returns the live list, so callers that modify it change this task's contexts directly.
        return _taskContexts;
    }

    public void setTaskContexts(ArrayList<TaskContext> taskContexts) {
        // Keeps the caller's list itself as the backing list.
        this._taskContexts = taskContexts;
    }

    public void addTaskContext(TaskContext taskcontext_toAdd) {
        // Unlike addContext, adds without null or duplicate checks.
        _taskContexts.add(taskcontext_toAdd);
    }

    public void insertTaskContext(TaskContext taskcontext_toAdd) {
        // Puts the entry at index 0, ahead of the existing contexts.
        _taskContexts.add(0, taskcontext_toAdd);
    }

    @Override
    public boolean equals(Object that) {
        boolean equals = false;
        if (that instanceof Task) {
            equals = this.m_id == ((Task) that).getId();
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the id only, matching equals; id 2 gives 82.
        return this.m_id * 37 + 8;
    }

    @Override
    public String toString() {
        return this.m_name;
    }
}
