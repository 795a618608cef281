/*
 * Shows a three-level contact tree, built from a list of ParentEntity passed as the "data"
 * argument, in an ExpandableListView backed by ParentAdapter. loadData indexes every contact's uid
 * by its "i,j,k" path in that tree. A broadcast receiver uses the index to flip one contact's
 * online flag in place and then notifies the host activity through a Handler. The host must be
 * HomePageActivity; onAttach hands it the Handler before onActivityCreated loads data and
 * registers the receiver, and onDestroyView unregisters the receiver. Tapping a contact opens the
 * user's own profile or the contact's detail screen. Expanding one group collapses every other
 * group.
 */
package com.dortatia.rrt.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.basecore.util.core.ListUtils;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.ContactDetailActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.UserInfoActivity;
import com.dortatia.rrt.adapter.ParentAdapter;
import com.dortatia.rrt.entity.ChildEntity;
import com.dortatia.rrt.entity.ChildItemEntity;
import com.dortatia.rrt.entity.ParentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目名称：RRT
 * 类描述：通讯录组织架构
 */
public class ContactNotesFragment extends CommonFragment {

    public ExpandableListView listView;
    public ParentAdapter adapter;
    /**
     * Maps each contact's uid to its path in parents; loadData rebuilds it and the receiver scans
     * it to find the contact to update.
     */
    public List<Map<String, Object>> fIdInfo = new ArrayList<>();
    /**
     * The same list object is given to ParentAdapter, so online flags the receiver sets are seen
     * in the adapter's data.
     */
    public ArrayList<ParentEntity> parents;
    HomePageActivity homePageActivity;
    /**
     * Created in onAttach with the host activity as its callback; the receiver sends it messages
     * with what 1008.
     */
    Handler handler;
    private GetOnlineStata onlineReceiver = new GetOnlineStata();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_notes, container, false);
        listView = (ExpandableListView)view.findViewById(R.id.expand_list_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        loadData();
        // Registered after loadData, so fIdInfo is already filled when the first
        // "send_online_stata" broadcast arrives.
        getActivity().registerReceiver(onlineReceiver , new IntentFilter("send_online_stata"));
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so no broadcast reaches a fragment
        // whose views are gone.
        getActivity().unregisterReceiver(onlineReceiver);
        super.onDestroyView();
    }

    @SuppressWarnings("unchecked")
    private void loadData(){
        parents = (ArrayList<ParentEntity>)getArguments().getSerializable("data");
        // Cleared first so a repeated load does not leave duplicate or stale paths.
        fIdInfo.clear();
        // 记录每个联系人的uid及其在三级列表中的位置
        for (int i = 0; i < parents.size(); i++) {
            ArrayList<ChildEntity> childEntitys = parents.get(i).getChilds();
            for (int j = 0; j < childEntitys.size(); j++) {
                ArrayList<ChildItemEntity> childItemEntitys = childEntitys.get(j).getChildNames();
                for (int k = 0; k <childItemEntitys.size() ; k++) {
                    Map<String, Object> tempMap = new HashMap<>();
                    tempMap.put("uid", childItemEntitys.get(k).getId());
                    // The path is stored as text; for example, the fourth contact under the first
                    // child of the second parent is stored as "1,0,3".
                    tempMap.put("position",i+","+j+","+k);
                    fIdInfo.add(tempMap);
                }
            }
        }

        fillAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity fails this cast. new Handler(activity) uses the activity as the
        // Handler's callback, and setHandler hands the same Handler back to it.
        this.homePageActivity=(HomePageActivity)activity;
        handler = new Handler(this.homePageActivity);
        this.homePageActivity.setHandler(handler);
    }
    public void fillAdapter(){
        // Each call builds a new adapter from parents. A null or empty list only hides the view.
        if(!ListUtils.isEmpty(parents)){
            adapter = new ParentAdapter(getActivity(), parents);
            listView.setAdapter(adapter);
            //添加点击事件
            adapter.setOnChildTreeViewClickListener(new ParentAdapter.OnChildTreeViewClickListener() {
                @Override
                public void onClickPosition(int parentPosition, int groupPosition, int childPosition) {
                    try {
                        // Walks the three indices from the click into parents; an out-of-range
                        // index or null link throws, is caught below and only logged, so the tap
                        // does nothing.
                        String userId = parents.get(parentPosition).getChilds().get(groupPosition)
                                .getChildNames().get(childPosition).getId();
                        String userNo = getCoreApplication().getPreferenceConfig().getString("userid", "");
                        // The contact is compared with the signed-in user id stored under
                        // "userid"; a match opens the user's own profile instead of contact
                        // details.
                        if (userNo.equals(userId)) {
                            Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
                            intent.putExtra("userId", userId);
                            // CLEAR_TOP reuses a ContactDetailActivity already in the task,
                            // closing the screens above it, instead of stacking a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
                listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Collapses every other top-level group, so at most one group stays open
                        // at a time.
                        for (int i = 0; i < parents.size(); i++) {
                            if (i != groupPosition) {
                                listView.collapseGroup(i);
                            }
                        }
                    }
                });
                listView.setVisibility(View.VISIBLE);
        }else{
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取adapter
     * @return adapter
     */
    public ParentAdapter getAdapter(){
        return adapter;
    }
    /**
     * 广播接收器:获取在线信息
     */
    public  class GetOnlineStata extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first entry of "onlineinfo" is used, and a missing or empty list throws
                // here.
                List<HashMap> datas = (List<HashMap>)intent.getSerializableExtra("onlineinfo");
                Boolean found = false;
                int matchIndex = 0;
                boolean isonline = false;
                if(fIdInfo != null && fIdInfo.size()>0) {
                    for (int i = 0; i < fIdInfo.size(); i++) {
                        // Ids are compared as strings, so Integer 42 and "42" match. The loop has
                        // no break, so if a uid appears twice, the last entry found wins.
                        if (String.valueOf(fIdInfo.get(i).get("uid")).equals(String.valueOf(datas.get(0).get("uid")))) {
                            matchIndex = i;
                            found = true;
                            // Boolean.valueOf is true only for "true" in any letter case; any
                            // other text gives false.
                            isonline = Boolean.valueOf(datas.get(0).get("ct").toString());
                        }
                    }
                }
                if (found) {
                    // For example, uid 42 indexed as "1,0,3" with ct true sets
                    // parents[1].childs[0].childNames[3] online, then sends a message with uid
                    // "42", ol "true".
                    String[] position = fIdInfo.get(matchIndex).get("position").toString().split(",");
                    parents.get(Integer.valueOf(position[0])).getChilds().get(Integer.valueOf(position[1]))
                            .getChildNames().get(Integer.valueOf(position[2])).setOnline(isonline);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("uid",String.valueOf(datas.get(0).get("uid")));
                    data.putString("ol",String.valueOf(isonline));
                    msg.setData(data);
                    // The host activity's handler callback receives this what code together with
                    // the uid and the new state.
                    msg.what = 1008;
                    handler.sendMessage(msg);
                }
            }
        }


}
