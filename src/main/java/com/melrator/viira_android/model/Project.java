/*
 * Project is a starrable model object identified by its numeric id, with name and star flag held
 * in inherited fields; equality and hashing use only the id, and updateFromOtherProject copies the
 * shared state through the superclass and then copies the star flag.
 */
package com.melrator.viira_android.model;

public class Project extends AbstractStarrableObject {
    public Project() {
    }

    public static Project getNullObject() {
        return NullProject.getInstance();
    }

    public Project(int id, String name) {
        this.m_id = id;
        this.m_name = name;
    }

    public Project(String projectName) {
        this.m_name = projectName;
    }

    /**
     * Returns false for every real Project; getNullObject supplies the shared null project used to
     * mark a missing project.
     */
    public boolean isNull() {
        return false;
    }

    @Override
    public String toString() {
        return this.m_name;
    }

    @Override
    public boolean equals(Object that) {
        boolean equal = false;

        if (that instanceof Project) {
            Project otherProject = (Project) that;
            equal = this.m_id == otherProject.m_id;
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Derived from the id alone so it agrees with equals; id 5 gives 5*37+8 = 193.
        return this.m_id * 37 + 8;
    }

    public void updateFromOtherProject(Project otherProject) {
        super.updateFromOther(otherProject);

        // Set any other protected class members here...
        this.m_star = otherProject.getStar();
    }
}
