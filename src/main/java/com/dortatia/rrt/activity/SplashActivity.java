/*
 * Fades in the splash image and, once the fade ends, asks the message server for the latest
 * version to decide where the app goes next. If the reply carries an update URL and a higher
 * version than the installed versionCode, updateDialog offers the update. Otherwise, and on
 * request failure or a parse exception, nextToDo waits one second and opens the home page if an
 * access token is stored, or login if not. Version data passes from checkVersion to updateDialog
 * through static Constants fields, and canIn lets onResume resume routing after the user returns
 * from the update link.
 */
package com.dortatia.rrt.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.basecore.widget.dialog.Effectstype;
import com.basecore.widget.dialog.NiftyDialogBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.VersionEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.Constants;
import com.dortatia.rrt.utils.LogUtil;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

import org.apache.http.Header;

public class SplashActivity extends CommonActivity {
	
	private ImageView splashImage;
	/**
	 * Installed versionCode as read by updateDialog; both dialog buttons compare it with
	 * Constants.MINVERSION to tell an optional update from a forced one.
	 */
	private int currentVersion = 0;
	/**
	 * Set only by the confirm button, and true only when the update is optional, so that coming
	 * back from the opened link continues routing instead of leaving the user on the splash
	 * screen.
	 */
	private boolean canIn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusBar(R.color.splash_titlebar);
		setContentView(R.layout.activity_splash);
		Platform.loadPlatformComponent(new AndroidPlatformComponent());
		assignViews();
		showAnimation();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On the first resume canIn is still false, so the first routing is driven by the
		// animation end instead.
		if(canIn){
			nextToDo();
		}
	}

	private void assignViews() {
		splashImage = (ImageView) findViewById(R.id.splash_image);
	}

	/**
	 * 检查是否是自动登录  是 --- 跳转首页 否 --- 跳转登录页
	 */
	private void nextToDo() {
		
		// Any non-empty stored token counts as logged in; the default "" sends the user to login.
		String accessToken = getCoreApplication().getPreferenceConfig().getString("access_token", "");
		if(accessToken.length()>0){
			//延迟1秒
			new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
	                // Broadcasts the stored user type under action "user_type", falling back to
	                // "4" when none is stored.
	                Intent intentApp = new Intent("user_type");
                    intentApp.putExtra("user_type", 
                    		getCoreApplication().getPreferenceConfig().getString("user_type", "4"));
                    sendBroadcast(intentApp);
	                Intent intent = new Intent(SplashActivity.this, HomePageActivity.class);
	                startActivity(intent);
		            finish();
	                // The alias uses the stored user id, which is "" when none was saved.
	                String userId=getCoreApplication().getPreferenceConfig().getString("userid", "");
	                setAlias(userId);
		        }
		    }, 1000);
			
		}else{
			//延迟1秒
			new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            Intent intent = new Intent(SplashActivity.this,
		                LoginActivity.class);
		            startActivity(intent);
		            finish();
		        }
		    }, 1000);
			
		}
		
	}
	

	private void showAnimation() {
		Animation animOut = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in);
		LinearInterpolator linOut = new LinearInterpolator();
		animOut.setInterpolator(linOut);
		splashImage.startAnimation(animOut);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The version check starts only after the fade-in has finished, so the splash
				// stays visible at least that long.
				checkVersion();
			}
		});
	}

	/**
     * 版本检查
     */
	public void checkVersion(){
		// The base address comes from preferences, with a fixed fallback when none is configured.
		String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "http://message.example");
		try {
			MyHttpClient.getForException(getCoreApplication(), url+"/Version/Latest", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
					    LogUtil.getLogger().d(response == null ? "" : response.toString());
						// A null response makes response.toString() throw inside this try, which
						// lands in the catch below and routes on.
						VersionEntity versionInfo = com.alibaba.fastjson.JSONObject.parseObject(response.toString(), VersionEntity.class);
						if(versionInfo != null){
							Constants.UPDATEURL = versionInfo.getVersionUrl() == null ? "" : versionInfo.getVersionUrl();
							Constants.UPDATECONTENT = versionInfo.getVersionInfo() == null ? "" : versionInfo.getVersionInfo();
							Constants.MINVERSION = versionInfo.getMinVersion();
							Constants.VERSION = versionInfo.getVersion();
							// Stays 0 if the package lookup fails, so any positive server version
							// then counts as newer.
							int localVersion = 0;
							try {
								localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							} catch (PackageManager.NameNotFoundException e1) {
								e1.printStackTrace();
							}
							LogUtil.getLogger().d(Constants.UPDATEURL);
							LogUtil.getLogger().d(Constants.VERSION);
							LogUtil.getLogger().d(localVersion);
							// Example: with a non-empty URL, installed 12 and server 13 shows the
							// dialog, while installed 13 routes on; an empty URL always routes on.
							if(Constants.UPDATEURL.length()>0 && localVersion < Constants.VERSION){
								updateDialog();
							}else{
								nextToDo();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						nextToDo();
					}
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, org.json.JSONObject errorResponse) {
					super.onFailure(statusCode, headers, e, errorResponse);
					LogUtil.getLogger().d(errorResponse == null ? "" : errorResponse.toString());
					nextToDo();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					nextToDo();
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
			nextToDo();
		}
	}
	
	public void updateDialog() {
		
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		LogUtil.getLogger().d("currentVersion="+currentVersion);
		LogUtil.getLogger().d("minVersion="+Constants.MINVERSION);
		final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
		// Example: installed 10 and minimum 11 gives the forced title; installed 11 gives the
		// plain one. The dialog cannot be cancelled, so one of the two buttons must be used.
		dialogBuilder
				.withTitle(currentVersion >= Constants.MINVERSION ? "版本更新" : "版本强制更新")
				.withTextSize(18)
				.withTitleColor("#ffffff")
				.withMessage(Constants.UPDATECONTENT)
				.isCancelableOnTouchOutside(false)
				.isCancelable(false)
				.withDuration(700)
				.withEffect(Effectstype.SlideBottom)
				.withButton1Text("确定")
				.withButton2Text("取消")
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the update URL with a VIEW intent. On a forced update the dialog
						// stays open and canIn stays false, so returning to the app shows the same
						// dialog again.
						if(Constants.UPDATEURL.length()>0){
							try {
								Intent intent = new Intent();        
						        intent.setAction("android.intent.action.VIEW");
						        Uri content_url = Uri.parse(Constants.UPDATEURL);
						        intent.setData(content_url);
						        startActivity(intent);
						        canIn = currentVersion >= Constants.MINVERSION;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(currentVersion >= Constants.MINVERSION){
							dialogBuilder.dismiss();
						}
					}
				}).setButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel on a forced update exits the app; on an optional one it continues
						// to home or login.
						if(currentVersion < Constants.MINVERSION){
							getCoreApplication().getAppManager().AppExit(getCoreApplication(), true);
						}else{
							nextToDo();
						}
						dialogBuilder.dismiss();
					}
				}).show();
	}
}
