/*
 * Keeps a SignalR hub connection open through the HubConnectionFactory singleton and turns hub
 * messages into badges, sounds, notifications and package-local broadcasts. The server url and
 * token live in static fields set by the two-argument constructor. onCreate connects, and
 * onStartCommand reconnects when no connection id exists or disconnects when the token is empty.
 * configConnectFuture logs connect errors and, once connected, registers the message handler. That
 * handler treats "sr_Receive" as new chat messages and relays "sr_ConnectNotify" as online-state
 * data; all other methods are ignored.
 */
package com.dortatia.rrt.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.gson.JsonElement;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.HomePageActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.utils.BadgeUtil;
import com.dortatia.rrt.utils.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;

public class RegisterMessageService extends Service {
    /**
     * Static so that values stored through the two-argument constructor are seen by the instance
     * the system creates with the no-argument constructor.
     */
    public static String url;
    public static String accessToken;
    /**
     * Incremented on each "sr_Receive" message and used as the notification id, so the first
     * message posts id 1 and the second id 2 instead of replacing each other.
     */
    int count = 0;
    Uri notification;
    Ringtone r;
    /**
     * 通知系统
     */
    NotificationManager m_NotificationManager;
    /**
     * Notification objects are rebuilt for each message that notifies; the fields only hold the
     * most recent ones.
     */
    Notification m_Notification;
    Intent m_Intent;
    PendingIntent m_PendingIntent;
    /**
     * Scratch fields overwritten on every received message to find the activity on top of the
     * current task.
     */
    ActivityManager manager;
    List<ActivityManager.RunningTaskInfo> runningTasks;
    ActivityManager.RunningTaskInfo cinfo;
    ComponentName component;

    public RegisterMessageService() {

    }

