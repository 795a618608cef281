/*
 * Shows the signed-in user's profile, read once from the oauth server. onCreate shows progress and
 * requests /users/detail. On success the raw body is parsed into UserInfoEntity, and fillView
 * writes each field into its TextView and loads the avatar. A failure leaves the fields as laid
 * out and only shows a toast.
 */
package com.dortatia.rrt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.UserInfoEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * My profile, from {server_oauth_address}/users/detail: photo, name, user name, school and class, gender, mobile,
 * email and description; back closes it.
 */
public class UserInfoActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        findTitle();
        title.setText("个人信息");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showProgress();
        String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
        MyHttpClient.get(this, url + "/users/detail", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hideProgress();
                // new String(responseBody) decodes the body with the platform default charset.
                fillView(JSON.parseObject(new String(responseBody), UserInfoEntity.class));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgress();
                refreshToken(statusCode);
                CustomToast.showToast(UserInfoActivity.this, "获取个人信息失败");
            }
        });
    }

    private void fillView(UserInfoEntity user) {
        // org may be absent; the school and class line is then empty instead of throwing.
        UserInfoEntity.OrgEntity org = user.getOrg();
        setText(R.id.user_name, user.getName());
        setText(R.id.user_login, user.getUserName());
        // School name and class name are joined by one space.
        setText(R.id.user_org, org == null ? "" : org.getOrgName() + " " + org.getClassName());
        // GenderCode "1" is male and "2" female, as the avatar URLs use it.
        setText(R.id.user_gender, "1".equals(user.getGenderCode()) ? "男" : "2".equals(user.getGenderCode()) ? "女" : "");
        setText(R.id.user_mobile, user.getMobile());
        setText(R.id.user_email, user.getEmail());
        setText(R.id.user_description, user.getDescription());
        String fileUrl = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        // The avatar URL puts the gender code in the path, the user id after it and the photo URL
        // as the "r" query value. icon_user_photo_11 is the placeholder, and roundOptions draws
        // the image round.
        mImageLoader.displayImage(fileUrl + "/fs/PlatformAvatar/ao-z2-d" + user.getGenderCode() + "/"
                + user.getUserId() + "?r=" + user.getPhotoUrl(), (ImageView) findViewById(R.id.user_photo),
                R.drawable.icon_user_photo_11, Options.roundOptions);
    }

    /**
     * Maps a null field to empty text before it reaches the TextView.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null ? "" : text);
    }
}
