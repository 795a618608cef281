/*
 * Builds a two-level contacts tree in which each department row expands into a single nested
 * ExpandableListView. getChildView reuses a recycled nested list when it can: it collapses that
 * list's groups, swaps in the department's groups through ChildAdapter.setData, and records the
 * department it now shows in parentPosition. Child clicks on that nested list read parentPosition
 * and forward three positions to the listener set by setOnChildTreeViewClickListener. Rows are
 * built in code by newRowText, which ChildAdapter also uses.
 */
package com.dortatia.rrt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dortatia.rrt.entity.ChildEntity;
import com.dortatia.rrt.entity.ParentEntity;

import java.util.ArrayList;

/**
 * The organisation tree of the contacts page. Each department (ParentEntity) is a group row with
 * one child: a nested ExpandableListView of the department's groups and people (ChildAdapter).
 * A tap on a person reports (department, group, person) positions to the
 * OnChildTreeViewClickListener.
 */
public class ParentAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<ParentEntity> parents;
    /**
     * May stay null; person clicks are then consumed with no call.
     */
    private OnChildTreeViewClickListener onChildTreeViewClickListener;

    public ParentAdapter(Context context, ArrayList<ParentEntity> parents) {
        this.context = context;
        this.parents = parents;
        // A new tree replaces every person row shown before.
        ChildAdapter.onlineList.clear();
    }

    public void setOnChildTreeViewClickListener(OnChildTreeViewClickListener onChildTreeViewClickListener) {
        this.onChildTreeViewClickListener = onChildTreeViewClickListener;
    }

    @Override
    public int getGroupCount() {
        return parents == null ? 0 : parents.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each department has exactly one child, the nested list holding all of its groups.
        return 1;
    }

    @Override
    public ParentEntity getGroup(int groupPosition) {
        return parents.get(groupPosition);
    }

    @Override
    public ArrayList<ChildEntity> getChild(int groupPosition, int childPosition) {
        // Returns the department's whole group list whatever childPosition is; here it is always
        // 0.
        return parents.get(groupPosition).getChilds();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView. The 40dp left padding is less than
        // ChildAdapter's 56 and 72, so depth shows as indent.
        TextView name = convertView instanceof TextView ? (TextView) convertView : newRowText(context, 40, 16);
        name.setText(getGroup(groupPosition).getName());
        return name;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ChildListView listView;
        ArrayList<ChildEntity> groups = getChild(groupPosition, childPosition);
        if (convertView instanceof ChildListView) {
            listView = (ChildListView) convertView;
            ChildAdapter adapter = (ChildAdapter) listView.getExpandableListAdapter();
            // Identity check: if the recycled list already holds this department's list object,
            // its expanded groups are left as they are.
            if (adapter.getData() != groups) {
                // Collapsing before the swap keeps the old department's expanded state from
                // carrying over to the groups at the same positions in the new one.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.collapseGroup(i);
                }
                adapter.setData(groups);
            }
        } else {
            // A fresh nested list gets its own ChildAdapter, whose person rows add entries to
            // ChildAdapter.onlineList.
            listView = new ChildListView(context);
            listView.setAdapter(new ChildAdapter(context, groups));
        }
        // Set on every bind, because a recycled list may have shown another department and
        // onChildClick reads this field.
        listView.parentPosition = groupPosition;
        return listView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A full-width row text with the given left padding (dp) and text size (sp).
     */
    static TextView newRowText(Context context, int leftDp, int textSp) {
        // density converts dp to pixels. At density 2.0, leftDp 40 gives 80 px of left padding and
        // 12 dp gives 24 px top and bottom.
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding((int) (leftDp * density), (int) (12 * density), (int) (8 * density), (int) (12 * density));
        // The size is in sp, so it follows the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        text.setTextColor(Color.BLACK);
        return text;
    }

    /**
     * Called when a person is tapped: the department, the group in it and the person in the group.
     */
    public interface OnChildTreeViewClickListener {
        /**
         * parentPosition indexes parents, groupPosition the department's getChilds list, and
         * childPosition that group's getChildNames list.
         */
        void onClickPosition(int parentPosition, int groupPosition, int childPosition);
    }

    /**
     * The nested list of one department. It measures all of its rows, so the outer list shows it
     * at full height.
     */
    private class ChildListView extends ExpandableListView implements ExpandableListView.OnChildClickListener {

        /**
         * Department position, written by getChildView on every bind.
         */
        int parentPosition;

        ChildListView(Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            setOnChildClickListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An AT_MOST height with a huge size makes the list measure all of its rows instead of
            // only the space the outer list gives it. The value is shifted right by 2 because
            // MeasureSpec keeps the mode in the top two bits, so the size must fit in the
            // remaining 30.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                    long id) {
            if (onChildTreeViewClickListener != null) {
                onChildTreeViewClickListener.onClickPosition(parentPosition, groupPosition, childPosition);
            }
            // Returning true marks the click as handled.
            return true;
        }
    }
}
