/*
 * Shows a list of Context_Viira items, each row with a name and a star icon that flips the item's
 * star flag. A tap on the star redraws the icon at once from the negated flag. toggleContextStar
 * then runs toggleContextStar_Internal 130 ms later on a Handler, which flips the flag and saves
 * it through DataModel. When a comparator was given, it also moves the item to its sorted position
 * and refreshes the list. Rows are recycled through an Element holder kept in each view's tag.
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
import com.melrator.viira_android.Util;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;

import java.util.Comparator;
import java.util.List;

public class ContextListItemAdapter extends ArrayAdapter<Context_Viira> {

    private DataModel m_dataModel;
    private LayoutInflater mInflater;
    private int layoutResource;
    /**
     * Order used to re-insert an item after its star changes; when null, toggling leaves the item
     * in place and addContextSorted simply appends.
     */
    private Comparator<Context_Viira> m_viewComparator;

    public ContextListItemAdapter(final Activity ctx, final int layoutResource, final List<Context_Viira> list, Comparator<Context_Viira> viewComparator) {
        super(ctx, layoutResource, list);
        m_dataModel = DataModel.getInstance(ctx);
        mInflater = LayoutInflater.from(ctx);
        this.layoutResource = layoutResource;
        m_viewComparator = viewComparator;
    }

    /**
     * A passed-in view is reused through the Element in its tag, so it must have been inflated by
     * this adapter; a new click listener is attached on every bind so the star acts on the item
     * now at this position, not the one the recycled row showed before.
     */
    public View getView(int position, View view, ViewGroup parent) {
        final Context_Viira context;
        final Element e;
        View v = view;
        if (v == null) {
            v = mInflater.inflate(layoutResource, null);
            e = new Element();
            e.name = (TextView) v.findViewById(R.id.context_view_item_name);
            e.starImage = (ImageView) v.findViewById(R.id.star_icon);
            v.setTag(e);
        } else
            e = (Element) v.getTag();
            context = getItem(position);
            e.name.setText(context.getName());
            e.name.setTextColor(Util.getTextColor());
            setStarIcon(e.starImage, context.getStar());
            e.starImage.setOnClickListener(new ContextStarClickListener(v, e.starImage, context));
        return (v);
    }

    public void setStarIcon(ImageView imageView, boolean newStar) {
        imageView.setImageResource((newStar) ? R.drawable.star : R.drawable.star_unselected);
    }

    /**
     * The Handler is bound to the calling thread's Looper, so this must run on such a thread (the
     * UI thread when reached from the click listener); for 130 ms the icon set in onClick is shown
     * before the model changes.
     */
    public void toggleContextStar(final Context_Viira context) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                toggleContextStar_Internal(context);
            }
        }, 130);
    }

    /**
     * Flips and persists the star; without a comparator the list order is left alone and no
     * refresh is requested here, the icon having already been set by the click listener.
     */
    public void toggleContextStar_Internal(Context_Viira context) {
        context.setStar(!context.getStar());
        m_dataModel.updateContextStar(context);
        if (m_viewComparator != null) {
            remove(context);
            addContextSorted(context);
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts before the first item the comparator ranks after newContext, so equal items keep the
     * new one after them; e.g. [A, C] with A < B < C stops at i = 1 and gives [A, B, C]. On an
     * empty list or when nothing ranks after it, the item is appended.
     */
    public void addContextSorted(Context_Viira newContext) {
        if (m_viewComparator != null) {
            for (int i = 0; i < getCount(); i++) {
                if (m_viewComparator.compare(newContext, getItem(i)) < 0) {
                    insert(newContext, i);
                    return;
                }
            }
            add(newContext);
        } else {
            add(newContext);
        }
    }

    public class ContextStarClickListener implements View.OnClickListener {

        private View view;

        private ImageView icon;

        private Context_Viira context;

        ContextStarClickListener(View view, ImageView starImage, Context_Viira uiContext) {
            this.view = view;
            this.icon = starImage;
            this.context = uiContext;
        }

        @Override
        public void onClick(View v) {
            // The icon is drawn from the negated flag because the flag itself only changes after
            // the delayed toggle.
            final boolean newStar = !(context.getStar());
            setStarIcon(icon, newStar);
            toggleContextStar(context);
        }

    }

    /**
     * Row holder stored as the view's tag so findViewById runs only when a row is first inflated.
     */
    private static class Element {
        TextView name;
        ImageView starImage;
    }

}
