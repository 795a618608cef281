/*
 * Lets the user compose a blog post with a title, content, images, a visibility scope and tags,
 * and publishes it to the server as JSON. Images picked from the camera or gallery come back
 * through onReturnImageUri. They are shown as thumbnails in MyAdapter and uploaded to the file
 * server, and each successful upload adds the returned id to imgIds, which sendCircle joins into
 * the media field. Hot tags load asynchronously at creation into MyAdapterForTag, and sendCircle
 * reads their selection flags together with the typed tag. The isSend flag blocks a second publish
 * from the moment a request starts until it fails; a success closes the screen with result code 8.
 */
package com.dortatia.rrt.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.basecore.widget.CustomToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taig.pmc.PopupMenuCompat;
import com.dortatia.rrt.R;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.LogUtil;
import com.dortatia.rrt.widget.HorizontalListView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Inherits from CommonActivity or its ancestors the progress indicator, the camera and gallery
 * helpers, refreshToken and the onReturnImageUri callback that this class overrides.
 */
public class SendCircleActivity extends CommonActivity {
    private TextView title;
    private TextView go;
    private ImageButton new_back;
    private ImageButton upload_pic;
    /**
     * This field uses the basecore widget package's HorizontalListView, while circle_tag_view uses
     * the app's own HorizontalListView class, so the two casts in onCreate name different types.
     */
    private com.basecore.widget.HorizontalListView send_circle_img_list;
    private MyAdapter adapter;

    private Button send_tag_wqgk;//完全公开
    private Button send_tag_bm;//本人可见

    private HorizontalListView circle_tag_view;
    private EditText send_circle_title;
    private EditText send_notice_content;
    private EditText send_cricle_tag;

    /**
     * Exactly one of these two flags is true at a time, because each scope button's click handler
     * sets them as a pair. initButton reads them to style the buttons, and sendCircle reads them
     * to choose the scope.
     */
    private boolean is_send_tag_wqgk=true;
    private boolean is_send_tag_bm=false;

    /**
     * Set when sendCircle starts and cleared only by a failed publish. While it is set, the send
     * button shows a wait message instead of posting again.
     */
    private boolean isSend=false;

