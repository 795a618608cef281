/*
 * Home-page fragment showing two groups of shortcuts. One group has buttons and labels that open
 * screens for sending notices, homework, comments and praise. The other has labels that open one
 * message list screen, filtered by a message type code. Which groups are visible depends on a user
 * type string: it is read from preferences when the view is built and updated later by a
 * "user_type" broadcast to the inner receiver. initView finds the views and registers the
 * receiver, onActivityCreated attaches click listeners to those views, and onDestroy unregisters
 * the receiver.
 */
package com.dortatia.rrt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.AppMessageListActivity;
import com.dortatia.rrt.activity.SendCommentActivity;
import com.dortatia.rrt.activity.SendHomeWorkActivity;
import com.dortatia.rrt.activity.SendNoticeActivity;
import com.dortatia.rrt.activity.SendPraiseActivity;

/**
 **首页-app 集合点的列表
 */
public class HomePageAppFragment extends CommonFragment {


	private TextView sendNoticeText;
	private ImageButton sendNotice;
	private TextView sendHomeworkText;
	private ImageButton sendHomework;
	private TextView sendCommentText;
	private ImageButton sendComment;
	private TextView sendPraiseText;
	private ImageButton sendPraise;

	/**
	 * linearLayout holds the sending shortcuts (app_send_layout), and appLinearLayout holds the
	 * received-message labels (app_student); only these two containers are toggled by user type.
	 */
	private LinearLayout linearLayout;
	private LinearLayout appLinearLayout;

	private TextView appNotice;
	private TextView appHomework;
	private TextView appComment;
	private TextView appPraise;
	private TextView appResults;
	private TextView appMsg;

	/**
	 * One receiver instance per fragment, so the object passed to registerReceiver in initView is
	 * the same one passed to unregisterReceiver in onDestroy.
	 */
	private UserTypeReceiver userTypeReceiver = new UserTypeReceiver();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_page_app, container, false);
		initView(view);
		// Each time the view is created, a "refresh_notice_message" broadcast is sent so any
		// receiver registered for that action can refresh.
		Intent reintent = new Intent("refresh_notice_message");
		getActivity().sendBroadcast(reintent);
		return view;
	}

	private void initView(View view) {
		sendNotice = (ImageButton) view.findViewById(R.id.sendNoticeImg);//老师通知布局
		sendHomework = (ImageButton) view.findViewById(R.id.sendHomeworkImg);//老师作业布局
		sendNoticeText= (TextView) view.findViewById(R.id.sendNoticeText);
		sendHomeworkText= (TextView) view.findViewById(R.id.sendHomeworkText);

		sendComment = (ImageButton) view.findViewById(R.id.sendCommentImg);//老师评语布局
		sendCommentText= (TextView) view.findViewById(R.id.sendCommentText);

		sendPraise = (ImageButton) view.findViewById(R.id.sendPraiseImg);
		sendPraiseText= (TextView) view.findViewById(R.id.sendPraiseText);

		linearLayout=(LinearLayout) view.findViewById(R.id.app_send_layout);
		appLinearLayout=(LinearLayout) view.findViewById(R.id.app_student);
		appNotice = (TextView) view.findViewById(R.id.app_notice);
		appHomework = (TextView) view.findViewById(R.id.app_homework);
		appComment = (TextView) view.findViewById(R.id.app_comment);
		appPraise = (TextView) view.findViewById(R.id.app_praise);
		appResults = (TextView) view.findViewById(R.id.app_results);
		appMsg = (TextView) view.findViewById(R.id.app_msg);
		// With no stored value the type falls back to "4", which lands in the branch showing both
		// groups.
		String userType = getCoreApplication().getPreferenceConfig().getString("user_type",
				"4");
		// Mapping: "1" hides both groups; "4", "5" and "20" show both; "8", "16" and "17" show
		// only the received-message group. Any other value leaves the visibility set by the layout
		// file. For example, "16" keeps app_student visible and hides app_send_layout.
		if ("1".equals(userType)) {
			appLinearLayout.setVisibility(View.GONE);
			linearLayout.setVisibility(View.GONE);
		} else if("4".equals(userType) || "5".equals(userType)){
			appLinearLayout.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.VISIBLE);
		}else if("8".equals(userType) || "16".equals(userType) 
				||"17".equals(userType)){
			appLinearLayout.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.GONE);
		}else if ("20".equals(userType)) {
			appLinearLayout.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.VISIBLE);
		}
		// The receiver is registered on the host activity and must be unregistered on that same
		// activity, which onDestroy does.
		getActivity().registerReceiver(userTypeReceiver, new IntentFilter("user_type"));

	}

	/**
	 * Listeners are attached here, after onCreateView has run initView, so the view fields are
	 * already assigned when addListener uses them.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		addListener();

	}

	/**
	 * Each sending shortcut has an image button and a text label, and both open the same activity,
	 * so a change to one target must be made in both listeners.
	 */
	private void addListener() {
		//老师通知
		sendNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendNoticeActivity.class);
				startActivity(intent);
			}
		});
		sendNoticeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendNoticeActivity.class);
				startActivity(intent);
			}
		});
		//老师作业
		sendHomework.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendHomeWorkActivity.class);
				startActivity(intent);
			}
		});
		sendHomeworkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendHomeWorkActivity.class);
				startActivity(intent);
			}
		});

