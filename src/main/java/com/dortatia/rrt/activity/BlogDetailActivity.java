/*
 * Loads one post from the message server and renders it once the reply arrives. onCreate binds the
 * views and reads blogId from the "datas" Bundle, initData requests /Blog/Detail and hands the
 * parsed CircleEntity to show, and show fills every view, building picture URLs from the file
 * server address. Of the Bundle, only blogId is read here. A failed request only shows a toast and
 * leaves the views as laid out.
 */
package com.dortatia.rrt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.CircleEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.widget.MyGridView;
import com.dortatia.rrt.widget.PhotoWallAdapter;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;

/**
 * One circle post in full, from /Blog/Detail: author, time, title, content, pictures (a tap shows them
 * full size), praise count and comments. Opened from the feed with the Bundle "datas" {blogId, name, bolgUid};
 * the feed reloads when it closes.
 */
public class BlogDetailActivity extends CommonActivity {
    /**
     * Bound once in onCreate; show writes them each time a detail reply arrives.
     */
    private ImageView blog_avatar;
    private TextView blog_name;
    private TextView blog_time;
    private TextView blog_title;
    private TextView blog_content;
    private MyGridView blog_pics;
    private TextView blog_praise;
    private LinearLayout blog_comments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_detail);
        findTitle();
        title.setText("日志详情");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        blog_avatar = (ImageView) findViewById(R.id.blog_avatar);
        blog_name = (TextView) findViewById(R.id.blog_name);
        blog_time = (TextView) findViewById(R.id.blog_time);
        blog_title = (TextView) findViewById(R.id.blog_title);
        blog_content = (TextView) findViewById(R.id.blog_content);
        blog_pics = (MyGridView) findViewById(R.id.blog_pics);
        blog_praise = (TextView) findViewById(R.id.blog_praise);
        blog_comments = (LinearLayout) findViewById(R.id.blog_comments);
        // Bundle.getInt gives 0 when blogId is absent, so the request then goes out as id=0.
        initData(getIntent().getBundleExtra("datas").getInt("blogId"));
    }

    private void initData(int blogId) {
        // The server address comes from preferences, which LoginActivity fills with defaults when
        // they are empty.
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/Blog/Detail?id=" + blogId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset and parsed into a
                // CircleEntity before show renders it.
                show(JSON.parseObject(new String(responseBody), CircleEntity.class));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomToast.showToast(BlogDetailActivity.this, "加载失败，请稍后重试！");
            }
        });
    }

    private void show(CircleEntity blog) {
        String fileUrl = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        CircleEntity.user user = blog.getUser();
        mImageLoader.displayImage(fileUrl + "/fs/PlatformAvatar/ao-z2-d" + user.getGender() + "/" + user.getId()
                + "?r=" + user.getAvatar(), blog_avatar, Options.roundOptions);
        blog_name.setText(user.getName());
        blog_time.setText(blog.getUt());
        showText(blog_title, blog.getT());
        showText(blog_content, blog.getC());
        final ArrayList<String> picUrl = new ArrayList<>();
        // Pictures are listed only when mtype is 2 and media is non-empty; media is a
        // comma-separated id list, so "a1,b2" gives two URLs ending /fs/RTAlbums/z0/a1 and
        // /fs/RTAlbums/z0/b2.
        if (blog.getMtype() == 2 && blog.getMedia() != null && blog.getMedia().length() > 0) {
            for (String picId : blog.getMedia().split(",")) {
                picUrl.add(fileUrl + "/fs/RTAlbums/z0/" + picId);
            }
        }
        // The adapter is set even for an empty list; in that case the grid is only hidden.
        blog_pics.setVisibility(picUrl.isEmpty() ? View.GONE : View.VISIBLE);
        blog_pics.setAdapter(new PhotoWallAdapter(this, 0, picUrl, blog_pics));
        blog_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> imageList = new ArrayList<>();
                for (String pic : picUrl) {
                    // The viewer gets every picture with the /z0 path segment removed and starts
                    // at the tapped position, so .../RTAlbums/z0/a1 becomes .../RTAlbums/a1.
                    imageList.add(pic.replaceAll("/z0", ""));
                }
                Intent intent = new Intent(BlogDetailActivity.this, PhotoShowActivity.class);
                intent.putExtra("imageList", imageList);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        blog_praise.setText(" " + blog.getPc() + " 人觉得很赞");
        // Old rows are cleared first so a repeated show does not stack comment rows; each comment
        // becomes a plain TextView reading "name: text".
        blog_comments.removeAllViews();
        if (blog.getComm() != null) {
            for (CircleEntity.Comm comm : blog.getComm()) {
                TextView row = new TextView(this);
                row.setText(comm.getCuser().getName() + ": " + comm.getC());
                blog_comments.addView(row);
            }
        }
        // Hidden when no comment was added, whether comm was null or empty.
        blog_comments.setVisibility(blog_comments.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text and hides the view when it is null or empty, so a post without a title takes
     * no space.
     */
    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
