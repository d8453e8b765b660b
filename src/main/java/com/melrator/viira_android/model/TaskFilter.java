/*
 * Predicate for selecting tasks: isMatch returns true when a task satisfies the filter.
 */
package com.melrator.viira_android.model;

public interface TaskFilter {

    public boolean isMatch(Task task);

}
