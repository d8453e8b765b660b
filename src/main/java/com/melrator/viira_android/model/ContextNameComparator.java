/*
 * Singleton comparator for contexts that checks the star flag before names and compares names
 * ignoring case, so "home" and "Home" compare as equal.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class ContextNameComparator implements Comparator<Context_Viira> {
	
	// Put contexts in name order, and starred contexts before unstarred ones.
	
	public static ContextNameComparator _instance = new ContextNameComparator();
	public static ContextNameComparator getInstance() { return _instance; }
	private ContextNameComparator() {}
	
	@Override
	public int compare(Context_Viira lhs, Context_Viira rhs) {
		// For example, a starred "Work" sorts before an unstarred "Errands", even though E comes
		// before W.
		int retval = 0;
		
		if (lhs.getStar() == rhs.getStar()) {
			retval = lhs.getName().compareToIgnoreCase(rhs.getName());
		} else {
			retval = lhs.getStar() ? -1 : 1;
		}
		
		return retval;
	}

}
