/*
 * Pages a user's photo wall into a grid and opens the pictures full size. onCreate wires the grid
 * and asks for the first page. The scroll listener asks for another page whenever the last cell
 * comes into view, and loadPage guards those calls with the loading flag and the page counts taken
 * from each reply. photos is shared by the adapter, the click handler and loadPage, and picUrl
 * builds every picture URL from the stored file server address.
 */
package com.dortatia.rrt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.PhotoWallEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's photo wall (Bundle "datas" {userid}): from /Blog/PhotoWall, the first picture of each of their posts
 * with pictures and its date, in a grid. Scrolling to the end loads the next page; a tap shows the pictures
 * full size.
 */
public class PhotoWallActivity extends CommonActivity {
    /**
     * All cells loaded so far, across pages, in arrival order; the list is only appended to.
     */
    private List<PhotoWallEntity.PageData> photos = new ArrayList<>();
    private PhotoAdapter adapter;
    private TextView photo_wall_null;
    private String userid;
    /**
     * The last page the server reported as loaded; it is 0 before any reply, so the first request
     * asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * Starts at 1 so the first loadPage passes its guard; each reply replaces it.
     */
    private int totalPageCount = 1;
    /**
     * True while a request is out; onScroll fires many times per scroll, and this flag keeps it to
     * one request at a time.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);
        findTitle();
        title.setText("相册");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userid = getIntent().getBundleExtra("datas").getString("userid");
        photo_wall_null = (TextView) findViewById(R.id.photo_wall_null);
        GridView grid = (GridView) findViewById(R.id.photo_wall_grid);
        adapter = new PhotoAdapter(this);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> imageList = new ArrayList<>();
                for (PhotoWallEntity.PageData photo : photos) {
                    // The viewer gets every loaded picture, not just the tapped one, with the /z0
                    // segment dropped, so the position indexes the same list.
                    imageList.add(picUrl(photo).replaceAll("/z0", ""));
                }
                Intent intent = new Intent(PhotoWallActivity.this, PhotoShowActivity.class);
                intent.putExtra("imageList", imageList);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers when the last cell is visible: with first 0, 9 visible and 9 in total,
                // 0 + 9 >= 9 loads the next page; an empty grid never triggers.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage();
                }
            }
        });
        loadPage();
    }

    /** Loads the next page, unless one is loading or the last one is in. */
    private void loadPage() {
        // Stops once pageIndex reaches totalPageCount: after page 3 of 3, the next call returns at
        // once.
        if (loading || pageIndex >= totalPageCount) {
            return;
        }
        loading = true;
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/Blog/PhotoWall?userid=" + userid + "&pageIndex=" + (pageIndex + 1),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        PhotoWallEntity wall = JSON.parseObject(new String(responseBody), PhotoWallEntity.class);
                        // The server's own page numbers replace the local ones rather than being
                        // incremented, so the next request follows whatever page came back.
                        pageIndex = wall.getPageIndex();
                        totalPageCount = wall.getTotalPageCount();
                        if (wall.getPageData() != null) {
                            photos.addAll(wall.getPageData());
                        }
                        loading = false;
                        adapter.notifyDataSetChanged();
                        photo_wall_null.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // loading is cleared in both callbacks; on failure pageIndex is untouched,
                        // so the next scroll to the end retries the same page.
                        loading = false;
                        CustomToast.showToast(PhotoWallActivity.this, "加载失败，请稍后重试！");
                    }
                });
    }

    /**
     * Reads the file server address on each call; the grid shows the /z0 form of the URL.
     */
    private String picUrl(PhotoWallEntity.PageData photo) {
        return getCoreApplication().getPreferenceConfig().getString("server_file_address", "")
                + "/fs/RTAlbums/z0/" + photo.getPhotoId();
    }

    /**
     * One cell per post: its first picture and the post's date.
     */
    private class PhotoAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells are rebound: the image and the date are set on every call.
            if (view == null) {
                view = inflater.inflate(R.layout.photo_wall_item, parent, false);
            }
            mImageLoader.displayImage(picUrl(photos.get(position)), (ImageView) view.findViewById(R.id.photo_wall_pic),
                    Options.options);
            ((TextView) view.findViewById(R.id.photo_wall_date)).setText(photos.get(position).getUpdateTime());
            return view;
        }
    }
}
