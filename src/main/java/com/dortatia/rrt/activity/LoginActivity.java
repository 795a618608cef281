/*
 * Runs password login in two requests and then hands over to the home screen. onCreate seeds
 * missing server addresses, loads the remembered names from a JSON array and wires a drop-down of
 * them. login checks the fields and posts grant_type password to /token; loadUser then fetches
 * /users/detail and stores the user before starting HomePageActivity. The progress indicator shown
 * by login stays up across both requests and is hidden by whichever callback ends the chain. The
 * name list is persisted after every change so the drop-down and the preferences agree.
 */
package com.dortatia.rrt.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.basecore.util.core.StringUtils;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.adapter.OptionsAdapter;
import com.dortatia.rrt.entity.UserInfoEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * Login: trades the user name and password for tokens, stores the session and the user, remembers the name and
 * opens the home screen.
 */
public class LoginActivity extends CommonActivity {

    private EditText loginName;
    private EditText loginPwd;
    private List<String> userNames;
    private OptionsAdapter optionsAdapter;
    /**
     * Focusable drop-down under the name field that lists userNames through optionsAdapter.
     */
    private PopupWindow namesPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Defaults from resources are written only when a key is empty, so an address stored
        // earlier is kept; the other screens read these keys.
        keepServerAddress("server_oauth_address", R.string.server_oauth_address);
        keepServerAddress("server_message_address", R.string.server_message_address);
        keepServerAddress("server_file_address", R.string.server_file_address);
        loginName = (EditText) findViewById(R.id.login_name);
        loginPwd = (EditText) findViewById(R.id.login_pwd);
        // Names are stored as a JSON array string; the "[]" default gives an empty list on first
        // run.
        userNames = JSON.parseArray(getCoreApplication().getPreferenceConfig().getString("user_names", "[]"),
                String.class);
        // The adapter reports row actions through this handler: what 1 puts the chosen name in the
        // field and closes the popup, and what 2 removes that name and saves the list; other codes
        // are ignored but still consumed.
        optionsAdapter = new OptionsAdapter(userNames, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String userName = msg.getData().getString("userName");
                if (msg.what == 1) {
                    loginName.setText(userName);
                    namesPopup.dismiss();
                } else if (msg.what == 2) {
                    userNames.remove(userName);
                    saveUserNames();
                }
                return true;
            }
        }), this);
        ListView namesList = new ListView(this);
        namesList.setAdapter(optionsAdapter);
        namesList.setBackgroundColor(Color.WHITE);
        namesPopup = new PopupWindow(namesList, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        findViewById(R.id.login_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no remembered names, the popup is not shown at all.
                if (!userNames.isEmpty()) {
                    namesPopup.showAsDropDown(loginName);
                }
            }
        });
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed; the password is sent as typed.
                login(loginName.getText().toString().trim(), loginPwd.getText().toString());
            }
        });
    }

    private void keepServerAddress(String key, int defaultAddress) {
        if (getCoreApplication().getPreferenceConfig().getString(key, "").length() == 0) {
            getCoreApplication().getPreferenceConfig().setString(key, getString(defaultAddress));
        }
    }

    private void saveUserNames() {
        getCoreApplication().getPreferenceConfig().setString("user_names", JSON.toJSONString(userNames));
        optionsAdapter.notifyDataSetChanged();
    }

    private void login(final String userName, String password) {
        // The blank checks run before the request, so an empty field only shows a toast and never
        // reaches the server.
        if (StringUtils.isBlank(userName)) {
            CustomToast.showToast(this, "请输入用户名");
            return;
        }
        if (StringUtils.isBlank(password)) {
            CustomToast.showToast(this, "请输入密码");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("username", userName);
        params.put("password", password);
        String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
        // Shown here and hidden only in the failure callbacks or in loadUser, so it spans both
        // requests.
        showProgress();
        MyHttpClient.post(this, url + "/token", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject tokens = JSONObject.parseObject(new String(responseBody));
                getCoreApplication().getPreferenceConfig().setString("access_token", tokens.getString("access_token"));
                getCoreApplication().getPreferenceConfig().setString("refresh_token", tokens.getString("refresh_token"));
                // Tokens are stored before the detail request starts; the name is remembered only
                // once that request succeeds.
                loadUser(userName);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgress();
                String message = "登录失败，请稍后重试";
                try {
                    // The server's Message field replaces the default text; a null body or a
                    // non-JSON reply throws, the exception is caught, and the default text stays.
                    message = JSONObject.parseObject(new String(responseBody)).getString("Message");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CustomToast.showToast(LoginActivity.this, message);
            }
        }, JPushInterface.getRegistrationID(this));
    }

    private void loadUser(final String userName) {
        String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
        MyHttpClient.get(this, url + "/users/detail", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hideProgress();
                UserInfoEntity user = JSON.parseObject(new String(responseBody), UserInfoEntity.class);
                String fileUrl = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
                // The session's user id, type and avatar URL go to preferences; other screens read
                // userid, for example to build chat sids.
                getCoreApplication().getPreferenceConfig().setString("userid", user.getUserId());
                getCoreApplication().getPreferenceConfig().setString("user_type", user.getUserType());
                getCoreApplication().getPreferenceConfig().setString("user_photo", fileUrl + "/fs/PlatformAvatar/ao-z2-d"
                        + user.getGenderCode() + "/" + user.getUserId() + "?r=" + user.getPhotoUrl());
                // A name is added only if absent, which keeps the list free of duplicates.
                if (!userNames.contains(userName)) {
                    userNames.add(userName);
                    saveUserNames();
                }
                // A broadcast with the action "user_type" carries the user's type to any receiver
                // registered for it.
                Intent intentApp = new Intent("user_type");
                intentApp.putExtra("user_type", user.getUserType());
                sendBroadcast(intentApp);
                startActivity(new Intent(LoginActivity.this, HomePageActivity.class));
                finish();
                // finish does not stop the rest of this callback, so the alias is still
                // registered.
                setAlias(user.getUserId());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgress();
                CustomToast.showToast(LoginActivity.this, "获取用户信息失败");
            }
        });
    }
}
