/*
 * Process-wide application object that starts JPush push messaging at launch and owns one SignalR
 * hub connection. initSinglar reads the server address and access token from preferences, drops
 * any previous connection, builds a new HubConnection with a proxy for the "imhub" hub, and starts
 * it over server-sent events. getNewMessage then listens to incoming hub calls and rebroadcasts
 * "sr_Receive" payloads as a local Intent, so it must follow initSinglar. connection and
 * distributionHub are public and shared with the rest of the app.
 */
package com.dortatia.rrt.application;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.basecore.application.BaseApplication;
import com.google.gson.JsonElement;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.utils.LogUtil;

import java.io.Serializable;
import java.util.List;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class MyApplication extends BaseApplication {
	public HubProxy distributionHub;
	public HubConnection connection;
	@Override
	public void onCreate() {
		super.onCreate();
		JPushInterface.init(this);
	}

	public void initSinglar(){
		// The old connection is disconnected first, so a repeated call does not leave the previous
		// connection running while its field is replaced.
		stopSignalA();
		String url=getPreferenceConfig().getString("server_message_address", "");
		getPreferenceConfig().getString("userid", "");
		String accesstoken = getPreferenceConfig().getString("access_token", "");
		Logger logger = new Logger() {
			@Override
			public void log(String message, LogLevel logLevel) {
				LogUtil.getLogger().i(message);
			}
		};
		// The token travels as the query-string argument "access_token=<token>", not as a header.
		connection = new HubConnection(url +"/signalr/hubs", "access_token=" + accesstoken, true, logger);
		distributionHub = connection.createHubProxy("imhub");
		startSignalA();
	}
	public void startSignalA(){
		// This does nothing until initSinglar has built a connection. The callbacks registered
		// below only log, so a failed start leaves connection set but not connected.
		if(null !=connection) {
			Logger logger = new Logger() {
			@Override
			public void log(String message, LogLevel logLevel) {
					LogUtil.getLogger().i(message);
			}
			};
			SignalRFuture<Void> connectionFuture = connection.start(new ServerSentEventsTransport(logger));
				connectionFuture.done(new Action<Void>() {
					@Override
					public void run(Void obj) throws Exception {
					LogUtil.getLogger().d(obj);
					}
					});

				connectionFuture.onError(new ErrorCallback() {
					@Override
				public void onError(Throwable error) {
						LogUtil.getLogger().d("Connection error: " + error.toString());
					}
					});
				connection.error(new ErrorCallback() {
					@Override
				public void onError(Throwable error) {
						LogUtil.getLogger().d("Connection error: " + error.toString());
					}
					});
				connection.connected(new Runnable() {
					@Override
					public void run() {
					LogUtil.getLogger().d("CONNECTED");
					}
					});

		}
	}

	public void stopSignalA(){
		if(null !=connection) {
			connection.disconnect();
		}
	}
	/**
	 * 接受新消息
	 */
	public void getNewMessage(){
		// Requires initSinglar to have run, since connection and distributionHub are null until
		// then.
		distributionHub.subscribe("sr_receive");
		connection.received(new MessageReceivedHandler() {
			@Override
			public void onMessageReceived(JsonElement json) {
				if (null != json) {
					try {
						LogUtil.getLogger().d(json.toString());
						// Each raw hub message is a JSON object whose "M" field names the invoked
						// method and whose "A" field holds the argument array. Quotes are stripped
						// from M so it compares as plain text, for example "\"sr_Receive\""
						// becomes sr_Receive.
						String function = json.getAsJsonObject().get("M").toString().replace("\"", "");
						String result = json.getAsJsonObject().get("A").toString();
						if (function.equals("sr_Receive")) {
							// A is parsed into MessageEntity objects and broadcast under the
							// action "get_new_message". Any parse or cast failure is caught and
							// only printed, so that message is dropped.
							List<MessageEntity> newMessage = JSONArray.parseArray(result, MessageEntity.class);
							Intent intent = new Intent("get_new_message");
							intent.putExtra("newMessage", (Serializable) newMessage);
							sendBroadcast(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
