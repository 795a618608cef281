/*
 * Shows one chat conversation: it loads the history page by page over HTTP and sends text, image
 * and voice messages through a SignalR hub. onCreate reads the conversation keys from the
 * launching Intent, wires the views and listeners, requests the first page and registers a
 * broadcast receiver that appends pushed messages. Loaded, sent and received messages all go into
 * the shared msgsList, which fillAdapter hands to the inner adapter; the adapter renders each
 * entry as an incoming or outgoing bubble, a notice card, an image grid or a voice item. Image and
 * voice messages take two steps: the file is first uploaded to the file server, and the returned
 * id is then sent over the hub. A Media helper records and plays voice clips and remembers the
 * holder that is currently playing, so other rows can reset its animation.
 */
package com.dortatia.rrt.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basecore.util.bitmap.Options;
import com.basecore.util.core.AndroidVersionCheckUtils;
import com.basecore.util.core.ListUtils;
import com.basecore.util.core.StringUtils;
import com.basecore.util.core.TimeUtil;
import com.basecore.widget.CustomToast;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.dortatia.rrt.R;
import com.dortatia.rrt.adapter.MyGridViewAdapter;
import com.dortatia.rrt.application.MyApplication;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.AttachMentEntity;
import com.dortatia.rrt.entity.MessageEntity;
import com.dortatia.rrt.entity.MessageListEntity;
import com.dortatia.rrt.entity.MessageSend;
import com.dortatia.rrt.entity.MsgEntity;
import com.dortatia.rrt.entity.PhotoEntity;
import com.dortatia.rrt.entity.SubjectListEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.AudioRecorder2Mp3Util;
import com.dortatia.rrt.utils.LogUtil;
import com.dortatia.rrt.utils.Media;
import com.dortatia.rrt.widget.NoScrollGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import org.apache.http.Header;
import org.json.JSONObject;

