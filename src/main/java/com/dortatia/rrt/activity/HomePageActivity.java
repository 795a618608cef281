/*
 * Hosts the app's five main tabs in a NoScrollViewPager and keeps a background message service
 * running. fillView builds the message, app, contact, circle and setting fragments in tab order.
 * setClick ties the radio buttons and page changes to setTabChecked and to refresh broadcasts.
 * startHeartbeat starts the message service on a repeating timer, which onDestroy cancels. On each
 * resume the activity clears notifications and the badge count; it also shows an unread count
 * through setAllNum, updates online labels for messages of type 1008, and refreshes the circle tab
 * after SendCircleActivity returns.
 */
package com.dortatia.rrt.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortatia.rrt.R;
import com.dortatia.rrt.adapter.ChildAdapter;
import com.dortatia.rrt.entity.FragmentEntity;
import com.dortatia.rrt.fragment.CircleFragment;
import com.dortatia.rrt.fragment.HomePageAppFragment;
import com.dortatia.rrt.fragment.HomePageContactFragment;
import com.dortatia.rrt.fragment.HomePageMessageFragment;
import com.dortatia.rrt.fragment.HomePageSettingFragment;
import com.dortatia.rrt.service.RegisterMessageService;
import com.dortatia.rrt.utils.BadgeUtil;
import com.dortatia.rrt.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class HomePageActivity extends CommonActivity implements Handler.Callback {

    private NoScrollViewPager viewPager;
    private RadioButton message;
    private RadioButton notice;
    private RadioButton contact;
    private RadioButton circle;
    private RadioButton setting;
    /**
     * Only assigned through setHandler, so getHandler returns null until another class sets it.
     */
    private Handler handler;
    private Handler heartbeatHandler;
    public TextView messageNew;
    private long back_pressed;
    NotificationManager m_NotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        assignViews();
        fillView();
        setClick();
        startHeartbeat();
    }

    @Override
    public void onResume() {
        // Each return to the foreground removes every notification this app has posted and resets
        // the launcher badge count.
        m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        m_NotificationManager.cancelAll();
        BadgeUtil.resetBadgeCount(getApplicationContext());
        super.onResume();
    }

    public void startHeartbeat() {
        // heartbeatHandler is separate from the handler field returned by getHandler; onDestroy stops
        // the heartbeat through it.
        heartbeatHandler = new Handler();
        // Each tick re-reads the message server address and access token from preferences, so
        // changed values take effect on the next tick. It then starts RegisterMessageService
        // again.
        final Runnable heartbeat = new Runnable() {

            @Override
            public void run() {
                String url = getCoreApplication().getPreferenceConfig().getString
                        ("server_message_address", "");
                String accessToken = getCoreApplication().getPreferenceConfig().getString(
                        "access_token", "");
                new RegisterMessageService(url, accessToken);
                Intent startIntent = new Intent(HomePageActivity.this,
                        RegisterMessageService.class);
                startService(startIntent);
                // Reposts itself, so the cycle repeats every 2 s until onDestroy. This delay and
                // intervalTime below are independent copies of the same 2000 ms.
                heartbeatHandler.postDelayed(this, 1000 * 2);
            }
        };
        int intervalTime = 2 * 1000;
        // The first tick runs 2000 ms after onCreate.
        heartbeatHandler.postDelayed(heartbeat, intervalTime);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending post on this handler, which stops the self-reposting
        // heartbeat. This relies on startHeartbeat having run in onCreate.
        heartbeatHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void assignViews() {
        findTitle();
        viewPager = (NoScrollViewPager) findViewById(R.id.fragment_activity_main_viewpager);
        message = (RadioButton) findViewById(R.id.message);
        notice = (RadioButton) findViewById(R.id.notice);
        contact = (RadioButton) findViewById(R.id.contact);
        circle = (RadioButton) findViewById(R.id.circle);
        setting = (RadioButton) findViewById(R.id.setting);
        messageNew = (TextView) findViewById(R.id.message_new);
        back.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the tabs and the
        // heartbeat stay alive.
        moveTaskToBack(true);
    }

    private void setClick() {
        // Page indices 0 to 4 match the fragment order in fillView and the tab buttons below.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio button, title and go button in step with the page shown; landing
                // on the contacts page also asks for a contact refresh.
                viewPager.setCurrentItem(position);
                setTabChecked(position);
                if (position == 2) {
                    Intent intent = new Intent("refresh_contacts");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // When a tab click actually changes the page, onPageSelected also runs, so the contacts
        // tab sends refresh_contacts from both places. The message, notice and circle tabs send
        // refresh_message; the setting tab sends no broadcast.
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                Intent intent = new Intent("refresh_message");
                sendBroadcast(intent);
            }
        });
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                Intent intent = new Intent("refresh_message");
                sendBroadcast(intent);
            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
                Intent intent = new Intent("refresh_contacts");
                sendBroadcast(intent);
            }
        });
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
                Intent intent = new Intent("refresh_message");
                sendBroadcast(intent);
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4);
            }
        });
        // The go button, shown only on the circle tab, opens SendCircleActivity. The signed-in
        // user id goes under "userid" in a bundle passed as the "datas" extra, and
        // onActivityResult matches request code 8.
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCoreApplication(), SendCircleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("userid", getCoreApplication().getPreferenceConfig()
                        .getString("userid", ""));
                intent.putExtra("datas", bundle);
                startActivityForResult(intent, 8);
            }
        });
    }

    /**
     * TargetApi covers View.setBackground, which needs API 16. Only the circle tab shows the go
     * button, with the a_9 drawable; every other case hides it. An unknown position only checks
     * the message button and leaves the title and go button unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setTabChecked(int position) {
        switch (position) {
            case 0:
                message.setChecked(true);
                go.setVisibility(View.GONE);
                title.setText(getString(R.string.message));
                break;
            case 1:
                notice.setChecked(true);
                go.setVisibility(View.GONE);
                title.setText(getString(R.string.notice));
                break;
            case 2:
                contact.setChecked(true);
                go.setVisibility(View.GONE);
                title.setText(getString(R.string.contact));
                break;
            case 3:
                circle.setChecked(true);
                title.setText(getString(R.string.circle));
                go.setVisibility(View.VISIBLE);
                go.setBackground(getResources().getDrawable(R.drawable.a_9));
                break;
            case 4:
                setting.setChecked(true);
                go.setVisibility(View.GONE);
                title.setText(getString(R.string.setting));
                break;
            default:
                message.setChecked(true);
                break;
        }
    }

    /**
     * Example: 120 shows the ninenine_plus string, 0 hides the badge, and 5 shows "5". Any other
     * value, negatives included, is shown as its digits.
     */
    public void setAllNum(int num) {
        if (num > 99) {
            messageNew.setText(getString(R.string.ninenine_plus));
            messageNew.setVisibility(View.VISIBLE);
        } else if (num == 0) {
            messageNew.setVisibility(View.GONE);
        } else {
            messageNew.setVisibility(View.VISIBLE);
            messageNew.setText(String.valueOf(num));
        }
    }

    private void fillView() {
        // Labels "1" to "5" serve only as page titles; the order of this list fixes each
        // fragment's tab index.
        List<FragmentEntity> mlistFragmentEntity = new ArrayList<>();
        FragmentEntity fe1 = new FragmentEntity();
        fe1.setFragmentLabel("1");
        fe1.setmFragment(new HomePageMessageFragment());
        FragmentEntity fe2 = new FragmentEntity();
        fe2.setFragmentLabel("2");
        fe2.setmFragment(new HomePageAppFragment());
        FragmentEntity fe3 = new FragmentEntity();
        fe3.setFragmentLabel("3");
        fe3.setmFragment(new HomePageContactFragment());
        FragmentEntity fe4 = new FragmentEntity();
        fe4.setFragmentLabel("4");
        fe4.setmFragment(new CircleFragment());
        FragmentEntity fe5 = new FragmentEntity();
        fe5.setFragmentLabel("5");
        fe5.setmFragment(new HomePageSettingFragment());
        mlistFragmentEntity.add(fe1);
        mlistFragmentEntity.add(fe2);
        mlistFragmentEntity.add(fe3);
        mlistFragmentEntity.add(fe4);
        mlistFragmentEntity.add(fe5);
        viewPager.setAdapter(new MyFragmentAdapter(this, mlistFragmentEntity));
        // A limit of 5 keeps all five pages alive once they are created, since no page is more
        // than four away from another.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(0);
        // The page-change listener is attached later in setClick, so the first tab's check mark
        // and title are set by hand here.
        setTabChecked(0);
    }

    /**
     * Keeps the prebuilt fragments and their labels in two parallel lists filled from the
     * FragmentEntity list. getItem returns the stored instance instead of creating a new one. A
     * null entity list leaves both lists empty and the count at 0.
     */
    class MyFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> listFragment = new ArrayList<>();
        private List<String> labels = new ArrayList<>();
        private List<FragmentEntity> listFragmentEntity = new ArrayList<>();

        public MyFragmentAdapter(FragmentActivity fm, List<FragmentEntity> mlistFragmentEntity) {
            super(fm.getSupportFragmentManager());
            if (mlistFragmentEntity != null) {
                listFragmentEntity = mlistFragmentEntity;
                addFragment();
            }
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return labels.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the
            // PagerAdapter
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return listFragment != null ? listFragment.size() : 0;
        }

        /**
         * Adds one tab per entity in order and notifies the pager after each fragment.
         */
        public void addFragment() {
            int size = listFragmentEntity.size();
            for (int i = 0; i < size; i++) {
                addTab(listFragmentEntity.get(i).getmFragment());
                labels.add(listFragmentEntity.get(i).getFragmentLabel());
            }
        }

        public void addTab(Fragment mFragment) {
            listFragment.add(mFragment);
            notifyDataSetChanged();
        }

        /**
         * Empties both lists without notifying the pager, unlike addTab.
         */
        public void clear() {
            labels.clear();
            listFragment.clear();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * For what 1008, the "uid" and "ol" strings in the message data pick out each
     * ChildAdapter.onlineList entry whose onlineId equals uid. That entry's label is set to online
     * when ol is "true" and to offline otherwise; other codes are ignored. Returning false lets
     * the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1008:

                String id = data.getString("uid");
                String online = data.getString("ol");
                if (ChildAdapter.onlineList != null && ChildAdapter.onlineList.size() > 0) {
                    for (int i = 0; i < ChildAdapter.onlineList.size(); i++) {
                        if (ChildAdapter.onlineList.get(i).onlineId.equals(id)) {
                            ChildAdapter.onlineList.get(i).isOnline
                                    .setText("true".equals(online) ? "[在线]" : "[离线]");
                        }
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 8 comes from the go button; the circle refresh is broadcast whatever the
            // result code, including cancellation.
            case 8:
                Intent intent = new Intent("init_circle");
                sendBroadcast(intent);
                break;
            default:
                break;
        }
    }
}
