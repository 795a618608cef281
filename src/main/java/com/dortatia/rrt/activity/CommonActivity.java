package com.dortatia.rrt.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.basecore.activity.BaseActivity;
import com.dortatia.rrt.R;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.LogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

/**
 * Base of the app's screens: the title bar (back, title, go), the session's token refresh, the upload token and
 * the push alias.
 */
public class CommonActivity extends BaseActivity {

    protected View back;
    protected TextView title;
    protected ImageView go;

    public void findTitle() {
        back = findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        go = (ImageView) findViewById(R.id.go);
    }

    /**
     * A 401 means the access token has expired: trade the refresh token for new tokens. Other codes leave them.
     */
    public void refreshToken(int statusCode) {
        if (statusCode != 401) {
            return;
        }
        String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", getCoreApplication().getPreferenceConfig().getString("refresh_token", ""));
        MyHttpClient.post(getCoreApplication(), url + "/token", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject tokens = JSONObject.parseObject(new String(responseBody));
                getCoreApplication().getPreferenceConfig().setString("access_token", tokens.getString("access_token"));
                getCoreApplication().getPreferenceConfig().setString("refresh_token", tokens.getString("refresh_token"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.getLogger().d("refresh token failed: " + statusCode);
            }
        });
    }

    /**
     * Fetches the file server's upload token for bizKey and keeps it, as it comes, in the pref "file_token".
     */
    public void getFileToken(String bizKey) {
        String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/fs/api/token?bizKey=" + bizKey, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getCoreApplication().getPreferenceConfig().setString("file_token", new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.getLogger().d("file token failed: " + statusCode);
            }
        });
    }

    /**
     * Registers the user id as this device's push alias.
     */
    public void setAlias(String userId) {
        JPushInterface.setAliasAndTags(getApplicationContext(), userId, null, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                LogUtil.getLogger().d("alias " + alias + ": " + code);
            }
        });
    }
}
