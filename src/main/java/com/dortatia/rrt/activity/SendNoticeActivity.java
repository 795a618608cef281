/*
 * Lets a teacher pick one of his groups and send it text under a fixed message type. onCreate
 * wires the views and starts getGroups, which fills the spinner from /Contacts and replaces the
 * groups list. send reads the spinner position as an index into that same list, so spinner entries
 * and groups must stay in the same order. Subclasses change only the title and the "mt" code,
 * through the protected constructor. Both requests go to the server_message_address preference,
 * and each failure hands its status code to refreshToken before the toast.
 */
package com.dortatia.rrt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.basecore.util.core.StringUtils;
import com.basecore.widget.CustomToast;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.ContactsEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师通知: the teacher writes a notice to one of his groups; /Notice/Send gives each member a copy.
 * SendHomeWorkActivity, SendCommentActivity and SendPraiseActivity are this screen with their own title and type.
 */
public class SendNoticeActivity extends CommonActivity {

    /**
     * Shown in the title bar; set once by the constructor.
     */
    private final String titleText;
    /**
     * Sent as "mt": "001" here, the other codes from the subclasses.
     */
    private final String msgType;
    private Spinner groupSpinner;
    private EditText content;
    /**
     * Starts empty. getGroups replaces it only when the reply carries a groups list, otherwise the
     * earlier list is kept.
     */
    private List<ContactsEntity.GroupsEntity> groups = new ArrayList<ContactsEntity.GroupsEntity>();

    /**
     * No-argument form, used when this notice screen itself is started.
     */
    public SendNoticeActivity() {
        this("发通知", "001");
    }

    /**
     * Subclasses pass their title and message type here.
     */
    protected SendNoticeActivity(String titleText, String msgType) {
        this.titleText = titleText;
        this.msgType = msgType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_notice);
        back = findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        title.setText(titleText);
        groupSpinner = (Spinner) findViewById(R.id.send_notice_group);
        content = (EditText) findViewById(R.id.send_notice_content);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        // The groups load asynchronously while the send button is already live; send's position
        // check covers that gap.
        getGroups();
    }

    /**
     * The groups the teacher belongs to, from his contacts, fill the picker.
     */
    private void getGroups() {
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(this, url + "/Contacts", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                // fastjson maps the whole reply into ContactsEntity; only its groups are used
                // here.
                ContactsEntity contacts = JSON.parseObject(response.toString(), ContactsEntity.class);
                if (contacts.getGroups() != null) {
                    groups = contacts.getGroups();
                }
                // Names are added in the order of groups, so spinner position i names
                // groups.get(i).
                List<String> names = new ArrayList<String>();
                for (ContactsEntity.GroupsEntity group : groups) {
                    names.add(group.getName());
                }
                groupSpinner.setAdapter(new ArrayAdapter<String>(SendNoticeActivity.this,
                        android.R.layout.simple_spinner_item, names));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                // The status code goes to refreshToken from CommonActivity before the toast, as in
                // send.
                refreshToken(statusCode);
                CustomToast.showToast(SendNoticeActivity.this, "群组加载失败");
            }
        });
    }

    /**
     * Posts {mt, c, d, group} to /Notice/Send; on success the screen closes.
     */
    private void send() {
        String c = content.getText().toString();
        // isBlank also rejects text made only of spaces.
        if (StringUtils.isBlank(c)) {
            CustomToast.showToast(this, "请输入内容");
            return;
        }
        // A spinner with no items reports position -1, for example before the contacts load or
        // when the teacher has no groups; without this check groups.get(-1) would throw.
        if (groupSpinner.getSelectedItemPosition() < 0) {
            CustomToast.showToast(this, "请选择群组");
            return;
        }
        JSONObject json = new JSONObject();
        json.put("mt", msgType);
        json.put("c", c);
        // "d" always goes out as empty text.
        json.put("d", "");
        // The group is sent by its number, not its name: spinner position 2 sends
        // groups.get(2).getNo().
        json.put("group", groups.get(groupSpinner.getSelectedItemPosition()).getNo());
        // The JSON text is encoded as UTF-8 so the Chinese content arrives intact.
        StringEntity entity = new StringEntity(json.toJSONString(), "UTF-8");
        entity.setContentType("application/json");
        // Both callbacks below hide the progress again.
        showProgress();
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.post(this, url + "/Notice/Send", entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                hideProgress();
                CustomToast.showToast(SendNoticeActivity.this, "发送成功");
                // On success the screen closes. On failure it stays open with the text kept for
                // another try.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                hideProgress();
                refreshToken(statusCode);
                CustomToast.showToast(SendNoticeActivity.this, "发送失败");
            }
        });
    }
}
