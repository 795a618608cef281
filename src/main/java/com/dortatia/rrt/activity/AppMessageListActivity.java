/*
 * Shows one category of conversation summaries, chosen by the msgType extra, in a list whose rows
 * can be swiped to reveal action buttons. On create it restores that category's list from a Base64
 * string of Java-serialized objects kept in preferences. On each resume it replaces the list with
 * the server's /Latest response. Both paths filter by msgType through process and render through
 * fillAdapter, which also writes the cache back on a background thread. New messages come from a
 * SignalR hub handler or a get_new_notice_message broadcast and are merged so the matching
 * conversation moves to the top with its unread count raised. The messageList field is the model
 * that the adapter, the click handlers and the delete callbacks all index by position, so list
 * positions must match it.
 */
package com.dortatia.rrt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.aspnet.signalr.client.MessageReceivedHandler;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Both receivers are created with the instance, registered in onCreate and unregistered in
 * onDestroy, so each registration has exactly one matching unregistration.
 */
public class AppMessageListActivity extends CommonActivity {

    private TextView emptyInfo;
    private SwipeMenuListView listView;
    private MyAdapter myAdapter;
    /**
     * Category code compared with each message's mt value. It also picks the screen title and the
     * preferences cache key. getIntents overwrites it before any other method reads it.
     */
    private String msgType = "001";
    /**
     * List currently on screen. Cache loads, server fetches and merges replace it outright, while
     * clicks and deletes change it in place, so its indexes are taken to equal adapter positions.
     */
    private List<MessageEntity> messageList = new ArrayList<MessageEntity>();
    /**
     * Merges single incoming batches; listens for get_new_notice_message.
     */
    private GetNewMessageReceiver gnmr = new GetNewMessageReceiver();
    /**
     * Triggers a full server refetch; listens for refresh_notice_message.
     */
    private RefreshMessageReceiver rmr=new RefreshMessageReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because initView and getDataCache both branch on msgType.
        getIntents();
        initView();
        addListener();
        // Shows the cached list at once; onResume then replaces it with fresh server data.
        getDataCache();
        // Registered for the whole life of the activity rather than only while it is resumed, so
        // broadcasts still update the list when another screen is in front.
        registerReceiver(gnmr, new IntentFilter("get_new_notice_message"));
        registerReceiver(rmr,new IntentFilter("refresh_notice_message"));
    }

    private void initView() {
        setContentView(R.layout.activity_app_msg_list);
        findTitle();
        // A code with no branch here leaves the title text as findTitle left it.
        if ("001".equals(msgType)) {
            title.setText(getString(R.string.notice_tab));
        } else if ("002".equals(msgType)) {
            title.setText(getString(R.string.homework_tab));
        } else if ("003".equals(msgType)) {
            title.setText(getString(R.string.result_tab));
        }  else if ("004".equals(msgType)) {
            title.setText(getString(R.string.comment_tab));
        }  else if ("005".equals(msgType)) {
            title.setText(getString(R.string.praise_tab));
        } else if ("900".equals(msgType)) {
            title.setText(getString(R.string.app_tab));
        }
        listView = (SwipeMenuListView) findViewById(R.id.example_lv_list);
        emptyInfo = (TextView) findViewById(R.id.empty_info);
    }

    private void getIntents() {
        msgType = getIntent().getStringExtra("msgType");
        // A missing or empty extra falls back to "001", so msgType is non-null for the equals
        // calls made later.
        if (msgType == null || "".equals(msgType)) {
            msgType = "001";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the two registrations in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the pairs must stay matched.
        unregisterReceiver(gnmr);
        unregisterReceiver(rmr);
    }

    /**
     * Reads the cached list for this category, keeps only entries whose mt equals msgType, and
     * displays them. Codes with no branch here, such as "003", read the notice cache key.
     */
    private void getDataCache() {
        String cacheBase64 = "";
        if (msgType.equals("001")) {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_notice_cache", "");
        } else if (msgType.equals("002")) {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_homework_cache", "");
        } else if (msgType.equals("004")) {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_comment_cache", "");
        } else if (msgType.equals("005")) {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_praise_cache", "");
        } else if (msgType.equals("900")) {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_appmsg_cache", "");
        } else {
            cacheBase64 = getCoreApplication().getPreferenceConfig().getString("message_notice_cache", "");
        }
        // With nothing cached, building the ObjectInputStream fails with an IOException that is
        // caught. messageList then keeps its previous contents, and fillAdapter still runs below.
        if (cacheBase64 != null) {
            byte[] cacheBytes = Base64.decodeBase64(cacheBase64.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(cacheBytes);
            try {
                ObjectInputStream bis = new ObjectInputStream(bais);
                try {
                    // The stored object is the list that saveData serialized. process then drops
                    // any entries from another category.
                    messageList = (List<MessageEntity>) bis.readObject();
                    messageList = process(messageList);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is called from onCreate on the main thread, so runOnUiThread runs the Runnable
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillAdapter(messageList);
                }
            });
        }
    }

    /**
     * Returns a new list holding only the non-null entries whose msg mt equals msgType, in their
     * original order. Null or empty input gives an empty list, not null. For example, entries with
     * mt "001", "002", "001" under msgType "001" yield the first and third.
     */
    public List<MessageEntity> process(List<MessageEntity> messageList) {
        List<MessageEntity> messageListTmp = new ArrayList<MessageEntity>();
        if (messageList != null && messageList.size() > 0) {
            for (int i = 0; i < messageList.size(); i++) {
                MessageEntity entity = messageList.get(i);
                if (entity != null && entity.getMsg() != null && entity.getMsg().getMt().equals(msgType)) {
                    messageListTmp.add(entity);
                }
            }
        }
        return messageListTmp;
    }

    /**
     * Attaches a handler to the shared hub connection. Each sr_Receive frame is filtered,
     * rebroadcast as get_new_notice_message, and also merged into messageList here. Any exception
     * while handling a frame is caught and only printed.
     */
    public void initSingnalA() {
        HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        hcf.getHubConnection().received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(com.google.gson.JsonElement json) {

                try {
                    LogUtil.getLogger().d(json.toString());
                    // The M value is a JSON string, and toString keeps its surrounding quotes, so
                    // they are stripped before the comparison with sr_Receive.
                    String method = json.getAsJsonObject().get("M").toString().replace("\"", "");
                    // The A value stays raw JSON text and is parsed below as an array of
                    // MessageEntity.
                    String result = json.getAsJsonObject().get("A").toString();
                    if (method.equals("sr_Receive")) {
                        List<MessageEntity> newMessage = JSONArray.parseArray(result, MessageEntity.class);
                        newMessage = process(newMessage);
                        Intent intent = new Intent("get_new_notice_message");
                        // process returns an ArrayList, which is Serializable, so the cast holds
                        // for the intent extra.
                        intent.putExtra("newMessage", (Serializable) newMessage);
                        sendBroadcast(intent);
                        // Only the first new entry drives the merge. If its sid matches an
                        // existing conversation, that row takes the new msg and sender, its count
                        // rises by one, and it moves to index 0. Otherwise the whole batch is put
                        // in front. For example, [A, B, C] plus a new B gives [B, A, C], with B's
                        // num going from "1" to "2". An empty batch makes get(0) throw, and the
                        // outer catch absorbs it.
                        if (!ListUtils.isEmpty(messageList)) {
                            boolean isNew = true;
                            for (int i = 0, size = messageList.size(); i < size; i++) {
                                if (messageList.get(i).getSid().equals(newMessage.get(0).getSid())) {
                                    messageList.get(i).setSid(newMessage.get(0).getSid());
                                    messageList.get(i).setNum(getNewNum(messageList.get(i).getNum()));
                                    messageList.get(i).setMsg(newMessage.get(0).getMsg());
                                    messageList.get(i).setSuser(newMessage.get(0).getSuser());
                                    MessageEntity entity = messageList.get(i);
                                    // The loop breaks right after the remove, so its cached size
                                    // is never used against the shorter list.
                                    messageList.remove(i);
                                    messageList.add(0, entity);
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                // New conversations come first, followed by the existing ones in
                                // their old order.
                                newMessage.addAll(messageList);
                                messageList = newMessage;
                            }
                        } else {
                            messageList = newMessage;
                        }
                        // fillAdapter touches views, so it is posted to the UI thread.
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
     * Returns the count plus one, as text. Null, empty or non-numeric input restarts at "1". For
     * example, "4" gives "5" and "x" gives "1". "2147483647" wraps to the most negative int.
     */
    public String getNewNum(String num) {
        String s = "";
        if (num != null) {
            if (num.length() > 0) {
                try {
                    s = String.valueOf(Integer.parseInt(num) + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    s = "1";
                }
            } else {
                s = "1";
            }
        } else {
            s = "1";
        }
        return s;
    }

    /**
     * Parses a count, giving 0 for null, empty or non-numeric text.
     */
    public int getNum(String num) {
        int i=0;
        if (num != null) {
            if (num.length() > 0) {
                try {
                    i= Integer.parseInt(num);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return i;
    }

    /**
     * Sums the counts over the list, and unparsable counts add 0. For example, "2", "" and "3"
     * give 5.
     */
    public int getAllNum(List<MessageEntity> messageList) {
        int count = 0;
        if (!ListUtils.isEmpty(messageList)) {
            for (int i = 0, size = messageList.size(); i < size; i++) {
                count = count + getNum(messageList.get(i).getNum());
            }
        }
        return count;
    }

    @Override
    public void onResume() {
        // Refetching here means that returning from a conversation screen replaces the locally
        // cleared counts with the server's values.
        super.onResume();
        getData();
    }

    /**
     * Builds or refreshes the adapter, switches between the list and the empty text, then caches
     * the list. The menu creator is attached only when the adapter is first created; later
     * refreshes keep it.
     */
    private void fillAdapter(List<MessageEntity> entity) {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(AppMessageListActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(ScreenUtil.dip2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
                if (menu.getViewType() == 1) {
                    SwipeMenuItem readItem = new SwipeMenuItem(AppMessageListActivity.this);
                    readItem.setBackground(new ColorDrawable(Color.rgb(183, 183, 183)));
                    readItem.setWidth(ScreenUtil.dip2px(90));
                    readItem.setTitle("已读");
                    readItem.setTitleSize(16);
                    readItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(readItem);
                }
            }
        };
        // For a null or empty list the list view is hidden, and an existing adapter keeps its
        // previous data.
        if (!ListUtils.isEmpty(entity)) {
            if (myAdapter != null) {
                myAdapter.refreshAdapter(entity);
            } else {
                myAdapter = new MyAdapter(AppMessageListActivity.this, entity);
                listView.setAdapter(myAdapter);
                listView.setMenuCreator(creator);
            }
            listView.setVisibility(View.VISIBLE);
            emptyInfo.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyInfo.setVisibility(View.VISIBLE);
        }
        // Runs even when the list is empty or null, so the cache is overwritten with whatever is
        // passed.
        saveData(entity);
    }


    /**
     * Serializes the list, Base64-encodes it and stores it under the category's key on a new
     * thread, so the UI thread does not block on serialization. Codes without a branch here,
     * including "003", write nothing.
     */
    private void saveData(final List<MessageEntity> entity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos;
                try {
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(entity);
                    String cacheBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
                    if ("001".equals(msgType)) {
                        getCoreApplication().getPreferenceConfig().setString("message_notice_cache", cacheBase64);
                    } else if ("002".equals(msgType)) {
                        getCoreApplication().getPreferenceConfig().setString("message_homework_cache", cacheBase64);
                    } else if ("004".equals(msgType)) {
                        getCoreApplication().getPreferenceConfig().setString("message_comment_cache", cacheBase64);
                    } else if ("005".equals(msgType)) {
                        getCoreApplication().getPreferenceConfig().setString("message_praise_cache", cacheBase64);
                    } else if ("900".equals(msgType)) {
                        getCoreApplication().getPreferenceConfig().setString("message_appmsg_cache", cacheBase64);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void addListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The kind of conversation is the first letter of its sid.
                String sidType = myAdapter.getSidType(position);

                // U, F and G conversations open MessageListActivity, and A opens
                // MessageAppListActivity. Any other prefix opens nothing, but the count is still
                // cleared below.
                if (sidType.equals("U") || sidType.equals("F")||sidType.equals("G")) {
                    Intent intent = new Intent(AppMessageListActivity.this, MessageListActivity.class);
                    intent.putExtra("sid", myAdapter.getSid(position));
                    intent.putExtra("msgType", myAdapter.getMsgType(position));
                    intent.putExtra("userId", myAdapter.getUserId(position));
                    intent.putExtra("userName", myAdapter.getUserName(position));
                    // isGroup is true only for G sids.
                    intent.putExtra("isGroup",sidType.equals("G"));
                    startActivity(intent);
                } else if (sidType.equals("A")) {
                    Intent intent = new Intent(AppMessageListActivity.this, MessageAppListActivity.class);
                    intent.putExtra("sid", myAdapter.getSid(position));
                    intent.putExtra("msgType", myAdapter.getMsgType(position));
                    intent.putExtra("userId", myAdapter.getUserId(position));
                    intent.putExtra("userName", myAdapter.getUserName(position));
                    startActivity(intent);
                }
                // Clears the badge locally after opening the conversation. getNum is empty for
                // null, empty or "0" counts, so only rows showing a badge are rewritten and
                // redrawn.
                if (myAdapter.getNum(position).length() > 0) {
                    messageList.get(position).setNum("0");
                    fillAdapter(messageList);
                }
            }
        });

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's place in the row's swipe menu. 0 is delete; 1 is the read
                // item, which exists only on rows that show a count.
                switch (index) {
                    case 0:
                        deleteMessageItem(myAdapter.getSid(position), myAdapter.getMsgType(position), position);
                        break;
                    case 1:
                        // Marks the conversation read through the hub's SetReaded call, then
                        // clears the badge locally without waiting for a reply.
                        HubConnectionFactory.getInstance().getChatHub().invoke("SetReaded", myAdapter.getSid(position),
                                myAdapter.getMsgType(position));
                        messageList.get(position).setNum("0");
                        fillAdapter(messageList);
                        break;
                }
                return false;
            }

        });
    }

    /**
     * Asks for confirmation before calling deleteMessageItem for the row. The first button
     * confirms and dismisses; the second only dismisses.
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
                }).show();
    }


    /**
     * Requests the latest conversations from the message server address stored in preferences,
     * with offset and count both set to "0". On success messageList is replaced by the filtered
     * response and redrawn. Failures go only to the base handler, so the current list stays as it
     * is.
     */
    private void getData() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        RequestParams params = new RequestParams();
        params.put("offset", "0");
        params.put("count", "0");
        MyHttpClient.get(this, url + "/Latest", params, new JsonHttpResponseHandler() {
            // Handles array replies. A top-level JSON object reply goes to the other onSuccess
            // overload, which is not overridden here.
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    refreshToken(statusCode);
                    LogUtil.getLogger().d(response.toString());
                    // The response is re-read as text through fastjson to map it onto
                    // MessageEntity.
                    messageList = JSONArray.parseArray(response.toString(), MessageEntity.class);
                    messageList = process(messageList);
                    fillAdapter(messageList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(
                    int statusCode,
                    Header[] headers,
                    Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// 声明要调用父类的实现
            }
        });
    }

    /**
     * Deletes a conversation on the server by sid and msgType. Only after a successful reply is
     * the row removed locally and refresh_message broadcast. position is used when the reply
     * arrives, so it must still point to the same conversation in messageList at that time.
     */
    private void deleteMessageItem(String sid, String msgType, final int position) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("msgType", msgType);
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(this, url + "/Delete", params, new JsonHttpResponseHandler() {
            // Only a JSON object reply is treated as success here.
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                LogUtil.getLogger().d(response.toString());
                messageList.remove(position);
                fillAdapter(messageList);
                // refresh_message differs from the two actions this activity listens for, so it
                // does not trigger a refetch here.
                Intent intent = new Intent("refresh_message");
                sendBroadcast(intent);
            }

            public void onFailure(
                    int statusCode,
                    Header[] headers,
                    Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// 声明要调用父类的实现
                LogUtil.getLogger().d(String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Sends sids and msgType to the /Delete endpoint. On a JSON object reply it removes the row at
     * position and redraws, without any broadcast.
     */
    private void tagAleryRead(String sids, String msgType, final int position) {
        RequestParams params = new RequestParams();
        params.put("sids", sids);
        params.put("msgType", msgType);
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(this, url + "/Delete", params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                LogUtil.getLogger().d(response.toString());
                messageList.remove(position);
                fillAdapter(messageList);
            }

            public void onFailure(
                    int statusCode,
                    Header[] headers,
                    Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// 声明要调用父类的实现
                LogUtil.getLogger().d(String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Builds every row's text and image URL from the list it holds, and refreshAdapter swaps in a
     * new list reference. Most helpers return empty strings rather than null for missing fields,
     * often by catching the exception thrown on a null link.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public MyAdapter(Context context, List<MessageEntity> data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        private List<MessageEntity> data;

        public void refreshAdapter(List<MessageEntity> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Two swipe-menu layouts: type 0 for rows without a count badge and type 1 for rows
            // with one.
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            // The view type follows the badge text, so a count going to "0" moves the row to type
            // 0 and its menu loses the read item.
            int re = 0;
            if (getNum(position).length() > 0) {
                re = 1;
            }
            return re;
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
         * Builds the preview text. Types "1" to "4" put a bracketed media label before the text
         * content; other types use the content alone. getMsgTypeText adds nothing in front, so
         * type "3" with content "x" gives the video label followed by "x".
         */
        public String getC(int position) {
            MsgEntity entity = data.get(position).getMsg();
            String content = entity.getC() == null ? "" : entity.getC();
            return entity != null ?
                    (getType(position).equals("1") ? getMsgTypeText(position) + "[图片]" + content :
                            (getType(position).equals("2") ? getMsgTypeText(position) + "[语音]" + content :
                                    (getType(position).equals("3") ? getMsgTypeText(position) + "[视频]" + content :
                                            (getType(position).equals("4") ? getMsgTypeText(position) + "[附件]" + content : getMsgTypeText(position) + content)))) : "";
        }

        /**
         * Chooses how the preview is built. Categories 002 and 005 fill their placeholders from
         * the subject JSON. Other group conversations get the sender's name and a colon in front
         * when a name is known; everything else uses getC directly.
         */
        public String getContent(int position) {
            MsgEntity entity = data.get(position).getMsg();
            String s = "";
            if (entity != null) {
                if (getMsgType(position).equals("002")) {
                    s = getC002(position);
                } else if (getMsgType(position).equals("005")) {
                    s = getC005(position);
                } else {
                    if (getSidType(position).equals("G")) {
                        String suserName = "";
                        try {
                            suserName = entity.getUser().getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (StringUtils.isEmpty(suserName)) {
                            s = getC(position);
                        } else {
                            s = suserName + ":" + getC(position);
                        }
                    } else {
                        s = getC(position);
                    }
                }
            }
            return s;
        }

        /**
         * Collects the text between each pair of ◎ marks in the preview. It returns null for empty
         * content and an empty array when nothing matches. Matches don't overlap, so "a◎x◎b◎y◎"
         * gives [x, y].
         */
        private String[] getJsonObjectName002(int position) {
            String regex = "◎([^◎]*)◎";
            String content = getC(position);
            String[] str = null;
            if (!StringUtils.isEmpty(content)) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(content);
                str = new String[]{};
                while (matcher.find()) {
                    // The array grows by one slot per match by copying into a larger one.
                    String tmp[] = new String[str.length + 1];
                    System.arraycopy(str, 0, tmp, 0, str.length);
                    tmp[tmp.length - 1] = matcher.group(1);
                    str = tmp;
                }
                LogUtil.getLogger().d(Arrays.toString(str));
            }
            return str;
        }

        /**
         * Replaces each ◎name◎ with the c value of the first subject entry found for that name
         * when its t is "0", and removes the placeholder otherwise. Replacement happens only when
         * at least one name finds an entry; otherwise the preview is returned unchanged.
         */
        private String getC002(int position) {
            String content = getC(position);
            String[] names = getJsonObjectName002(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, names);

            if (names != null && names.length > 0 && !ListUtils.isEmpty(subjectList)) {
                for (int i = 0, length = names.length; i < length; i++) {
                    List<SubjectListEntity> named = getSubjectList(position, new String[]{names[i]});
                    // The first entry found for the name decides the replacement, and only t equal
                    // to "0" supplies text.
                    if (!ListUtils.isEmpty(named) && named.get(0).getSubject().getT().equals("0")) {
                        content = content.replace("◎" + names[i] + "◎", named.get(0).getSubject().getC());
                    } else {
                        content = content.replace("◎" + names[i] + "◎", "");
                    }
                }
                LogUtil.getLogger().d(content);
            }
            return content;
        }


        /**
         * Works like the 002 version, but each placeholder opens with 〼 and closes with ◎. For
         * example, "〼x◎ ok" gives [x].
         */
        private String[] getJsonObjectName005(int position) {
            String regex = "〼([^〼]*)◎";
            String content = getC(position);
            String[] str = null;
            if (!StringUtils.isEmpty(content)) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(content);
                str = new String[]{};
                while (matcher.find()) {
                    String tmp[] = new String[str.length + 1];
                    System.arraycopy(str, 0, tmp, 0, str.length);
                    tmp[tmp.length - 1] = matcher.group(1);
                    str = tmp;
                }
                LogUtil.getLogger().d(Arrays.toString(str));
            }
            return str;
        }

        /**
         * Fills the 〼name◎ placeholders using the same rule as getC002: c from the first entry
         * found when its t is "0", otherwise removed.
         */
        private String getC005(int position) {
            String content = getC(position);
            String[] names = getJsonObjectName005(position);
            List<SubjectListEntity> subjectList = getSubjectList(position, names);

            if (names != null && names.length > 0 && !ListUtils.isEmpty(subjectList)) {
                for (int i = 0, length = names.length; i < length; i++) {
                    List<SubjectListEntity> named = getSubjectList(position, new String[]{names[i]});
                    if (!ListUtils.isEmpty(named) && named.get(0).getSubject().getT().equals("0")) {
                        content = content.replace("〼" + names[i] + "◎", named.get(0).getSubject().getC());
                    } else {
                        content = content.replace("〼" + names[i] + "◎", "");
                    }
                }
                LogUtil.getLogger().d(content);
            }
            return content;
        }

        public String getType(int position) {
            MsgEntity entity = data.get(position).getMsg();
            return entity != null ? entity.getType() : "";
        }

        public String getTime(int position) {
            MsgEntity entity = data.get(position).getMsg();
            return entity != null ? entity.getTime() : "";
        }

        /**
         * Builds the avatar URL from the file server address. G sids use the group avatar path
         * with the group number, A sids use the app icon path with the icon id, and all others use
         * the platform avatar path with gender and user id. The G and user paths pass the photo id
         * as the r query value.
         */
        public String getUrl(int position) {
            String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
            return getSidType(position).equals("G") ? url + "/fs/GroupAvatar/z1-d1/" + getGroupId(position) + "?r=" + getPhotoId(position) : (getSidType(position).equals("A") ? url + "/fs/AppIcons/" + getPhotoId(position) : url + "/fs/PlatformAvatar/ao-z1-d" + getSex(position) + "/" + getUserId(position) + "?r=" + getPhotoId(position));
        }


        /**
         * Returns "" for a missing id; the catch also covers a null sender.
         */
        public String getUserId(int position) {
            String s = "";
            try {
                s = data.get(position).getSuser().getId() == null ? "" : data.get(position).getSuser().getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        public String getGroupId(int position) {
            String s = "";
            try {
                s = data.get(position).getMsg().getGroup().getNo() == null ? "" : data.get(position).getMsg().getGroup().getNo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * Builds the row title. G and A use the group or app name, and U uses the sender's name. F
         * combines the sender's name with the category; when the sender id equals the stored
         * userid it uses a phrase for the user's own sent item instead. Any exception yields "".
         */
        public String getUserName(int position) {
            String userId=getCoreApplication().getPreferenceConfig().getString("userid","");
            String userName = "";
            try {
                if (getSidType(position).equals("G")) {
                    userName = data.get(position).getMsg().getGroup().getName() == null ? "" : data.get(position).getMsg().getGroup().getName();
                } else if (getSidType(position).equals("A")) {
                    userName = data.get(position).getMsg().getApp().getName() == null ? "" : data.get(position).getMsg().getApp().getName();
                } else if (getSidType(position).equals("F")) {
                    userName = data.get(position).getSuser().getName();
                    String fUserId=data.get(position).getSuser().getId();
                    // Under F a null sender name becomes "" first, but the check for the user's
                    // own id can still replace it.
                    if (getMsgType(position).equals("001")) {
                        userName = userName == null ? "" : "来自" + userName + "的通知";
                        if(userId.equals(fUserId)){
                            userName=  "我发送的通知";
                        }
                    } else if (getMsgType(position).equals("002")) {
                        userName = userName == null ? "" : "来自" + userName + "的作业";
                        if(userId.equals(fUserId)){
                            userName=  "我发送的作业";
                        }
                    } else if (getMsgType(position).equals("003")) {
                        userName = userName == null ? "" : "来自" + userName + "的成绩";
                        if(userId.equals(fUserId)){
                            userName=  "我发送的成绩";
                        }
                    } else if (getMsgType(position).equals("004")) {
                        userName = userName == null ? "" : "来自" + userName + "的评语";
                        if(userId.equals(fUserId)){
                            userName=  "我发送的评语";
                        }
                    } else if (getMsgType(position).equals("005")) {
                        userName = userName == null ? "" : "来自" + userName + "的表扬";
                        if(userId.equals(fUserId)){
                            userName=  "我发送的表扬";
                        }
                    } else {
                        userName = userName == null ? "" : userName;
                    }
                } else if (getSidType(position).equals("U")) {
                    userName = data.get(position).getSuser().getName() == null ? "" : data.get(position).getSuser().getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
                userName = "";
            }
            return userName;
        }

        public String getSex(int position) {
            String s = "";
            try {
                s = data.get(position).getSuser().getGender() == null ? "" : data.get(position).getSuser().getGender();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * A sids use the app icon id, G sids use the group avatar, and the rest use the sender's
         * avatar. Any exception, including one from getAppIconId, gives "".
         */
        public String getPhotoId(int position) {
            String s = "";
            try {
                s = getSidType(position).equals("A") ? getAppIconId(position) : (getSidType(position).equals("G") ? getGroupIconId(position) : (data.get(position).getSuser().getAvatar() == null ? "" : data.get(position).getSuser().getAvatar()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        public String getGroupIconId(int position) {
            String s = "";
            try {
                s = data.get(position).getMsg().getGroup().getAvatar() == null ? "" : data.get(position).getMsg().getGroup().getAvatar();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * Uses the app url, taking the part after the first comma when there is one: "p,q" and
         * "p,q,r" both give "q". This method has no try, so a null msg or app, or text like "p,",
         * throws to getPhotoId, which catches it.
         */
        public String getAppIconId(int position) {
            String s = "";
            s = data.get(position).getMsg().getApp().getUrl() == null ? "" : data.get(position).getMsg().getApp().getUrl();
            if (s.contains(",")) {
                s = s.split(",")[1];
            }
            return s;
        }


        /**
         * Badge text: empty for a null, empty or "0" count, otherwise the count as stored. The row
         * view type, the badge visibility and the click handler's clearing step all depend on
         * whether this is empty.
         */
        public String getNum(int position) {
            return data.get(position).getNum() != null ? (data.get(position).getNum().length() == 0 || data.get(position).getNum().equals("0") ? "" : data.get(position).getNum()) : "";
        }

        public String getSid(int position) {
            return data.get(position).getSid();
        }

        /**
         * Returns "" when msg is missing.
         */
        public String getMsgType(int position) {
            String mt = "";
            try {
                mt = data.get(position).getMsg().getMt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mt;
        }

        /**
         * Returns an empty prefix, so previews carry no category label.
         */
        public String getMsgTypeText(int position) {
            return "";
        }

        /**
         * The d field holds the JSON array text that getSubjectList parses.
         */
        public String getSubject(int position) {
            return data.get(position).getMsg().getD() == null ? "" : data.get(position).getMsg().getD();
        }

        /**
         * Parses the msg's d field as a JSON array. For every element and every requested name, it
         * turns the object stored under that name into a SubjectListEntity, with missing c, t, k
         * and n set to "" and missing f set to false. Results follow array order, then name order.
         * An empty d gives an empty list; a parse error, or a null name array with a non-empty d,
         * gives null.
         */
        public List<SubjectListEntity> getSubjectList(int position, String[] jsonObjectName) {
            List<SubjectListEntity> subjectList = new ArrayList<SubjectListEntity>();
            try {
                String str = getSubject(position);
                if (!"".equals(str)) {
                    org.json.JSONArray jsonArray = new org.json.JSONArray(str);
                    for (int i = 0, size = jsonArray.length(); i < size; i++) {
                        for (int j = 0, length = jsonObjectName.length; j < length; j++) {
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
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return subjectList;
        }

        /**
         * Returns the c value of the first subject found, or "" if none is found. The list is
         * rebuilt up to three times.
         */
        public String getSubjectName(int position, String[] jsonObjectName) {
            return ListUtils.isEmpty(getSubjectList(position, jsonObjectName)) ? "" : (getSubjectList(position, jsonObjectName).get(0).getSubject().getC() == null ? "" : getSubjectList(position, jsonObjectName).get(0).getSubject().getC());
        }

        /**
         * Maps the sid's first letter to G, U, F or A, and returns "" for a null sid or any other
         * prefix. For example, "G123" gives "G".
         */
        public String getSidType(int position) {
            String sid = data.get(position).getSid() == null ? "" : data.get(position).getSid();
            return sid.startsWith("G") ? "G" : (sid.startsWith("U") ? "U" : (sid.startsWith("F") ? "F" : (sid.startsWith("A") ? "A" : "")));
        }

        /**
         * Row holder kept in the view's tag, so recycled rows skip the findViewById lookups.
         */
        class MyView {
            private ImageView itemIcon;
            private TextView itemNew;
            private TextView itemName;
            private EmojiconTextView itemContent;
            private TextView itemTime;
            private TextView itemDelete;
            private RelativeLayout frontLayout;

            public MyView() {
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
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
            if (getMsgType(position).equals("001") || getMsgType(position).equals("002") || getMsgType(position).equals("003") || getMsgType(position).equals("004") || getMsgType(position).equals("005")) {
                holder.itemName.setTextColor(getResources().getColor(R.color.bule));
            } else {
                holder.itemName.setTextColor(Color.BLACK);
            }
            holder.itemName.setText(getUserName(position));
            holder.itemContent.setText(getContent(position));
            holder.itemTime.setText(getTime(position));
            // Loads the avatar with the round display options.
            mImageLoader.displayImage(getUrl(position), holder.itemIcon, Options.roundOptions);
            // Shows the badge only for a nonzero count, matching getItemViewType.
            if (getNum(position).length() > 0) {
                holder.itemNew.setText(getNum(position));
                holder.itemNew.setVisibility(View.VISIBLE);
            } else {
                holder.itemNew.setVisibility(View.GONE);
            }
            return convertView;
        }
    }


    /**
     * Refetches the whole list from the server on refresh_notice_message.
     */
    public class RefreshMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    }

    /**
     * Merges a broadcast batch into messageList the same way the hub handler does. The current
     * list is filtered by msgType again first, while the incoming batch is used as sent.
     */
    public class GetNewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                LogUtil.getLogger().d("newMessageReceiver");
                List<MessageEntity> newMessage = (List<MessageEntity>) intent.getSerializableExtra("newMessage");
                messageList = process(messageList);
                if (!ListUtils.isEmpty(messageList)) {
                    boolean isNew = true;
                    for (int i = 0, size = messageList.size(); i < size; i++) {
                        // Only the first entry of the batch is matched by sid; a match moves that
                        // conversation to index 0 with its count raised by one.
                        if (messageList.get(i).getSid().equals(newMessage.get(0).getSid())) {
                            messageList.get(i).setSid(newMessage.get(0).getSid());
                            messageList.get(i).setNum(getNewNum(messageList.get(i).getNum()));
                            messageList.get(i).setMsg(newMessage.get(0).getMsg());
                            messageList.get(i).setSuser(newMessage.get(0).getSuser());
                            MessageEntity entity = messageList.get(i);
                            messageList.remove(i);
                            messageList.add(0, entity);
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        newMessage.addAll(messageList);
                        messageList = newMessage;
                    }
                } else {
                    messageList = newMessage;
                }
                // Receivers registered without a handler are called on the main thread, so this
                // runs immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillAdapter(messageList);
                    }
                });

            }
        }
    }
}
