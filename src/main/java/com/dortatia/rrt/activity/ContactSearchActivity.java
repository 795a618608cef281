/*
 * Searches the contacts kept in the local database by name and opens the chosen person's page.
 * initData loads every PersionEntity once into persionEntityList. Each edit of the search box
 * calls doSearch, which filters that list by name without regard to case, drops repeated user ids,
 * and passes the result to fillAdapter. fillAdapter builds the single MyAdapter on the first
 * non-empty result, refreshes it afterwards, and switches between the list and the empty message.
 * A row tap opens either the signed-in user's own screen or a contact detail screen, depending on
 * the row's user id.
 */
package com.dortatia.rrt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.basecore.util.bitmap.Options;
import com.basecore.util.core.ListUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortatia.rrt.R;
import com.dortatia.rrt.entity.PersionEntity;
import com.dortatia.rrt.utils.Constants;
import com.dortatia.rrt.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class ContactSearchActivity extends CommonActivity {

    private PullToRefreshListView listView;
    private TextView emptyInfo;
    private EditText searchInput;
    private ImageView delete;
    private TextView cancle;
    /**
     * Full contact list, read from the database once in initData. Searches only read it, so it
     * reflects the database as it was at onCreate.
     */
    private List<PersionEntity> persionEntityList;
    /**
     * Created by fillAdapter on the first non-empty result and reused for every later search.
     */
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        assignViews();
        addListener();
        // Views must be found before listeners are attached to them. The contact list is loaded
        // last; doSearch copes with an empty or null list through ListUtils.isEmpty.
        initData();
    }

    private void assignViews() {
        findTitle();
        searchInput = (EditText) findViewById(R.id.search_input);
        delete = (ImageView) findViewById(R.id.delete);
        cancle = (TextView) findViewById(R.id.cancle);
        emptyInfo = (TextView) findViewById(R.id.empty_info);
        listView = (PullToRefreshListView) findViewById(R.id.main_pull_refresh_view);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        back.setVisibility(View.INVISIBLE);
        title.setText("通讯录");
    }

    private void addListener() {
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers afterTextChanged with length 0, which only hides this
                // icon and runs no search, so the results are hidden here directly.
                searchInput.setText("");
                emptyInfo.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ENTER key-down hides the soft keyboard, and returning false still lets
                // the EditText handle the key. Any exception from the keyboard call, such as
                // having no focused view, is caught and printed.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    try {
                        // 隐藏软键盘
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each non-empty edit runs a new search. Emptying the box by hand only hides the
                // delete icon and leaves the last results on screen.
                if (s.length() > 0) {
                    delete.setVisibility(View.VISIBLE);
                    doSearch(s.toString());
                } else {
                    delete.setVisibility(View.GONE);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicked positions are one ahead of adapter rows, so position 1 maps to row 0. A
                // row whose user id equals the stored "userid" preference opens UserInfoActivity
                // with no extras. Any other row opens ContactDetailActivity with that id under
                // "userId".
                String userId = getCoreApplication().getPreferenceConfig().getString("userid", "");
                if (userId.equals(myAdapter.getUserId(position - 1))) {
                    Intent intent = new Intent(ContactSearchActivity.this,
                            UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ContactSearchActivity.this,
                            ContactDetailActivity.class);
                    intent.putExtra("userId", myAdapter.getUserId(position - 1));
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // Opens the "rrt" database at Constants.DB_VERSION and reads all stored PersionEntity
        // rows, then logs each name.
        FinalDb db = FinalDb.create(getCoreApplication(), "rrt", true,
                Constants.DB_VERSION, null);
        persionEntityList = db.findAll(PersionEntity.class);
        for (int i = 0, size = persionEntityList.size(); i < size; i++) {
            LogUtil.getLogger().d(persionEntityList.get(i).getName());
        }
    }

    private void doSearch(String key) {
        List<PersionEntity> searchResult = new ArrayList<>();
        if (!ListUtils.isEmpty(persionEntityList)) {
            // Example: the key "An" against Anna (id 7), Dan (id 9) and Anna (id 7 again)
            // lower-cases both sides and matches all three names. Only Anna and Dan are kept,
            // because the second Anna's id is already in the result. TextUtils.equals treats two
            // null ids as equal, so entries without an id also collapse to one.
            for (int i = 0; i < persionEntityList.size(); i++) {
                if (persionEntityList.get(i).getName().toLowerCase()
                        .contains(key.toLowerCase())) {
                    boolean isAdd = true;
                    for (int j = 0; j < searchResult.size(); j++) {
                        if (TextUtils.equals(persionEntityList.get(i).getUserId(),
                                searchResult.get(j).getUserId())) {
                            isAdd = false;
                        }
                    }
                    if (isAdd) {
                        searchResult.add(persionEntityList.get(i));
                    }
                }
            }
        }
        fillAdapter(searchResult);
    }

    private void fillAdapter(List<PersionEntity> persionList) {
        // An empty result shows the empty message and hides the list; in that case the adapter
        // keeps its previous rows.
        if (!ListUtils.isEmpty(persionList)) {
            if (myAdapter != null) {
                myAdapter.refreshAdapter(persionList);
            } else {
                myAdapter = new MyAdapter(this, persionList);
                listView.setAdapter(myAdapter);
            }
            emptyInfo.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyInfo.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the current search result; refreshAdapter swaps in a new list and redraws. The
     * getters turn null fields into "", so null fields add nothing to the avatar URL.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private List<PersionEntity> persionList;

        public MyAdapter(Context context, List<PersionEntity> persionList) {
            mInflater = LayoutInflater.from(context);
            this.persionList = persionList;
        }

        public void refreshAdapter(List<PersionEntity> persionList) {
            this.persionList = persionList;
            notifyDataSetChanged();
        }

        public int getCount() {
            return persionList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Example: gender "1", user id "42" and avatar "a5" give the server file address followed
         * by "/fs/PlatformAvatar/ao-z1-d1/42?r=a5".
         */
        public String getUrl(int position) {
            String url = getCoreApplication().getPreferenceConfig().
                    getString("server_file_address", "");
            return url + "/fs/PlatformAvatar/ao-z1-d" + getSex(position)
                    + "/" + getUserId(position) + "?r=" + getPhotoId(position);
        }

        public String getUserId(int position) {
            return persionList.get(position).getUserId() == null ? ""
                    : persionList.get(position).getUserId();
        }

        public String getSex(int position) {
            return persionList.get(position).getGender() == null ? ""
                    : persionList.get(position).getGender();
        }

        public String getPhotoId(int position) {
            return persionList.get(position).getAvatar() == null ? ""
                    : persionList.get(position).getAvatar();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyView holder;
            // A row view is inflated only when there is none to recycle, and its MyView is stored
            // as the tag. Recycled rows reuse that holder, so only the name and avatar are
            // rebound.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.fragment_contact_recent_list_item, parent, false);

                holder = new MyView();
                holder.itemIcon = (ImageView) convertView
                        .findViewById(R.id.item_image);
                holder.itemName = (TextView) convertView
                        .findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (MyView) convertView.getTag();
            }

            holder.itemName.setText(persionList.get(position).getName());
            LogUtil.getLogger().d(getUrl(position));
            mImageLoader.displayImage(getUrl(position), holder.itemIcon,
                    Options.roundOptions);
            return convertView;
        }
    }

    /**
     * Holds a row's icon and name views so that findViewById runs only when the row is first
     * inflated.
     */
    static class MyView {
        public ImageView itemIcon;
        public TextView itemName;
    }

}
