/*
 * Lists recent conversations, both groups and single users, passed as the serializable "data"
 * argument, with an empty-state text shown when there are none. loadData also fills a static index
 * from each entry's uid to its row. initSingnalA attaches a SignalR message handler to the shared
 * hub connection. For each "sr_ConnectNotify" message, that handler finds the row with the
 * matching uid, sets its online flag and refreshes the list on the UI thread. Taps open
 * MessageListActivity with a group session id ("G" plus the group number) or a user session id
 * built from both user ids. The inner adapter builds avatar URLs and online labels from each
 * entry.
 */
package com.dortatia.rrt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.util.core.ListUtils;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.MessageListActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.ContactsEntity;
import com.dortatia.rrt.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import microsoft.aspnet.signalr.client.MessageReceivedHandler;

/**
 * 项目名称：RRT
 * 类描述：最近联系人
 */

public class ContactRecentFragment extends CommonFragment {

    private PullToRefreshListView listView;
    private TextView emptyInfo;
    private MyAdapter myAdapter;
    /**
     * Static, so it is shared by every instance of this fragment; each loadData call clears and
     * refills it for its own list.
     */
    public static List<Map<String, Object>> fIdInfo = new ArrayList<>();
    /**
     * The same list object the adapter holds, so the hub handler's changes to it show after a
     * refresh.
     */
    List<ContactsEntity.RecentsEntity> recentsEntityList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_recent, container, false);
        listView = (PullToRefreshListView)view.findViewById(R.id.main_pull_refresh_view);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        emptyInfo = (TextView)view.findViewById(R.id.empty_info);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        addListener();
    }


    @SuppressWarnings("unchecked")
    private void loadData(){
        recentsEntityList = (List<ContactsEntity.RecentsEntity>) getArguments().getSerializable("data");
        // Cleared even when the new list is empty, so stale rows are never matched.
        fIdInfo.clear();
        if(recentsEntityList != null && recentsEntityList.size()>0) {

            for (int i = 0; i < recentsEntityList.size(); i++) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.put("uid", recentsEntityList.get(i).getId());
                // Entries are added in list order, so an entry's index equals its row; the hub
                // handler uses the match index itself as the row.
                tempMap.put("position", i);
                fIdInfo.add(tempMap);
            }
        }
        fillAdapter(recentsEntityList);
    }

    /**
     * 通过signalR更新在线离线信息
     */
    public void initSingnalA(){
        HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        hcf.getHubConnection().received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement json) {
                try {
                    LogUtil.getLogger().d(json.toString());
                    // Only messages that are objects with an "M" member are handled; "M" names the
                    // hub method and "A" carries its arguments as JSON.
                    if (json != null && json.getAsJsonObject() != null && json.getAsJsonObject().get("M") != null) {
                        //M值为接口名称
                        String target = json.getAsJsonObject().get("M").toString().replace("\"", "");
                        //A值为返回信息
                        String result = json.getAsJsonObject().get("A").toString();
                        if (target.equals("sr_ConnectNotify")) {
                            // "A" is parsed with fastjson as an array of maps, and only its first
                            // element is read below.
                            List<HashMap> datas = JSON.parseArray(result, HashMap.class);
                            Boolean found = false;
                            int matchIndex = 0;
                            boolean isonline = false;
                            if(fIdInfo != null && fIdInfo.size()>0) {
                                for (int i = 0; i < fIdInfo.size(); i++) {
                                    // There is no break, so if a uid appears twice, the last
                                    // matching row wins; uids are compared as strings.
                                    if (String.valueOf(fIdInfo.get(i).get("uid")).equals(String.valueOf(datas.get(0).get("uid")))) {
                                        matchIndex = i;
                                        found = true;
                                        // Only "true" in any letter case gives true.
                                        isonline = Boolean.valueOf(datas.get(0).get("ct").toString());
                                    }
                                }
                            }
                            if (found) {
                                Log.i("sr_ConnectNotify", result);
                                // Final copies let the Runnable read the match after this callback
                                // returns.
                                final int row = matchIndex;
                                final boolean online = isonline;
                                // The hub calls this on its own thread; the rows change on the UI thread.
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recentsEntityList.get(row).setOnline(online);
                                        myAdapter.refreshAdapter(recentsEntityList);
                                    }
                                });
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, such as an empty "A" array or a missing "ct", is logged and
                    // that message is dropped.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null or empty list hides the list and shows emptyInfo. Otherwise the existing adapter gets
     * the new list, or a new adapter is created on the first call.
     */
    public void fillAdapter(List<ContactsEntity.RecentsEntity> recentsEntityList){
        if(!ListUtils.isEmpty(recentsEntityList)){
            if(myAdapter != null){
                myAdapter.refreshAdapter(recentsEntityList);
            }else{
                myAdapter = new MyAdapter(getActivity(), recentsEntityList);
                listView.setAdapter(myAdapter);
            }

            listView.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
        }
    }

    private void addListener(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //进入会话列表
                if (myAdapter.isGroup(position - 1)) {
                    Intent intent = new Intent(getActivity(), MessageListActivity.class);
                    // Group sessions use "G" plus the group number; for example, number "12" gives
                    // "G12".
                    intent.putExtra("sid", "G" + myAdapter.getGroupId(position - 1));
                    intent.putExtra("msgType", "000");
                    intent.putExtra("userName", myAdapter.getName(position - 1));
                    intent.putExtra("isGroup", true);
                    intent.putExtra("isOnline", myAdapter.isOnline(position - 1));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MessageListActivity.class);
                    // User sessions use the id pair built by getSid, which is empty if either id
                    // is not a number.
                    intent.putExtra("sid", myAdapter.getSid(position - 1));
                    intent.putExtra("msgType", "000");
                    intent.putExtra("userId", myAdapter.getUserId(position - 1));
                    intent.putExtra("userName", myAdapter.getName(position - 1));
                    intent.putExtra("isGroup", false);
                    intent.putExtra("isOnline", myAdapter.isOnline(position - 1));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Row view holder cached as the row's tag, so recycled rows reuse the looked-up views.
     */
    static class MyView{
        public ImageView itemIcon;
        public TextView itemName;
        public TextView isOnline;

    }

    private class MyAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        private List<ContactsEntity.RecentsEntity> recentsList;

        public MyAdapter(Context context, List<ContactsEntity.RecentsEntity> recentsList){
            this.mInflater = LayoutInflater.from(context);
            this.recentsList = recentsList;
        }

        /**
         * Swaps the list reference and redraws the rows; the online updates from the hub handler
         * go through here.
         */
        public void refreshAdapter(List<ContactsEntity.RecentsEntity> recentsList){
            this.recentsList = recentsList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recentsList.size();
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
         * The base comes from the "server_file_address" preference, empty by default. For example,
         * a user row with gender "1", id "7" and avatar "9" gives
         * "/fs/PlatformAvatar/ao-z2-d1/7?r=9". A group row uses the group number and group avatar
         * instead.
         */
        public String getUrl(int position){
            String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
            return isGroup(position) ? url + "/fs/GroupAvatar/z2-d2/" + getGroupId(position) + "?r=" + getGroupPhotoId(position) :
                    url + "/fs/PlatformAvatar/ao-z2-d" + getSex(position) + "/" + getUserId(position) + "?r=" + getPhotoId(position);
        }

        public String getUserId(int position){
            return recentsList.get(position).getId() == null ? "" : recentsList.get(position).getId();
        }

        public String getGroupId(int position){
            // Reads the entry's group, so it is meant for group rows, where getUrl and the click
            // listener call it.
            return recentsList.get(position).getGroup().getNo() == null ? "" : recentsList.get(position).getGroup().getNo();
        }

        public String getSex(int position){
            return recentsList.get(position).getGender() == null ? "" : recentsList.get(position).getGender();
        }

        public String getPhotoId(int position){
            return recentsList.get(position).getAvatar() == null ? "" : recentsList.get(position).getAvatar();
        }

        public String getGroupPhotoId(int position){
            return recentsList.get(position).getGroup().getAvatar() == null ? "" : recentsList.get(position).getGroup().getAvatar();
        }

        public boolean isGroup(int position){
            return recentsList.get(position).isIsgroup();
        }

        /**
         * Orders the pair by numeric value, larger id first. For example, contact 7 and user 12
         * give "U12:7", and contact 15 with user 12 gives "U15:12". A non-numeric or empty id
         * makes parseInt throw, and the result is "".
         */
        public String getSid(int position){
            String sid;
            try {
                String hisId = getUserId(position);
                String userId = getCoreApplication().getPreferenceConfig().getString("userid", "");
                if (Integer.parseInt(hisId) < Integer.parseInt(userId)) {
                    sid = "U" + userId + ":" + hisId;
                } else {
                    sid = "U" + hisId + ":" + userId;
                }
            }catch (Exception e){
                e.printStackTrace();
                sid = "";
            }
            return sid;
        }

        public String getName(int position){
            // Group rows show the group's name and user rows the contact's own name; unlike the
            // other getters, no null check is applied.
            return isGroup(position) ? recentsList.get(position).getGroup().getName() : recentsList.get(position).getName();
        }

        public boolean isOnline(int position){
            return recentsList.get(position).isOnline();
        }
        /**
         * The label reads offline by default and switches to online only when the entry's flag is
         * set.
         */
        public String isOnlineStr(int position){
            String str = "[离线]";
            if (recentsList.get(position).isOnline())
               str = "[在线]";
            return str;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyView holder;
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.fragment_contact_recent_list_item, parent, false);
                holder = new MyView();
                //图标
                holder.itemIcon = (ImageView)convertView.findViewById(R.id.item_image);
                //标题
                holder.itemName = (TextView)convertView.findViewById(R.id.item_name);
                holder.isOnline = (TextView) convertView.findViewById(R.id.isonline);
                convertView.setTag(holder);
            }else{
                holder = (MyView)convertView.getTag();
            }

            holder.itemName.setText(getName(position));
            // Visibility is set in both branches because recycled rows may come from the other
            // kind of entry.
            if (isGroup(position)) {
                holder.isOnline.setVisibility(View.GONE);
            } else {
                holder.isOnline.setText(isOnlineStr(position));
                holder.isOnline.setVisibility(View.VISIBLE);
            }
            LogUtil.getLogger().d(getUrl(position));
            LogUtil.getLogger().d(getName(position));
            // No placeholder image is passed here, unlike the group list.
            mImageLoader.displayImage(getUrl(position), holder.itemIcon,Options.roundOptions);

            return convertView;
        }
    }
}