    /**
     * Stays null until the hot-tags request succeeds; each successful response replaces it with a
     * new adapter.
     */
    private MyAdapterForTag adapterForTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_send_circle);
        title = (TextView) findViewById(R.id.title);
        title.setText("发表日志");
        go = (TextView) findViewById(R.id.go);
        go.setText("发送");
        new_back = (ImageButton) findViewById(R.id.new_back);
        upload_pic = (ImageButton) findViewById(R.id.upload_pic);
        send_circle_img_list = (com.basecore.widget.HorizontalListView) findViewById(R.id.send_circle_img_list);
        adapter = new MyAdapter(this);
        send_circle_img_list.setAdapter(adapter);

        send_tag_wqgk = (Button) findViewById(R.id.send_tag_wqgk);
        send_tag_bm = (Button) findViewById(R.id.send_tag_bm);
        circle_tag_view = (HorizontalListView) findViewById(R.id.circle_tag_view);

        send_circle_title=(EditText) findViewById(R.id.send_circle_title);
        send_notice_content=(EditText) findViewById(R.id.send_notice_content);
        send_cricle_tag=(EditText) findViewById(R.id.send_cricle_tag);
        // Runs after both scope buttons are bound, since it restyles them; the listeners likewise
        // need every view found first.
        initButton();
        addListener();
        // Starts the asynchronous hot-tag request. The tag strip stays empty until it returns, and
        // stays empty if it fails.
        initTagData();
    }

    private void addListener(){
        new_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        upload_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap counts entries in imgIds, which grows only when an upload succeeds.
                if(10<=imgIds.size()){
                    CustomToast.showToast(SendCircleActivity.this,"图片数量达到上限！");
                }
                else {
                    // The popup offers camera or gallery, and the chosen image returns later
                    // through onReturnImageUri.
                    showPopu(v);
                }
            }
        });
        send_tag_wqgk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_send_tag_wqgk=true;
                is_send_tag_bm=false;
                // Restyles both scope buttons from the flags just set.
                initButton();
            }
        });
        send_tag_bm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_send_tag_wqgk=false;
                is_send_tag_bm=true;
                initButton();
            }
        });

        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three must be empty to block sending. Whitespace-only text counts as
                // non-empty, and images whose uploads have not yet returned do not count.
                if("".equals(send_circle_title.getText().toString())&&"".equals(send_notice_content.getText().toString())&&imgIds.size()<=0){
                    CustomToast.showToast(getCoreApplication(),"标题、内容、图片不可同时为空！");
                }
                else {
                    // Prevents a second publish while the first request is still in flight.
                    if(isSend){
                        CustomToast.showToast(getCoreApplication(),"让数据再飞一会~");
                    }
                    else {
                        sendCircle();
                    }
                }
            }
        });

    }


    /**
     * Server file ids of uploaded images, in the order their uploads returned; an id may be an
     * empty string. Deleting a thumbnail removes the first equal entry, and a thumbnail with no
     * fileId passes null, which matches nothing here.
     */
    private List<String> imgIds = new ArrayList<>();

    /**
     * Builds the publish body from the form and POSTs it as UTF-8 JSON. For example, title "Hi",
     * empty content, ids a and b, public scope, and hot tag x selected with x also typed give t
     * "Hi", c "", media "a,b", mtype 2, scope 0, state 1 and tags ["x"].
     */
    private void sendCircle() {
        // Set before anything else so the send button is blocked for the rest of this request.
        isSend=true;
        Map<String, Object> dataMap = new HashMap<>();
        String title=send_circle_title.getText().toString();
        if("".equals(title)){
            title="";
        }
        dataMap.put("t",title);
        String nr=send_notice_content.getText().toString();
        if("".equals(nr)){
            nr="";
        }
        dataMap.put("c", nr);
        String media = "";
        // Null entries are skipped, each kept id is followed by a comma, and the trailing comma is
        // cut below, so ids a and b give "a,b". An empty-string id still adds its comma, so ids ""
        // and b give ",b".
        for (int i = 0; i < imgIds.size(); i++) {
            if(imgIds.get(i)!=null){
                media=media+imgIds.get(i)+",";
            }
        }
        if(media.length()>0){
            media=media.substring(0, media.length()-1);
        }
        if("".equals(media)){
            media="";
        }
        dataMap.put("media", media);
        dataMap.put("mtype", 1);
        // mtype is 2 whenever imgIds has any entry. Otherwise it stays 1.
        if (imgIds != null && imgIds.size() > 0) {
            dataMap.put("mtype", 2);// 消息类型,1文字,2图片
        }
        // Scope 0 is sent when the first scope button is active, and 1 otherwise.
        if(is_send_tag_wqgk){
            dataMap.put("scope", 0);//是否本人可见
        }
        else {
            dataMap.put("scope", 1);//是否本人可见
        }
        dataMap.put("state", 1);//发布状态，1已发布

        List<String> tag = new ArrayList<>();
        // hot tags may not have been loaded
        if(adapterForTag!=null){
            // Only hot tags whose flag is set are sent, in list order. The first tag starts
            // selected, so it is included unless the user deselects it.
            for(int i=0;i<adapterForTag.datasBoolean.length;i++){
                if(adapterForTag.datasBoolean[i]){
                    tag.add(adapterForTag.datas.get(i));
                }
            }
        }
        // The typed tag is appended unless it exactly equals a tag already collected, and that
        // comparison is case-sensitive and includes surrounding spaces.
        if(send_cricle_tag.getText().toString()!=null&&!"".equals(send_cricle_tag.getText().toString())){
            boolean isadd=true;
            for(int i=0;i<tag.size();i++){
               if(tag.get(i).equals(send_cricle_tag.getText().toString())){
                   isadd=false;
               }
            }
            if(isadd) {
                tag.add(send_cricle_tag.getText().toString());
            }
        }

        // With no tags the field is sent as an empty string rather than as an empty array.
        dataMap.put("tags", (null!=tag&&tag.size()>0)?tag:"");
        String jsonStr = JSON.toJSONString(dataMap);

            StringEntity entity = null;
            try {
                // Any exception while building the entity or starting the post is caught below,
                // where only its stack trace is printed.
                entity = new StringEntity(jsonStr,"UTF-8");
                entity.setContentType("application/json");
                entity.setContentEncoding("UTF-8");
                // The base address comes from preferences; with the empty default the request goes
                // to just "/Blog/Publish".
                String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
                MyHttpClient.post(this, url + "/Blog/Publish", entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        hideProgress();
                        String res = new String(responseBody);
                        CustomToast.showToast(SendCircleActivity.this, "发送成功！");
                        Intent in = new Intent();
                        in.putExtra("result", "ok");
                        // Result code 8 with the extra result=ok tells the caller the post was
                        // published, and the screen then closes.
                        setResult(8, in);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String errorResponse = responseBody != null ? new String(responseBody) : "";
                        // Clearing the flag re-enables the send button so the user can retry.
                        isSend=false;
                        hideProgress();
                        CustomToast.showToast(SendCircleActivity.this, "发送失败！");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPopu(View view){
        // The popup is anchored to the tapped view and filled from the menu_user_info resource.
        PopupMenuCompat menu = PopupMenuCompat.newInstance(this, view);
        menu.inflate(R.menu.menu_user_info);
        menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their displayed titles, so an item with any other title
                // does nothing.
                if(item.getTitle().equals("拍照")){
                    doCamera(true, 400, 400);
                }
                else if(item.getTitle().equals("相册")){
                    doGallery(true, 400, 400);
                }
                return false;
            }
        });
        menu.show();
    }

    @Override
    public void onReturnImageUri(String imageUri) {
        super.onReturnImageUri(imageUri);
        if(null!=imageUri){
            Map<String ,String > map = new HashMap<>();
            map.put("imgUri",imageUri);
            Date date=new Date();
            // The id is month, day, hour, minute and second, for example 0315142305 for 14:23:05
            // on 15 March, so two images returned within the same second get the same id.
            SimpleDateFormat sdf=new SimpleDateFormat("MMddHHmmss");
            String id=sdf.format(date);
            map.put("imageIds",id);
            // The thumbnail appears before its upload finishes; only a successful upload gives it
            // a fileId.
            adapter.arr.add(map);
            adapter.notifyDataSetChanged();

            // The largest possible id, 1231235959, is below Integer.MAX_VALUE of 2147483647, so
            // Integer.valueOf cannot overflow. A leading zero is simply dropped.
            upload(imageUri,Integer.valueOf(id));
        }

    }
    /**
     * Fetches a JSON array of hot-tag strings and builds the selectable tag strip from it.
     */
    private void initTagData(){
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getCoreApplication(), url + "/Blog/HotTags", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                final List<String> tags = JSON.parseArray(new String(responseBody), String.class);
                // A Boolean array starts as all nulls, which would fail to unbox in the selection
                // checks, so every slot is set to false first.
                Boolean[] isSelect=new Boolean[tags.size()];
                for (int i=0;i<tags.size();i++){
                    isSelect[i]=false;
                }
                // An empty response leaves nothing selected; otherwise the first hot tag starts
                // selected.
                if(isSelect.length>0){
                    isSelect[0]=true;
                }
                adapterForTag =  new MyAdapterForTag(getBaseContext(),tags,isSelect);
                circle_tag_view.setAdapter(adapterForTag);

                circle_tag_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Flips the tapped tag's flag in place, so several tags can be selected at
                        // once.
                        if(adapterForTag.datasBoolean[position]){
                            adapterForTag.datasBoolean[position]=false;
                        }
                        else {
                            adapterForTag.datasBoolean[position]=true;
                        }
                        // Passes the same list and array back in only to trigger a redraw with the
                        // new flags.
                        adapterForTag.refreshAdapter(tags,adapterForTag.datasBoolean);
                    }

                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgress();
            }
        });
    }

    /**
     * Posts the image file as multipart data to the file server under the biz key RTAlbums, with
     * the stored user id and access token. On success the returned id is recorded on the matching
     * thumbnail and in imgIds.
     */
    private void upload(final String imageUri,int id) {
        showProgress();
        RequestParams params = new RequestParams();
        try {
            params.put("file", new FileInputStream(imageUri.substring(7, imageUri.length())), UUID.randomUUID().toString() + ".jpg", "image/png", true);
            params.add("bizKey", "RTAlbums");
            params.add("owner", getCoreApplication().getPreferenceConfig().getString("userid", "0"));
            params.add("token", getCoreApplication().getPreferenceConfig().getString("access_token", ""));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            hideProgress();
            return;
        }
        String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        MyHttpClient.post(this, url + "/fs/api/upload", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                hideProgress();
                try {
                    refreshToken(statusCode);
                    LogUtil.getLogger().d(response.toString());
                    // A null or missing id is stored as an empty string. It goes to the first
                    // thumbnail of this image still without one, and only then does the list grow
                    // by one, which raises the image count checked at the 10 limit. A thumbnail
                    // deleted before its upload returned takes no id and is not published.
                    String s = response.isNull("id") ? "" : response.getString("id");
                    for (Map<String, String> map : adapter.arr) {
                        if (imageUri.equals(map.get("imgUri")) && !map.containsKey("fileId")) {
                            map.put("fileId", s);
                            imgIds.add(s);
                            break;
                        }
                    }
                    CustomToast.showToast(SendCircleActivity.this, "图片上传成功！");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed upload only hides the progress. The thumbnail stays without a fileId,
                // so it is not counted toward the limit or published.
                hideProgress();
            }
        });
    }

    private void removeImg(String imgId) {
        RequestParams params = new RequestParams();
        params.add("id", imgId);
        String url = getCoreApplication().getPreferenceConfig().getString("server_file_address", "");
        MyHttpClient.get(this, url + "/fs/api/file/remove", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initButton(){
        if(is_send_tag_wqgk){
            send_tag_wqgk.setBackground(getResources().getDrawable(R.drawable.shape));
            send_tag_wqgk.setTextColor(getResources().getColor(R.color.white));
            send_tag_bm.setBackground(getResources().getDrawable(R.drawable.shape2));
            send_tag_bm.setTextColor(getResources().getColor(R.color.black_alpha));
        }
        if(is_send_tag_bm){
            send_tag_wqgk.setBackground(getResources().getDrawable(R.drawable.shape2));
            send_tag_wqgk.setTextColor(getResources().getColor(R.color.black_alpha));
            send_tag_bm.setBackground(getResources().getDrawable(R.drawable.shape));
            send_tag_bm.setTextColor(getResources().getColor(R.color.white));
        }
    }


    /**
     * Thumbnails of picked images. Each entry holds the local "imgUri", the timestamp id under
     * "imageIds" and, once its upload has succeeded, the server id under "fileId".
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<Map<String, String>> arr;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            arr = new ArrayList<Map<String, String>>();
        }
        @Override
        public int getCount() {
            return arr.size();
        }
        @Override
        public Object getItem(int index) {
            return index;
        }
        @Override
        public long getItemId(int index) {
            return index;
        }
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses the recycled row view when one is given; otherwise a new one is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.activity_send_notice_add_img, null);
            }

            try {
                ImageView img = (ImageView) view.findViewById(R.id.send_notice_addimg);
                if (null != arr.get(position)) {
                    // The stored URI is opened as a URL and decoded at full size on every getView
                    // call. If that fails, the ImageView keeps whatever image the reused view
                    // already showed.
                    URL picUrl = new URL(arr.get(position).get("imgUri"));
                    InputStream in = picUrl.openStream();
                    Bitmap pngBM = BitmapFactory.decodeStream(in);
                    in.close();
                    img.setImageBitmap(pngBM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A long press opens a dialog whose delete row removes this thumbnail; position is the
            // index captured when this view was bound.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View textEntryView = LayoutInflater.from(getBaseContext()).inflate(R.layout.alert_op_pic, null);
                    LinearLayout delete_praise = (LinearLayout) textEntryView.findViewById(R.id.delete_praise);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SendCircleActivity.this).setView(textEntryView);
                    final AlertDialog dialog = builder.show();
                    delete_praise.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = arr.get(position).get("imageIds");
                            // The thumbnail's server id, if its upload has returned, is removed
                            // along with it.
                            imgIds.remove(arr.get(position).get("fileId"));
                            // Removal shifts later entries down one place, and
                            // notifyDataSetChanged rebinds the views so their captured positions
                            // match again.
                            arr.remove(position);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
            return view;
        }
    }

    /**
     * Shows the hot tags as toggle buttons. datas and datasBoolean are parallel, so flag i marks
     * whether tag i is selected, and both must keep the same length.
     */
    private class MyAdapterForTag extends BaseAdapter {
        private LayoutInflater inflater;
        public List<String> datas=null;
        public Boolean[] datasBoolean=null;
        public MyAdapterForTag(Context context,List<String> d,Boolean[] datasBoolean) {
            inflater = LayoutInflater.from(context);
            datas=d;
            this.datasBoolean=datasBoolean;
        }
        public void refreshAdapter(List<String> msgList,Boolean[] datasBoolean) {
            this.datas = msgList;
            this.datasBoolean=datasBoolean;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datas.size();
        }
        @Override
        public Object getItem(int index) {
            return datas.get(index);
        }
        @Override
        public long getItemId(int index) {
            return index;
        }
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.circle_tag_iteam, null);
            }
            final Button circle_tag = (Button) view.findViewById(R.id.circle_tag);

            circle_tag.setText(datas.get(position));

            // Selected tags use the same shape and white styling as the active scope button, and
            // the others use shape2 with black_alpha.
            if(datasBoolean[position]){
                circle_tag.setBackground(getResources().getDrawable(R.drawable.shape));
                circle_tag.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                circle_tag.setBackground(getResources().getDrawable(R.drawable.shape2));
                circle_tag.setTextColor(getResources().getColor(R.color.black_alpha));
            }
            return view;
        }
    }

}
