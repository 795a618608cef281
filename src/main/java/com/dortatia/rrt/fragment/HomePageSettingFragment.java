/*
 * A settings screen that shows version status, push mode and do-not-disturb mode, and offers
 * profile, about, password and logout actions. onCreateView binds the views, then
 * onActivityCreated fills them from package info, Constants and the preference store and attaches
 * click handlers, so fillView needs the views bound first. Push choices go through popup menus
 * that call JPushInterface and then copy the chosen mode into the "push_setting" and
 * "unpush_setting" preferences, which fillView reads back next time. Version checks fetch
 * /Version/Latest, store the result in static Constants fields and open updateDialog when a newer
 * version with a download URL exists.
 */
package com.dortatia.rrt.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.basecore.widget.CustomToast;
import com.basecore.widget.dialog.Effectstype;
import com.basecore.widget.dialog.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.taig.pmc.PopupMenuCompat;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.AboutActivity;
import com.dortatia.rrt.activity.LoginActivity;
import com.dortatia.rrt.activity.UpdatePwdActivity;
import com.dortatia.rrt.activity.UserInfoActivity;
import com.dortatia.rrt.entity.VersionEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.Constants;
import com.dortatia.rrt.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class HomePageSettingFragment extends CommonFragment {
    private TextView introduce;
    private RelativeLayout updateLayout;
    private TextView updateVersion;
    private TextView about;
    private RelativeLayout pushLayout;
    /**
     * Do-not-disturb row; disabled and hidden, together with pushWarn, whenever the push mode is
     * "关闭推送".
     */
    private RelativeLayout unpushLayout;
    private TextView pushInfo;
    private TextView unpushInfo;
    private TextView logout;
    private RelativeLayout updatePwd;
    private RelativeLayout pushWarn;
    /**
     * Installed versionCode, set in fillView and read by updateDialog; stays 0 if the package
     * lookup fails, so any positive server version then counts as newer.
     */
    private int localVersion = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_home_page_setting, container, false);
        introduce = (TextView) view.findViewById(R.id.introduce);
        updateLayout = (RelativeLayout) view.findViewById(R.id.update_layout);
        updateVersion = (TextView) view.findViewById(R.id.update_version);
        about = (TextView) view.findViewById(R.id.about);
        pushLayout = (RelativeLayout) view.findViewById(R.id.push_layout);
        unpushLayout = (RelativeLayout) view.findViewById(R.id.unpush_layout);
        pushWarn = (RelativeLayout) view.findViewById(R.id.push_warn);
        pushInfo = (TextView) view.findViewById(R.id.push_info);
        unpushInfo = (TextView) view.findViewById(R.id.unpush_info);
        logout = (TextView) view.findViewById(R.id.logout);
        updatePwd = (RelativeLayout) view.findViewById(R.id.update_pwd);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // fillView and addListener need both the views bound in onCreateView and a non-null
        // getActivity(), and both are in place by this callback.
        super.onActivityCreated(savedInstanceState);
        fillView();
        addListener();
    }

    /**
     * Sets the version label and the two push labels from stored state; no network call happens
     * here.
     */
    private void fillView() {
        String version = "";

        try {
            // String.valueOf turns a null versionName into the text "null"; if the lookup throws,
            // version stays "" and the label shows just "v".
            version = String.valueOf(getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            localVersion = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        LogUtil.getLogger().d(Constants.UPDATEURL);
        // Uses the Constants values left by an earlier updateViesion in this process. Example:
        // localVersion 5, Constants.VERSION 6 and a non-empty URL shows "发现新版本"; with VERSION 5 it
        // shows "v" plus versionName.
        if (Constants.UPDATEURL.length() > 0 && (localVersion < Constants.VERSION)) {
            updateVersion.setText("发现新版本");
        } else {
            updateVersion.setText("v" + version);
        }
        // With nothing saved, the default "正常推送模式" is shown; the saved text must match the menu
        // titles exactly, because the code compares it as a literal.
        pushInfo.setText(getCoreApplication().getPreferenceConfig().getString(
                "push_setting", "正常推送模式"));
        // Restores the hidden do-not-disturb state that the "关闭推送" menu branch sets, so the screen
        // matches the saved mode after a restart.
        if (pushInfo.getText().equals("关闭推送")) {
            unpushLayout.setEnabled(false);
            unpushInfo.setEnabled(false);
            pushWarn.setVisibility(View.GONE);
            unpushLayout.setVisibility(View.GONE);
        }
        // The label is set even when its row is hidden, so it is already correct if push is turned
        // back on.
        unpushInfo.setText(getCoreApplication().getPreferenceConfig().getString(
                "unpush_setting", "关闭"));
    }

    /**
     * Each row and its inner label get handlers for the same action, so a tap on either one works;
     * the row handlers anchor the popup at the label.
     */
    private void addListener() {
        // 个人信息
        introduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                startActivity(intent);
            }
        });
        // 版本更新
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateViesion();
            }
        });
        // Same action as the enclosing row, so a tap on the label itself also starts the check.
        updateVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateViesion();
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
        // 提示方式
        pushLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label, not the row, is passed as the anchor, so the menu opens at the label.
                showPopu(pushInfo);
            }
        });
        pushInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopu(v);
            }
        });
        // 防扰模式
        unpushLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnpushPopu(unpushInfo);
            }
        });
        unpushInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnpushPopu(v);
            }
        });
        updatePwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent updatePwdIntent = new Intent(getActivity(), UpdatePwdActivity.class);
                startActivity(updatePwdIntent);
            }
        });
        // 退出
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog();
            }
        });
    }

    /**
     * Chooses a branch by matching the title text of the clicked item against literals, so the
     * titles in menu_push_setting must equal these strings; an item that matches none does
     * nothing. The preferences and labels change only after the push service state has been set.
     */
    private void showPopu(View view) {
        PopupMenuCompat popupMenu = PopupMenuCompat.newInstance(getActivity(), view);
        popupMenu.inflate(R.menu.menu_push_setting);
        popupMenu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("正常推送模式")) {
                    // A stopped service is resumed and then checked again; if it is still stopped,
                    // only a failure toast is shown and the saved setting and the UI stay as they
                    // were.
                    if (JPushInterface.isPushStopped(getCoreApplication())) {
                        JPushInterface.resumePush(getCoreApplication());
                        if (JPushInterface.isPushStopped(getCoreApplication())) {
                            CustomToast.showToast(getCoreApplication(), "正常推送模式设置失败");
                        } else {
                            CustomToast.showToast(getCoreApplication(), "正常推送模式设置成功");
                            pushInfo.setText("正常推送模式");
                            getCoreApplication().getPreferenceConfig().setString(
                                    "push_setting", "正常推送模式");
                            getCoreApplication().getPreferenceConfig().setString(
                                    "push_setting_note", "开启后,全天24小时接收推送消息");
                            // Passes null days with hours 0 to 23, the full-day window that the
                            // saved note describes.
                            JPushInterface.setPushTime(getCoreApplication(), null, 0, 23);
                            unpushLayout.setEnabled(true);
                            unpushInfo.setEnabled(true);
                            pushWarn.setVisibility(View.VISIBLE);
                            unpushLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        CustomToast.showToast(getCoreApplication(), "正常推送模式设置成功");
                        pushInfo.setText("正常推送模式");
                        getCoreApplication().getPreferenceConfig().setString(
                                "push_setting", "正常推送模式");
                        getCoreApplication().getPreferenceConfig().setString(
                                "push_setting_note", "开启后,全天24小时接收推送消息");
                        JPushInterface.setPushTime(getCoreApplication(), null, 0, 23);
                        unpushLayout.setEnabled(true);
                        unpushInfo.setEnabled(true);
                        pushWarn.setVisibility(View.VISIBLE);
                        unpushLayout.setVisibility(View.VISIBLE);
                    }
                } else if (item.getTitle().equals("夜间防打扰模式")) {
                    // Push must be running for a time window to apply, so a stopped service is
                    // resumed first.
                    if (JPushInterface.isPushStopped(getCoreApplication())) {
                        JPushInterface.resumePush(getCoreApplication());
                    }
                    // Days 0 through 6 cover all seven days of the week, so the window below
                    // applies every day.
                    Set<Integer> days = new HashSet<Integer>();
                    days.add(1);
                    days.add(2);
                    days.add(3);
                    days.add(4);
                    days.add(5);
                    days.add(6);
                    days.add(0);
                    // Allows push from hour 8 to hour 23, the counterpart of the "23:00~8:00"
                    // blocked span in the saved note.
                    JPushInterface.setPushTime(getCoreApplication(), days, 8, 23);
                    CustomToast.showToast(getCoreApplication(), "夜间防打扰模式设置成功");
                    pushInfo.setText("夜间防打扰模式");
                    getCoreApplication().getPreferenceConfig().setString("push_setting",
                            "夜间防打扰模式");
                    getCoreApplication().getPreferenceConfig().setString(
                            "push_setting_note", "开启后,屏蔽23:00~8:00间的推送消息");
                    unpushLayout.setEnabled(true);
                    unpushInfo.setEnabled(true);
                    pushWarn.setVisibility(View.VISIBLE);
                    unpushLayout.setVisibility(View.VISIBLE);
                } else if (item.getTitle().equals("关闭推送")) {
                    // If push is already stopped, only the setting and the UI are recorded;
                    // otherwise stopPush is called and its effect is checked first.
                    if (JPushInterface.isPushStopped(getCoreApplication())) {
                        CustomToast.showToast(getCoreApplication(), "关闭推送成功");
                        pushInfo.setText("关闭推送");
                        getCoreApplication().getPreferenceConfig().setString(
                                "push_setting", "关闭推送");
                        getCoreApplication().getPreferenceConfig().setString(
                                "push_setting_note", "开启后,不接收任何推送消息");
                        // Disabling and hiding the do-not-disturb row here gives the same state
                        // that fillView rebuilds from the saved "关闭推送".
                        unpushLayout.setEnabled(false);
                        unpushInfo.setEnabled(false);
                        pushWarn.setVisibility(View.GONE);
                        unpushLayout.setVisibility(View.GONE);
                    } else {
                        JPushInterface.stopPush(getCoreApplication());
                        if (JPushInterface.isPushStopped(getCoreApplication())) {
                            CustomToast.showToast(getCoreApplication(), "关闭推送成功");
                            pushInfo.setText("关闭推送");
                            getCoreApplication().getPreferenceConfig().setString(
                                    "push_setting", "关闭推送");
                            getCoreApplication().getPreferenceConfig().setString(
                                    "push_setting_note", "开启后,不接收任何推送消息");
                            unpushLayout.setEnabled(false);
                            unpushInfo.setEnabled(false);
                            pushWarn.setVisibility(View.GONE);
                            unpushLayout.setVisibility(View.GONE);
                        } else {
                            CustomToast.showToast(getCoreApplication(), "关闭推送失败");
                        }
                    }

                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Handles the "关闭" and "开启" titles from menu_unpush_setting; only "unpush_setting" is written,
     * and "push_setting" and pushInfo are left alone.
     */
    private void showUnpushPopu(View view) {
        PopupMenuCompat popupMenu = PopupMenuCompat.newInstance(getActivity(), view);
        popupMenu.inflate(R.menu.menu_unpush_setting);
        popupMenu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("关闭")) {
                    // If push was stopped and resuming fails, nothing changes and no toast
                    // appears.
                    if (JPushInterface.isPushStopped(getCoreApplication())) {
                        JPushInterface.resumePush(getCoreApplication());
                        if (!JPushInterface.isPushStopped(getCoreApplication())) {
                            CustomToast.showToast(getCoreApplication(), "夜间防打扰模式关闭");
                            unpushInfo.setText("关闭");
                            // Off restores the full-day window of hours 0 to 23, the same one the
                            // normal push mode uses.
                            JPushInterface.setPushTime(getCoreApplication(), null, 0, 23);
                            getCoreApplication().getPreferenceConfig().setString(
                                    "unpush_setting", "关闭");
                        }
                    } else {
                        CustomToast.showToast(getCoreApplication(), "夜间防打扰模式关闭");
                        unpushInfo.setText("关闭");
                        JPushInterface.setPushTime(getCoreApplication(), null, 0, 23);
                        getCoreApplication().getPreferenceConfig().setString(
                                "unpush_setting", "关闭");
                    }
                } else if (item.getTitle().equals("开启")) {
                    if (JPushInterface.isPushStopped(getCoreApplication())) {
                        JPushInterface.resumePush(getCoreApplication());
                    }
                    // Days 0 through 6 again cover every day of the week.
                    Set<Integer> days = new HashSet<Integer>();
                    days.add(1);
                    days.add(2);
                    days.add(3);
                    days.add(4);
                    days.add(5);
                    days.add(6);
                    days.add(0);
                    // This window ends at hour 22, while the "夜间防打扰模式" item in showPopu uses 23.
                    JPushInterface.setPushTime(getCoreApplication(), days, 8, 22);
                    CustomToast.showToast(getCoreApplication(), "夜间防打扰模式开启");
                    unpushInfo.setText("开启");
                    getCoreApplication().getPreferenceConfig().setString("unpush_setting",
                            "开启");
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Forced or normal mode depends on localVersion >= Constants.MINVERSION. Example: localVersion
     * 3, MINVERSION 4 gives the "版本强制更新" title; back and outside taps can't close it, confirm
     * opens the URL but leaves the dialog open, and cancel exits the app. With localVersion 4 it
     * can be cancelled and both buttons close it.
     */
    public void updateDialog() {
        LogUtil.getLogger().d("currentVersion=" + localVersion);
        LogUtil.getLogger().d("minVersion=" + Constants.MINVERSION);
        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
        dialogBuilder.withTitle(
                localVersion >= Constants.MINVERSION ? "版本更新" : "版本强制更新")
                .withTextSize(18.0f)
                .withTitleColor("#ffffff")
                .withMessage(Constants.UPDATECONTENT)
                .isCancelableOnTouchOutside(
                        localVersion >= Constants.MINVERSION)
                .isCancelable(localVersion >= Constants.MINVERSION)
                .withDuration(700).withEffect(Effectstype.SlideBottom)
                .withButton1Text("确定").withButton2Text("取消")
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The browser is opened only for a non-empty URL; any exception from the
                        // launch, such as having no activity to handle ACTION_VIEW, is caught and
                        // the dialog stays as it is.
                        if (Constants.UPDATEURL.length() > 0) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(Constants.UPDATEURL);
                                intent.setData(content_url);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // In forced mode the dialog stays open after the URL is launched, so the
                        // user can't return to the app without updating.
                        if (localVersion >= Constants.MINVERSION) {
                            dialogBuilder.dismiss();
                        }
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning down a forced update exits the whole app before the dialog is
                        // dismissed.
                        if (localVersion < Constants.MINVERSION) {
                            getCoreApplication().getAppManager().AppExit(getCoreApplication(),
                                    true);
                        }
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * A cancelable confirmation; only the confirm button calls logout, and the dialog is dismissed
     * right after it.
     */
    public void logoutDialog() {
        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
        dialogBuilder.withTitle(null).withTitleColor("#ffffff")
                .withMessage("确定要退出当前账号吗?").withTextSize(18.0f)
                .isCancelableOnTouchOutside(true).isCancelable(true).withDuration(700)
                .withEffect(Effectstype.SlideBottom).withButton1Text("确定")
                .withButton2Text("取消")
                .setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                        dialogBuilder.dismiss();
                    }
                })
                .setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends an asynchronous request asking the server to drop this device's push registration id,
     * clears the tokens, exits, opens LoginActivity and clears the push alias. The local steps run
     * whatever the server answers; the callbacks only log the result.
     */
    private void logout() {
        String registId = JPushInterface.getRegistrationID(getCoreApplication());
        // With no saved address the default is "", so the request path begins with
        // "/User/delClient".
        String url = getCoreApplication().getPreferenceConfig().getString(
                "server_message_address",
                "");
        // The registration id is joined into the query string as it is, without encoding.
        MyHttpClient.get(getActivity(), url + "/User/delClient?clientId=" + registId,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.i("登出", "成功");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        Log.i("登出", "失败");
                    }
                });
        // The tokens are set to empty strings rather than removed, so code reading them later gets
        // "".
        getCoreApplication().getPreferenceConfig().setString("access_token", "");
        getCoreApplication().getPreferenceConfig().setString("refresh_token", "");
        getCoreApplication().getAppManager().AppExit(getCoreApplication(), true);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in the task,
        // so the login screen ends up on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // An empty alias with null tags clears the alias and leaves the tags as they are; the
        // result code is only printed.
        JPushInterface.setAliasAndTags(getActivity(), "", null, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                System.out.println("=======================================");
                System.out.println(code);
                System.out.println("========================================");
            }
        });
    }

    /**
     * Asks the server for the latest version, parses the JSON body with fastjson into
     * VersionEntity and copies its fields into static Constants, which fillView and updateDialog
     * also read. Example: server version 7 with a URL and an installed versionCode of 6 opens
     * updateDialog; an installed code of 7, or an empty URL, shows "已是最新版本".
     */
    public void updateViesion() {
        String url = getCoreApplication().getPreferenceConfig().getString(
                "server_message_address",
                "http://server.example");
        // The surrounding try only catches exceptions thrown while the request is being started;
        // results arrive later in the handler callbacks.
        try {
            MyHttpClient.getForException(getCoreApplication(), url + "/Version/Latest",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // On a null body the parse below throws, and the catch at the end
                                // ends the callback without showing anything.
                                LogUtil.getLogger().d(response == null ? "" : response.toString());
                                VersionEntity versionInfo = com.alibaba.fastjson.JSONObject.parseObject(
                                        response.toString(), VersionEntity.class);
                                if (versionInfo != null) {
                                    // Null URL and null content become "", so length() checks
                                    // elsewhere never see null.
                                    Constants.UPDATEURL = versionInfo.getVersionUrl() == null ? ""
                                            : versionInfo.getVersionUrl();
                                    Constants.UPDATECONTENT = versionInfo.getVersionInfo() == null ? ""
                                            : versionInfo.getVersionInfo();
                                    // MINVERSION and VERSION are stored before the comparison
                                    // because updateDialog reads them from Constants.
                                    Constants.MINVERSION = versionInfo.getMinVersion();
                                    Constants.VERSION = versionInfo.getVersion();
                                    // The installed versionCode is read again here, while
                                    // updateDialog compares against the localVersion field set in
                                    // fillView.
                                    int localVersion = 0;
                                    try {
                                        localVersion = getActivity().getPackageManager()
                                                .getPackageInfo(
                                                        getActivity().getPackageName(), 0).versionCode;
                                    } catch (PackageManager.NameNotFoundException e1) {
                                        e1.printStackTrace();
                                    }
                                    LogUtil.getLogger().d(Constants.UPDATEURL);
                                    LogUtil.getLogger().d(Constants.VERSION);
                                    LogUtil.getLogger().d(localVersion);
                                    // A version is offered only when a download URL exists and the
                                    // server version is strictly greater.
                                    if (Constants.UPDATEURL.length() > 0
                                            && (localVersion < Constants.VERSION)) {
                                        updateDialog();
                                    } else {
                                        CustomToast.showToast(getCoreApplication(), "已是最新版本");
                                    }
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            // Failures are only logged; the user gets no toast, so a failed check
                            // looks like no response.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            LogUtil.getLogger().d(errorResponse == null ? "" : errorResponse.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            // The plain-text failure case is passed to the base handler and
                            // nothing else is done.
                            super.onFailure(statusCode, headers, responseString, throwable);
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
