/*
 * Shows one notice conversation, meaning the entries for a single user id and message type, in a
 * swipeable list. It starts from entries the home page fragment cached under the key userId +
 * msgType. onCreate reads the intent extras, copies and sorts the cached entries, builds the
 * views, wires the listeners and then draws the list. Entries from a SignalR "sr_Receive" push or
 * from the "/Latest" HTTP response pass through process, which keeps only those matching that user
 * and type, before fillAdapter redraws. Every fillAdapter call passes the messageList field, which
 * the adapter stores by reference, so the click and menu handlers index messageList with adapter
 * positions.
 */
package com.dortatia.rrt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.basecore.util.bitmap.Options;
import com.basecore.util.core.ListUtils;
import com.basecore.util.core.ScreenUtil;
import com.basecore.util.core.StringUtils;
import com.basecore.widget.dialog.Effectstype;
import com.basecore.widget.dialog.NiftyDialogBuilder;
import com.google.gson.JsonElement;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.dortatia.rrt.R;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.entity.MsgEntity;
import com.dortatia.rrt.entity.SubjectListEntity;
import com.dortatia.rrt.fragment.HomePageMessageFragment;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.LogUtil;
import com.dortatia.rrt.widget.SwipeMenu;
import com.dortatia.rrt.widget.SwipeMenuCreator;
import com.dortatia.rrt.widget.SwipeMenuItem;
import com.dortatia.rrt.widget.SwipeMenuListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Rows are keyed by sid. The first letter of a sid (G, U, F or A) selects how a row is titled,
 * which icon URL it gets and which screen a tap opens.
 */
public class MessageNoticeListActivity extends CommonActivity {

    /**
     * Created by the first fillAdapter call that gets a non-empty list, then reused. It is null
     * until then, and the click and menu listeners expect it to exist once rows are visible.
     */
    private MyAdapter myAdapter;
    private SwipeMenuListView listView;
    private TextView emptyInfo;
    /**
     * Backing list for the rows, newest first after getIntents sorts it. Code that reassigns this
     * field must call fillAdapter again, so that the adapter and the listeners refer to the same
     * list.
     */
    private List<MessageEntity> messageList = new ArrayList<MessageEntity>();
    /**
     * Together with msgType, selects the cache bucket in getIntents and decides which suser id
     * process lets through.
     */
    private String userid;
    /**
     * Compared with each entry's msg mt in process; rows of any other type are dropped there.
     */
    private String msgType;
    private String userName;


    /**
     * The call order matters. getIntents must fill userName before initView sets the title,
     * initView must find listView before addListener attaches to it, and getDataCache draws last,
     * once both exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntents();
        initView();
        addListener();
        getDataCache();
    }

    /**
     * Inflates the layout and finds the list and the empty-text view that fillAdapter switches
     * between. findTitle runs before the inherited title view is used.
     */
    private void initView() {
        setContentView(R.layout.activity_app_msg_list);
        findTitle();
        title.setText(userName);
        listView = (SwipeMenuListView) findViewById(R.id.example_lv_list);
        emptyInfo = (TextView) findViewById(R.id.empty_info);
    }

