/*
 * Shows a paged feed of posts in a pull-to-refresh list, loaded from the message server at offset
 * start, with a header row for the signed-in user at index 0 that is built from the OAuth server's
 * user detail. initDatas is the only loader. Pull-down, the "init_circle" broadcast and a return
 * from the post detail screen reset start to 0 before calling it, and pull-up adds 20 first.
 * ListViewAdapter binds the header and each post row, including praise toggling, pictures, file
 * links and a per-row comment list backed by ListViewAdapterForComm. A row's comment button stores
 * the target post in the comm* fields, and the shared input bar's send button posts the comment
 * and inserts it into that row's list.
 */
package com.dortatia.rrt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.util.bitmap.Options;
import com.basecore.widget.CustomToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.BlogDetailActivity;
import com.dortatia.rrt.activity.OwnerPageActivity;
import com.dortatia.rrt.activity.PhotoShowActivity;
import com.dortatia.rrt.activity.PhotoWallActivity;
import com.dortatia.rrt.entity.CircleEntity;
import com.dortatia.rrt.entity.UserInfoEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.LogUtil;
import com.dortatia.rrt.utils.Utility;
import com.dortatia.rrt.widget.MyGridView;
import com.dortatia.rrt.widget.PhotoWallAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleFragment extends CommonFragment {
    /**
     * The pull-to-refresh list that hosts the feed. Mode BOTH lets a pull-down reload the first
     * page and a pull-up fetch the next one.
     */
    private PullToRefreshListView circle_list;
    /**
     * Feed rows in display order. After a first page loads, index 0 is the header entity, which
     * fills only the top_* fields, and posts follow from index 1. Row positions from getView index
     * straight into this list in the praise and comment callbacks.
     */
    private List<CircleEntity> datasList_c = new ArrayList<>();
    ListViewAdapter adapter;
    /**
     * Picture-grid adapter of the most recently bound picture post; each bind of such a row
     * replaces it.
     */
    PhotoWallAdapter adapterForPic;
    /**
     * Offset sent as the start query parameter. It is 0 for the first page and grows by 20 on each
     * pull-up.
     */
    private int start = 0;
    /**
     * Signed-in user's detail, set only when the header fetch succeeds; the header buttons and the
     * author page click read it.
     */
    private UserInfoEntity entity;
    /**
     * Empty-state view, shown only when a first page comes back with no posts.
     */
    LinearLayout circle_null;
    /**
     * Comment adapters keyed by feed row position. getView fills it for every bound row, including
     * rows with no comments.
     */
    Map<Integer, ListViewAdapterForComm> adapterComms = new HashMap<>();
    /**
     * Comment ListViews keyed by row position, so the send-comment callback can resize the right
     * one after adding a comment.
     */
    Map<Integer, ListView> comm_lists = new HashMap<>();
    private InputMethodManager imm;
    /**
     * Shared comment input bar. It stays hidden until a row's comment button is tapped and is
     * hidden again on any scroll-state change or after a comment is sent.
     */
    LinearLayout message_list_input_layout;
    private EditText circle_comm_text;
    Button message_send;
    /**
     * Signed-in user id read from the "userid" preference, default "". It becomes the author id of
     * a locally added comment and is passed to the photo wall.
     */
    String userId;
    /**
     * Id of the post being commented on, set by the comment button and sent as the id parameter.
     */
    private int commCircleId;
    /**
     * Row position of that post in datasList_c, set with commCircleId.
     */
    private int commPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_circle_list, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        userId = getCoreApplication().getPreferenceConfig().getString("userid", "");
        circle_list = (PullToRefreshListView) rootView.findViewById(R.id.circle_list);
        circle_list.setMode(PullToRefreshBase.Mode.BOTH);
        message_list_input_layout = (LinearLayout) rootView.findViewById(R.id.message_list_input_layout);
        message_list_input_layout.setVisibility(View.GONE);
        message_send = (Button) rootView.findViewById(R.id.message_send);
        circle_comm_text = (EditText) rootView.findViewById(R.id.circle_comm_text);
        circle_null = (LinearLayout) rootView.findViewById(R.id.circle_null);
        // The first load uses whatever offset start holds when the view is created, which is 0 for
        // a new fragment.
        initDatas();
        // Listeners are attached after the views are found, since each listener refers to those
        // view fields.
        addListener();
        // The "init_circle" broadcast reloads the first page through RefreshCircleReceiver. It is
        // registered each time the view is created and unregistered when the view is destroyed.
        getActivity().registerReceiver(rmr, new IntentFilter("init_circle"));
        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the same rmr instance that onCreateView registered, so each view's create
        // and destroy form one pair.
        getActivity().unregisterReceiver(rmr);
    }

    /**
     * Wires the input watcher, the scroll hiding, the two pull directions and the send button. It
     * is called once per created view.
     */
    private void addListener() {
        circle_comm_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only for text with at least one non-whitespace
                // character. For example "  " trims to length 0 and leaves it disabled with the
                // normal background.
                if (s != null && s.toString().trim().length() > 0) {
                    message_send.setBackgroundResource(R.drawable.message_send_button_bg);
                    message_send.setTextColor(getResources().getColor(R.color.message_send_abled_color));
                    message_send.setEnabled(true);
                } else {
                    message_send.setBackgroundResource(R.drawable.message_input_normal);
                    message_send.setTextColor(getResources().getColor(R.color.black_alpha));
                    message_send.setEnabled(false);
                }
            }
        });
        circle_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll-state change, including the start of a drag, closes the comment bar
                // and the soft keyboard.
                message_list_input_layout.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getCoreApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        circle_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {


            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // HeaderRefreshTask waits in the background, then resets start to 0 and reloads
                // the first page on the main thread.
                new HeaderRefreshTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // FooterRefreshTask waits, then adds 20 to start and loads the next page.
                new FooterRefreshTask().execute();
            }
        });
        message_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is captured as final so the success callback stores exactly what was
                // sent. It is sent untrimmed; only the emptiness check trims it.
                final String text = circle_comm_text.getText().toString();
                if (!"".equals(text.trim())) {
                    RequestParams params = new RequestParams();
                    // The id is read when the request is built. The success callback reads
                    // commPosition and commCircleId again when the response arrives.
                    params.put("id", commCircleId);
                    params.put("content", text);
                    String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
                    // Sent as a GET with the params as query values, against the
                    // "server_message_address" preference.
                    MyHttpClient.get(getCoreApplication(), url + "/Blog/SendComment", params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            //关闭弹出框
                            hideProgress();
                            String result1 = new String(bytes);
                            // Builds the comment locally instead of reading the response. Its
                            // author fields come from the comm* values captured by the comment
                            // button. Integer.valueOf(userId) needs the "userid" preference to
                            // hold a decimal integer.
                            CircleEntity.Comm comm = new CircleEntity.Comm();
                            comm.setC(text);
                            comm.setCid(commCircleId);
                            comm.setCtime("刚刚");
                            CircleEntity.Comm.Cuser cuser = new CircleEntity.Comm.Cuser();
                            cuser.setAvatar(commAvatar);
                            cuser.setGender(commGender);
                            cuser.setId(Integer.valueOf(userId));
                            cuser.setName(commName);
                            cuser.setRname(commRname);
                            comm.setCuser(cuser);
                            // The new comment goes in at index 0 so it appears first. It carries
                            // the local placeholder time from above until the list is reloaded
                            // from the server. A post without a comment list gets one, and the feed
                            // is redrawn so a comment section hidden while empty shows.
                            if (datasList_c.get(commPosition).getComm() == null) {
                                datasList_c.get(commPosition).setComm(new ArrayList<CircleEntity.Comm>());
                            }
                            datasList_c.get(commPosition).getComm().add(0, comm);
                            // Refreshes the comment adapter stored for that row, then re-measures
                            // its ListView. The list sits inside a feed row, so its height must be
                            // set explicitly to show the new item.
                            adapterComms.get(commPosition).refreshAdapter(datasList_c.get(commPosition).getComm());
                            Utility.setListViewHeightBasedOnChildren(comm_lists.get(commPosition));
                            adapter.notifyDataSetChanged();
                            // Clearing the field triggers afterTextChanged, which disables the
                            // send button again.
                            circle_comm_text.setText("");
                            message_list_input_layout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            //关闭弹出框
                            hideProgress();
                            // On failure the typed text and the open input bar are kept, so the
                            // same comment can be sent again.
                            CustomToast.showToast(getCoreApplication(), "评论失败请稍后重试！");
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads one page from /Blog/List at offset start and parses the body with fastjson as a list
     * of CircleEntity. A first page (start 0) replaces datasList_c and then fetches the user
     * detail for the header. A later page is appended to the current list and the existing adapter
     * is refreshed.
     */
    private void initDatas() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/Blog/List?start=" + start, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The pull indicator is completed first, so it stops even when the page turns out
                // empty and the method returns early.
                circle_list.onRefreshComplete();
                String result = new String(bytes);
                // Carriage returns and line feeds are removed from the body before fastjson parses
                // it.
                String dtStr = new String(bytes).replaceAll("\n", "").replaceAll("\r", "");
                List<CircleEntity> _tempList = JSON.parseArray(dtStr, CircleEntity.class);
                // A fresh load starts a new list, so the shown adapter keeps its old one until
                // initListView builds the next adapter. An empty first page empties the shown
                // adapter, disables both pull directions (a later non-empty one enables them again),
                // shows the empty view and returns before the header is fetched.
                if (start == 0) {
                    datasList_c = new ArrayList<>();
                    if (_tempList == null || _tempList.size() <= 0) {
                        if (adapter != null) {
                            adapter.refreshAdapter(datasList_c);
                        }
                        circle_list.setMode(PullToRefreshBase.Mode.DISABLED);
                        circle_null.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        circle_list.setMode(PullToRefreshBase.Mode.BOTH);
                        circle_null.setVisibility(View.GONE);
                    }
                }
                // Posts whose author name is null or empty are dropped. For example a page of 20
                // with 2 nameless authors adds 18 rows. start still advances by 20 per page,
                // counting server items rather than kept rows.
                for (int i = 0; i < _tempList.size(); i++) {
                    if (_tempList.get(i).getUser().getName() != null && !"".equals(_tempList.get(i).getUser().getName())) {
                        datasList_c.add(_tempList.get(i));
                    }
                }
                // Only the first page (start == 0) fetches user details and builds a new adapter.
                // Later pages refresh the adapter of the last complete first load; until one has
                // completed there is none, and a pull-down loads the first page again.
                if (start == 0) {
                    // The header data comes from "/users/detail" on the "server_oauth_address"
                    // preference. JsonHttpResponseHandler hands the body over already parsed as a
                    // JSONObject.
                    String url = getCoreApplication().getPreferenceConfig().getString("server_oauth_address", "");
                    MyHttpClient.get(getCoreApplication(), url + "/users/detail", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            LogUtil.getLogger().d(response.toString());
                            // The response is parsed again with fastjson into UserInfoEntity and
                            // kept in entity for the header buttons and author pages.
                            entity = com.alibaba.fastjson.JSONObject.parseObject(response.toString(), UserInfoEntity.class);
                            // The header entity carries only top_* fields, which getView reads at
                            // position 0. Integer.valueOf requires the user id and gender code to
                            // be decimal strings.
                            CircleEntity circleEntity = new CircleEntity();
                            circleEntity.setTop_name(entity.getName());
                            circleEntity.setTop_scname(entity.getOrg().getOrgName());
                            circleEntity.setTop_userid(Integer.valueOf(entity.getUserId()));
                            circleEntity.setTop_gendercode(Integer.valueOf(entity.getGenderCode()));
                            circleEntity.setTop_photourl(entity.getPhotoUrl());
                            // Inserted after the posts were added, so it shifts every post up by
                            // one and posts start at position 1.
                            datasList_c.add(0, circleEntity);
                            // A new adapter is built on every completed first load and replaces
                            // the previous one.
                            initListView();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // When the detail fetch fails, no header is added and no new adapter
                            // is set, so the list keeps the adapter it had.
                            Log.i("test", String.valueOf(statusCode));

                        }
                    });
                } else if (adapter != null) {
                    // Refreshes the adapter with datasList_c, which now holds the appended page.
                    adapter.refreshAdapter(datasList_c);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed page load only logs the status code. datasList_c and start keep their
                // current values.
                Log.i("failure", String.valueOf(statusCode));
            }
        });
    }

    /**
     * Called after the header has been inserted, so the list holds at least that row. The adapter
     * wraps datasList_c itself rather than a copy, so later changes show after
     * notifyDataSetChanged.
     */
    private void initListView() {
        if (datasList_c != null && datasList_c.size() > 0) {
            adapter = new ListViewAdapter(datasList_c);
            circle_list.setAdapter(adapter);
        } else {
            Log.i("m", "暂时没有数据！");
        }
    }

    /**
     * Request code 9 is the one used when a post row opens BlogDetailActivity. Any return with
     * that code reloads the first page, whatever the resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9:
                start = 0;
                initDatas();
                break;
            default:
                break;
        }
    }

    /**
     * Binds both row kinds with one layout. Position 0 shows the header section, and every other
     * position shows the post section with its author, text, media, tags, praise and comments.
     */
    public class ListViewAdapter extends BaseAdapter {
        List<CircleEntity> datas;
        private LayoutInflater mInflater = null;

        public ListViewAdapter(List<CircleEntity> datasList) {
            mInflater = LayoutInflater.from(getContext());
            datas = datasList;
        }

        /**
         * Replaces the list reference and redraws. Callers pass datasList_c, so the adapter and
         * the fragment stay on the same list.
         */
        public void refreshAdapter(List<CircleEntity> msgList) {
            datas = msgList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, not post ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MyViewForCicle holder;
            // View-holder pattern: an inflated row's views are looked up once and kept in its tag,
            // and a recycled row reuses them.
            if (convertView == null) {
                holder = new MyViewForCicle();
                convertView = mInflater.inflate(R.layout.circle_list_iteam, parent, false);

                holder.cricle_top_item = (LinearLayout) convertView.findViewById(R.id.cricle_top_item);
                holder.circle_tx_view = (ImageView) convertView.findViewById(R.id.circle_tx_top_view);
                holder.top_name = (TextView) convertView.findViewById(R.id.top_name);
                holder.top_s = (TextView) convertView.findViewById(R.id.top_s);
                holder.circle_zy_button = (LinearLayout) convertView.findViewById(R.id.circle_zy_button);
                holder.circle_xc_button = (LinearLayout) convertView.findViewById(R.id.circle_xc_button);
                holder.circle_title_view = (RelativeLayout) convertView.findViewById(R.id.circle_title_view);
                holder.circle_button_view = (LinearLayout) convertView.findViewById(R.id.circle_button_view);
                holder.circle_tx_view_cirle = (ImageView) convertView.findViewById(R.id.circle_tx_view);
                holder.fb_name = (TextView) convertView.findViewById(R.id.fb_name);
                holder.fb_rq = (TextView) convertView.findViewById(R.id.fb_rq);
                holder.circle_fb_bt_view = (LinearLayout) convertView.findViewById(R.id.circle_fb_bt_view);
                holder.fb_bt = (TextView) convertView.findViewById(R.id.fb_bt);
                holder.circle_nr_view = (LinearLayout) convertView.findViewById(R.id.circle_nr_view);
                holder.fb_nr = (TextView) convertView.findViewById(R.id.fb_nr);
                holder.circle_fb_tp_view = (LinearLayout) convertView.findViewById(R.id.circle_fb_tp_view);
                holder.fb_tp = (MyGridView) convertView.findViewById(R.id.fb_tp);
                holder.circle_fj_view = (RelativeLayout) convertView.findViewById(R.id.circle_fj_view);
                holder.circle_fj_title = (TextView) convertView.findViewById(R.id.circle_fj_title);
                holder.circle_fj_pic = (ImageView) convertView.findViewById(R.id.circle_fj_pic);
                holder.circle_fj_info = (TextView) convertView.findViewById(R.id.circle_fj_info);
                holder.fb_bq = (TextView) convertView.findViewById(R.id.fb_bq);
                holder.circle_z_pic = (ImageButton) convertView.findViewById(R.id.circle_z_pic);
                holder.circle_z_view = (TextView) convertView.findViewById(R.id.circle_z_view);
                holder.circle_comm_list_view = (LinearLayout) convertView.findViewById(R.id.circle_comm_list_view);
                holder.circle_comm_view = (ListView) convertView.findViewById(R.id.circle_comm_view);
                holder.circle_z_button_view = (LinearLayout) convertView.findViewById(R.id.circle_z_button_view);
                holder.circle_comm_botton = (ImageButton) convertView.findViewById(R.id.circle_comm_botton);
                convertView.setTag(holder);
            } else {
                holder = (MyViewForCicle) convertView.getTag();
            }

            // Position 0 is always treated as the header. Its post section is hidden and its top
            // section is filled from the top_* fields.
            if (position == 0) {
                holder.circle_button_view.setVisibility(View.GONE);
                holder.cricle_top_item.setVisibility(View.VISIBLE);
                // getUrl builds the avatar address from the gender code, the user id and the photo
                // id.
                mImageLoader.displayImage(getUrl(datas.get(position).getTop_gendercode(), datas.get(position).getTop_userid(), datas.get(position).getTop_photourl()), holder.circle_tx_view, Options.roundOptions);
                holder.top_name.setText(datas.get(position).getTop_name());
                holder.top_s.setText(datas.get(position).getTop_scname());
                // The header buttons' listeners are set again on every bind of this row.
                addListenerForTop(holder.circle_zy_button, holder.circle_xc_button);
            } else {
                holder.circle_button_view.setVisibility(View.VISIBLE);
                holder.cricle_top_item.setVisibility(View.GONE);
                // Post author's avatar, built by the same getUrl as the header avatar.
                mImageLoader.displayImage(getUrl(datas.get(position).getUser().getGender(), datas.get(position).getUser().getId(), datas.get(position).getUser().getAvatar()), holder.circle_tx_view_cirle, Options.roundOptions);
                holder.fb_name.setText(datas.get(position).getUser().getName());
                holder.fb_rq.setText(datas.get(position).getUt());
                if (datas.get(position).getT() != null && !"".equals(datas.get(position).getT())) {
                    holder.circle_fb_bt_view.setVisibility(View.VISIBLE);
                    holder.fb_bt.setText(datas.get(position).getT());
                } else {
                    holder.circle_fb_bt_view.setVisibility(View.GONE);
                }
                if (datas.get(position).getC() != null && !"".equals(datas.get(position).getC())) {
                    holder.fb_nr.setVisibility(View.VISIBLE);
                    // Content longer than 65 characters is cut to its first 65 UTF-16 units with
                    // "..." added. For example a 100-character text shows 65 characters plus
                    // "...".
                    holder.fb_nr.setText(datas.get(position).getC().length() > 65 ? datas.get(position).getC().substring(0, 65) + "..." : datas.get(position).getC());
                } else {
                    holder.fb_nr.setVisibility(View.GONE);
                }
                // mtype 2 shows a picture grid built from comma-separated ids. 6 shows the first
                // entry of a JSON file array. Any other value (1 is text) hides both media panels.
                int mtype = (datas.get(position).getMtype());
                if (2 != mtype && 6 != mtype) {
                    holder.circle_fb_tp_view.setVisibility(View.GONE);
                    holder.circle_fj_view.setVisibility(View.GONE);
                } else if (2 == mtype) {
                    holder.circle_fj_view.setVisibility(View.GONE);
                    holder.circle_fb_tp_view.setVisibility(View.VISIBLE);
                    // Media is a comma-separated id list. For example "a,b" yields two URLs under
                    // "/fs/RTAlbums/z0/" on the file server.
                    String[] picId = datas.get(position).getMedia().split(",");
                    final List<String> picUrl = new ArrayList<>();
                    String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
                    for (int i = 0; i < picId.length; i++) {
                        picUrl.add(url + "/fs/RTAlbums/z0/" + picId[i]);
                    }
                    // A new grid adapter is built on each bind. The grid's own view is passed in
                    // along with the URLs.
                    adapterForPic = new PhotoWallAdapter(getContext(), 0, picUrl, holder.fb_tp);
                    holder.fb_tp.setAdapter(adapterForPic);
                    holder.fb_tp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(getActivity(), PhotoShowActivity.class);
                            List<String> _tempList = new ArrayList<>();
                            for (int i = 0; i < picUrl.size(); i++) {
                                // replaceAll treats "/z0" as a regex and strips every occurrence.
                                // For example ".../RTAlbums/z0/a" becomes ".../RTAlbums/a" before
                                // the list is passed to PhotoShowActivity.
                                _tempList.add(picUrl.get(i).replaceAll("/z0", ""));
                            }
                            intent.putExtra("imageList", (Serializable) _tempList);
                            intent.putExtra("position", position);
                            startActivity(intent);
                        }
                    });
                } else if (6 == mtype) {
                    holder.circle_fj_view.setVisibility(View.VISIBLE);
                    holder.circle_fb_tp_view.setVisibility(View.GONE);
                    // Media is parsed as a JSON array of objects, and only the first is used: "t"
                    // is the file name, "s" the size and "id" the file id.
                    final List<com.alibaba.fastjson.JSONObject> media = JSON.parseArray(datas.get(position).getMedia(), com.alibaba.fastjson.JSONObject.class);
                    holder.circle_fj_title.setText(media.get(0).getString("t"));
                    // The format is the file name from its last '.' onward, e.g. "report.pdf"
                    // gives ".pdf". A name without a '.' gives an empty format.
                    holder.circle_fj_info.setText("更新时间：" + datas.get(position).getUt() + " 大小：" + media.get(0).getInteger("s") + "  格式：" + (media.get(0).getString("t").lastIndexOf(".") < 0 ? "" : media.get(0).getString("t").substring(media.get(0).getString("t").lastIndexOf("."), media.get(0).getString("t").length())));

                    holder.circle_fj_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Opens the file's download URL with ACTION_VIEW, so another app that
                            // handles the URI shows it.
                            Uri content_url = Uri.parse(url + "/fs/rtfiles/" + media.get(0).get("id") + "?dl=true&convertType=mp3");
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                    });
                }
                // Tags are joined as "#tag " each. For example ["a","b"] gives "#a #b ", and no
                // tags give an empty label.
                String tags = "";
                if (datas.get(position).getTags() != null && datas.get(position).getTags().size() > 0) {
                    for (int i = 0; i < datas.get(position).getTags().size(); i++) {
                        tags += "#" + datas.get(position).getTags().get(i) + " ";
                    }
                }
                holder.fb_bq.setText(tags);
                // A non-zero pid selects drawable foo, and zero selects fop. Recycled rows are
                // always reset to one of the two.
                if (datas.get(position).getPid() != 0) {
                    holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.foo));
                } else {
                    holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.fop));
                }
                // The praise count text is rebuilt from pc on every bind.
                holder.circle_z_view.setText(" " + datas.get(position).getPc() + " 人觉得很赞");
                holder.circle_z_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles praise. The icon flips immediately and flips back on failure; the
                        // pid and count change only on success. For example, count 4 becomes 5 on
                        // Praise and 3 on DelPraise.
                        if (datas.get(position).getPid() == 0) {
                            holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.foo));
                            String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
                            MyHttpClient.get(getCoreApplication(), url + "/Blog/Praise?id=" + datas.get(position).getId(), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // A successful Praise stores 1 as the local pid rather than a
                                    // value from the response. A following DelPraise therefore
                                    // sends pid=1 until the list is reloaded.
                                    datasList_c.get(position).setPid(1);
                                    datasList_c.get(position).setPc(datasList_c.get(position).getPc() + 1);
                                    holder.circle_z_view.setText(" " + datasList_c.get(position).getPc() + " 人觉得很赞");
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    //关闭弹出框
                                    hideProgress();
                                    holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.fop));
                                }
                            });
                        } else {
                            holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.fop));
                            String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
                            // DelPraise sends both the post id and the stored pid. Its handler
                            // expects a JSON response, and any other body goes to onFailure.
                            MyHttpClient.get(getCoreApplication(), url + "/Blog/DelPraise?id=" + datas.get(position).getId() + "&pid=" + datas.get(position).getPid(), new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    LogUtil.getLogger().d(response.toString());
                                    datasList_c.get(position).setPid(0);
                                    datasList_c.get(position).setPc(datasList_c.get(position).getPc() - 1);
                                    holder.circle_z_view.setText(" " + datasList_c.get(position).getPc() + " 人觉得很赞");
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Log.i("test", String.valueOf(statusCode));
                                    holder.circle_z_pic.setImageDrawable(getResources().getDrawable(R.drawable.foo));
                                }
                            });
                        }
                    }

                });
                holder.circle_comm_botton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Captures which post the next send applies to. Avatar, gender and rname
                        // are read from this post's author, while the name is the header row's top
                        // name, the signed-in user's name.
                        commPosition = position;
                        commCircleId = datas.get(position).getId();
                        commAvatar = datas.get(position).getUser().getAvatar();
                        commGender = datas.get(position).getUser().getGender();
                        commName = datas.get(0).getTop_name();
                        commRname = datas.get(position).getUser().getRname();
                        // Shows the bar, gives the field focus and asks the input method to open
                        // the keyboard for it.
                        message_list_input_layout.setVisibility(View.VISIBLE);
                        circle_comm_text.setFocusable(true);
                        circle_comm_text.setFocusableInTouchMode(true);
                        circle_comm_text.requestFocus();
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) circle_comm_text.getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(circle_comm_text, 0);
                    }

                });
                holder.circle_title_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OwnerPageActivity.class);
                        Bundle bundle = new Bundle();
                        // Name, photo, gender and uid come from this post's author; the org (the
                        // school of the circle) from the signed-in user's detail.
                        bundle.putString("name", datas.get(position).getUser().getName());
                        // entity must already be set by a completed header fetch before this
                        // click.
                        bundle.putString("orgname", entity.getOrg().getOrgName());
                        bundle.putString("imgId", datas.get(position).getUser().getAvatar());
                        bundle.putString("gender", String.valueOf(datas.get(position).getUser().getGender()));
                        bundle.putString("uid", String.valueOf(datas.get(position).getUser().getId()));
                        intent.putExtra("datas", bundle);
                        startActivity(intent);
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the post detail for result with request code 9, so returning
                        // reloads the first page. It passes the header's name and the post
                        // author's id alongside the post id.
                        blogPosition = position;
                        Intent intent = new Intent(getActivity(), BlogDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("blogId", datasList_c.get(position).getId());
                        bundle.putString("name", datas.get(0).getTop_name());
                        bundle.putInt("bolgUid", datasList_c.get(position).getUser().getId());
                        intent.putExtra("datas", bundle);
                        startActivityForResult(intent, 9);
                    }
                });
            }
            // The comment part runs for the header row too. The header entity sets no comments, so
            // that row's comment section is hidden.
            datasList_comm = datas.get(position).getComm();
            ListViewAdapterForComm adapterComm;
            if (datasList_comm != null && datasList_comm.size() > 0) {
                holder.circle_comm_list_view.setVisibility(View.VISIBLE);
                adapterComm = new ListViewAdapterForComm(datasList_comm);
                holder.circle_comm_view.setAdapter(adapterComm);
                //设置评论列表高度
                Utility.setListViewHeightBasedOnChildren(holder.circle_comm_view);
                // adapterComms and comm_lists are keyed by row position. A send-comment success
                // reads them back with commPosition; get(position) returns what the latest bind of
                // that row put. The comment ListView's height is set from its children after each
                // change.
                adapterComms.put(position, adapterComm);
                comm_lists.put(position, holder.circle_comm_view);
            } else {
                holder.circle_comm_list_view.setVisibility(View.GONE);
                // A row without comments still gets an adapter, with a possibly null list, stored
                // but not attached. Send-comment success gives it a list through refreshAdapter
                // before the feed is redrawn.
                adapterComm = new ListViewAdapterForComm(datasList_comm);
                adapterComms.put(position, adapterComm);
                comm_lists.put(position, holder.circle_comm_view);
            }
            return convertView;
        }

        /**
         * The profile button opens OwnerPageActivity with the signed-in user's details. The album
         * button opens PhotoWallActivity with the stored userId.
         */
        private void addListenerForTop(LinearLayout circle_zy_button, LinearLayout circle_xc_button) {
            circle_zy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OwnerPageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", entity.getName());
                    bundle.putString("orgname", entity.getOrg().getOrgName());
                    bundle.putString("imgId", entity.getPhotoUrl());
                    bundle.putString("gender", entity.getGenderCode());
                    bundle.putString("uid", entity.getUserId());
                    intent.putExtra("datas", bundle);
                    startActivity(intent);
                }
            });
            circle_xc_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PhotoWallActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", userId);
                    intent.putExtra("datas", bundle);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds one feed row's views, found once per inflated row in getView and reused while the row
     * is recycled.
     */
    public static class MyViewForCicle {
        private LinearLayout cricle_top_item;
        private ImageView circle_tx_view;
        private TextView top_name;
        private TextView top_s;
        private LinearLayout circle_zy_button;
        private LinearLayout circle_xc_button;
        private LinearLayout circle_button_view;
        private RelativeLayout circle_title_view;
        private ImageView circle_tx_view_cirle;

        private TextView fb_name;
        private TextView fb_rq;
        private LinearLayout circle_fb_bt_view;
        private TextView fb_bt;
        private LinearLayout circle_nr_view;
        private TextView fb_nr;
        private LinearLayout circle_fb_tp_view;
        private MyGridView fb_tp;
        private RelativeLayout circle_fj_view;
        private TextView circle_fj_title;
        private ImageView circle_fj_pic;
        private TextView circle_fj_info;
        private TextView fb_bq;
        private ImageButton circle_z_pic;
        private TextView circle_z_view;
        private LinearLayout circle_comm_list_view;
        private ListView circle_comm_view;
        private LinearLayout circle_z_button_view;
        private ImageButton circle_comm_botton;

    }

    /**
     * Runs the pull-up load. The sleep runs off the main thread, and onPostExecute runs on it, so
     * start and initDatas are touched only on the main thread.
     */
    private class FooterRefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // The offset moves before the request, so successive pulls give 0, 20, 40 and so on.
            start = start + 20;
            initDatas();
        }

    }

    private class HeaderRefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // Simulates a background job.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // Resetting to 0 makes initDatas replace the list, rebuild the header and build a new
            // adapter.
            start = 0;
            initDatas();
        }

    }

    /**
     * Builds an avatar URL on the "server_file_address" preference. For example gender 1, userid
     * 42 and tpid "x" give base + "/fs/PlatformAvatar/ao-z2-d1/42?r=x".
     */
    public String getUrl(int gender, int userid, String tpid) {
        String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        return url + "/fs/PlatformAvatar/ao-z2-d" + gender + "/" + userid + "?r=" + tpid;
    }

    /**
     * Lists one post's comments in list order, and comments sent from this screen are inserted at
     * index 0. getCount dereferences datas, so the adapter must hold a non-null list before it is
     * attached to a view.
     */
    public class ListViewAdapterForComm extends BaseAdapter {

        List<CircleEntity.Comm> datas;
        private LayoutInflater mInflater = null;

        public ListViewAdapterForComm(List<CircleEntity.Comm> mlistInfo) {
            datas = mlistInfo;
            mInflater = LayoutInflater.from(getContext());
        }

        /**
         * Swaps in the given list and redraws. The send-comment callback passes the post's own
         * comment list, which it has just added to.
         */
        public void refreshAdapter(List<CircleEntity.Comm> msgList) {
            datas = msgList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewForComm holder = null;
            if (convertView == null) {
                holder = new MyViewForComm();
                convertView = mInflater.inflate(R.layout.cirle_list_comm_iteamforcircle, parent, false);
                holder.circle_comm_name = (TextView) convertView.findViewById(R.id.circle_comm_name);
                holder.circle_comm_nr = (TextView) convertView.findViewById(R.id.circle_comm_nr);
                convertView.setTag(holder);
            } else {
                holder = (MyViewForComm) convertView.getTag();
            }
            // The author name and ": " form the bold-less prefix shown in the separate name view.
            String text = datas.get(position).getCuser().getName() + ": ";
            holder.circle_comm_name.setText(text);
            String zwf = "";
            for (int i = 0; i < text.length(); i++) {
                char _char = text.charAt(i);
                // Pads the comment body so it starts after the "name: " prefix shown in the
                // separate name view. Each lowercase Latin letter or full-width colon adds one
                // &nbsp;, and any other character adds three. For "ab: " the ASCII colon and the
                // space are not in the set, so 1+1+3+3 gives 8 &nbsp;.
                if ("abcdefghijklmnopqrstuvwxyz：".indexOf(_char) != -1) {
                    zwf += "&nbsp;";
                } else {
                    zwf += "&nbsp;&nbsp;&nbsp;";
                }
            }
            // Comment text is HTML-escaped before Html.fromHtml, so markup inside it is shown
            // literally; only the &nbsp; padding is interpreted.
            holder.circle_comm_nr.setText(Html.fromHtml("<font>"+zwf+TextUtils.htmlEncode(String.valueOf(datas.get(position).getC()))+"</font>"));
            return convertView;
        }


    }

    /**
     * Holds one comment row's two text views, looked up once per inflated row.
     */
    public static class MyViewForComm {
        private TextView circle_comm_name;
        private TextView circle_comm_nr;
    }

    /**
     * Avatar of the post author, captured by the comment button and given to a locally added
     * comment.
     */
    private String commAvatar;

    /**
     * Gender code of the post author, captured with commAvatar.
     */
    private int commGender;

    /**
     * Name of the header row's user, used as the author name of a locally added comment.
     */
    private String commName;

    /**
     * Rname of the post author, captured with the other comm* fields.
     */
    private String commRname;

    /**
     * Scratch reference to the comment list of the row being bound, overwritten by each getView
     * call.
     */
    private List<CircleEntity.Comm> datasList_comm;
    /**
     * A single receiver instance is created with the fragment, so the register and unregister
     * calls use the same object across view recreations.
     */
    private RefreshCircleReceiver rmr = new RefreshCircleReceiver();

    /**
     * Any "init_circle" broadcast resets the offset and reloads the first page, exactly as a
     * pull-down does but without the wait.
     */
    public class RefreshCircleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            start = 0;
            initDatas();
        }
    }

    /**
     * Records the position of the post last opened in BlogDetailActivity, set by the row click.
     */
    int blogPosition = 0;
}
