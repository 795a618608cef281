/*
 * Shows a user's header from the opener's Bundle and pages through their posts. onCreate fills the
 * header, sets the pull-to-refresh list to pull from the end only and calls initData for the first
 * batch. Each pull-up sets start to the number of posts held and calls initData again, which
 * appends the reply to posts. posts is shared by the adapter, the item click handler and initData.
 * A tap opens BlogDetailActivity for that post.
 */
package com.dortatia.rrt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.CircleEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.widget.MyGridView;
import com.dortatia.rrt.widget.PhotoWallAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's page: avatar, name and organisation from the Bundle "datas" {name, orgname, imgId, gender, uid}, and
 * that user's posts from /Blog/List?uid, newest first. A pull up loads the next 20; a tap opens the post.
 */
public class OwnerPageActivity extends CommonActivity {
    private PullToRefreshListView owner_list;
    private TextView owner_null;
    /**
     * All posts loaded so far, in server order; the list is only appended to and never cleared.
     */
    private List<CircleEntity> posts = new ArrayList<>();
    private PostAdapter adapter;
    private String name;
    private String uid;
    /**
     * The offset sent as start: 0 for the first request, then the count already held, for example
     * 20 after one batch of 20.
     */
    private int start = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_page);
        findTitle();
        title.setText("个人主页");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle datas = getIntent().getBundleExtra("datas");
        name = datas.getString("name");
        uid = datas.getString("uid");
        String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        mImageLoader.displayImage(url + "/fs/PlatformAvatar/ao-z2-d" + datas.getString("gender") + "/" + uid + "?r="
                + datas.getString("imgId"), (ImageView) findViewById(R.id.owner_avatar), Options.roundOptions);
        ((TextView) findViewById(R.id.owner_name)).setText(name);
        ((TextView) findViewById(R.id.owner_org)).setText(datas.getString("orgname"));
        owner_null = (TextView) findViewById(R.id.owner_null);
        owner_list = (PullToRefreshListView) findViewById(R.id.owner_list);
        // PULL_FROM_END allows only pulling up at the bottom, which serves as load-more; there is
        // no pull-down reload.
        owner_list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        adapter = new PostAdapter(this);
        owner_list.setAdapter(adapter);
        owner_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offsetting by posts.size() asks for what follows the held posts; a failed load
                // leaves posts unchanged, so the next pull repeats the same offset.
                start = posts.size();
                initData();
            }
        });
        owner_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list's refresh header.
                CircleEntity post = posts.get(position - 1);
                Intent intent = new Intent(OwnerPageActivity.this, BlogDetailActivity.class);
                Bundle bundle = new Bundle();
                // The Bundle carries blogId, this page's name and the post author's id under the
                // key bolgUid; BlogDetailActivity reads only blogId.
                bundle.putInt("blogId", post.getId());
                bundle.putString("name", name);
                bundle.putInt("bolgUid", post.getUser().getId());
                intent.putExtra("datas", bundle);
                startActivity(intent);
            }
        });
        initData();
    }

    private void initData() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/Blog/List?uid=" + uid + "&start=" + start, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // onRefreshComplete runs in both callbacks so the pull indicator stops whether or
                // not the load works.
                owner_list.onRefreshComplete();
                // The reply is a JSON array of posts appended after those already shown; an empty
                // array adds nothing, and the empty label then depends on the total.
                posts.addAll(JSON.parseArray(new String(responseBody), CircleEntity.class));
                adapter.notifyDataSetChanged();
                // The empty label shows only when no post has been loaded at all.
                owner_null.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                owner_list.onRefreshComplete();
                CustomToast.showToast(OwnerPageActivity.this, "加载失败，请稍后重试！");
            }
        });
    }

    /**
     * One row per post: time, title, content, pictures, praise and comment counts.
     */
    private class PostAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Keeps an inflater from the activity; the rows read posts directly.
         */
        PostAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is rebound field by field, so every view in it is set on each call,
            // including hiding pictures the previous post had.
            if (view == null) {
                view = inflater.inflate(R.layout.owner_page_item, parent, false);
            }
            CircleEntity post = posts.get(position);
            ((TextView) view.findViewById(R.id.owner_item_time)).setText(post.getUt());
            showText((TextView) view.findViewById(R.id.owner_item_title), post.getT());
            showText((TextView) view.findViewById(R.id.owner_item_content), post.getC());
            List<String> picUrl = new ArrayList<>();
            // The same picture rule as the detail screen applies: mtype 2 with a non-empty
            // comma-separated media list; the file address is read only when pictures exist.
            if (post.getMtype() == 2 && post.getMedia() != null && post.getMedia().length() > 0) {
                String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
                for (String picId : post.getMedia().split(",")) {
                    picUrl.add(url + "/fs/RTAlbums/z0/" + picId);
                }
            }
            MyGridView pics = (MyGridView) view.findViewById(R.id.owner_item_pics);
            pics.setVisibility(picUrl.isEmpty() ? View.GONE : View.VISIBLE);
            // A new PhotoWallAdapter is created on every bind so the grid never shows the previous
            // post's pictures.
            pics.setAdapter(new PhotoWallAdapter(OwnerPageActivity.this, 0, picUrl, pics));
            ((TextView) view.findViewById(R.id.owner_item_count)).setText("赞 " + post.getPc() + "  评论 " + post.getCc());
            return view;
        }
    }

    /**
     * Null or empty text hides the view, so a missing title or content collapses in the row.
     */
    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