    /**
     * Reads the userId, msgType and userName extras and seeds messageList from the fragment's
     * cache.
     */
    private void getIntents() {
        userid = getIntent().getStringExtra("userId");
        msgType = getIntent().getStringExtra("msgType");
        userName = getIntent().getStringExtra("userName");
        // The key is the plain concatenation of the two extras, so userId "u7" with msgType "001"
        // looks up "u7001". Entries are copied into this activity's own list, so later removals
        // here leave the fragment's list as it was, while the entity objects are shared.
        messageList.addAll(HomePageMessageFragment.noticeMap.get(userid + msgType));
        // Newest first. The comparator compares rhs time against lhs time as plain strings, so the
        // order is lexicographic; "12:30" sorts before "09:15" because '1' is greater than '0'.
        Collections.sort(messageList, new Comparator<MessageEntity>() {
            @Override
            public int compare(MessageEntity lhs, MessageEntity rhs) {
                return rhs.getMsg().getTime().compareTo(lhs.getMsg().getTime());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获取本地缓存
     */
    private void getDataCache() {
        // runOnUiThread runs the action at once when called on the UI thread, as it is from
        // onCreate, so the list is filled before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillAdapter(MessageNoticeListActivity.this.messageList);
            }
        });
    }

    /**
     * Registers a handler for pushes on the shared hub connection. A push whose method is
     * "sr_Receive" is parsed, filtered to this conversation, broadcast as
     * "get_new_notice_message", merged into messageList and redrawn. The redraw is posted with
     * runOnUiThread so that view changes happen on the UI thread, whichever thread delivers the
     * push. Any exception inside the handler is printed and that push is dropped.
     */
    public void initSingnalA() {

        final HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        hcf.getHubConnection().received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement json) {
                try {
                    LogUtil.getLogger().d(json.toString());
                    // Field "M" holds the hub method name as a JSON string, so its quotes are
                    // stripped to compare it with sr_Receive. Field "A" holds the argument array
                    // as JSON text.
                    String method = json.getAsJsonObject().get("M").toString().replace("\"", "");
                    String result = json.getAsJsonObject().get("A").toString();
                    if (method.equals("sr_Receive")) {
                        List<MessageEntity> newMessage = JSONArray.parseArray(result, MessageEntity.class);
                        newMessage = process(newMessage);
                        Intent intent = new Intent("get_new_notice_message");
                        // The broadcast happens before the merge and carries only the filtered new
                        // entries, even when that list is empty.
                        intent.putExtra("newMessage", (Serializable) newMessage);
                        sendBroadcast(intent);
                        // Merge rule: only the first new entry's sid is looked up. If a row has
                        // that sid, its count goes up by one, its msg and suser are replaced, and
                        // it moves to index 0. For example, [S1, S2 with num null] plus a push for
                        // S2 becomes [S2 with num "1", S1].
                        if (!ListUtils.isEmpty(messageList)) {
                            boolean isNew = true;
                            int size = messageList.size();
                            for (int i=0; i<size; i++) {
                                if (messageList.get(i).getSid().equals(newMessage.get(0).getSid())) {
                                    messageList.get(i).setSid(newMessage.get(0).getSid());
                                    messageList.get(i).setNum(getNewNum(messageList.get(i).getNum()));
                                    messageList.get(i).setMsg(newMessage.get(0).getMsg());
                                    messageList.get(i).setSuser(newMessage.get(0).getSuser());
                                    MessageEntity entity = messageList.get(i);
                                    // Removing the row and re-inserting it at index 0 keeps the
                                    // list newest first without sorting again.
                                    messageList.remove(i);
                                    messageList.add(0, entity);
                                    isNew = false;
                                    break;
                                }
                            }
                            // No row matched, so the new entries go ahead of the old ones and the
                            // combined list is filtered again. That second process call also drops
                            // any cached entry that does not match userid and msgType.
                            if (isNew) {
                                newMessage.addAll(messageList);
                                messageList = process(newMessage);
                            }
                        } else {
                            // With nothing listed yet, the filtered push becomes the whole list.
                            // If it is empty, fillAdapter shows the empty text.
                            messageList = newMessage;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fillAdapter(messageList);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps, in input order, the entries whose suser id equals userid and whose msg mt equals
     * msgType; entries without a suser are skipped. With userid "u7" and msgType "001", an entry
     * from u7 with mt "002" is dropped. The parameter hides the field of the same name, so only
     * the argument is read, and a new list is returned.
     */
    public List<MessageEntity> process (List<MessageEntity> messageList) {
        List<MessageEntity> messageListTmp = new ArrayList<MessageEntity>();
        for (int i=0; i<messageList.size(); i++) {
            MessageEntity entity = messageList.get(i);
            if (entity.getSuser() != null) {
                if (entity.getSuser().getId().equals(userid) && msgType.equals(entity.getMsg().getMt())) {
                    messageListTmp.add(entity);
                }
            }
        }
        return messageListTmp;
    }

    /**
     * Returns the unread count plus one as text. "4" gives "5"; null, "" or text Integer.parseInt
     * rejects, such as "x" or "2147483648", gives "1".
     */
    public String getNewNum(String num) {
        String result;
        if (num == null) {
            num = "";
        }
        if (num.length() > 0) {
            try {
                result = String.valueOf(Integer.parseInt(num) + 1);
            }catch (Exception e) {
                e.printStackTrace();
                result = "1";
            }
        } else {
            result = "1";
        }
        return result;
    }

    /**
     * Parses an unread count and treats null, "" and unparsable text as 0. For example, " 3" fails
     * on its leading space and counts as 0.
     */
    public int getNum(String num) {
        int result = 0;
        if (num == null) {
            num = "";
        }
        if (num.length() > 0) {
            try {
                result = Integer.parseInt(num);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 未读消息计数
     */
    public int getAllNum (List<MessageEntity> messageList) {
        // Adds up getNum over every entry, so counts ["2", null, "x", "5"] total 7; an empty list
        // gives 0.
        int result = 0;
        if (!ListUtils.isEmpty(messageList)) {
            int size = messageList.size();
            for (int i=0; i<size; i++) {
                result = result + getNum(messageList.get(i).getNum());
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first call with a non-empty list creates the adapter and installs the swipe menu
     * creator; later non-empty calls only hand the list to refreshAdapter. An empty list hides the
     * list view and shows emptyInfo without touching the adapter, which keeps its previous list.
     */
    private void fillAdapter(List<MessageEntity> entity) {

        // Built on every call but installed only when the adapter is first created. Each menu gets
        // the red delete item at index 0 and, for view type 1, the grey read item at index 1; the
        // menu click listener relies on this index order.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        MessageNoticeListActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(ScreenUtil.dip2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(deleteItem);
                // view type 1 marks items with unread messages
                if (menu.getViewType() == 1) {
                    SwipeMenuItem readItem = new SwipeMenuItem(
                            MessageNoticeListActivity.this);
                    readItem.setBackground(new ColorDrawable(Color.rgb(0xB7,
                            0xB7, 0xB7)));
                    readItem.setWidth(ScreenUtil.dip2px(90));
                    readItem.setTitle("已读");
                    readItem.setTitleSize(16);
                    readItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(readItem);
                }
            }
        };
        if (!ListUtils.isEmpty(entity)) {
            if (myAdapter != null) {
                myAdapter.refreshAdapter(entity);
            } else {
                myAdapter = new MyAdapter(this, entity);
                listView.setAdapter(myAdapter);
                listView.setMenuCreator(creator);
            }
            listView.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
        }
    }

    private void addListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sid's first letter picks the screen. U, F and G open MessageListActivity,
                // with isGroup true only for G; A opens MessageAppListActivity; any other sid
                // opens nothing.
                String sidType = myAdapter.getSidType(position);
                if (sidType.equals("U") || sidType.equals("F") || sidType.equals("G")) {
                    Intent intent = new Intent (MessageNoticeListActivity.this, MessageListActivity.class);
                    intent.putExtra("sid", myAdapter.getSid(position));
                    intent.putExtra("msgType", myAdapter.getMsgType(position));
                    intent.putExtra("userId", myAdapter.getUserId(position));
                    intent.putExtra("userName", myAdapter.getUserName(position));
                    intent.putExtra("isGroup", sidType.equals("G"));
                    startActivity(intent);
                } else if (sidType.equals("A")) {
                    Intent intent = new Intent (MessageNoticeListActivity.this, MessageAppListActivity.class);
                    intent.putExtra("sid", myAdapter.getSid(position));
                    intent.putExtra("msgType", myAdapter.getMsgType(position));
                    intent.putExtra("userId", myAdapter.getUserId(position));
                    intent.putExtra("userName", myAdapter.getUserName(position));
                    startActivity(intent);
                }
                // After a tap, the unread badge is cleared only in the local list; no read call
                // goes to the server here, as it does for the swipe read item. messageList is
                // indexed with the adapter position, which works because both hold the same list.
                if (myAdapter.getNum(position).length() > 0) {
                    messageList.get(position).setNum("0");
                    fillAdapter(messageList);
                }
            }
        });

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The index follows the creator's order: 0 is delete and 1 is read, which exists
                // only on rows with an unread count. Delete here runs at once, without the
                // confirmation that deleteDialog shows.
                switch (index) {
                    case 0:
                        deleteMessageItem(myAdapter.getSid(position), myAdapter.getMsgType(position), position);
                        break;
                    case 1:
                        final HubConnectionFactory hcf = HubConnectionFactory.getInstance();
                        final HubProxy chub = hcf.getChatHub();
                        // Asks the server over the chat hub to mark this sid and message type as
                        // read. The local count is then cleared right away, without waiting for a
                        // reply.
                        chub.invoke("SetReaded", myAdapter.getSid(position), myAdapter.getMsgType(position));
                        messageList.get(position).setNum("0");
                        fillAdapter(messageList);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Confirmation dialog for deleting a conversation. Button 1 calls deleteMessageItem for the
     * position and dismisses; button 2 only dismisses. The position is captured when the dialog
     * opens, so it must still point to the same row when the user confirms.
     */
    public void deleteDialog(final int position) {
        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
        dialogBuilder
                .withTitle(null)
                .withTitleColor("#ffffff")
                .withMessage("确定要删除当前会话?")
                .withTextSize(18)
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
     * Fetches the latest conversations from server_message_address + "/Latest" with offset and
     * count both "0". On success it replaces messageList with the filtered response and redraws.
     * On failure, or when parsing throws, the current list stays as it was.
     */
    private void getData() {
        String url = getCoreApplication().getPreferenceConfig().getString(
                "server_message_address", "");
        RequestParams params = new RequestParams();
        params.put("offset", "0");
        params.put("count", "0");
        MyHttpClient.get(this, url + "/Latest", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          org.json.JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            refreshToken(statusCode);
                            LogUtil.getLogger().d(response.toString());
                            // The list object is replaced rather than edited. The fillAdapter call
                            // below hands the new list to the adapter, so both refer to it again.
                            messageList = JSONArray.parseArray(response.toString(), MessageEntity.class);
                            messageList = process(messageList);
                            fillAdapter(messageList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }
                });
    }

    /**
     * Deletes the conversation on the server through "/Delete" with sid and msgType. Only on
     * success does it remove the row at position, redraw and broadcast "refresh_message"; a
     * failure is only logged. The position is fixed when the request starts, so the callers rely
     * on messageList keeping the same order until the reply.
     */
    private void deleteMessageItem (String sid, String msgType, final int position) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("msgType", msgType);
        String url = getCoreApplication().getPreferenceConfig().getString(
                "server_message_address", "");
        MyHttpClient.get(this, url + "/Delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.getLogger().d(response.toString());
                messageList.remove(position);
                fillAdapter(messageList);
                Intent intent = new Intent("refresh_message");
                sendBroadcast(intent);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtil.getLogger().d(String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Sends "sids" and msgType to the same "/Delete" endpoint as deleteMessageItem. On success it
     * removes the row at position and redraws, but sends no broadcast; a failure is only logged.
     */
    private void tagAleryRead (String sids, String msgType, final int position) {
        RequestParams params = new RequestParams();
        params.put("sids", sids);
        params.put("msgType", msgType);
        String url = this.getCoreApplication().getPreferenceConfig().getString(
                "server_message_address", "");
        MyHttpClient.get(this, url + "/Delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.getLogger().d(response.toString());
                messageList.remove(position);
                fillAdapter(messageList);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtil.getLogger().d(String.valueOf(errorResponse));
            }
        });
    }

    /**
     * View holder that getView stores in each row's tag, so a recycled row reuses its child views
     * instead of looking them up again.
     */
    static class MyView {
        private ImageView itemIcon;         //图片
        private TextView itemName;          //姓名
        private EmojiconTextView itemContent;       //内容
        private TextView itemTime;          //时间
        private RelativeLayout frontLayout;     //前端布局
        private TextView itemDelete;
        private TextView itemNew;
    }

    /**
     * Adapter over the list it is given. Many getters take a row position and return "" instead of
     * failing when a nested field is missing, by catching the exception from the null chain.
     */
    private class MyAdapter extends BaseAdapter{

        private LayoutInflater mInflater = null;
        private List<MessageEntity> data;

        public MyAdapter (Context context, List<MessageEntity> data) {
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        /**
         * Keeps the given list reference without copying it and redraws, so changes the caller
         * makes to that list show on the next redraw.
         */
        public void refreshAdapter(List<MessageEntity> data) {
            this.data = data;
            notifyDataSetChanged();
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
         * Builds the preview text: a media tag for msg type "1" (image), "2" (voice), "3" (video)
         * or "4" (attachment), followed by the text. getMsgTypeText always adds "". For example,
         * type "2" with text "hi" gives "[语音]hi", and an unknown type gives the text alone.
         */
        public String getC (int position) {
            String result = "";
            MsgEntity entity = data.get(position).getMsg();
            String content;
            if (entity.getC() == null) {
                content = "";
            } else {
                content = entity.getC();
            }
            if (entity != null) {
                if (getType(position).equals("1")) {
                    result = getMsgTypeText(position) + "[图片]" + content;
                } else if (getType(position).equals("2")) {
                    result = getMsgTypeText(position) + "[语音]" + content;
                } else if (getType(position).equals("3")) {
                    result = getMsgTypeText(position) + "[视频]" + content;
                } else if (getType(position).equals("4")) {
                    result = getMsgTypeText(position) + "[附件]" + content;
                } else {
                    result = getMsgTypeText(position) + content;
                }
            }
            return result;
        }

        /**
         * Types "002" and "005" go through getC002 and getC005. In group chats the sender's name is
         * put before the text as "name:text". If the name is missing or cannot be read, the text is
         * shown alone.
         */
        public String getContent (int position) {
            String result = "";
            MsgEntity entity = data.get(position).getMsg();
            if (entity != null) {
                if (getMsgType(position).equals("002")) {
                    result = getC002(position);
                } else if (getMsgType(position).equals("005")) {
                    result = getC005(position);
                } else if (getSidType(position).equals("G")) {
                    String suserName;
                    try {
                        suserName = entity.getUser().getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        suserName = "";
                    }
                    if (StringUtils.isEmpty(suserName)){
                        result = getC(position);
                    } else {
                        result = suserName + ":" + getC(position);
                    }
                } else {
                    result = getC(position);
                }
            }
            return result;
        }
        /**
         * Collects, in order, the names written between pairs of ◎ in the preview text. Empty text
         * returns null and text without a match returns an empty array. "a◎x◎b◎y◎" yields [x, y],
         * because each match uses up both of its ◎ marks and "b" falls between matches.
         */
        private String[] getJsonObjectName002 (int position){
            String content = getC(position);
            String[] jsonObjectName = null;
            if (StringUtils.isEmpty(content)) {
            } else {
                String regex = "◎([^◎]*)◎";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(content);
                jsonObjectName  = new String[0];
                while (matcher.find()){
                    String[] tmp  = new String[jsonObjectName.length + 1];
                    System.arraycopy(jsonObjectName ,0,tmp,0,jsonObjectName .length);
                    tmp[tmp.length - 1 ] = matcher.group(1);
                    jsonObjectName  = tmp;
                }
                LogUtil.getLogger().d(Arrays.toString(jsonObjectName));
            }
            return jsonObjectName;
        }
        /**
         * Each placeholder is replaced by the text of the subject under its name when t is "0", and
         * removed otherwise or when no subject has that name.
         */
        private String getC002 (int position) {
            String content = getC(position);
            String[] jsonObjectName = getJsonObjectName002(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, jsonObjectName);
            if (jsonObjectName != null && jsonObjectName.length > 0) {
                // The list for all names only gates the loop: if no name has any subject, nothing
                // is replaced and the placeholders stay in the text. Inside the loop, each name is
                // looked up again on its own and only its first subject is used.
                if (!ListUtils.isEmpty(subjectList)) {
                    for (int i = 0, length = jsonObjectName.length; i < length; i++) {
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
        private String[] getJsonObjectName005 (int position){
            String content = getC(position);
            String[] jsonObjectName = null;
            if (StringUtils.isEmpty(content)) {
            } else {
                // The greedy [^〼]* makes a name run to the last ◎ before the next 〼. So "〼a◎x〼b◎"
                // yields [a, b], but "〼a◎b◎" yields [a◎b]. Empty text and no matches behave as in
                // getJsonObjectName002.
                String regex = "〼([^〼]*)◎";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(content);
                jsonObjectName  = new String[0];
                while (matcher.find()){
                    String[] tmp  = new String[jsonObjectName.length + 1];
                    System.arraycopy(jsonObjectName ,0,tmp,0,jsonObjectName .length);
                    tmp[tmp.length - 1 ] = matcher.group(1);
                    jsonObjectName  = tmp;
                }
                LogUtil.getLogger().d(Arrays.toString(jsonObjectName));
            }
            return jsonObjectName;
        }
        /**
         * Fills 〼name◎ placeholders from the subjects under those names, as getC002 does. If there
         * are no names or no subjects, the raw content is returned.
         */
        private String getC005 (int position) {
            String content = getC(position);
            String[] jsonObjectName = getJsonObjectName005(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, jsonObjectName);
            if (jsonObjectName != null && jsonObjectName.length > 0) {
                // The placeholder is rebuilt from the captured name, so a name that contains ◎
                // still matches exactly its own span when it is replaced.
                if (!ListUtils.isEmpty(subjectList)) {
                    for (int i = 0, length = jsonObjectName.length; i < length; i++) {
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
         * Returns the msg type, or "" when the entry has no msg; getC compares it with "1" to "4".
         */
        public String getType (int position) {
            String result = "";
            MsgEntity entity = data.get(position).getMsg();
            if (entity != null) {
                result = entity.getType();
            }
            return result;
        }

        /**
         * Returns the raw time text shown in the row, the same string the newest-first sort in
         * getIntents compares.
         */
        public String getTime (int position) {
            String result = "";
            MsgEntity entity = data.get(position).getMsg();
            if (entity != null) {
                result = entity.getTime();
            }
            return result;
        }

        /**
         * Builds the icon URL from server_file_address by sid type. Groups use the group number
         * with the avatar id as r, apps use the id from getAppIconId, and every other sid, unknown
         * ones included, uses the platform avatar path with gender and user id. Gender "1", user
         * "u9" and avatar "p3" give base + "/fs/PlatformAvatar/ao-z1-d1/u9?r=p3".
         */
        public String getUrl (int position) {
            String result = "";
            String url = getCoreApplication().getPreferenceConfig().getString(
                    "server_file_address", "");
            if (getSidType(position).equals("G")) {
                result = url + "/fs/GroupAvatar/z1-d1/" + getGroupId(position) + "?r=" + getPhotoId(position);
            } else if (getSidType(position).equals("A")) {
                result = url + "/fs/AppIcons/" + getPhotoId(position);
            } else {
                result = url + "/fs/PlatformAvatar/ao-z1-d" + getSex(position) + "/" + getUserId(position) + "?r=" +  getPhotoId(position);
            }
            return result;
        }
        public String getUserId (int position) {
            String result = "";
            try {
                result = data.get(position).getSuser().getId() == null ? "" : data.get(position).getSuser().getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        public String getGroupId (int position) {
            String result = "";
            try {
                result = data.get(position).getMsg().getGroup().getNo() == null ? "" :
                        data.get(position).getMsg().getGroup().getNo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Row title: the group name for G, the app name for A, the suser name for U. For F the
         * suser name is wrapped by message type (001 notice, 002 homework, 003 score, 004 comment,
         * 005 praise), so name "X" with 002 gives "来自X的作业". When the local userid preference
         * equals the sender id, the matching "我发送的" text replaces it even if the name is null.
         * Exceptions and unknown sid types give "".
         */
        public String getUserName (int position) {
            String result = "";
            String localUserId = getCoreApplication().getPreferenceConfig().getString("userid", "");
            try {
                if (getSidType(position).equals("G")) {
                    result = data.get(position).getMsg().getGroup().getName();
                    if (result == null) {
                        result = "";
                    }
                } else if (getSidType(position).equals("A")) {
                    result = data.get(position).getMsg().getApp().getName();
                    if (result == null) {
                        result = "";
                    }
                } else if (getSidType(position).equals("F")) {
                    result = data.get(position).getSuser().getName();
                    String senderId = data.get(position).getSuser().getId();
                    if (getMsgType(position).equals("001")) {
                        if (result == null) {
                            result = "";
                        } else {
                            result = "来自" + result + "的通知";
                        }
                        if (localUserId.equals(senderId)) {
                            result = "我发送的通知";
                        }
                    } else if (getMsgType(position).equals("002")) {
                        if (result == null) {
                            result = "";
                        } else {
                            result = "来自" + result + "的作业";
                        }
                        if (localUserId.equals(senderId)) {
                            result = "我发送的作业";
                        }
                    } else if (getMsgType(position).equals("003")) {
                        if (result == null) {
                            result = "";
                        } else {
                            result = "来自" + result + "的成绩";
                        }
                        if (localUserId.equals(senderId)) {
                            result = "我发送的成绩";
                        }
                    } else if (getMsgType(position).equals("004")) {
                        if (result == null) {
                            result = "";
                        } else {
                            result = "来自" + result + "的评语";
                        }
                        if (localUserId.equals(senderId)) {
                            result = "我发送的评语";
                        }
                    } else if (getMsgType(position).equals("005")) {
                        if (result == null) {
                            result = "";
                        } else {
                            result = "来自" + result + "的表扬";
                        }
                        if (localUserId.equals(senderId)) {
                            result = "我发送的表扬";
                        }
                    } else {
                        if (result == null) {
                            result = "";
                        }
                    }
                } else if (getSidType(position).equals("U")) {
                    result = data.get(position).getSuser().getName();
                    if (result == null) {
                        result = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }
            return result;
        }
        /**
         * Gender text from suser, used as the d segment of the platform avatar path; "" when it is
         * missing.
         */
        public String getSex (int position) {
            String result = "";
            try {
                result = data.get(position).getSuser().getGender() == null ? "" :
                        data.get(position).getSuser().getGender();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Chooses the icon id by sid type: the app icon id for A, the group avatar for G,
         * otherwise the suser avatar, with "" when a field is missing.
         */
        public String getPhotoId (int position) {
            String result = "";
            try {
                result = getSidType(position).equals("A") ? getAppIconId(position) :
                        getSidType(position).equals("G") ? getGroupIconId(position) :
                                data.get(position).getSuser().getAvatar() == null ? "" :
                                        data.get(position).getSuser().getAvatar();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        public String getGroupIconId (int position) {
            String result = "";
            try {result = data.get(position).getMsg().getGroup().getAvatar() == null ? "" :
                    data.get(position).getMsg().getGroup().getAvatar();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Takes the app url, and when it contains a comma, keeps the part after the first comma,
         * so "a,b,c" gives "b".
         */
        public String getAppIconId (int position) {
            String result = "";
            if (data.get(position).getMsg().getApp().getUrl() == null) {
                result = "";
            } else {
                result = data.get(position).getMsg().getApp().getUrl();
            }
            if (result.contains(",")) {
                result = result.split(",")[1];
            }
            return result;
        }
        /**
         * The unread count as displayed: null, "" and "0" all become "", and any other text is
         * returned unchanged, so "3" stays "3". A non-empty result means unread; it drives the
         * badge, the view type and the tap handler.
         */
        public String getNum (int position) {
            return data.get(position).getNum() == null ? "" :
                    ((data.get(position).getNum().length() == 0 || data.get(position).getNum().equals("0")) ?
                            "" : data.get(position).getNum());
        }
        public String getSid (int position) {
            return data.get(position).getSid();
        }
        /**
         * Returns the msg mt, or "" when reading it throws, as it does when the entry has no msg.
         */
        public String getMsgType (int position) {
            String result = "";
            try {
                result = data.get(position).getMsg().getMt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        public String getMsgTypeText (int position) {
            return "";
        }

        /**
         * Raw subject JSON text from msg d, which getSubjectList parses; "" when d is null.
         */
        public String getSubject (int position) {
            return data.get(position).getMsg().getD() == null ? "" :
                    data.get(position).getMsg().getD();
        }

        /**
         * Parses msg d as a JSON array. For each element in order and each requested name, a
         * non-null object under that name becomes a SubjectListEntity, with c, t, k and n
         * defaulting to "" and f to false. d = [{"x":{"c":"Math","t":"0"}}] with names [x] gives
         * one entity with c "Math" and t "0". Empty d returns an empty list; any exception,
         * including a null name array when d is non-empty, returns null.
         */
        public List<SubjectListEntity> getSubjectList (int position, String[] jsonObjectName) {
            List<SubjectListEntity> result = new ArrayList<SubjectListEntity>();
            try {
                String subjectArray = getSubject(position);
                if (!"".equals(subjectArray)) {
                    org.json.JSONArray jsonArray = new org.json.JSONArray(subjectArray);
                    int sizeChild = jsonArray.length();
                    for (int j = 0; j < sizeChild; j++) {
                        JSONObject temp = null;
                        for (int i = 0, length = jsonObjectName.length; i < length; i++) {
                            // isNull is true both for a missing key and for a JSON null, so both
                            // are skipped. A value under the name that is not an object makes
                            // getJSONObject throw, which ends the whole call with null.
                            if (jsonArray.getJSONObject(j).isNull(jsonObjectName[i])) {
                                temp = null;
                            } else {
                                temp = jsonArray.getJSONObject(j).getJSONObject(jsonObjectName[i]);
                            }
                            if (temp != null) {
                                SubjectListEntity subjectListEntity = new SubjectListEntity();
                                SubjectListEntity.SubjectEntity subjectEntity = subjectListEntity.new SubjectEntity();
                                subjectEntity.setC(temp.isNull("c") ? "" : temp.getString("c"));
                                subjectEntity.setT(temp.isNull("t") ? "" : temp.getString("t"));
                                subjectEntity.setF(temp.isNull("f") ? false : temp.getBoolean("f"));
                                subjectEntity.setK(temp.isNull("k") ? "" : temp.getString("k"));
                                subjectEntity.setN(temp.isNull("n") ? "" : temp.getString("n"));
                                subjectListEntity.setSubject(subjectEntity);
                                result.add(subjectListEntity);
                            }
                            temp = null;
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        /**
         * Returns the c of the first subject found for the names, or "" when there is none.
         * getSubjectList parses d again for each of its up to three uses.
         */
        public String getSubjectName (int position, String[] jsonObjectName) {
            return ListUtils.isEmpty(getSubjectList(position, jsonObjectName)) ? "" :
                    (getSubjectList(position, jsonObjectName).get(0).getSubject().getC() == null
                            ? ""
                            : getSubjectList(position, jsonObjectName).get(0).getSubject().getC());
        }
        /**
         * Classifies a sid by its first letter, so "G12" gives "G". Null, empty or any other first
         * character gives "", and the check is case-sensitive, so "g12" also gives "".
         */
        public String getSidType (int position) {
            String result = "";
            String sid = "";
            if (data.get(position).getSid() == null) {
                sid = "";
            } else {
                sid = data.get(position).getSid();
            }
            if (sid.startsWith("G")) {
                result = "G";
            } else if (sid.startsWith("U")) {
                result = "U";
            } else if (sid.startsWith("F")) {
                result = "F";
            } else if (sid.startsWith("A")) {
                result = "A";
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When a recycled row is given, its holder comes back from the tag; otherwise the row
            // layout is inflated and a new holder is stored in it.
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

            // Titles of notice rows, msg types 001 to 005, use the bule colour resource and all
            // others use black. The colour is set on every bind because a recycled row keeps its
            // last colour.
            if (getMsgType(position).equals("001") || getMsgType(position).equals("002") ||
                    getMsgType(position).equals("003") || getMsgType(position).equals("004") ||
                    getMsgType(position).equals("005")) {
                holder.itemName.setTextColor(getResources().getColor(R.color.bule));
            } else {
                holder.itemName.setTextColor(Color.BLACK);
            }
            holder.itemName.setText(getUserName(position));
            holder.itemContent.setText(getContent(position));
            holder.itemTime.setText(getTime(position));
            mImageLoader.displayImage(getUrl(position), holder.itemIcon, Options.roundOptions);
            if (getNum(position).length() > 0) {  //未读标志
                holder.itemNew.setText(getNum(position));
                holder.itemNew.setVisibility(View.VISIBLE);
            } else {
                holder.itemNew.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Must stay above the largest value getItemViewType returns, which is 1, or the list
         * cannot recycle rows by type.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Rows with and without an unread count are kept in separate recycle pools. The swipe menu
         * creator reads this type to decide whether to add the read item.
         */
        @Override
        public int getItemViewType(int position) {
            return getNum(position).length() > 0 ? 1 : 0;
        }
    }
}
