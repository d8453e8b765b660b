/*
 * Shows a list of Project items, each row with a name and a star icon. Tapping the star redraws
 * the icon at once from the negated flag. toggleProjectStar then runs toggleProjectStar_Internal
 * 130 ms later on a Handler, which flips the flag and saves it through DataModel. When a
 * comparator was given, it also removes the project and re-inserts it in sorted order before
 * refreshing the list. Rows are recycled through an Element holder stored in each view's tag.
 */
package com.melrator.viira_android.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrator.viira_android.R;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;

import java.util.Comparator;
import java.util.List;

public class ProjectListItemAdapter extends ArrayAdapter<Project> {

    private DataModel m_dataModel;
    /**
     * Null means star changes never reorder the list and addProjectSorted only appends.
     */
    private Comparator<Project> m_viewComparator;
    private LayoutInflater mInflater;
    private int layoutResource;

    public ProjectListItemAdapter(final Activity ctx, final int layoutResource, final List<Project> list, Comparator<Project> comparator) {
        super(ctx, layoutResource, list);
        m_dataModel = DataModel.getInstance(ctx);
        m_viewComparator = comparator;
        mInflater = LayoutInflater.from(ctx);
        this.layoutResource = layoutResource;
    }

    /**
     * A recycled view is only valid if this adapter built it, since its Element comes from the
     * tag; the icon and a new listener are set on every bind so a reused row reflects and acts on
     * the current project.
     */
    public View getView(int position, View view, ViewGroup parent) {
        final View v;
        final Element e;
        if (view == null) {
            v = mInflater.inflate(layoutResource, null);
            e = new Element();
            e.name = (TextView) v.findViewById(R.id.main_cat_name);
            e.starImage = (ImageView) v.findViewById(R.id.star_icon);
            v.setTag(e);
        } else {
            v = view;
            e = (Element) v.getTag();
        }
        Project project = getItem(position);
        e.name.setText(project.getName());
        e.starImage.setImageResource((project.getStar()) ? R.drawable.star : R.drawable.star_unselected);
        e.starImage.setOnClickListener(new ProjectStarClickListener(v, e.starImage, project));
        return (v);
    }

    public void setStarIcon(ImageView imageView, boolean newStar) {
        imageView.setImageResource((newStar) ? R.drawable.star : R.drawable.star_unselected);
    }

    /**
     * Must be called on a thread with a Looper, since the Handler binds to the caller's thread;
     * for 130 ms the icon set by the click listener shows before the model and list change.
     */
    public void toggleProjectStar(Project project) {
        final Project projectToToggle = project;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                toggleProjectStar_Internal(projectToToggle);
            }
        }, 130);
    }

    /**
     * Flip and persist always happen; reorder and refresh only with a comparator, otherwise the
     * row keeps the icon drawn by the click listener.
     */
    public void toggleProjectStar_Internal(Project project) {
        project.setStar(!project.getStar());
        m_dataModel.updateProjectStar(project);
        if (m_viewComparator != null) {
            remove(project);
            addProjectSorted(project);
            notifyDataSetChanged();
        }
    }

    /**
     * Scans from the start and inserts before the first project that sorts after newProject, so
     * among equal projects the new one lands last; e.g. [P1, P3] with new P2 between them inserts
     * at i = 1. An empty list, or no later-sorting project, means append.
     */
    public void addProjectSorted(Project newProject) {
        if (m_viewComparator != null) {
            for (int i = 0; i < getCount(); i++) {
                if (m_viewComparator.compare(newProject, getItem(i)) < 0) {
                    insert(newProject, i);
                    return;
                }
            }
            add(newProject);
        } else {
            add(newProject);
        }
    }

    public class ProjectStarClickListener implements View.OnClickListener {

        private View view;

        private ImageView icon;

        private Project project;

        ProjectStarClickListener(View view, ImageView starImage, Project uiProject) {
            this.view = view;
            this.icon = starImage;
            this.project = uiProject;
        }

        @Override
        public void onClick(View v) {
            // The icon is drawn from the negated flag because the flag itself only flips after the
            // delay.
            final boolean newStar = !(project.getStar());
            setStarIcon(icon, newStar);
            toggleProjectStar(project);
        }

    }

    /**
     * Row holder kept in the view's tag so child lookups happen once per inflated row.
     */
    private static class Element {
        TextView name;
        ImageView starImage;
    }

}