    /**
     * Only writes the two static fields; it must run before the service starts, or onCreate
     * connects with whatever values were already there, possibly null.
     */
    public RegisterMessageService(String serverUrl, String token) {
        url = serverUrl;
        accessToken = token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Connects as soon as the service is created, using the static url and token, then
        // attaches callbacks to the returned future.
        HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        SignalRFuture<Void> connect = hcf.connect(url, accessToken);
        configConnectFuture(connect);
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On every start with a non-empty token, it reconnects only when the current hub
        // connection has no connection id, so repeated starts do not open duplicate connections. A
        // null or empty token disconnects instead, which is how a logout stops the stream.
        HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        if (accessToken != null && !"".equals(accessToken)) {
            // reconnect when no connection id is assigned yet
            if (hcf.getHubConnection().getConnectionId() == null) {
                SignalRFuture<Void> connect = hcf.connect(url, accessToken);
                configConnectFuture(connect);
            }
        } else {
            hcf.disconnect();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The error callback only logs. The done callback runs after a successful connect and installs
     * the message handler on the factory's current hub connection.
     */
    private void configConnectFuture(SignalRFuture<Void> connect) {
        connect.onError(new ErrorCallback() {

            @Override
            public void onError(Throwable error) {
                LogUtil.getLogger().d(error.toString());

            }
        });
        connect.done(new Action<Void>() {

            @Override
            public void run(Void obj) throws Exception {
                LogUtil.getLogger().d("connect.done(new Action<Void>() {");
                HubConnectionFactory hcf = HubConnectionFactory.getInstance();
                hcf.getHubConnection().received(new MessageReceivedHandler() {

                    @Override
                    public void onMessageReceived(JsonElement json) {
                        try {
                            LogUtil.getLogger().d(json.toString());
                            if (json != null && json.getAsJsonObject() != null && json.getAsJsonObject().get("M") != null) {
                                // "M" holds the hub method name as a JSON string, so its quotes
                                // are stripped: "\"sr_Receive\"" becomes sr_Receive. "A" stays raw
                                // JSON text for list parsing below.
                                String method = json.getAsJsonObject().get("M").toString().replace("\"", "");
                                String result = json.getAsJsonObject().get("A").toString();
                                if (method.equals("sr_Receive")) {
                                    //添加桌面badge
                                    BadgeUtil.setBadgeCount(getApplicationContext(), 1);
                                    manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                    // getRunningTasks(1) returns only the top task; its top
                                    // activity decides whether the ringtone plays.
                                    runningTasks = manager.getRunningTasks(1);
                                    cinfo = runningTasks.get(0);
                                    component = cinfo.topActivity;
                                    if (accessToken != null && !"".equals(accessToken)) {
                                        // Sound plays only when a token is set and the message
                                        // list screen is not on top, since that screen already
                                        // shows new messages.
                                        if (!"com.dortatia.rrt.activity.MessageListActivity".equals(component.getClassName().toString())) {
                                            //声音
                                            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                            r.play();
                                        }
                                    }
                                    // The whole array is parsed, but only element 0 shapes the
                                    // notification.
                                    List<MessageEntity> newMessage = JSONArray.parseArray(result, MessageEntity.class);
                                    KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                                    // With the keyguard showing, the screen is woken and a
                                    // notification posted. When unlocked, a notification is posted
                                    // only while the app is not in the foreground.
                                    boolean showingLocked = km.inKeyguardRestrictedInputMode();
                                    count++;
                                    if (showingLocked) {
                                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen
                                        // on, so an immediate release still wakes it briefly.
                                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                                                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
                                        wl.acquire();
                                        wl.release();
                                        // Notifications are built only when the first message's
                                        // sid starts with "U"; other messages get sound, badge and
                                        // broadcast but no notification.
                                        if(newMessage.get(0).getSid().startsWith("U")) {
                                            m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                            m_Intent = new Intent(getApplicationContext(), HomePageActivity.class);
                                            // Request code 0 with FLAG_UPDATE_CURRENT makes every
                                            // notification share one PendingIntent that opens
                                            // HomePageActivity.
                                            m_PendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            m_Notification = new Notification();
                                            m_Notification.icon = R.drawable.ic_launcher;
                                            m_Notification.tickerText = "您有一条新消息";
                                            m_Notification.defaults = Notification.DEFAULT_SOUND;
                                            // Type "0" shows sender name and message text. Types
                                            // "1" to "5" show the sender with a bracketed
                                            // placeholder for image, voice, video, attachment or
                                            // link. Any other type shows generic new-message text
                                            // without the sender.
                                            switch (newMessage.get(0).getMsg().getType()) {
                                                case "0":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":" + newMessage.get(0).getMsg().getC(), m_PendingIntent);
                                                    break;
                                                case "1":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[图片]", m_PendingIntent);
                                                    break;
                                                case "2":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[语音]", m_PendingIntent);
                                                    break;
                                                case "3":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[视频]", m_PendingIntent);
                                                    break;
                                                case "4":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[附件]", m_PendingIntent);
                                                    break;
                                                case "5":
                                                    setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[链接]", m_PendingIntent);
                                                    break;
                                                default:
                                                    setLatestEventInfo(m_Notification, "教育云通", "新消息", m_PendingIntent);
                                            }
                                            // Auto-cancel removes the notification once the user
                                            // taps it.
                                            m_Notification.flags = Notification.FLAG_AUTO_CANCEL;
                                            m_NotificationManager.notify(count, m_Notification);
                                        }

                                    } else {
                                        // Builds the same notification as the locked branch, but
                                        // only when the top task belongs to another package.
                                        if(!isRunningForeground(getApplicationContext())){
                                            if(newMessage.get(0).getSid().startsWith("U")) {
                                                m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                m_Intent = new Intent(getApplicationContext(), HomePageActivity.class);
                                                m_PendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                m_Notification = new Notification();
                                                m_Notification.icon = R.drawable.ic_launcher;
                                                m_Notification.tickerText = "您有一条新消息";
                                                m_Notification.defaults = Notification.DEFAULT_SOUND;
                                                switch (newMessage.get(0).getMsg().getType()) {
                                                    case "0":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":" + newMessage.get(0).getMsg().getC(), m_PendingIntent);
                                                        break;
                                                    case "1":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[图片]", m_PendingIntent);
                                                        break;
                                                    case "2":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[语音]", m_PendingIntent);
                                                        break;
                                                    case "3":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[视频]", m_PendingIntent);
                                                        break;
                                                    case "4":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[附件]", m_PendingIntent);
                                                        break;
                                                    case "5":
                                                        setLatestEventInfo(m_Notification, "教育云通", newMessage.get(0).getSuser().getName() + ":[链接]", m_PendingIntent);
                                                        break;
                                                    default:
                                                        setLatestEventInfo(m_Notification, "教育云通", "新消息", m_PendingIntent);
                                                }
                                                m_Notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                m_NotificationManager.notify(count, m_Notification);
                                            }
                                        }

                                    }
                                    //接收消息广播
                                    Intent intent = new Intent("get_new_message");
                                    // Restricting the broadcast to this package keeps the message
                                    // list inside the app. It is sent for every "sr_Receive",
                                    // whether or not a notification was shown, and carries the
                                    // full parsed list.
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("newMessage", (Serializable) newMessage);
                                    sendBroadcast(intent);
                                } else if (method.equals("sr_ConnectNotify")) {
                                    // Each online-state entry becomes a HashMap, and the list is
                                    // broadcast under "onlineinfo" for screens showing presence.
                                    List<HashMap> datas = JSON.parseArray(result, HashMap.class);
                                    Intent intent = new Intent("send_online_stata");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("onlineinfo", (Serializable) datas);
                                    sendBroadcast(intent);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from parsing, lookups or notifying ends handling of
                            // that message only and is printed; the handler stays registered for
                            // later messages.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Fills in the notification's tap intent, title and text (what Notification.setLatestEventInfo did before
     * API 23 removed it).
     */
    private void setLatestEventInfo(Notification notification, CharSequence title, CharSequence text,
                                    PendingIntent contentIntent) {
        // Writes the tap intent and the title and text extras that the system reads when it
        // renders the notification.
        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
    }

    /**
     * Reports true when the package of the top task's top activity is this app's package; a null
     * or empty name counts as background.
     */
    private boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
            return true;
        }

        return false;
    }
}
