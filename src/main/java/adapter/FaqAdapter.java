/*
 * Feeds an ExpandableListView with FAQ items: each item is a group whose title is shown bold, and
 * its single child is the content rendered as HTML. Group and child views share one layout and one
 * inflate helper, so the typeface is set again on every bind.
 */
package adapter;

import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.signaltronik.R;

import java.util.ArrayList;

import model.FaqItem;

/**
 * The FAQ: each question a group, its answer the one child.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private final ArrayList<FaqItem> items;

    public FaqAdapter(ArrayList<FaqItem> items) {
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one child, its answer.
        return 1;
    }

    @Override
    public FaqItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // With hasStableIds returning true, these ids must stay unique and fixed for each item
        // across data changes.
        return items.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0, since each group has only one child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = inflate(convertView, parent);
        // Bold is set here and normal in getChildView because a recycled view may have been used
        // for the other kind.
        view.setTypeface(null, Typeface.BOLD);
        view.setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = inflate(convertView, parent);
        view.setTypeface(null, Typeface.NORMAL);
        // Content is parsed as HTML, so tags in it format the answer instead of appearing as text.
        view.setText(Html.fromHtml(getChild(groupPosition, childPosition)));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are display only; tapping them selects nothing.
        return false;
    }

    /**
     * Reuses the recycled view when one is given, casting it to TextView. Otherwise it inflates
     * faq_item without attaching it to the parent, as list adapters must.
     */
    private TextView inflate(View convertView, ViewGroup parent) {
        if (convertView != null) {
            return (TextView) convertView;
        }
        return (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item, parent, false);
    }
}
