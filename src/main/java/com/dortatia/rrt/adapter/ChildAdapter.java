package com.dortatia.rrt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatia.rrt.entity.ChildEntity;
import com.dortatia.rrt.entity.ChildItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of one department (ChildEntity) and their people (ChildItemEntity): group rows show
 * the group name, child rows the person's name and "[在线]"/"[离线]". Every bound person row has an
 * entry in onlineList with its id and online label, so live status updates can find the label.
 */
public class ChildAdapter extends BaseExpandableListAdapter {

    /** One entry per person row view: the id it shows and its online label. */
    public static List<OnlineHolder> onlineList = new ArrayList<>();

    private final Context context;
    private List<ChildEntity> groups;

    public ChildAdapter(Context context, List<ChildEntity> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Shows another department's groups in the same list.
     */
    public void setData(List<ChildEntity> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public List<ChildEntity> getData() {
        return groups;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<ChildItemEntity> people = groups.get(groupPosition).getChildNames();
        return people == null ? 0 : people.size();
    }

    @Override
    public ChildEntity getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public ChildItemEntity getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildNames().get(childPosition);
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
        TextView name = convertView instanceof TextView ? (TextView) convertView
                : ParentAdapter.newRowText(context, 56, 15);
        name.setText(getGroup(groupPosition).getName());
        return name;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        OnlineHolder holder;
        if (convertView != null && convertView.getTag() instanceof OnlineHolder) {
            holder = (OnlineHolder) convertView.getTag();
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            holder = new OnlineHolder();
            holder.name = ParentAdapter.newRowText(context, 72, 14);
            holder.name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.isOnline = ParentAdapter.newRowText(context, 8, 13);
            holder.isOnline.setTextColor(Color.GRAY);
            row.addView(holder.name);
            row.addView(holder.isOnline);
            row.setTag(holder);
            convertView = row;
            onlineList.add(holder);
        }
        ChildItemEntity person = getChild(groupPosition, childPosition);
        holder.onlineId = person.getId() == null ? "" : person.getId();
        holder.name.setText(person.getName());
        holder.isOnline.setText(person.isOnline() ? "[在线]" : "[离线]");
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A person row on screen: the person's id and the label showing "[在线]" or "[离线]".
     */
    public static class OnlineHolder {
        public String onlineId;
        public TextView isOnline;
        TextView name;
    }
}