//     老师评语
		sendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendCommentActivity.class);
				startActivity(intent);
			}
		});
		sendCommentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendCommentActivity.class);
				startActivity(intent);
			}
		});

		//老师表扬
		sendPraise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendPraiseActivity.class);
				startActivity(intent);
			}
		});
		sendPraiseText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SendPraiseActivity.class);
				startActivity(intent);
			}
		});
  //学生通知接收消息
		appNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every received-message label opens AppMessageListActivity and differs only in
				// the "msgType" string extra: notice "001", homework "002", results "003", comment
				// "004", praise "005", text messages "900".
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "001");
				startActivity(intent);
			}
		});
		//学生作业接收消息
		appHomework.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "002");
				startActivity(intent);
			}
		});
		//老师评语接收消息
		appComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "004");
				startActivity(intent);
			}
		});
		//老师表扬接收消息
		appPraise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "005");
				startActivity(intent);
			}
		});
		//统计成绩接收消息
		appResults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "003");
				startActivity(intent);
			}
		});
		//家长接收短信
		appMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), AppMessageListActivity.class);
				intent.putExtra("msgType", "900");
				startActivity(intent);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses getActivity() to reach the activity the receiver was registered on in initView.
		getActivity().unregisterReceiver(userTypeReceiver);
	}

	/**
	 * Only delegates to the superclass; visibility is not re-read from preferences here.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Repeats the same user-type-to-visibility mapping as initView, so a change to one mapping
	 * must be copied to the other to keep both paths consistent.
	 */
	public class UserTypeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				// If the broadcast carries no "user_type" extra, userType is null, no branch
				// matches, and both containers keep their current visibility.
				final String userType = intent.getStringExtra("user_type");
				// The visibility changes are handed to runOnUiThread, which runs them at once when
				// onReceive is already on the main thread and posts them there otherwise.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("1".equals(userType)) {
							appLinearLayout.setVisibility(View.GONE);
							linearLayout.setVisibility(View.GONE);
						} else if("4".equals(userType) ||"5".equals(userType)){
							appLinearLayout.setVisibility(View.VISIBLE);
							linearLayout.setVisibility(View.VISIBLE);
						}else if("8".equals(userType) || "16".equals(userType) ||"17".equals(userType)){
							appLinearLayout.setVisibility(View.VISIBLE);
							linearLayout.setVisibility(View.GONE);
						}else if ("20".equals(userType)) {
							appLinearLayout.setVisibility(View.VISIBLE);
							linearLayout.setVisibility(View.VISIBLE);
						}
					}
				});


			}
		}

	}
}
