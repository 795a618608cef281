/*
 * Shows a list of chat groups handed in as the serializable "data" argument, with an empty-state
 * text shown instead when the list is null or empty. onCreateView binds the views and turns off
 * pulling. onActivityCreated then fills the list and attaches the click listener, in that order.
 * Rows are drawn by an inner BaseAdapter that reads names, numbers and avatar ids straight from
 * the group entities. Tapping a row opens MessageListActivity for that group, using a session id
 * made of "G" plus the group number.
 */
package com.dortatia.rrt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.basecore.util.bitmap.Options;
import com.basecore.util.core.ListUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.MessageListActivity;
import com.dortatia.rrt.entity.ContactsEntity;

import java.util.List;

/**
 * 项目名称：RRT
 * 类描述：群组列表
 */
public class ContactGroupFragment extends CommonFragment {

    /**
     * Shown only while there is at least one group; fillAdapter switches it and emptyInfo to
     * opposite visibilities.
     */
    private PullToRefreshListView listView;
    private TextView emptyInfo;
    /**
     * Created on the first non-empty fillAdapter call and kept afterwards, so later calls only
     * swap its backing list.
     */
    private MyAdapter myAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_group, container, false);
        listView = (PullToRefreshListView)view.findViewById(R.id.main_pull_refresh_view);
        // With pulling disabled, the refresh list behaves as a plain scrolling list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        emptyInfo = (TextView)view.findViewById(R.id.empty_info);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps use views bound in onCreateView, so this hook must run after it; the listener
        // reads myAdapter, which loadData may have created.
        loadData();
        addListener();
    }

    @SuppressWarnings("unchecked")
    private void loadData(){
        // Arguments must have been set before the fragment is shown; a missing "data" entry gives
        // null, which fillAdapter treats as an empty list.
        List<ContactsEntity.GroupsEntity> groupsEntityList = (List<ContactsEntity.GroupsEntity>)getArguments().getSerializable("data");
        fillAdapter(groupsEntityList);
    }

    /**
     * A null or empty list hides the list and shows emptyInfo. A non-empty list reuses the
     * existing adapter if there is one, or builds and attaches a new one. The list is kept by
     * reference, not copied.
     */
    public void fillAdapter(List<ContactsEntity.GroupsEntity> groupsEntityList){
        if(!ListUtils.isEmpty(groupsEntityList)){
            if(myAdapter != null){
                myAdapter.refreshAdapter(groupsEntityList);
            }else{
                myAdapter = new MyAdapter(getActivity(), groupsEntityList);
                listView.setAdapter(myAdapter);
            }

            if(emptyInfo != null)
                emptyInfo.setVisibility(View.GONE);
            if(listView != null)
                listView.setVisibility(View.VISIBLE);
        }else{
            if(emptyInfo != null)
                emptyInfo.setVisibility(View.VISIBLE);
            if(listView != null)
                listView.setVisibility(View.GONE);
        }
    }

    private void addListener(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //进入会话列表
                Intent intent = new Intent(getActivity(), MessageListActivity.class);
                // Adapter rows are read at position - 1, as the list reports one row ahead of the
                // adapter's first item. For example, a tap at list position 3 reads adapter row 2,
                // and group number "12" gives sid "G12".
                intent.putExtra("sid", "G" + myAdapter.getGroupId(position-1));
                intent.putExtra("msgType", "000");
                intent.putExtra("userName", myAdapter.getGroupName(position - 1));
                intent.putExtra("isGroup", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Row view holder, stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    static class MyView{
        public ImageView itemIcon;
        public TextView itemName;

    }

    private class MyAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        private List<ContactsEntity.GroupsEntity> groupsList;
        private Context context;

        public MyAdapter(Context context, List<ContactsEntity.GroupsEntity> groupsList){
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
            this.groupsList = groupsList;
        }

        /**
         * Replaces the list reference and asks the list to redraw from it.
         */
        public void refreshAdapter(List<ContactsEntity.GroupsEntity> groupsList){
            this.groupsList = groupsList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groupsList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the avatar URL from the stored "server_file_address" preference, which defaults
         * to empty. For example, base "" with group number "12" and avatar "5" gives
         * "/fs/GroupAvatar/z2-d2/12?r=5".
         */
        public String getUrl(int position){
            String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
            return url + "/fs/GroupAvatar/z2-d2/" + getGroupId(position) + "?r=" + getPhotoId(position);
        }

        public String getGroupId(int position){
            // Null fields become empty strings, so URLs and intent extras never contain the text
            // "null".
            return groupsList.get(position).getNo() == null ? "" : groupsList.get(position).getNo();
        }

        public String getPhotoId(int position){
            return groupsList.get(position).getAvatar() == null ? "" : groupsList.get(position).getAvatar();
        }

        public String getGroupName(int position){
            return groupsList.get(position).getName() == null ? "" : groupsList.get(position).getName();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyView holder;
            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder is created; otherwise the cached holder is reused.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.fragment_contact_recent_list_item, parent, false);
                holder = new MyView();
                //图标
                holder.itemIcon = (ImageView)convertView.findViewById(R.id.item_image);
                //标题
                holder.itemName = (TextView)convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            }else{
                holder = (MyView)convertView.getTag();
            }

            holder.itemName.setText(getGroupName(position));
            // icon_user_photo_11 is the image shown for the row while its avatar loads or if
            // loading fails.
            mImageLoader.displayImage(getUrl(position), holder.itemIcon, R.drawable.icon_user_photo_11, Options.roundOptions);

            return convertView;
        }
    }

}
