/*
 * Shows the home page list of conversations and notices, with a cached copy and server refreshes.
 * The list is first read from a Base64, Java-serialized cache in preferences, then fetched again
 * from the server on each resume and on two broadcasts. process keeps entries of type "000" as
 * their own rows and folds every other type into one summary row per sender id + type, holding the
 * raw entries in the static noticeMap. The result is sorted newest first, shown through MyAdapter
 * in a swipe list with delete and read actions, saved back to the cache, and its unread total is
 * passed to HomePageActivity. The swipe and click handlers index messageList by adapter position,
 * so the adapter must keep showing that same list object.
 */
package com.dortatia.rrt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.basecore.util.bitmap.Options;
import com.basecore.util.core.ListUtils;
import com.basecore.util.core.ScreenUtil;
import com.basecore.util.core.StringUtils;
import com.basecore.widget.dialog.Effectstype;
import com.basecore.widget.dialog.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.CommonActivity;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.activity.MessageAppListActivity;
import com.dortatia.rrt.activity.MessageListActivity;
import com.dortatia.rrt.activity.MessageNoticeListActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.entity.MsgEntity;
import com.dortatia.rrt.entity.SubjectListEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.LogUtil;
import com.dortatia.rrt.widget.SwipeMenu;
import com.dortatia.rrt.widget.SwipeMenuCreator;
import com.dortatia.rrt.widget.SwipeMenuItem;
import com.dortatia.rrt.widget.SwipeMenuListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页消息
 */
public class HomePageMessageFragment extends CommonFragment {

    /**
     * The list the adapter shows: fillAdapter is always handed this field, so the adapter holds
     * the same object, and handlers that remove or change rows by position here change what the
     * adapter sees.
     */
    private List<MessageEntity> messageList = new ArrayList<>();
    /**
     * Static map from sender id + message type to the raw notice entries behind one summary row,
     * kept across fragment instances. getData clears it before process refills it, and the swipe
     * actions read it to collect every sid in a group.
     */
    public static Map<String, Set<MessageEntity>> noticeMap = new HashMap<>();
    private MyAdapter myAdapter;
    private SwipeMenuListView listView;
    private TextView emptyInfo;
    private GetNewMessageReceiver newMessageReceiver = new GetNewMessageReceiver();
    private RefreshMessageReceiver refreshMessageReceiver = new RefreshMessageReceiver();
    private RefreshNumReceiver refreshNumReceiver = new RefreshNumReceiver();
    /**
     * Sid of the conversation a read_message_finsh broadcast reported as read. The next server
     * reply zeroes that row's count and then sets this back to "". It starts as null, so nothing
     * matches until a broadcast arrives.
     */
    String sid;

    /**
     * Only inflates the layout and finds the two views; listeners and data are attached in
     * onActivityCreated, after listView has been found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page_message, container, false);
        listView = (SwipeMenuListView) view.findViewById(R.id.example_lv_list);
        emptyInfo = (TextView) view.findViewById(R.id.empty_info);
        return view;
    }

    /**
     * Order matters: the cache is shown first so the list appears before any server reply,
     * listeners are attached to the list built from it, and the receivers are registered last so a
     * broadcast finds the views ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //加载缓存数据
        getDataCache();

        addListener();

        //注册接收新消息广播
        getActivity().registerReceiver(newMessageReceiver, new IntentFilter("get_new_message"));
        //注册接收刷新消息广播
        getActivity().registerReceiver(refreshMessageReceiver, new IntentFilter("refresh_message"));

        // Senders must use this exact action string, spelled as written here, for the unread count
        // of a read conversation to be cleared.
        getActivity().registerReceiver(refreshNumReceiver, new IntentFilter("read_message_finsh"));
    }

    /**
     * Unregisters the same three receivers that onActivityCreated registered; Android's
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered
     * on that context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消注册广播
        getActivity().unregisterReceiver(newMessageReceiver);
        getActivity().unregisterReceiver(refreshMessageReceiver);
        getActivity().unregisterReceiver(refreshNumReceiver);
    }

    /**
     * Restores the list saved by saveData under "message_cache". If nothing can be read, the
     * exception is printed and messageList keeps its previous value, which is an empty list on
     * first start, so fillAdapter then shows the empty view.
     */
    private void getDataCache() {
        String cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_cache", "");
        byte[] cacheBytes = Base64.decodeBase64(cacheBase64.getBytes());
        ByteArrayInputStream bais = new ByteArrayInputStream(cacheBytes);
        try {
            ObjectInputStream bis = new ObjectInputStream(bais);
            try {
                // Unchecked cast of the object written by saveData; a ClassNotFoundException or
                // any IOException, for example after MessageEntity changes its serialized form,
                // leaves messageList unassigned.
                messageList = (List<MessageEntity>) bis.readObject();
                // Cached rows are run through process again, which rebuilds noticeMap from the
                // cache before the first server reply arrives. The cached rows keep their counts.
                process(messageList);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs whether or not the cache was read, so the empty view, the activity total and a
        // fresh cache write all happen at start.
        fillAdapter(messageList);
    }

    /**
     * 计算新的消息条数
     *
     * @param num 之前消息条数
     * @return 新的消息条数
     */
    public String getNewNum(String num) {
        String newNum;
        if (num != null && num.length() > 0) {
            try {
                int numInt = Integer.parseInt(num);
                numInt = numInt + 1;
                newNum = String.valueOf(numInt);
            } catch (Exception e) {
                e.printStackTrace();
                newNum = "1";
            }
        } else {
            newNum = "1";
        }

        return newNum;
    }

    /**
     * 数字转换
     *
     * @param str
     * @return
     */
    public int getNum(String str) {
        int num = 0;
        if (str != null && str.length() > 0) {
            try {
                num = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return num;
    }

    /**
     * Sums the per-row counts through getNum, so rows with null or non-numeric counts add nothing.
     * Example: rows with "3", "0" and null give 3. A summary row adds the number of unread entries
     * in its group, not their own counts.
     */
    public int getAllNum(List<MessageEntity> messageList) {
        int num = 0;
        if (!ListUtils.isEmpty(messageList)) {
            for (int i = 0, len = messageList.size(); i < len; i++) {
                num += getNum(messageList.get(i).getNum());
            }
        }

        return num;
    }

    /**
     * Zeroes the count of every row whose sid equals the broadcast sid, and keeps that sid so the
     * next server reply zeroes it again. Only the adapter is refreshed here, so the activity total
     * and the cache change on the next fillAdapter.
     */
    public class RefreshNumReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            sid = intent.getStringExtra("sid");
            if (messageList != null && messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    if (messageList.get(i).getSid().equals(sid)) {
                        messageList.get(i).setNum("0");
                    }
                }

                myAdapter.refreshAdapter(messageList);
            }
        }
    }

    /**
     * Any new-message broadcast triggers a full reload of the list rather than inserting the
     * single message.
     */
    public class GetNewMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    }

