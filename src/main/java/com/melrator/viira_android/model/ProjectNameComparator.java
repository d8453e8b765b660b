/*
 * Orders projects with starred ones first and, among projects with the same star state, by name
 * ignoring case; one shared instance is exposed through getInstance.
 */
package com.melrator.viira_android.model;

import java.util.Comparator;

public class ProjectNameComparator implements Comparator<Project> {
    public static ProjectNameComparator _instance = new ProjectNameComparator();

    public static ProjectNameComparator getInstance() {
        return _instance;
    }

    private ProjectNameComparator() {
    }

    @Override
    public int compare(Project project1, Project project2) {
        return project1.getStar() == project2.getStar()? project1.getName().compareToIgnoreCase(project2.getName()) : (project1.getStar()? -1 : 1);
    }
}
