/*
 * Shows another user's profile and starts a one-to-one chat with them. onCreate reads userId and
 * wires back and the send button. loadUser then asks the OAuth server for /users/detail and fills
 * the name, the organisation line and the avatar. sendMessage builds the chat's extras from
 * userId, the stored own id and the contacts list's shared online rows.
 */
package com.dortatia.rrt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.adapter.ChildAdapter;
import com.dortatia.rrt.entity.UserInfoEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 联系人详情: another user's avatar, name and organisation (extra "userId"); "发消息" opens the chat with them.
 */
public class ContactDetailActivity extends CommonActivity {

    private ImageView avatar;
    private TextView name;
    private TextView org;
    /**
     * The other user's id as a decimal string; it is used in the detail request, the avatar URL
     * and the chat sid.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        findTitle();
        title.setText("详细资料");
        avatar = (ImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        org = (TextView) findViewById(R.id.org);
        userId = getIntent().getStringExtra("userId");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        loadUser();
    }

    private void loadUser() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
        MyHttpClient.get(this, url + "/users/detail?userId=" + userId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UserInfoEntity user = JSON.parseObject(new String(responseBody), UserInfoEntity.class);
                name.setText(user.getName());
                // The organisation line is written only when org is present; otherwise it keeps
                // the layout text. It joins the org name and the class name with a space.
                if (user.getOrg() != null) {
                    org.setText(user.getOrg().getOrgName() + " " + user.getOrg().getClassName());
                }
                String fileUrl = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
                mImageLoader.displayImage(fileUrl + "/fs/PlatformAvatar/ao-z2-d" + user.getGenderCode() + "/"
                        + userId + "?r=" + user.getPhotoUrl(), avatar, Options.roundOptions);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // refreshToken acts only on a 401, storing new tokens for later requests; this
                // load is not retried.
                refreshToken(statusCode);
                CustomToast.showToast(ContactDetailActivity.this, "获取用户信息失败");
            }
        });
    }

    /**
     * The chat of two users: sid "U{larger id}:{smaller id}", online as the contacts tab shows that user.
     */
    private void sendMessage() {
        // Both ids are parsed as longs so the sid orders them numerically: his 12 and mine 7 give
        // U12:7, the same sid either user computes.
        long his = Long.parseLong(userId);
        long mine = Long.parseLong(getCoreApplication().getPreferenceConfig().getString("userid", ""));
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("sid", "U" + Math.max(his, mine) + ":" + Math.min(his, mine));
        intent.putExtra("msgType", "000");
        intent.putExtra("userId", userId);
        // The name is read from the view, so it holds whatever the view shows, which is the loaded
        // name only after loadUser has succeeded.
        intent.putExtra("userName", name.getText().toString());
        intent.putExtra("isGroup", false);
        boolean online = false;
        // The OR accumulates over all shared holders: the flag ends true if any row for this user
        // shows the online label, and false when the list is empty.
        for (ChildAdapter.OnlineHolder holder : ChildAdapter.onlineList) {
            online |= holder.onlineId.equals(userId) && "[在线]".equals(holder.isOnline.getText().toString());
        }
        intent.putExtra("isOnline", online);
        startActivity(intent);
    }
}