    /**
     * Reloads on every resume, so coming back from a chat or notice page shows the server's
     * current counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        //获取数据
        getData();
    }

    /**
     * 填充适配器
     *
     * @param entity
     */
    private void fillAdapter(List<MessageEntity> entity) {

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the swipe menu per row view type: every row gets the delete item at index 0,
            // and rows of type 1 (those with an unread count, see getItemViewType) also get the
            // read item at index 1. onMenuItemClick relies on these indices.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(ScreenUtil.dip2px(90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(16);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
                // type == 1
                if (menu.getViewType() == 1) {
                    // create "read" item
                    SwipeMenuItem readItem = new SwipeMenuItem(
                            getActivity());
                    // set item background
                    readItem.setBackground(new ColorDrawable(Color.rgb(0xB7, 0xB7, 0xB7)));
                    // set item width
                    readItem.setWidth(ScreenUtil.dip2px(90));
                    // set item title
                    readItem.setTitle("已读");
                    // set item title fontsize
                    readItem.setTitleSize(16);
                    // set item title font color
                    readItem.setTitleColor(Color.WHITE);
                    // add to menu
                    menu.addMenuItem(readItem);
                }
            }
        };
        if (!ListUtils.isEmpty(entity)) {
            if (myAdapter != null) {
                myAdapter.refreshAdapter(entity);
            } else {
                myAdapter = new MyAdapter(getActivity(), entity);
                listView.setAdapter(myAdapter);
                listView.setMenuCreator(creator);
            }

            listView.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
        }
        // The cast ties this fragment to HomePageActivity. Any exception here is printed, and
        // because saveData comes second, a failure in setAllNum also skips the cache write.
        try {
            //设置消息总数
            ((HomePageActivity) getActivity()).setAllNum(getAllNum(entity));

            //存储缓存数据
            saveData(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the list on a new thread per call and stores it under the key getDataCache reads.
     * With rapid successive calls, the stored cache is whichever write finishes last.
     */
    private void saveData(final List<MessageEntity> entity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //存储缓存数据
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(entity);
                    String cacheBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
                    getCoreApplication().getPreferenceConfig().setString("message_cache", cacheBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 添加监听器
     */
    private void addListener() {
        // Opens a page chosen by the sid prefix and type. U, F and G rows of type "000" go to
        // chat, and their other types go to the notice list keyed by user id and type. A rows go
        // to the app list. Rows with any other prefix open nothing but still get the count
        // handling below.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sidType = myAdapter.getSidType(position);
                if (sidType.equals("U") || sidType.equals("F") || sidType.equals("G")) {
                    Intent intent;
                    if (!"000".equals(myAdapter.getMsgType(position))) {
                        //进入通知列表
                        intent = new Intent(getActivity(), MessageNoticeListActivity.class);
                        intent.putExtra("msgType", myAdapter.getMsgType(position));
                        intent.putExtra("userId", myAdapter.getUserId(position));
                        intent.putExtra("userName", myAdapter.getUserName(position));
                    } else {
                        //进入聊天页
                        intent = new Intent(getActivity(), MessageListActivity.class);
                        intent.putExtra("sid", myAdapter.getSid(position));
                        intent.putExtra("msgType", myAdapter.getMsgType(position));
                        intent.putExtra("userId", myAdapter.getUserId(position));
                        intent.putExtra("userName", myAdapter.getUserName(position));
                        intent.putExtra("isOnline", myAdapter.isOnline(position));
                        intent.putExtra("isGroup", sidType.equals("G"));
                    }
                    startActivity(intent);
                } else if (sidType.equals("A")) {
                    Intent intent = new Intent(getActivity(), MessageAppListActivity.class);
                    intent.putExtra("sid", myAdapter.getSid(position));
                    intent.putExtra("msgType", myAdapter.getMsgType(position));
                    intent.putExtra("userId", myAdapter.getUserId(position));
                    intent.putExtra("isOnline", myAdapter.isOnline(position));
                    intent.putExtra("userName", myAdapter.getUserName(position));
                    startActivity(intent);
                }
                // Only "000" rows are zeroed locally on click; summary rows keep their count until
                // the next server reply. fillAdapter still runs, so the total and the cache are
                // refreshed. Every row built by process has a msg, so getMsg here is not null for
                // such rows.
                if (myAdapter.getNum(position).length() > 0) {
                    if ("000".equals(messageList.get(position).getMsg().getMt())) {
                        messageList.get(position).setNum("0");
                    }
                    fillAdapter(messageList);
                }
            }
        });

        // Index 0 is delete and index 1 is read, matching the order in which the menu creator adds
        // items.
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // A "000" row is deleted by its own sid. Any other row is a summary, so
                        // the sids of all its grouped entries are joined from noticeMap, for
                        // example entries a and b give "a,b," with the trailing comma kept on this
                        // path.
                        if ("000".equals(myAdapter.getMsgType(position))) {
                            deleteMessageItem(myAdapter.getSid(position), myAdapter.getMsgType(position), position);
                        } else {
                            //通知列表
                            String sids = "";
                            String noticeKey = myAdapter.getUserId(position) + myAdapter.getMsgType(position);
                            Set<MessageEntity> noticeGroup = noticeMap.get(noticeKey);
                            for (MessageEntity notice : noticeGroup) {
                                sids = sids + notice.getSid() + ",";
                            }
                            deleteNoticeGroup(sids, myAdapter.getMsgType(position), position);
                        }
                        break;
                    case 1:
                        // Read marks the row on the server through the chat hub and then zeroes it
                        // locally at once, without waiting for the hub's reply.
                        HubConnectionFactory hcf = HubConnectionFactory.getInstance();
                        HubProxy chub = hcf.getChatHub();
                        //"已读"操作
                        if ("000".equals(myAdapter.getMsgType(position))) {
                            chub.invoke("SetReaded", myAdapter.getSid(position),
                                    myAdapter.getMsgType(position));
                            messageList.get(position).setNum("0");
                            fillAdapter(messageList);
                        } else {
                            //通知列表
                            String sids = "";
                            String noticeKey = myAdapter.getUserId(position) + myAdapter.getMsgType(position);
                            Set<MessageEntity> noticeGroup = noticeMap.get(noticeKey);
                            // Only entries that are still unread are sent: those whose num is null
                            // or a positive number. Each one is also set to "0" inside noticeMap.
                            // Example: entries a "2", b "0", c null give "a,c," trimmed to "a,c"
                            // below.
                            for (MessageEntity notice : noticeGroup) {
                                if (notice.getNum() == null
                                        || notice.getNum().length() > 0 && Integer.parseInt(notice.getNum()) > 0) {
                                    sids = sids + notice.getSid() + ",";
                                    notice.setNum("0");
                                }
                            }
                            if (sids.length() > 0) {
                                sids = sids.substring(0, sids.length() - 1);
                            } else {
                                sids = "";
                            }
                            // The summary row is zeroed and redrawn right after the call is sent;
                            // the done callback does nothing, so a failed hub call leaves the
                            // local row shown as read.
                            SignalRFuture<Void> sendInvoke = chub.invoke("SetReadedBySids", sids, myAdapter.getMsgType(position));
                            messageList.get(position).setNum("0");
                            fillAdapter(messageList);
                            sendInvoke.done(new Action<Void>() {
                                @Override
                                public void run(Void aVoid) throws Exception {
                                }
                            });
                        }
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Asks for confirmation and then deletes the row at the position captured when the dialog was
     * built, always by its single sid and type, as deleteMessageItem does for "000" rows.
     */
    public void deleteDialog(final int position) {
        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
        dialogBuilder.withTitle(null)
                .withTitleColor("#ffffff")
                .withMessage("确定要删除当前会话?")
                .withTextSize(16)
                .isCancelableOnTouchOutside(true)
                .isCancelable(true)
                .withDuration(700)
                .withEffect(Effectstype.SlideBottom)
                .withButton1Text("确定")
                .withButton2Text("取消")
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMessageItem(myAdapter.getSid(position), myAdapter.getMsgType(position), position);
                        dialogBuilder.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same full reload as the new-message receiver, under a separate action string.
     */
    public class RefreshMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    }

    /**
     * 获取数据
     */
    private void getData() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        RequestParams params = new RequestParams();
        params.put("offset", "0");
        params.put("count", "0");
        MyHttpClient.get(getActivity(), url+"/Latest", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                // Any exception inside stops the update before fillAdapter, so the screen keeps
                // the old rows while messageList and noticeMap may already hold the new ones.
                try {
                    ((CommonActivity) getActivity()).refreshToken(statusCode);
                    LogUtil.getLogger().d(response.toString());
                    // Parses the reply with fastjson into entities, then clears noticeMap, because
                    // process adds to the sets already there and would otherwise mix in groups
                    // from the previous reply.
                    messageList = com.alibaba.fastjson.JSONArray.parseArray(response.toString(), MessageEntity.class);
                    //首页消息处理，提取
                    noticeMap.clear();
                    messageList = process(messageList);
                    for (int i = 0; i < messageList.size(); i++) {
                        // Applies a pending read broadcast to the fresh list, so a conversation
                        // read just before this reply does not show its old count again.
                        if (messageList.get(i).getSid().equals(sid)) {
                            messageList.get(i).setNum("0");
                        }
                    }
                    sid = "";
                    fillAdapter(messageList);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    //======================================================================================
    private List<MessageEntity> process(List<MessageEntity> messageList) {
        List<MessageEntity> messageListTmp = new ArrayList<>();
        for (MessageEntity entity : messageList) {
            if (entity != null && entity.getMsg() != null) {
                String mt = entity.getMsg().getMt();
                if (!"000".equals(mt)) {
                    //通知处理
                    if (entity.getSuser() != null) {
                        String userid = entity.getSuser().getId();
                        // Every type is grouped under user id + type, the key the row's swipe
                        // actions look up; the listed codes below give the same key.
                        String megType = mt;
                        Set<MessageEntity> noticeGroup = noticeMap.get(userid + megType);
                        if ("001".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "001");
                            megType = "001";
                        } else if ("002".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "002");
                            megType = "002";
                        } else if ("004".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "004");
                            megType = "004";
                        } else if ("005".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "005");
                            megType = "005";
                        } else if ("900".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "900");
                            megType = "900";
                        } else if ("003".equals(mt)) {
                            noticeGroup = noticeMap.get(userid + "003");
                            megType = "003";
                        }
                        // Starts a set for a key seen for the first time; later entries for the
                        // same key are added to the set already in noticeMap.
                        if (noticeGroup == null) {
                            //新处理
                            noticeGroup = new HashSet<>();
                            noticeGroup.add(entity);
                        } else {
                            //原集群增加
                            noticeGroup.add(entity);
                        }
                        noticeMap.put(userid + megType, noticeGroup);
                    }
                } else {
                    //消息处理
                    messageListTmp.add(entity);
                }
            }
        }

        // Walks every group in noticeMap, including any left from earlier calls when the caller
        // has not cleared it, as getDataCache does not.
        Iterator iter = noticeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Set<MessageEntity>> entry = (Map.Entry) iter.next();
            Set<MessageEntity> set = entry.getValue();
            List<MessageEntity> tmpList = new ArrayList<>();
            tmpList.addAll(set);
            if (tmpList != null && tmpList.size() > 0) {
                //先根据时间对消息进行排序。取最新的那一天消息做为预览。
                Collections.sort(tmpList, new Comparator<MessageEntity>() {
                    @Override
                    public int compare(MessageEntity lhs, MessageEntity rhs) {
                        // Reversed string compareTo puts later times first, so time strings must
                        // sort lexically in time order for the newest entry to come out at index
                        // 0.
                        return rhs.getMsg().getTime().compareTo(lhs.getMsg().getTime());
                    }
                });
                MessageEntity messageEntity = tmpList.get(0);
                // The summary is a new entity copying the newest entry's id, msg, sid and sender.
                // Its num is set to the number of entries whose num is not "0", with null counted
                // as unread. Example: entries "3", "0" and null give "2".
                MessageEntity _tempMessage = new MessageEntity();
                _tempMessage.setNum(messageEntity.getNum());
                _tempMessage.setId(messageEntity.getId());
                _tempMessage.setMsg(messageEntity.getMsg());
                _tempMessage.setSid(messageEntity.getSid());
                _tempMessage.setSuser(messageEntity.getSuser());
                int wdCount = 0;
                for (int i = 0; i < tmpList.size(); i++) {
                    if (!"0".equals(tmpList.get(i).getNum())) {
                        wdCount++;
                    }
                }
                _tempMessage.setNum(Integer.toString(wdCount));
                messageListTmp.add(_tempMessage);
            }
        }
        // The final order mixes chat rows and summaries by their own msg time, using the same
        // newest-first string comparison.
        Collections.sort(messageListTmp, new Comparator<MessageEntity>() {
            @Override
            public int compare(MessageEntity lhs, MessageEntity rhs) {
                return rhs.getMsg().getTime().compareTo(lhs.getMsg().getTime());
            }
        });
        return messageListTmp;
    }

    /**
     * "删除"功能
     */
    private void deleteMessageItem(final String sid, final String msgType, final int position) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("msgType", msgType);
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getActivity(), url+"/Delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.getLogger().d(response.toString());
                messageList.remove(position);
                fillAdapter(messageList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure only the error body is logged; the row stays.
                LogUtil.getLogger().d(String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Deletes every entry of a notice group in one request, with sids and type placed directly in
     * the URL rather than through RequestParams. Any success status removes the row at the
     * captured position regardless of the body. The group's entry in noticeMap stays until the
     * next reload clears it.
     */
    private void deleteNoticeGroup(final String sids, final String msgType, final int position) {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getContext(), url+"/DeleteAll?sids="+sids+"&msgType="+msgType,
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                messageList.remove(position);
                fillAdapter(messageList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("sdfsd", responseBody != null ? new String(responseBody) : "");
            }

        });
    }

    /**
     * View holder stored as each inflated row's tag, so getView looks up the child views once per
     * row view instead of on every bind.
     */
    static class MyView {
        private ImageView itemIcon;
        private TextView itemNew;
        private TextView itemName;
        private EmojiconTextView itemContent;
        private TextView itemTime;
        private TextView itemDelete;
        private RelativeLayout frontLayout;
    }

    /**
     * Exposes data and derives each row's display fields from a MessageEntity. data is the same
     * list object the fragment edits, so a change shows after notifyDataSetChanged. Most getters
     * turn missing nested fields into "" instead of throwing.
     */
    private class MyAdapter extends BaseAdapter {
        private List<MessageEntity> data;
        private LayoutInflater mInflater = null;

        public MyAdapter(Context context, List<MessageEntity> data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        public void refreshAdapter(List<MessageEntity> data) {
            this.data = data;
            this.notifyDataSetChanged();
        }

        /**
         * Two row types let the list recycle views per type, and SwipeMenuListView passes the type
         * to the menu creator, which adds the read item only for type 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 means the row has a displayable unread count: not null, not "" and not "0".
            return getNum(position).length() > 0 ? 1 : 0;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the preview text: types "1" to "4" get a bracketed media label before the
         * content, and any other type gets the content alone. Example: type "2" with c "hi" gives
         * "[语音]hi". The type text prefix is always "" because getMsgTypeText returns it.
         */
        public String getC(int position) {
            MsgEntity entity = data.get(position).getMsg();
            String content = "";
            if (entity.getC() == null) {
                content = "";
            } else {
                content = entity.getC();
            }
            return entity != null ? getType(position).equals("1") ? getMsgTypeText(position) + "[图片]" + content
                    : getType(position).equals("2") ? getMsgTypeText(position) + "[语音]" + content
                    : getType(position).equals("3") ? getMsgTypeText(position) + "[视频]" + content
                    : getType(position).equals("4") ? getMsgTypeText(position) + "[附件]" + content
                    : getMsgTypeText(position) + content
                    : "";
        }

        /**
         * Types "002" and "005" have markers in their text resolved against the subject data;
         * other rows use getC, and group rows are prefixed "sender:" when the sender name can be
         * read. A failure reading that name is printed and the prefix is omitted.
         */
        public String getContent(int position) {
            MsgEntity entity = data.get(position).getMsg();
            String content = "";
            if (entity != null) {

                if (getMsgType(position).equals("002")) {
                    content = getC002(position);
                } else if (getMsgType(position).equals("005")) {
                    content = getC005(position);
                } else {
                    if (getSidType(position).equals("G")) {
                        String suserName = "";
                        try {
                            suserName = entity.getUser().getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        content = StringUtils.isEmpty(suserName) ? getC(position) : suserName + ":" + getC(position);
                    } else {
                        content = getC(position);
                    }
                }
            }
            return content;
        }

        /**
         * Collects, in order, the text between each pair of ◎ markers. The match consumes both
         * markers, so "◎a◎◎b◎" gives ["a","b"] while "◎a◎b◎" gives only ["a"]. It returns null for
         * empty content and an empty array when nothing matches.
         */
        private String[] getJsonObjectName002(int position) {
            String content = getC(position);
            String[] names = null;
            if (StringUtils.isEmpty(content)) {
                return names;
            }   //"◎a◎11253aa2-fddc-4450-85b3-337e2c8423eb◎◎a◎ff23b2a1-6b12-4f43-b5d8-f3fd50cd6fad◎ 测测abce◎"
            String regex = "◎([^◎]*)◎";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            names = new String[0];
            while (matcher.find()) {
                String[] tmp = new String[names.length + 1];
                System.arraycopy(names, 0, tmp, 0, names.length);
                tmp[tmp.length - 1] = matcher.group(1);
                names = tmp;
            }
            LogUtil.getLogger().d(Arrays.toString(names));
            return names;
        }

        /**
         * Replaces each ◎name◎ with the c of the subject under that name when its t is "0", and
         * removes it otherwise. The combined lookup only checks that at least one name resolves;
         * if none does, or d is not valid JSON, the text is returned with its markers. The text
         * includes any media label from getC.
         */
        private String getC002(int position) {
            String content = getC(position);
            String[] jsonObjectName = getJsonObjectName002(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, jsonObjectName);
            if (jsonObjectName != null && jsonObjectName.length > 0) {
                if (!ListUtils.isEmpty(subjectList)) {
                    for (int i = 0, len = jsonObjectName.length; i < len; i++) {
                        List<SubjectListEntity> named = getSubjectList(position, new String[]{jsonObjectName[i]});
                        if (!ListUtils.isEmpty(named) && named.get(0).getSubject().getT().equals("0")) {
                            content = content.replace("◎" + jsonObjectName[i] + "◎", named.get(0).getSubject().getC());
                        } else {
                            content = content.replace("◎" + jsonObjectName[i] + "◎", "");
                        }

                    }
                    LogUtil.getLogger().d(content);
                }
            }
            return content;
        }

        /**
         * Collects the text between each 〼 and the following ◎, for example "x〼k◎y" gives ["k"].
         * It returns null for empty content and an empty array when nothing matches.
         */
        private String[] getJsonObjectName005(int position) {
            String content = getC(position);
            String[] names = null;
            if (StringUtils.isEmpty(content)) {
                return names;
            }
            String regex = "〼([^〼]*)◎";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            names = new String[0];
            while (matcher.find()) {
                String[] tmp = new String[names.length + 1];
                System.arraycopy(names, 0, tmp, 0, names.length);
                tmp[tmp.length - 1] = matcher.group(1);
                names = tmp;
            }
            LogUtil.getLogger().d(Arrays.toString(names));
            return names;
        }

        /**
         * Each "〼name◎" is replaced by the c of the subject under that name when its t is "0", and
         * removed otherwise or when no subject has that name.
         */
        private String getC005(int position) {
            // When no name resolves or d cannot be parsed, the text is returned unchanged, markers
            // included.
            String content = getC(position);
            String[] jsonObjectName = getJsonObjectName005(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, jsonObjectName);
            if (jsonObjectName != null && jsonObjectName.length > 0) {
                if (!ListUtils.isEmpty(subjectList)) {
                    for (int i = 0, len = jsonObjectName.length; i < len; i++) {
                        List<SubjectListEntity> named = getSubjectList(position, new String[]{jsonObjectName[i]});
                        if (!ListUtils.isEmpty(named) && named.get(0).getSubject().getT().equals("0")) {
                            content = content.replace("〼" + jsonObjectName[i] + "◎", named.get(0).getSubject().getC());
                        } else {
                            content = content.replace("〼" + jsonObjectName[i] + "◎", "");
                        }

                    }
                    LogUtil.getLogger().d(content);
                }
            }
            return content;
        }

        /**
         * A row without a msg gives "" so the string comparisons in getC do not meet null.
         */
        public String getType(int position) {
            MsgEntity msg = data.get(position).getMsg();
            return msg != null ? msg.getType() : "";
        }

        public String getTime(int position) {
            MsgEntity msg = data.get(position).getMsg();
            return msg != null ? msg.getTime() : "";
        }

        /**
         * 获取头像url
         *
         * @param position
         * @return
         */
        public String getUrl(int position) {
            String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
            return getSidType(position).equals("G") ? url + "/fs/GroupAvatar/z2-d2/" + getGroupId(position) + "?r=" + getPhotoId(position)
                    : getSidType(position).equals("A") ? url + "/fs/AppIcons/" + getPhotoId(position) : url + "/fs/PlatformAvatar/ao-z2-d" + getSex(position)
                    + "/" + getUserId(position) + "?r=" + getPhotoId(position);
        }

        /**
         * Returns "" when the row has no sender or the sender id is null. This id, together with
         * the type, forms the noticeMap key used by the swipe actions and the notice page.
         */
        public String getUserId(int position) {
            String userId = "";
            try {
                if (data.get(position).getSuser() != null) {
                    userId = data.get(position).getSuser().getId() == null ? "" : data.get(position).getSuser().getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userId;
        }

        /**
         * Any null along msg, group or number is caught and gives "".
         */
        public String getGroupId(int position) {
            String groupId = "";
            try {
                groupId = data.get(position).getMsg().getGroup().getNo() == null ? "" : data.get(position).getMsg().getGroup().getNo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return groupId;
        }

        /**
         * Picks the title by sid prefix: the group name for G, the app name for A, and the sender
         * name for U. F rows get a type-specific "from sender" label for "001" to "005", replaced
         * by the "sent by me" label when the sender id equals the stored "userid". Other F types
         * get the bare name, and unknown prefixes get "".
         */
        public String getUserName(int position) {
            String userName = "";
            String localUserId = getCoreApplication().getPreferenceConfig().getString("userid", "");

            try {
                if (getSidType(position).equals("G")) {
                    userName = data.get(position).getMsg().getGroup().getName() == null ? "" : data.get(position).getMsg().getGroup().getName();
                } else if (getSidType(position).equals("A")) {
                    userName = data.get(position).getMsg().getApp().getName() == null ? "" : data.get(position).getMsg().getApp().getName();
                } else if (getSidType(position).equals("F")) {
                    String fName = data.get(position).getSuser().getName();
                    String fUserId = data.get(position).getSuser().getId();
                    if (getMsgType(position).equals("001")) {
                        // When the sender name is null the title is "", unless the sender is the
                        // local user.
                        userName = fName == null ? "" : "来自" + fName + "的通知";
                        if (localUserId.equals(fUserId)) {
                            userName = "我发送的通知";
                        }
                    } else if (getMsgType(position).equals("002")) {
                        userName = fName == null ? "" : "来自" + fName + "的作业";
                        if (localUserId.equals(fUserId)) {
                            userName = "我发送的作业";
                        }
                    } else if (getMsgType(position).equals("003")) {
                        userName = fName == null ? "" : "来自" + fName + "的成绩";
                        if (localUserId.equals(fUserId)) {
                            userName = "我发送的成绩";
                        }
                    } else if (getMsgType(position).equals("004")) {
                        userName = fName == null ? "" : "来自" + fName + "的评语";
                        if (localUserId.equals(fUserId)) {
                            userName = "我发送的评语";
                        }
                    } else if (getMsgType(position).equals("005")) {
                        userName = fName == null ? "" : "来自" + fName + "的表扬";
                        if (localUserId.equals(fUserId)) {
                            userName = "我发送的表扬";
                        }
                    } else {
                        userName = fName == null ? "" : fName;
                    }
                } else if (getSidType(position).equals("U")) {
                    userName = data.get(position).getSuser().getName() == null ? "" : data.get(position).getSuser().getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return userName;
        }

        /**
         * Returns "" when the sender or gender is missing; the value goes into the avatar path.
         */
        public String getSex(int position) {
            String sex = "";
            try {
                sex = data.get(position).getSuser().getGender() == null ? "" : data.get(position).getSuser().getGender();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return sex;
        }

        /**
         * Rows without a sender are reported offline.
         */
        public boolean isOnline(int position) {
            boolean isOnline = false;
            if (data.get(position).getSuser() != null) {
                isOnline = data.get(position).getSuser().isOnline();
            }
            return isOnline;
        }

        /**
         * Chooses the icon id by prefix: the app icon id for A, the group avatar for G, and the
         * sender avatar otherwise. Any exception along the way, including from getAppIconId, gives
         * "".
         */
        public String getPhotoId(int position) {
            String photoId = "";
            try {
                photoId = getSidType(position).equals("A") ? getAppIconId(position) :
                        getSidType(position).equals("G") ? getGroupIconId(position) :
                                data.get(position).getSuser().getAvatar() == null ? "" : data.get(position).getSuser().getAvatar();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return photoId;
        }

        public String getGroupIconId(int position) {
            String groupIconId = "";
            try {
                groupIconId = data.get(position).getMsg().getGroup().getAvatar() == null ? "" : data.get(position).getMsg().getGroup().getAvatar();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return groupIconId;
        }

        /**
         * When the app url holds commas, the second comma-separated field is used, for example
         * "x,y,z" gives "y".
         */
        public String getAppIconId(int position) {
            String appIconId = data.get(position).getMsg().getApp().getUrl() == null ? "" : data.get(position).getMsg().getApp().getUrl();
            if (appIconId.contains(",")) {
                appIconId = appIconId.split(",")[1];
            }

            return appIconId;
        }

        /**
         * Returns "" for a null, empty or "0" count and the raw string otherwise, so "5" gives "5"
         * and "00" gives "00". getView parses this value as a number.
         */
        public String getNum(int position) {
            return data.get(position).getNum() != null ? data.get(position).getNum().length() == 0 || data.get(position).getNum().equals("0") ? "" : data.get(position).getNum() : "";
        }

        /**
         * Raw sid, possibly null; getSidType is the null-tolerant form.
         */
        public String getSid(int position) {
            return data.get(position).getSid();
        }

        /**
         * Returns "" when msg is missing, since the exception is caught; otherwise it returns mt
         * as stored.
         */
        public String getMsgType(int position) {
            String msgType = "";
            try {
                msgType = data.get(position).getMsg().getMt();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return msgType;
        }

        public String getMsgTypeText(int position) {
            return "";
        }

        /**
         * The subject JSON text in the msg's d field, or "" when absent.
         */
        public String getSubject(int position) {
            return data.get(position).getMsg().getD() == null ? "" : data.get(position).getMsg().getD();
        }

        /**
         * Parses d as a JSON array of objects, as in the sample beside the parse. For each object,
         * and each requested name present with a non-null value, it adds an entry built from that
         * value's c, t, f, k and n fields, using ""/false for missing fields. Results are in array
         * order, then name order. Any parse error, a non-object element or a null name array
         * returns null instead of a list.
         */
        public List<SubjectListEntity> getSubjectList(int position, String[] jsonObjectName) {
            List<SubjectListEntity> subjectList = new ArrayList<>();
            try {
                if (!"".equals(getSubject(position))) {
                    org.json.JSONArray jsonArray = new org.json.JSONArray(getSubject(position));//[{"0":{"c":"扩 散a","k":"","n":true,"t":"7"},"1":null,"2":null,"3":null,"4":null,"5":null}]
                    for (int i = 0, size = jsonArray.length(); i < size; i++) {
                        for (int j = 0, len = jsonObjectName.length; j < len; j++) {
                            JSONObject object = jsonArray.getJSONObject(i).isNull(jsonObjectName[j]) ? null : jsonArray.getJSONObject(i).getJSONObject(jsonObjectName[j]);
                            if (object != null) {
                                SubjectListEntity subjectListEntity = new SubjectListEntity();
                                SubjectListEntity.SubjectEntity subject = subjectListEntity.new SubjectEntity();
                                subject.setC(object.isNull("c") ? "" : object.getString("c"));
                                subject.setT(object.isNull("t") ? "" : object.getString("t"));
                                subject.setF(object.isNull("f") ? false : object.getBoolean("f"));
                                subject.setK(object.isNull("k") ? "" : object.getString("k"));
                                subject.setN(object.isNull("n") ? "" : object.getString("n"));
                                subjectListEntity.setSubject(subject);
                                subjectList.add(subjectListEntity);
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
            return subjectList;
        }

        /**
         * Returns the c of the first matching subject, or "" when none matches.
         */
        public String getSubjectName(int position, String[] jsonObjectName) {
            String subjectName = "";
            List<SubjectListEntity> subjectList = getSubjectList(position, jsonObjectName);
            if (!ListUtils.isEmpty(subjectList)) {
                subjectName = subjectList.get(0).getSubject().getC() == null ? "" : subjectList.get(0).getSubject().getC();
            }
            return subjectName;
        }

        /**
         * Classifies a row by the first letter of its sid as G, U, F or A. A null sid or any other
         * first letter gives "", which the click handler and getUserName treat as a row with no
         * known target.
         */
        public String getSidType(int position) {
            String sid = "";
            if (data.get(position).getSid() == null) {
                sid = "";
            } else {
                sid = data.get(position).getSid();
            }
            return sid.startsWith("G") ? "G" : sid.startsWith("U") ? "U" : sid.startsWith("F") ? "F" : sid.startsWith("A") ? "A" : "";
        }

        /**
         * Reuses a recycled row view through its holder tag and then binds the name, preview,
         * time, avatar and unread badge for the row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyView holder;
            if (convertView == null) {
                holder = new MyView();
                convertView = mInflater.inflate(R.layout.fragment_home_page_message_list_item, parent, false);
                holder.itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.itemNew = (TextView) convertView.findViewById(R.id.item_new);
                holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
                holder.itemContent = (EmojiconTextView) convertView.findViewById(R.id.item_content);
                holder.itemTime = (TextView) convertView.findViewById(R.id.item_time);
                convertView.setTag(holder);
            } else {
                holder = (MyView) convertView.getTag();
            }

            // Only rows whose mt is "000" pass this test and get a black name; every other type
            // gets the bule colour resource.
            if (getMsgType(position).equals("000") && !getMsgType(position).equals("002")
                    && !getMsgType(position).equals("003") && !getMsgType(position).equals("004")
                    && !getMsgType(position).equals("005")) {
                holder.itemName.setTextColor(Color.BLACK);
            } else {
                holder.itemName.setTextColor(getResources().getColor(R.color.bule));
            }
            holder.itemName.setText(getUserName(position));
            holder.itemContent.setText(getContent(position));
            holder.itemTime.setText(getTime(position));
            mImageLoader.displayImage(getUrl(position), holder.itemIcon, Options.roundOptions);
            if (getNum(position).length() > 0) {
                // Counts of 99 and above show as "99+", for example "120" gives "99+" while "98"
                // shows as is.
                if (Integer.parseInt(getNum(position)) >= 99) {
                    holder.itemNew.setText("99+");
                } else {
                    holder.itemNew.setText(getNum(position));
                }
                holder.itemNew.setVisibility(View.VISIBLE);
            } else {
                holder.itemNew.setVisibility(View.GONE);
            }

            return convertView;
        }

    }
}