/*** 信息列表 */
public class MessageListActivity extends CommonActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private static final int IMAGE_SEND_SUCCESS = 2;
	private static final int TEXT_SEND_SUCCESS = 1;
	Bitmap bitmap;
	private TextView sun_title;
	/**
	 * Conversation keys taken from the launching Intent. onCreate replaces a missing extra with an
	 * empty string, or with "000" for msgType, so the later equals and startsWith calls never see
	 * null.
	 */
	private String sid = "";
	private String msgType = "";
	private String userId = "";
	private String userName = "";
	/**
	 * Starts from the Intent extra. The second fillAdapter overload overwrites it whenever a page
	 * response carries a suser.
	 */
	private boolean isOnline = false;
	/**
	 * Random client id fixed for this activity, in the range 100000 to 999999. A random value of 0
	 * gives 100000, and a value just under 1 gives 999999.99, which the cast truncates to 999999.
	 * Each hub message carries it, and local echoes store cid or cid - 1, which getTime compares
	 * against.
	 */
	private int cid = (int) ((Math.random() * 9 + 1) * 100000);
	/**
	 * Incremented once per page response that contains messages. The request offset itself comes
	 * from the adapter's count, not from this field.
	 */
	private int currentPage = 0;
	/**
	 * Number of local echoes added so far. While it is 0, the echo uses cid - 1; from then on it
	 * uses cid. This decides whether the echo shows a timestamp.
	 */
	private int firstSend = 0;
	private boolean isGroup = false;
	/**
	 * The list the adapter draws. Older pages are prepended to it, and sent or received messages
	 * are appended. After a change, fillAdapter hands the list back to the adapter so it redraws.
	 */
	private List<MsgEntity> msgsList = new ArrayList<MsgEntity>();
	/**
	 * Holds the latest older page. After the current list is appended to it, this same list object
	 * becomes msgsList.
	 */
	private List<MsgEntity> msgsListMore = new ArrayList<MsgEntity>();
	private PullToRefreshListView listView;
	private EmojiconEditText messageInput;
	private Button messageSend;
	private ImageView pictureAdd;
	private InputMethodManager imm;
	private ImageView messageEmoij;
	private LinearLayout bottomLayout;
	private FrameLayout emojLayout;
	private Button takePhoto;
	private Button choicePicture;
	private MyAdapter myAdapter;
	private LinearLayout bottom_luyin_layout;
	private Button luyin_button;
	private Button voiceQx;
	private Button voiceFs;
	/**
	 * Registered in onCreate for the "get_new_message" action and unregistered in onDestroy.
	 */
	private GetNewMessageReceiver gnmr = new GetNewMessageReceiver();
	/**
	 * Set when a long press starts recording. sendVoiceKeyUp clears it, so only the first stop
	 * request per recording (finger-up or the ten-minute tick) stops and measures the clip.
	 */
	private boolean isRecorder;
	/*** 剪贴板管理 */
	private ClipboardManager cm;
	/*** 复制用剪贴板 */
	private ClipboardManager cmb;
	/**
	 * The most recent copy popup; the copy action dismisses it.
	 */
	PopupWindow popupWindow;
	private View contentView;
	private LinearLayout copy_layout;
	/**
	 * Length in whole seconds of the last recording. It is set in sendVoiceKeyUp and read by
	 * sendMessageVoice after the upload finishes.
	 */
	private int voiceLength = 0;
	private Chronometer chronometer;
	/*** 语音工具类 */
	private Media media;
	// 长按复制，接收手指的位置坐标
	private int[] xy = new int[2];
	private AudioRecorder2Mp3Util audioRecorder2Mp3Util;
	private LinearLayout messageInputLayout;

	/**
	 * Order matters here. The extras must be read before assignViews, which uses sid, isGroup,
	 * msgType and userName. assignViews must run before addListener and getMessageList, since both
	 * use the views it looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// From Honeycomb on, the service is cast to android.content.ClipboardManager, which
		// extends the older android.text class, so either object fits the field.
		if (AndroidVersionCheckUtils.hasHoneycomb()) {
			cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		} else {
			cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}
		// Each extra is read twice; null falls back to the default on the right.
		sid = getIntent().getStringExtra("sid") == null ? "" : getIntent().getStringExtra("sid");
		msgType = getIntent().getStringExtra("msgType") == null ? "000" : getIntent().getStringExtra("msgType");
		userId = getIntent().getStringExtra("userId") == null ? "" : getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName") == null ? "" : getIntent().getStringExtra("userName");
		isGroup = getIntent().getBooleanExtra("isGroup", false);
		isOnline = getIntent().getBooleanExtra("isOnline", false);
		LogUtil.getLogger().d("sid---->" + sid);
		LogUtil.getLogger().d("msgType---->" + msgType);
		LogUtil.getLogger().d("userId---->" + userId);
		LogUtil.getLogger().d("userName---->" + userName);
		assignViews();
		getFileToken("RTFiles");
		addListener();
		getMessageList(false);
		// 初始化表情布局
		setEmojiconFragment(false);
		// Media is built on the application context and lives as long as this activity. The
		// adapter, the recorder listeners and onPause all share it.
		media = new Media(getApplicationContext());
		// The popup content is inflated once here and reused by every copy popup.
		inintPopuView();
		// Pushed messages arrive through this receiver. It must stay paired with the unregister
		// call in onDestroy.
		registerReceiver(gnmr, new IntentFilter("get_new_message"));
	}

	/*** 初始化弹出对象 */
	private void inintPopuView() {
		// A single contentView serves every PopupWindow that makePopupWindow creates.
		// copy_layout's click listener is replaced on each long press.
		contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_message_list_popu, null);
		copy_layout = (LinearLayout) contentView.findViewById(R.id.copy_layout);
		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in onCreate.
		unregisterReceiver(gnmr);
	}

	private void assignViews() {
		findTitle();
		sun_title = (TextView) findViewById(R.id.sub_title);
		listView = (PullToRefreshListView) findViewById(R.id.main_pull_refresh_view);
		messageInput = (EmojiconEditText) findViewById(R.id.message_input);
		messageSend = (Button) findViewById(R.id.message_send);
		pictureAdd = (ImageView) findViewById(R.id.message_add);
		messageEmoij = (ImageView) findViewById(R.id.message_emoj);
		emojLayout = (FrameLayout) findViewById(R.id.emojicons);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		messageInputLayout = (LinearLayout) findViewById(R.id.input_layout);
		takePhoto = (Button) findViewById(R.id.take_photo);
		choicePicture = (Button) findViewById(R.id.choice_picture);
		// 设置pull模式
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// 语音控件
		bottom_luyin_layout = (LinearLayout) findViewById(R.id.bottom_luyin_layout);
		luyin_button = (Button) findViewById(R.id.luyin_button);
		voiceQx = (Button) findViewById(R.id.voice_qx_btn);
		voiceFs = (Button) findViewById(R.id.voice_fs_btn);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		// While idle, the chronometer doubles as the hint label. Every stop path writes this text
		// back.
		chronometer.setText("按住说话");
		// Group chats hide the profile button. One-to-one chats show it with the user icon, and
		// its listener opens a profile page.
		if (isGroup) {
			go.setVisibility(View.INVISIBLE);
		} else {
			go.setImageResource(R.drawable.icon_user);
			go.setVisibility(View.VISIBLE);
		}
		// 以F开头且包含本人id的会话隐藏输入栏
		String id = getCoreApplication().getPreferenceConfig().getString("userid", "");
		// Example: with a stored user id of "42", sid "F:42:7" hides the input bar, while "F:7:9"
		// and "G42" keep it.
		if (sid.startsWith("F") && sid.contains(":" + id + ":")) {
			messageInputLayout.setVisibility(View.GONE);
		} else {
			messageInputLayout.setVisibility(View.VISIBLE);
		}

		SpannableString msp = null;
		// A presence subtitle is only built for one-to-one chats with msgType "000"; otherwise the
		// subtitle is hidden. fillAdapter later sets its text but never its visibility, so a
		// hidden subtitle stays hidden.
		if (!isGroup && "000".equals(msgType)) {
			if (isOnline) {
				msp = new SpannableString("在线");
			} else {
				msp = new SpannableString("离线");
			}
		}
		title.setText(userName);
		if (msp == null) {
			sun_title.setVisibility(View.GONE);
		} else {
			sun_title.setText(msp);
		}
	}

	/**
	 * Keeps the current isOnline value. The adapter is created once; after that, refreshAdapter
	 * swaps in the list reference and notifies the ListView.
	 */
	private void fillAdapter(List<MsgEntity> msgList) {
		if (isOnline) {
			sun_title.setText("在线");
		} else {
			sun_title.setText("离线");
		}
		if (myAdapter != null) {
			myAdapter.refreshAdapter(msgList);
		} else {
			myAdapter = new MyAdapter(this, msgList);
			listView.setAdapter(myAdapter);
		}
	}

	/**
	 * Same as the other overload, but first stores the presence flag reported by the server
	 * response.
	 */
	private void fillAdapter(List<MsgEntity> msgList, boolean isOnline) {
		this.isOnline = isOnline;
		if (this.isOnline) {
			sun_title.setText("在线");
		} else {
			sun_title.setText("离线");
		}
		if (myAdapter != null) {
			myAdapter.refreshAdapter(msgList);
		} else {
			myAdapter = new MyAdapter(this, msgList);
			listView.setAdapter(myAdapter);
		}
	}

	/**
	 * Puts a fresh EmojiconsFragment into the emojicons container. Its key presses come back
	 * through onEmojiconClicked and onEmojiconBackspaceClicked.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emojicons, new EmojiconsFragment()).commit();
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Inserts the picked emoji into messageInput.
		EmojiconsFragment.input(messageInput, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Deletes one character or emoji from messageInput.
		EmojiconsFragment.backspace(messageInput);
	}

	/**
	 * The bottom bar switches among the keyboard, the emoji panel, the more panel (bottomLayout)
	 * and the recording panel. messageSend has two roles: it is labelled "发送" while the input
	 * holds text, and is otherwise blank with a mic or keyboard icon that toggles the recording
	 * panel.
	 */
	private void addListener() {
		// 消息内容输入框
		messageInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the input method is active, touching the input collapses every panel and
				// turns the send button back into the mic. Returning false lets the EditText still
				// take focus and place its cursor.
				if (imm.isActive()) {
					bottomLayout.setVisibility(View.GONE);
					emojLayout.setVisibility(View.GONE);
					messageEmoij.setImageResource(R.drawable.emoj);
					pictureAdd.setImageResource(R.drawable.open);
					// With the label cleared, a click on messageSend takes the voice/keyboard
					// branch until afterTextChanged sets "发送" again.
					messageSend.setText("");
					bottom_luyin_layout.setVisibility(View.GONE);
					messageSend.setBackgroundResource(R.drawable.luyin);
				}
				return false;
			}
		});
		// 表情按钮点击事件
		messageEmoij.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click shows the emoji panel, closes the more panel and hides the
				// keyboard. A second click closes both panels. Either way the recording panel is
				// closed.
				if (emojLayout.getVisibility() == View.GONE) {
					bottomLayout.setVisibility(View.GONE);
					emojLayout.setVisibility(View.VISIBLE);
					messageEmoij.setImageResource(R.drawable.emoj);
					pictureAdd.setImageResource(R.drawable.open);
					imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (emojLayout.getVisibility() == View.VISIBLE) {
					messageEmoij.setImageResource(R.drawable.emoj);
					pictureAdd.setImageResource(R.drawable.open);
					emojLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
				}
				bottom_luyin_layout.setVisibility(View.GONE);
				messageSend.setBackgroundResource(R.drawable.luyin);
			}
		});
		// 更多功能面板切换
		pictureAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle for the more panel, whose icon shows close while it is open. Opening
				// it hides the emoji panel and the keyboard.
				if (bottomLayout.getVisibility() == View.GONE) {
					bottomLayout.setVisibility(View.VISIBLE);
					emojLayout.setVisibility(View.GONE);
					messageEmoij.setImageResource(R.drawable.emoj);
					pictureAdd.setImageResource(R.drawable.close);
					imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (bottomLayout.getVisibility() == View.VISIBLE) {
					pictureAdd.setImageResource(R.drawable.open);
					messageEmoij.setImageResource(R.drawable.emoj);
					bottomLayout.setVisibility(View.GONE);
					emojLayout.setVisibility(View.GONE);
				}
				bottom_luyin_layout.setVisibility(View.GONE);
				messageSend.setBackgroundResource(R.drawable.luyin);
			}
		});
		// 消息内容输入框点击事件
		messageInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A plain click on the input only closes the more panel.
				if (bottomLayout.getVisibility() == View.VISIBLE) {
					pictureAdd.setImageResource(R.drawable.open);
					bottomLayout.setVisibility(View.GONE);
				}
			}
		});
		// 键盘输入监听器
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 发送按钮可用状态
				if (s != null && s.toString().trim().length() > 0) {
					messageSend.setBackgroundResource(R.drawable.message_send_button_bg);
					messageSend.setText("发送");
					messageSend.setTextColor(getResources().getColor(R.color.message_send_abled_color));
					messageSend.setEnabled(true);
				} else {
					messageSend.setText("");
					messageSend.setBackgroundResource(R.drawable.luyin);
				}
			}
		});
		takePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Camera capture. The chosen image comes back through onReturnImageUri, which
				// uploads it.
				doCamera(false, 480, 800);
			}
		});
		// 发送按钮点击事件
		messageSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Panels are collapsed first, before the handler branches on the button label.
				bottomLayout.setVisibility(View.GONE);
				emojLayout.setVisibility(View.GONE);
				emojLayout.setVisibility(View.GONE);
				pictureAdd.setImageResource(R.drawable.open);
				// The label alone selects the mode: "发送" sends text, and anything else toggles
				// between the recording panel and the keyboard.
				String sendType = messageSend.getText().toString();
				if ("发送".equals(sendType)) {
					// 发送文本消息在此实现
					if (messageInput.getText().toString().trim().length() > 0) {
						// The button stays disabled until the hub call finishes, so repeated taps
						// cannot send the same text twice. sendMessageText enables it again when
						// the call completes, on an error callback, or on an exception.
						messageSend.setEnabled(false);
						sendMessageText();
					}
				} else {

					// If the recording panel is visible, the click switches back to the keyboard
					// and the mic icon. Otherwise it shows the recording panel, hides the keyboard
					// and shows the text icon.
					if (bottom_luyin_layout.getVisibility() == View.VISIBLE) {// 切回文本输入
						bottom_luyin_layout.setVisibility(View.GONE);
						messageSend.setBackgroundResource(R.drawable.luyin);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(v, InputMethodManager.SHOW_FORCED); // v 为获取焦点的 View
					} else {// 麦克风点击
						messageSend.setBackgroundResource(R.drawable.wenben);
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
						bottom_luyin_layout.setVisibility(View.VISIBLE);

					}
				}
			}
		});
		// 语音输入
		luyin_button.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Before recording starts, any playback is stopped and the playing holder's
				// animation is reset to the static left or right icon, so playback and recording
				// never overlap.
				media.stopPlay();
				if (media.myHoder != null && media.myHoder.animationDrawable != null) {
					media.myHoder.animationDrawable.stop();
					if (media.isComming) {
						if (media.myHoder.play_voice_dh != null) {
							media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
						}
						media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
					} else {
						if (media.myHoder.play_voice_dh != null) {
							media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
						}
						media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
					}
				}

				// The flag is set before the attempt. On finger-up, sendVoiceKeyUp therefore runs
				// its stop path even if startRecord threw; a failing stopRecord then shows the
				// too-short toast.
				isRecorder = true;
				// This fixed path is where sendVoiceKeyUp measures the clip and where the send
				// button uploads it. Any clip left there from an earlier recording is removed
				// first.
				File f = new File("/sdcard/yuyin.amr");
				if (f.exists()) {
					f.delete();
				}
				try {
					media.startRecord();
					// Resetting the base to now makes the timer count up from 00:00.
					chronometer.setBase(SystemClock.elapsedRealtime());
					chronometer.start();

				} catch (Exception e) {
					// When the recorder cannot start, the timer is stopped and the idle hint
					// restored.
					CustomToast.showToast(getCoreApplication(), "语音启用失败！请检查相关权限或重新进入本页！");
					if (!(v instanceof Chronometer)) {
						chronometer.setBase(SystemClock.elapsedRealtime());
					}
					chronometer.stop();
					chronometer.setText("按住说话");
					e.printStackTrace();
				}

				return false;
			}

		});
		luyin_button.setOnTouchListener(new View.OnTouchListener() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Finger-up ends the recording. Finger-down hides the send and cancel buttons left
				// from a previous clip. Returning false leaves the button's own touch handling,
				// including long-press detection, in effect.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sendVoiceKeyUp(v);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					voiceQx.setVisibility(View.GONE);
					voiceFs.setVisibility(View.GONE);
				}
				return false;
			}
		});
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer c) {
				// The chronometer shows MM:SS, so reading "10:00" means ten minutes have passed.
				// Recording then stops as if the finger were lifted. The Chronometer is passed in
				// so sendVoiceKeyUp leaves its base alone.
				if ("10:00".equals(c.getText().toString())) {
					sendVoiceKeyUp(c);
				}

			}
		});
		// 图片相册选择
		choicePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doGallery(false, 480, 800);
			}
		});
		// 列表刷新事件
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling from the start runs the delayed task, which loads an older page.
				new HeaderRefreshTask().execute();
			}

		});
		// 个人详情按钮
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user's own id opens their own profile; any other id opens the contact detail
				// page for userId.
				String userNo = getCoreApplication().getPreferenceConfig().getString("userid", "");
				if (userNo.equals(userId)) {
					Intent intent = new Intent(MessageListActivity.this, UserInfoActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MessageListActivity.this, ContactDetailActivity.class);
					intent.putExtra("userId", userId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
		// 后退按钮回到之前界面
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the app manager tracks more than one activity, a read broadcast carrying
				// the sid of the first loaded message (or empty) is sent and this screen finishes.
				// Otherwise the home page is started and this activity is not finished.
				if (1 < getCoreApplication().getAppManager().getActivities()) {
					Intent intent = new Intent("read_message_finsh");
					intent.putExtra("sid", msgsList != null && msgsList.size() != 0 ? msgsList.get(0).getSid() : "");
					sendBroadcast(intent);
					finish();
				} else {
					Intent intent = new Intent(MessageListActivity.this, HomePageActivity.class);
					startActivity(intent);
				}
			}
		});
		// 取消发送
		voiceQx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling only hides the two buttons. The clip stays at its path until the next
				// long press deletes it.
				voiceFs.setVisibility(View.GONE);
				voiceQx.setVisibility(View.GONE);
			}
		});
		// 发送
		voiceFs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exceptions thrown before the request goes out land here. One case is substring
				// in uploadVioce on a stored token shorter than two characters. The finally block
				// hides the buttons in every case, so each clip can be sent from here at most
				// once.
				try {
					uploadVioce("/sdcard/yuyin.amr");
				} catch (Exception e) {
					e.printStackTrace();
					CustomToast.showToast(getCoreApplication(), "发送失败请重试");
				} finally {
					voiceFs.setVisibility(View.GONE);
					voiceQx.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Called on finger-up and from the ten-minute tick. Only a call made while isRecorder is true
	 * stops and measures; any other call just restores the hint. voiceLength is zeroed first, so a
	 * failed measurement leaves 0.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void sendVoiceKeyUp(View v) {
		voiceLength = 0;
		if (isRecorder) {
			// A call from the tick keeps the base; a call from the button resets it to now before
			// stopping.
			if (!(v instanceof Chronometer)) {
				chronometer.setBase(SystemClock.elapsedRealtime());
			}
			chronometer.stop();
			chronometer.setText("按住说话");
			try {
				media.stopRecord();

			} catch (Exception e) {
				CustomToast.showToast(getCoreApplication(), "说话时间太短");
			}
			try {
				// Integer division by 1000 truncates: 2500 becomes 2 and 800 becomes 0. A 0 shows
				// the too-short toast instead of the send and cancel buttons.
				voiceLength = media.getVoiceLength("/sdcard/yuyin.amr") / 1000;
			} catch (IOException e) {
				CustomToast.showToast(getCoreApplication(), "语音启用失败！请检查相关权限或重新进入本页！");
				e.printStackTrace();
				return;
			}
			if (voiceLength == 0) {
				CustomToast.showToast(getCoreApplication(), "说话时间太短");
			} else {
				voiceFs.setVisibility(View.VISIBLE);
				voiceQx.setVisibility(View.VISIBLE);
			}

			isRecorder = false;
		} else {
			chronometer.setText("按住说话");
		}
	}

	/**
	 * ListView滚动到底部
	 */
	private void listViewToBottom() {
		// Posting defers the scroll until after the layout pass that follows notifyDataSetChanged.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.getRefreshableView().setSelection(listView.getBottom());

			}
		});
	}

	// 拍照或相册返回数据
	@Override
	public void onReturnImageUri(String imageUri) {
		// Null means no image came back. Otherwise the image is uploaded, and a successful upload
		// sends an image message.
		super.onReturnImageUri(imageUri);
		if (imageUri != null) {
			LogUtil.getLogger().d(imageUri);
			uploadImage(imageUri);
		}
	}

	/*** 获取会话中信息内容 */
	private void getMessageList(final boolean isMore) {
		// Only the first load shows the progress dialog; a pull refresh relies on the list's own
		// indicator.
		if (!isMore) {
			showProgress();
		}
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("msgType", msgType);
		// The offset is the number of rows already shown, and pages hold 20. Example: after a
		// first page of 20, the next request asks for offset 20. Sent and received messages raise
		// the count as well.
		params.put("offset", myAdapter == null ? 0 : myAdapter.getCount());
		params.put("count", "20");
		String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
		MyHttpClient.get(this, url + "/Chat/List", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The refresh indicator and the progress dialog are stopped on both success and
				// failure.
				listView.onRefreshComplete();
				hideProgress();
				refreshToken(statusCode);
				try {
					LogUtil.getLogger().d(response.toString());
					// Parse errors fall into the catch below and leave the list unchanged.
					MessageListEntity entity = JSONArray.parseObject(response.toString(), MessageListEntity.class);
					if (isMore) {
						if (!ListUtils.isEmpty(entity.getMsgs())) {
							currentPage++;
							msgsListMore = entity.getMsgs();
							// The page size is captured before prepending. Selecting that index
							// afterwards keeps the previously first row in view instead of
							// jumping.
							final int count = msgsListMore.size();
							// The page is reversed and then the current list is appended after it.
							// Example: an existing list A of 20 rows and a page B of 20 give
							// reversed B followed by A, 40 rows in all.
							Collections.reverse(msgsListMore);
							msgsListMore.addAll(msgsList);
							msgsList = msgsListMore;
							// With no suser, the presence flag stays as it was; otherwise it is
							// taken from the response.
							if (entity.getSuser() == null) {
								fillAdapter(msgsList);
							} else {
								fillAdapter(msgsList, entity.getSuser().isOnline());
							}
							listView.post(new Runnable() {
								@Override
								public void run() {
									listView.getRefreshableView().setSelection(count);

								}
							});

						}
					} else {
						// The first load replaces the list only with a non-empty page. An empty
						// response keeps the existing list, and nothing is drawn while that list
						// is empty.
						if (!ListUtils.isEmpty(entity.getMsgs())) {
							currentPage++;
							msgsList = entity.getMsgs();
							Collections.reverse(msgsList);
						}
						if (!ListUtils.isEmpty(msgsList)) {
							if (entity.getSuser() == null) {
								fillAdapter(msgsList);
							} else {
								fillAdapter(msgsList, entity.getSuser().isOnline());
							}
							listViewToBottom();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				listView.onRefreshComplete();
				hideProgress();
			}

		});
	}

	/*** 获取开启连接后的信息 */
	@SuppressWarnings("unused")
	private void getNewMessage() {
		((MyApplication) getCoreApplication()).connection.received(new MessageReceivedHandler() {
			@Override
			public void onMessageReceived(JsonElement json) {
				try {
					LogUtil.getLogger().d(json.toString());
					String method = json.getAsJsonObject().get("M").toString().replace("\"", "");
					String result = json.getAsJsonObject().get("A").toString();
					if (method.equals("sr_Receive")) {
						List<MessageEntity> newMessage = JSONArray.parseArray(result, MessageEntity.class);
						if (!ListUtils.isEmpty(msgsList)) {
							int size = msgsList.size();
							// Only the first message of the payload is used. It is appended once
							// if any loaded row shares its sid; otherwise it is dropped. When the
							// list is empty it is appended whatever its sid. The redraw is routed
							// through runOnUiThread.
							for (int i = 0; i < size;) {
								if (msgsList.get(i).getSid().equals(newMessage.get(0).getSid())) {
									msgsList.add(newMessage.get(0).getMsg());
									break;
								} else {
									i++;
								}
							}
						} else {
							msgsList.add(newMessage.get(0).getMsg());
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!ListUtils.isEmpty(msgsList)) {
									fillAdapter(msgsList);
									listViewToBottom();
								}

							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/*** 发送文本消息 */
	private void sendMessageText() {
		try {
			MessageSend message = new MessageSend();
			message.setType(0);
			message.setC(messageInput.getText().toString());
			message.setSid(sid);
			message.setMedia("");
			// In a group, every "G" is removed from sid: "G123" becomes "123". One-to-one chats
			// use the peer's userId.
			message.setBid(isGroup ? sid.replace("G", "") : userId);
			message.setGroup(isGroup);
			message.setCid(String.valueOf(cid));
			LogUtil.getLogger().d(message.getBid());
			HubConnectionFactory hcf = HubConnectionFactory.getInstance();
			HubProxy chub = hcf.getChatHub();
			SignalRFuture<Void> sendInvoke = chub.invoke("Send", message);
			// On failure the send button is enabled again so the user can retry; the input text is
			// kept.
			sendInvoke.onError(new ErrorCallback() {
				@Override
				public void onError(Throwable error) {
					CustomToast.showToast(getApplicationContext(), "服务器连接失败！");
					messageSend.setEnabled(true);
					error.printStackTrace();
				}
			});
			sendInvoke.done(new Action<Void>() {
				@Override
				public void run(Void obj) throws Exception {
					MsgEntity msgsEntity = new MsgEntity();
					msgsEntity.setSid(sid);
					msgsEntity.setUid(getCoreApplication().getPreferenceConfig().getString("userid", ""));
					// The echo text is read from messageInput when the hub confirms, then the
					// input is cleared on the UI thread.
					msgsEntity.setC(messageInput.getText().toString());
					// Example with cid 550000: the first echo gets "549999", so getTime shows its
					// time. Later echoes get "550000", which getTime matches, so their time row is
					// hidden.
					msgsEntity.setCid((firstSend > 0 ? String.valueOf(cid) : String.valueOf(cid - 1)));
					msgsEntity.setType("0");
					msgsEntity.setTime(TimeUtil.compareTime(System.currentTimeMillis()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list change, the input reset, the firstSend increment and
							// re-enabling the button all happen together on the UI thread.
							msgsList.add(msgsEntity);
							fillAdapter(msgsList);
							listViewToBottom();
							messageInput.setText("");
							messageSend.setBackgroundResource(R.drawable.luyin);
							firstSend++;
							messageSend.setEnabled(true);
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			messageSend.setEnabled(true);
		}
	}

	/***
	 * 上传图片到服务器
	 * 
	 * @param imageUri
	 */
	private void uploadImage(String imageUri) {
		// Multipart upload to /fs/api/upload with bizKey RTAlbums, the owner's id and the stored
		// file token as it is. The id returned in the response becomes the media of the image
		// message.
		showProgress();
		RequestParams params = new RequestParams();
		params.put("bizKey", "RTAlbums");
		params.put("owner", getCoreApplication().getPreferenceConfig().getString("userid", ""));
		params.put("token", getCoreApplication().getPreferenceConfig().getString("file_token", ""));
		try {
			params.put("file", new FileInputStream(imageUri.substring(7, imageUri.length())),
					UUID.randomUUID().toString() + ".jpg", "image/jpg");
		} catch (FileNotFoundException e) {
			// If the file is missing, the dialog is hidden and nothing is sent.
			e.printStackTrace();
			hideProgress();
			return;
		}
		LogUtil.getLogger().d(getCoreApplication().getPreferenceConfig().getString("userid", ""));
		String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
		MyHttpClient.post(this, url + "/fs/api/upload", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				refreshToken(statusCode);
				hideProgress();
				try {
					LogUtil.getLogger().d(new String(responseBody));
					// The response body is parsed into PhotoEntity, whose id is passed on. A null
					// parse result sends nothing.
					PhotoEntity entity = JSON.parseObject(new String(responseBody), PhotoEntity.class);
					if (entity != null) {
						sendMessageImage(entity.getId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgress();
				CustomToast.showToast(getCoreApplication(), "图片发送失败");
			}
		});
	}

	/*** 发送图片消息 */
	private void sendMessageImage(final String imageId) {
		try {
			MessageSend message = new MessageSend();
			message.setType(1);
			message.setSid(sid);
			message.setMedia(imageId);
			message.setBid(isGroup ? sid.replace("G", "") : userId);
			message.setGroup(isGroup);
			message.setCid(String.valueOf(cid));
			LogUtil.getLogger().d(message.getBid());
			HubConnectionFactory hcf = HubConnectionFactory.getInstance();
			hcf.getChatHub().invoke("Send", message).done(new Action<Void>() {
				@Override
				public void run(Void obj) throws Exception {
					MsgEntity msgsEntity = new MsgEntity();
					msgsEntity.setSid(sid);
					msgsEntity.setUid(getCoreApplication().getPreferenceConfig().getString("userid", ""));
					msgsEntity.setMedia(imageId);
					msgsEntity.setCid((firstSend > 0 ? String.valueOf(cid) : String.valueOf(cid - 1)));
					msgsEntity.setType("1");
					msgsEntity.setTime(TimeUtil.compareTime(System.currentTimeMillis()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							msgsList.add(msgsEntity);
							fillAdapter(msgsList);
							listViewToBottom();
							firstSend++;
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 上传语音到服务器
	 * 
	 * @param voiceUri
	 */
	private void uploadVioce(String voiceUri) {
		showProgress();
		RequestParams params = new RequestParams();
		params.put("bizKey", "RTFiles");
		params.put("token", getCoreApplication().getPreferenceConfig().getString("file_token", "").substring(1,
				getCoreApplication().getPreferenceConfig().getString("file_token", "").length() - 1));
		try {
			// If the file is missing, the exception is only logged; the request still goes out
			// without a file part.
			params.put("file", new FileInputStream(voiceUri), UUID.randomUUID().toString() + ".amr", "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		LogUtil.getLogger().d(getCoreApplication().getPreferenceConfig().getString("userid", ""));
		String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
		MyHttpClient.post(this, url + "/fs/api/upload", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				refreshToken(statusCode);
				hideProgress();
				try {
					LogUtil.getLogger().d(new String(responseBody));
					PhotoEntity entity = JSON.parseObject(new String(responseBody), PhotoEntity.class);
					if (entity != null) {
						// The returned id and the current voiceLength together become the voice
						// message.
						sendMessageVoice(entity.getId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgress();
				CustomToast.showToast(getCoreApplication(), "语音发送失败");
			}
		});
	}

	/*** 语音发送 */
	private void sendMessageVoice(final String voiceId) {
		try {
			MessageSend message = new MessageSend();
			message.setType(2);
			message.setSid(sid);
			final Map<String, String> voiceMap = new HashMap<String, String>();
			voiceMap.put("id", voiceId);
			voiceMap.put("voiceLength", Integer.toString(voiceLength));
			message.setMedia(JSON.toJSONString(voiceMap));
			message.setBid(isGroup ? sid.replace("G", "") : userId);
			message.setGroup(isGroup);
			message.setCid(String.valueOf(cid));
			LogUtil.getLogger().d(message.getBid());
			HubConnectionFactory hcf = HubConnectionFactory.getInstance();
			hcf.getChatHub().invoke("Send", message).done(new Action<Void>() {
				@Override
				public void run(Void obj) throws Exception {
					MsgEntity msgsEntity = new MsgEntity();
					msgsEntity.setSid(sid);
					msgsEntity.setUid(getCoreApplication().getPreferenceConfig().getString("userid", ""));
					msgsEntity.setMedia(JSON.toJSONString(voiceMap));
					msgsEntity.setCid((firstSend > 0 ? String.valueOf(cid) : String.valueOf(cid - 1)));
					msgsEntity.setType("2");
					msgsEntity.setTime(TimeUtil.compareTime(System.currentTimeMillis()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							msgsList.add(msgsEntity);
							fillAdapter(msgsList);
							listViewToBottom();
							firstSend++;
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 视图缓存数据
	 */
	public static class MyView {
		public boolean isComing = true;
		private ImageView itemIcon;
		private TextView itemName;
		private TextView itemTime;
		private EmojiconTextView itemContent;
		private ImageView itemContentImg;
		private ImageView itemContentImg2;
		private ImageView itemContentImgV;
		private ImageView play_voice_dh;
		private NoScrollGridView noticeGridView;
		private NoScrollGridView gridView;
		private TextView itemAttachment;
		private EmojiconTextView itemNoticeContent;
		private ImageView itemNoticeContentImg;
		private TextView itemNoticeAttachment;
		private LinearLayout noticeLayout;
		private RelativeLayout itemChatLayout;
		private AnimationDrawable animationDrawable;
		private TextView voiceLength;
		private TextView voice_length_t;
		private LinearLayout playVoice;
		private LinearLayout play_voice_t;
		private LinearLayout imgLayout2;
		private RelativeLayout imgLayout;
		public boolean playStata;

	}

	/**
	 * 接收数据类型
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Receives the Serializable "newMessage" list and uses only its first entry. With rows loaded,
	 * it is appended if any row shares its sid. With no rows loaded, it is appended only if its
	 * sid equals this conversation's sid. An empty or missing list throws inside the try and is
	 * only logged.
	 */
	public class GetNewMessageReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null) {

					LogUtil.getLogger().d("newMessageReceiver");
					final List<MessageEntity> newMessage = (List<MessageEntity>) intent
							.getSerializableExtra("newMessage");

					if (!ListUtils.isEmpty(msgsList)) {
						int size = msgsList.size();
						for (int i = 0; i < size;) {
							if (msgsList.get(i).getSid().equals(newMessage.get(0).getSid())) {
								msgsList.add(newMessage.get(0).getMsg());
								break;
							} else {
								i++;
							}
						}
					} else if (sid.equals(newMessage.get(0).getSid())) {
						msgsList.add(newMessage.get(0).getMsg());
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!ListUtils.isEmpty(msgsList)) {
								fillAdapter(msgsList);
								listViewToBottom();
							}

						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * listView数据适配器
	 */
	private class MyAdapter extends BaseAdapter {
		private List<MsgEntity> msgList;
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context, List<MsgEntity> msgList) {
			mInflater = LayoutInflater.from(context);
			this.msgList = msgList;
		}

		/**
		 * Replaces the list reference and redraws; there is no diffing.
		 */
		public void refreshAdapter(List<MsgEntity> msgList) {
			this.msgList = msgList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types, so a recycled convertView always comes from a row on the same side. A
		 * left-hand holder is never bound to an outgoing message.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isComing(position) ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
		}

		/*** 是否是他人发来的消息 */
		public boolean isComing(int position) {
			return !msgList.get(position).getUid()
					.equals(getCoreApplication().getPreferenceConfig().getString("userid", ""));
		}

		/*** 获取信息消息类型 */
		public String getType(int position) {
			return msgList.get(position).getType() != null ? msgList.get(position).getType() : "";
		}

		/*** 获取图片url资源 */
		public List<String> getMedia(int position, boolean small) {
			String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
			String medias = msgList.get(position).getMedia() == null ? "" : msgList.get(position).getMedia();
			List<String> mediaList = new ArrayList<String>();
			if (medias.contains(",")) {
				for (int i = 0; i < medias.split(",").length; i++) {
					if (small) {
						mediaList.add(url + "/fs/rtalbums/z1/" + medias.split(",")[i]);
					} else {
						mediaList.add(url + "/fs/rtalbums/" + medias.split(",")[i]);
					}
				}
			} else {
				if (small) {
					mediaList.add(url + "/fs/rtalbums/z1/" + medias);
				} else {
					mediaList.add(url + "/fs/rtalbums/" + medias);
				}
			}
			LogUtil.getLogger().d(mediaList.toString());
			return mediaList;
		}

		/*** 获取用户资源 */
		public String getUserUrl(int position) {
			// Incoming rows build an avatar URL from the sender's gender, id and avatar key, for
			// example .../fs/PlatformAvatar/ao-z2-d1/7?r=abc. Outgoing rows use the stored
			// user_photo.
			String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
			return isComing(position) ? url + "/fs/PlatformAvatar/ao-z2-d" + getSex(position) + "/"
					+ getUserId(position) + "?r=" + getPhotoId(position)
					: getCoreApplication().getPreferenceConfig().getString("user_photo", "");
		}

		/*** 获取发送方主键 */
		public String getUserId(int position) {
			return msgList.get(position).getUid() == null ? "" : msgList.get(position).getUid();
		}

		/*** 获取发送方 性别 */
		public String getSex(int position) {
			return msgList.get(position).getUser().getGender() == null ? "" : msgList.get(position).getUser()
					.getGender();
		}

		/*** 获取发送方资源主键 */
		public String getPhotoId(int position) {
			return msgList.get(position).getUser().getAvatar() == null ? "" : msgList.get(position).getUser()
					.getAvatar();
		}

		/*** 获取公告内容 */
		public String getContent(int position) {
			// Message type "002" gets ◎ marker substitution, "005" gets 〼 substitution, and any
			// other type shows the raw text.
			return !getMsgType(position).equals("002") && !getMsgType(position).equals("005") ? getC(position)
					: getMsgType(position).equals("002") ? getC002(position) : getC005(position);
		}

		/*** 获取公告替换内容的所有keys */
		private String[] getJsonObjectName002(int position) {
			String content = getC(position);
			String[] str = null;
			if (StringUtils.isEmpty(content)) {
				return str;
			}
			// Collects the text between each pair of ◎ markers. Example: "Hi ◎a◎ and ◎b◎" gives
			// ["a","b"]. Empty text returns null; no markers returns an empty array. The array
			// grows by one per match.
			String regex = "◎([^◎]*)◎";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			str = new String[0];
			while (matcher.find()) {
				String[] tmp = new String[str.length + 1];
				System.arraycopy(str, 0, tmp, 0, str.length);
				tmp[tmp.length - 1] = matcher.group(1);
				str = tmp;
			}
			LogUtil.getLogger().d(Arrays.toString(str));
			return str;
		}

		/*** 获取公告替换后的内容 */
		private String getC002(int position) {
			// Each marker whose subject has t equal to "0" is replaced by that subject's c; any
			// other marker is removed. Example: "Hi ◎a◎" where a has t "0" and c "Tom" becomes "Hi
			// Tom". If no subject matches at all, the markers stay in the text.
			String content = getC(position);
			String[] names = getJsonObjectName002(position);
			List<SubjectListEntity> subjectList = getSubjectList(position, names);
			if (names != null && names.length > 0 && !ListUtils.isEmpty(subjectList)) {
				int length = names.length;
				for (int i = 0; i < length; i++) {
					List<SubjectListEntity> named = getSubjectList(position, new String[]{names[i]});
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

		/*** 获取公告替换内容的所有keys */
		private String[] getJsonObjectName005(int position) {
			String content = getC(position);
			String[] str = null;
			if (StringUtils.isEmpty(content)) {
				return str;
			}
			// Same collection for "005" text, where a key opens with 〼 and closes with ◎.
			String regex = "〼([^〼]*)◎";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			str = new String[0];
			while (matcher.find()) {
				String[] tmp = new String[str.length + 1];
				System.arraycopy(str, 0, tmp, 0, str.length);
				tmp[tmp.length - 1] = matcher.group(1);
				str = tmp;
			}
			LogUtil.getLogger().d(Arrays.toString(str));
			return str;
		}

		/*** 获取问答问题内容 */
		private String getC005(int position) {
			// Same substitution as getC002 for the 〼key◎ markers.
			String content = getC(position);
			String[] names = getJsonObjectName005(position);
			List<SubjectListEntity> subjectList = getSubjectList(position, names);
			if (names != null && names.length > 0 && !ListUtils.isEmpty(subjectList)) {
				int length = names.length;
				for (int i = 0; i < length; i++) {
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

		/*** 获取消息文本内容 */
		public String getC(int position) {
			return msgList.get(position).getC() == null ? "" : msgList.get(position).getC();
		}

		/*** 获取公告替代内容 */
		public String getSubject(int position) {
			// Field d carries the JSON array of substitution objects read by getSubjectList.
			return msgList.get(position).getD() == null ? "" : msgList.get(position).getD();
		}

		/*** 获取公告替换数据 */
		public List<SubjectListEntity> getSubjectList(int position, String[] jsonObjectName) {
			List<SubjectListEntity> subjectList = new ArrayList<SubjectListEntity>();
			try {
				if (!"".equals(getSubject(position))) {
					org.json.JSONArray jsonArray = new org.json.JSONArray(getSubject(position));
					int size = jsonArray.length();
					for (int i = 0; i < size; i++) {
						int length = jsonObjectName.length;
						for (int j = 0; j < length; j++) {
							JSONObject object = jsonArray.getJSONObject(i).isNull(jsonObjectName[j]) ? null
									: jsonArray.getJSONObject(i).getJSONObject(jsonObjectName[j]);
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
				return subjectList;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/*** 获取消息附件 */
		public String getAttachment(int position) {
			return msgList.get(position).getMedia() == null ? "" : msgList.get(position).getMedia();
		}

		/*** 获取消息发送时间 */
		public String getTime(int position) {
			// A row whose cid equals this activity's cid shows no time; any other row shows its
			// stored time, or nothing when that is null.
			return String.valueOf(cid).equals(getCid(position)) ? ""
					: msgList.get(position).getTime() == null ? "" : msgList.get(position).getTime();
		}

		/*** 获取消息分类编号 */
		public String getMsgType(int position) {
			// The category code that getContent uses to choose a substitution rule.
			return msgList.get(position).getMt() == null ? "" : msgList.get(position).getMt();
		}

		/*** 获取消息标识 */
		public String getCid(int position) {
			return msgList.get(position).getCid() == null ? "" : msgList.get(position).getCid();
		}

		/*** 获取消息是否为公告 */
		public String getMf(int position) {
			// A missing flag counts as "0"; "1" switches the row to the notice layout.
			return msgList.get(position).getMf() == null ? "0" : msgList.get(position).getMf();
		}

		/*** 获取消息附件列表 */
		public List<AttachMentEntity> getAttachmentList(int position) {
			// Parses media as a JSON array of attachments.
			return JSONArray.parseArray(getAttachment(position), AttachMentEntity.class);
		}

		/*** 获取消息附件地址 */
		public String getAttachmentUrl(int position) {
			// Download URL for the first attachment, asking for mp3 conversion.
			String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
			return url + "/fs/rtfiles/" + getAttachmentList(position).get(0).getId()
					+ "?dl=true&convertType=mp3";
		}

		/**
		 * On first use it inflates the left or right layout by direction and caches the lookups in
		 * a holder. It then fills either the notice layout or the chat bubble, depending on getMf.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final boolean isComing = isComing(position);
			final MyView holder;
			if (convertView == null) {
				if (isComing) {
					convertView = mInflater.inflate(R.layout.activity_message_notice_list_item_left, parent, false);
				} else {
					convertView = mInflater.inflate(R.layout.activity_message_notice_list_item_right, parent, false);
				}
				holder = new MyView();
				holder.itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.itemTime = (TextView) convertView.findViewById(R.id.item_time);
				holder.itemContent = (EmojiconTextView) convertView.findViewById(R.id.item_content);
				holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
				holder.itemAttachment = (TextView) convertView.findViewById(R.id.item_attachment);
				holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
				holder.itemContentImg = (ImageView) convertView.findViewById(R.id.item_content_img);
				holder.itemContentImg2 = (ImageView) convertView.findViewById(R.id.item_content_img2);
				holder.itemContentImgV = (ImageView) convertView.findViewById(R.id.item_content_img_v);
				holder.noticeLayout = (LinearLayout) convertView.findViewById(R.id.notice_layout);
				holder.itemChatLayout = (RelativeLayout) convertView.findViewById(R.id.chat_layout);
				holder.itemNoticeContent = (EmojiconTextView) convertView.findViewById(R.id.item_notice_content);
				holder.itemNoticeAttachment = (TextView) convertView.findViewById(R.id.item_notice_attachment);
				holder.noticeGridView = (NoScrollGridView) convertView.findViewById(R.id.notice_gridView);
				holder.itemNoticeContentImg = (ImageView) convertView.findViewById(R.id.item_notice_content_img);
				holder.voiceLength = (TextView) convertView.findViewById(R.id.voice_length);
				holder.playVoice = (LinearLayout) convertView.findViewById(R.id.play_voice);
				holder.imgLayout2 = (LinearLayout) convertView.findViewById(R.id.item_content_img_line2);
				holder.imgLayout = (RelativeLayout) convertView.findViewById(R.id.item_content_img_line);
				holder.play_voice_t = (LinearLayout) convertView.findViewById(R.id.play_voice_t);

				holder.isComing = isComing;
				holder.playStata = false;
				convertView.setTag(holder);
			} else {
				holder = (MyView) convertView.getTag();
			}
			// A blank time hides the time row entirely.
			if (getTime(position).length() > 0) {
				holder.itemTime.setText(getTime(position));
				holder.itemTime.setVisibility(View.VISIBLE);
			} else {
				holder.itemTime.setVisibility(View.GONE);
			}
			// Notice rows hide the chat layout and show the text with long-press copy, a type 4
			// attachment, a type 1 image grid or a type 2 voice item.
			if (getMf(position).equals("1")) {
				holder.itemChatLayout.setVisibility(View.GONE);
				holder.noticeLayout.setVisibility(View.VISIBLE);
				if (getContent(position).length() > 0) {
					holder.itemNoticeContent.setText(getContent(position));
					holder.itemNoticeContent.setVisibility(View.VISIBLE);
					goCopy(holder.itemNoticeContent, holder.noticeLayout, isComing);
				} else {
					holder.itemNoticeContent.setVisibility(View.GONE);
				}
				if (getType(position).equals("4") && getAttachment(position).length() > 0) {
					holder.itemNoticeAttachment.setVisibility(View.VISIBLE);
					String str = "附件: " + getAttachmentList(position).get(0).getT();
					holder.itemNoticeAttachment.setText(str);
				} else {
					holder.itemNoticeAttachment.setVisibility(View.GONE);
				}
				if (getType(position).equals("1") && msgList.get(position).getMedia() != null
						&& msgList.get(position).getMedia().length() > 0) {
					holder.noticeGridView.setAdapter(new MyGridViewAdapter(MessageListActivity.this, getMedia(
							position, true), getMedia(position, false)));
					holder.noticeGridView.setVisibility(View.VISIBLE);
				} else if ("2".equals(getType(position)) && msgList.get(position).getMedia() != null
						&& msgList.get(position).getMedia().length() > 0) {
					// These two views are looked up on each bind rather than cached when the
					// holder is created.
					holder.play_voice_dh = (ImageView) convertView.findViewById(R.id.play_voice_dh);
					holder.voice_length_t = (TextView) convertView.findViewById(R.id.voice_length_t);
					holder.play_voice_t.setVisibility(View.VISIBLE);
					// Media without ':' is the old "id,length" form.
					final boolean isOld = !msgList.get(position).getMedia().contains(":");
					Map<String, String> mediaMap = isOld ? null
							: JSON.parseObject(msgList.get(position).getMedia(), HashMap.class);
					// Old format "12345,42" gives a length of "42"; new JSON gives its voiceLength
					// value. An old value without a comma shows no length.
					if (mediaMap != null && mediaMap.size() != 0
							|| isOld && msgList.get(position).getMedia().indexOf(",") != -1) {
						String voiceLength = isOld ? msgList.get(position).getMedia().split(",")[1]
								: mediaMap.get("voiceLength");
						if (!StringUtils.isBlank(voiceLength)) {
							int _timer = Integer.parseInt(voiceLength);
							String f = Integer.toString(_timer / 60);
							String m = Integer.toString(_timer % 60);
							// Example: 75 gives f "1" and m "15", shown as 1 '15''; 42 gives 42''.
							holder.voice_length_t.setText(f.equals("0") ? m + "''" : f + " '" + m + "''");
						}
					}
					holder.play_voice_t.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// When not playing, this stops the other row's animation and resets
							// its icon, streams this clip through Media with this holder, and
							// starts the frame animation from play_voice_dh. Otherwise it stops
							// playback.
							if (!holder.playStata) {
								if (media.myHoder != null) {
									media.myHoder.playStata = false;
									media.myHoder.animationDrawable.stop();
									if (media.isComming) {
										if (media.myHoder.itemContentImgV != null) {
											media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
										}
									} else {
										if (media.myHoder.itemContentImgV != null) {
											media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
										}
									}
								}
								// The clip id is the first comma field in the old format or the
								// "id" key in the new one. The server converts the clip to mp3.
								final Map<String, String> mediaMap = isOld ? null
										: JSON.parseObject(msgList.get(position).getMedia(), HashMap.class);
								// 点击播放
								media.startPlay(
										getCoreApplication().getPreferenceConfig().getString("server_file_address",
												"")
												+ "/fs/rtfiles/" + (isOld
												? msgList.get(position).getMedia().split(",")[0] : mediaMap.get("id"))
												+ "?convertType=mp3", holder,
										isComing);
								// 播放动画
								if (isComing) {
									holder.play_voice_dh.setBackgroundResource(R.drawable.play_voice_left);
								} else {
									holder.play_voice_dh.setBackgroundResource(R.drawable.play_voice_right);
								}
								holder.animationDrawable = (AnimationDrawable) holder.play_voice_dh.getBackground();
								holder.animationDrawable.start();
							} else {
								media.stopPlay();
								if (media.myHoder.animationDrawable != null) {
									media.myHoder.animationDrawable.stop();
									if (media.isComming) {
										if (media.myHoder.itemContentImgV != null) {
											media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
										}
										media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
									} else {
										if (media.myHoder.itemContentImgV != null) {
											media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
										}
										media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
									}
								}
							}
						}
					});
					// The shared player receives a new completion listener on each bind, so the
					// most recently bound row's listener is the one installed. It acts on
					// media.myHoder, the playing holder, not on this row. Exceptions are
					// swallowed.
					media.myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								media.myHoder.animationDrawable.stop();
								media.myHoder.playStata = false;
								if (media.isComming) {
									if (media.myHoder.itemContentImgV != null) {
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
									}
									media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
								} else {
									if (media.myHoder.itemContentImgV != null) {
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
									}
									media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
								}
							} catch (Exception e) {

							}

						}
					});
				} else {
					holder.noticeGridView.setVisibility(View.GONE);
				}

				// Opens the attachment download URL with a generic VIEW intent.
				holder.itemNoticeAttachment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogUtil.getLogger().d("attachment url-->" + getAttachmentUrl(position));
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(getAttachmentUrl(position));
						intent.setData(content_url);
						startActivity(intent);
					}
				});
			} else {
				// Every chat sub-view is first made visible, because a recycled holder may still
				// carry GONE states from another row. The type checks below then hide what this
				// row does not need.
				holder.noticeLayout.setVisibility(View.VISIBLE);
				holder.itemName.setVisibility(View.VISIBLE);
				holder.itemContent.setVisibility(View.VISIBLE);
				holder.itemAttachment.setVisibility(View.VISIBLE);
				holder.itemContentImg.setVisibility(View.VISIBLE);
				holder.imgLayout.setVisibility(View.VISIBLE);
				holder.gridView.setVisibility(View.VISIBLE);
				holder.playVoice.setVisibility(View.VISIBLE);
				holder.imgLayout.setVisibility(View.VISIBLE);
				holder.itemContentImgV.setVisibility(View.VISIBLE);
				holder.voiceLength.setVisibility(View.VISIBLE);
				holder.itemChatLayout.setVisibility(View.VISIBLE);
				holder.noticeLayout.setVisibility(View.GONE);
				// The avatar is loaded asynchronously with the round display options.
				mImageLoader.displayImage(getUserUrl(position), holder.itemIcon, Options.roundOptions);
				if (isComing) {
					holder.itemName.setText(msgList.get(position).getUser().getName());
					holder.itemName.setVisibility(View.VISIBLE);
				} else {
					holder.itemName.setVisibility(View.GONE);
				}
				// Text is shown unless this is a voice message. Long-press copy is attached to the
				// playVoice bubble.
				if (getContent(position).length() > 0 && !getType(position).equals("2")) {
					holder.itemContent.setText(getContent(position));
					holder.itemContent.setVisibility(View.VISIBLE);
					goCopy(holder.itemContent, holder.playVoice, isComing);
				} else {
					holder.itemContent.setVisibility(View.GONE);
				}
				if (getType(position).equals("4") && getAttachment(position).length() > 0) {
					holder.itemAttachment.setVisibility(View.VISIBLE);
					holder.itemAttachment.setText("附件: " + getAttachmentList(position).get(0).getT());
				} else {
					holder.itemAttachment.setVisibility(View.GONE);
				}
				if (getType(position).equals("1") && msgList.get(position).getMedia() != null
						&& msgList.get(position).getMedia().length() > 0) {
					// Several images go into a grid of at most three columns: 5 images give 3
					// columns, 2 images give 2.
					if (getMedia(position, true).size() > 1) {
						holder.gridView.setNumColumns(getMedia(position, true).size() > 3 ? 3 : getMedia(position,
								true).size());
						holder.gridView.setAdapter(new MyGridViewAdapter(MessageListActivity.this, getMedia(position,
								true), getMedia(position, false)));
						holder.gridView.setVisibility(View.VISIBLE);
						holder.itemContentImg.setVisibility(View.GONE);
						holder.imgLayout.setVisibility(View.GONE);
						holder.playVoice.setVisibility(View.GONE);
					} else {
						// A single image goes into itemContentImg. A second load fills
						// itemContentImg2, which stays INVISIBLE, so it keeps the layout space of
						// the loaded bitmap without drawing it.
						ImageAware imageAware = new ImageViewAware(holder.itemContentImg);
						mImageLoader.displayImage(getMedia(position, true).get(0), imageAware, Options.options);
						holder.itemContentImg.setVisibility(View.VISIBLE);
						mImageLoader.loadImage(getMedia(position, true).get(0), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								holder.itemContentImg2.setImageBitmap(loadedImage);
								holder.itemContentImg2.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
						holder.imgLayout.setVisibility(View.VISIBLE);
						holder.gridView.setVisibility(View.GONE);
						holder.playVoice.setVisibility(View.GONE);
					}
				} else {
					holder.gridView.setVisibility(View.GONE);
					holder.itemContentImg.setVisibility(View.GONE);
					holder.imgLayout.setVisibility(View.GONE);
					holder.itemContentImgV.setVisibility(View.GONE);
				}
				// Voice rows clear any image on itemContentImgV by displaying an empty URI. They
				// then set the static left or right icon and compute the length label from the old
				// or new media format.
				if (getType(position).equals("2")) {
					ImageAware imageAware = new ImageViewAware(holder.itemContentImgV);
					mImageLoader.displayImage("", imageAware, Options.options);
					if (isComing) {
						holder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
					} else {
						holder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
					}
					boolean isOld = !msgList.get(position).getMedia().contains(":") ? true : false;
					if (isOld) {
						if (!StringUtils.isBlank(msgList.get(position).getMedia())
								&& msgList.get(position).getMedia().indexOf(",") != -1) {
							String voiceLength = msgList.get(position).getMedia().split(",")[1];
							if (!StringUtils.isBlank(voiceLength)) {
								int _timer = Integer.parseInt(voiceLength);
								String f = Integer.toString(_timer / 60);
								String m = Integer.toString(_timer % 60);
								holder.voiceLength.setText(f.equals("0") ? m + "''" : f + " '" + m + "''");
							}
						}
					} else {
						Map<String, String> mediaMap = JSON
								.parseObject(msgList.get(position).getMedia(), HashMap.class);
						if (mediaMap != null && mediaMap.size() != 0) {
							String voiceLength = mediaMap.get("voiceLength");
							if (!StringUtils.isBlank(voiceLength)) {
								int _timer = Integer.parseInt(voiceLength);
								String f = Integer.toString(_timer / 60);
								String m = Integer.toString(_timer % 60);
								holder.voiceLength.setText(f.equals("0") ? m + "''" : f + " '" + m + "''");
							}
						}
					}
					holder.itemContentImgV.setVisibility(View.VISIBLE);
					holder.voiceLength.setVisibility(View.VISIBLE);
				} else {
					holder.voiceLength.setVisibility(View.GONE);
				}
				holder.itemAttachment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogUtil.getLogger().d("attachment url-->" + getAttachmentUrl(position));
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(getAttachmentUrl(position));
						intent.setData(content_url);
						startActivity(intent);
					}
				});
				// Non-voice image taps open PhotoShowActivity with the full-size URL list and the
				// row's position.
				holder.itemContentImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!getType(position).equals("2")) {
							Intent intent = new Intent(MessageListActivity.this, PhotoShowActivity.class);
							intent.putExtra("imageList", (Serializable) getMedia(position, false));
							intent.putExtra("position", position);
							startActivity(intent);
						}
					}
				});
				holder.imgLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!getType(position).equals("2")) {
							Intent intent = new Intent(MessageListActivity.this, PhotoShowActivity.class);
							intent.putExtra("imageList", (Serializable) getMedia(position, false));
							intent.putExtra("position", position);
							startActivity(intent);
						}
					}
				});
				// Toggles playback for this row, animating itemContentImgV instead of
				// play_voice_dh. The clip id is resolved the same way as in notice rows.
				holder.playVoice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getType(position).equals("2")) {
							final String voidId;
							boolean isOld = !msgList.get(position).getMedia().contains(":") ? true : false;
							if (isOld) {
								voidId = msgList.get(position).getMedia().split(",")[0];
							} else {
								Map<String, String> mediaMap = JSON.parseObject(msgList.get(position).getMedia(),
										HashMap.class);
								voidId = mediaMap.get("id");
							}
							if (!holder.playStata) {
								if (media.myHoder != null) {
									media.myHoder.playStata = false;
									media.myHoder.animationDrawable.stop();
									if (media.isComming) {
										if (media.myHoder.play_voice_dh != null) {
											media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
										}
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
									} else {
										if (media.myHoder.play_voice_dh != null) {
											media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
										}
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
									}
								}
								// 点击播放
								media.startPlay(
										getCoreApplication().getPreferenceConfig().getString("server_file_address",
												"")
												+ "/fs/rtfiles/" + voidId + "?convertType=mp3", holder, isComing);
								// 播放动画
								if (isComing) {
									holder.itemContentImgV.setBackgroundResource(R.drawable.play_voice_left);
								} else {
									holder.itemContentImgV.setBackgroundResource(R.drawable.play_voice_right);
								}
								holder.animationDrawable = (AnimationDrawable) holder.itemContentImgV.getBackground();
								holder.animationDrawable.start();
							} else {
								media.stopPlay();
								if (media.myHoder.animationDrawable != null) {
									media.myHoder.animationDrawable.stop();
									if (media.isComming) {
										if (media.myHoder.play_voice_dh != null) {
											media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
										}
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
									} else {
										if (media.myHoder.play_voice_dh != null) {
											media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
										}
										media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
									}
								}
							}
						}
					}

				});

				// Like the notice version, this replaces the shared player's completion listener
				// on each bind and resets whichever holder Media is playing.
				media.myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							media.myHoder.animationDrawable.stop();
							media.myHoder.playStata = false;
							if (media.isComming) {
								if (media.myHoder.play_voice_dh != null) {
									media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.leftall);
								}
								media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
							} else {
								if (media.myHoder.play_voice_dh != null) {
									media.myHoder.play_voice_dh.setBackgroundResource(R.drawable.rightall);
								}
								media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
							}
						} catch (Exception e) {

						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Waits two seconds on a background thread, then requests the older page from onPostExecute on
	 * the main thread. An interrupt just ends the wait early.
	 */
	private class HeaderRefreshTask extends AsyncTask<Void, Void, String[]> {
		// 模拟在后台的耗时操作
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			getMessageList(true);
		}
	}

	@Override
	public void onPause() {
		// Stops playback if a clip is playing and returns the playing holder to its static icon.
		// Failures in this reset are ignored, and super.onPause still runs.
		if (media.myPlayer.isPlaying()) {
			try {
				media.myPlayer.stop();
				media.myHoder.playStata = false;
				media.myHoder.animationDrawable.stop();
				if (media.isComming) {
					media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.leftall);
				} else {
					media.myHoder.itemContentImgV.setBackgroundResource(R.drawable.rightall);
				}
			} catch (Exception e) {

			}
		}
		super.onPause();
	}

	/**
	 * 读取数据后动作
	 * 
	 */
	@Override
	public void onBackPressed() {
		// After the default back handling, the same read broadcast as the title back button is
		// sent, carrying the first row's sid or an empty string.
		super.onBackPressed();
		// 发送广播读取过消息
		Intent intent = new Intent("read_message_finsh");
		intent.putExtra("sid", msgsList != null && msgsList.size() != 0 ? msgsList.get(0).getSid() : "");
		sendBroadcast(intent);
	}

	/**
	 * 长按信息复制
	 * 
	 * @param textView
	 * @param txView
	 * @param left
	 */
	public void goCopy(final EmojiconTextView textView, final LinearLayout txView, final boolean left) {
		// Each touch records the raw screen position, so xy holds the press point when the long
		// press fires. Press and release swap the bubble between its pressed and normal
		// backgrounds.
		txView.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				xy[0] = (int) event.getRawX();
				xy[1] = (int) event.getRawY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (left) {
						txView.setBackground(getResources().getDrawable(R.drawable.chat_bg_2));
					} else {
						txView.setBackground(getResources().getDrawable(R.drawable.chat_bg2_2));
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					if (left) {
						txView.setBackground(getResources().getDrawable(R.drawable.chat_bg));
					} else {
						txView.setBackground(getResources().getDrawable(R.drawable.chat_bg2));
					}
				}

				return false;
			}
		});
		txView.setOnLongClickListener(new View.OnLongClickListener() {
			// 长按监听
			@Override
			public boolean onLongClick(View v) {
				// Each long press creates a new popup at the press point. The copy listener is
				// replaced, so it copies the trimmed text of the row pressed last.
				popupWindow = makePopupWindow(getApplicationContext(), txView);
				copy_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cmb.setText(textView.getText().toString().trim());
						popupWindow.dismiss();
					}
				});
				return false;
			}
		});
	}

	/**
	 * 展示PopuWindow
	 * 
	 * @param cx
	 * @param locationView
	 *            依靠显示控件
	 * @return
	 */
	private PopupWindow makePopupWindow(Context cx, LinearLayout locationView) {

		// Wraps the shared contentView in a new window and shows it right away, offset from the
		// press point. Example: a press at (300, 900) shows it at (240, 770). The transparent
		// background lets a touch outside the window dismiss it.
		PopupWindow window = new PopupWindow(cx);
		window.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		window.setContentView(contentView);

		/**
		 * 设置layout的大小
		 * 注意这里的大小要和你的popuwindow中的layout大小一致，你也由可能设置了LayoutParams.WRAP_CONTENT后，
		 * 在popupwindow中的layout中设置的是具体值，设置popuwindow的宽高时要切记
		 */
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);

		/**
		 * 在手指按下位置附近显示pupuwindow
		 */
		window.showAtLocation(locationView, Gravity.NO_GRAVITY, xy[0] - 60, xy[1] - 130);
		return window;
	}

}
