/*
 * Sorts any starrable object the same way the project comparator does: starred before unstarred,
 * then by case-insensitive name. This lets mixed starrable types share one ordering through the
 * single shared instance.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class StarrableComparator implements Comparator<AbstractStarrableObject> {
    public static StarrableComparator _instance = new StarrableComparator();

    public static StarrableComparator getInstance() {
        return _instance;
    }

    private StarrableComparator() {
    }

    @Override
    public int compare(AbstractStarrableObject starrable1, AbstractStarrableObject starrable2) {
        return starrable1.getStar() == starrable2.getStar()? starrable1.getName().compareToIgnoreCase(starrable2.getName()) : (starrable1.getStar()? -1 : 1);
    }
}
