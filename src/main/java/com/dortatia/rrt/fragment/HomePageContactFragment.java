/*
 * onCreateView wires the tabs and colours tab 0 before any data exists. onActivityCreated
 * registers the receiver and starts the first load. Each successful load first rewrites the stored
 * people, then swaps in fresh sub-pages. pages stays null until a load succeeds, and current keeps
 * the chosen tab across reloads.
 */
package com.dortatia.rrt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dortatia.rrt.R;
import com.dortatia.rrt.activity.CommonActivity;
import com.dortatia.rrt.activity.ContactSearchActivity;
import com.dortatia.rrt.connection.HubConnectionFactory;
import com.dortatia.rrt.entity.ChildEntity;
import com.dortatia.rrt.entity.ChildItemEntity;
import com.dortatia.rrt.entity.ContactsEntity;
import com.dortatia.rrt.entity.ParentEntity;
import com.dortatia.rrt.entity.PersionEntity;
import com.dortatia.rrt.http.MyHttpClient;
import com.dortatia.rrt.utils.Constants;
import com.loopj.android.http.AsyncHttpResponseHandler;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录: the contacts page of the home screen. Loads /Contacts into three sub-pages behind tabs (recent chats,
 * groups, the organisation tree), keeps the tree's people in the local database for the contact search, and
 * reloads on the "refresh_contacts" broadcast.
 */
public class HomePageContactFragment extends CommonFragment {

    /**
     * The order is recent, group, notes; showPage and showPages use the same indices for the tabs
     * and the pages.
     */
    private TextView[] tabs;
    /**
     * Null until the first successful load; afterwards it holds the three child fragments added to
     * contact_container.
     */
    private Fragment[] pages;
    /**
     * The selected tab index, reapplied by showPages after every reload.
     */
    private int current;
    /**
     * Every "refresh_contacts" broadcast triggers a full reload through getData.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page_contact, container, false);
        tabs = new TextView[]{(TextView) view.findViewById(R.id.tab_recent),
                (TextView) view.findViewById(R.id.tab_group), (TextView) view.findViewById(R.id.tab_notes)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the loop index is needed because the listener captures it; tab i
            // calls showPage(i).
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(index);
                }
            });
        }
        view.findViewById(R.id.contact_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ContactSearchActivity.class));
            }
        });
        // pages is still null here, so only the tab colours change; the fragments appear after the
        // first load.
        showPage(0);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is registered on the activity, so onDestroy unregisters it from the same
        // activity.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("refresh_contacts"));
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the activity would keep delivering broadcasts to a destroyed fragment.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void getData() {
        // The server address comes from preferences, and "/Contacts" is appended to it.
        String url = getCoreApplication().getPreferenceConfig().getString("server_message_address", "");
        MyHttpClient.get(getActivity(), url + "/Contacts", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response can arrive after the fragment is detached; without this check,
                // getActivity and the child fragment manager would not be usable.
                if (isAdded()) {
                    ContactsEntity contacts = JSON.parseObject(new String(responseBody), ContactsEntity.class);
                    // People are saved before the pages are shown, so the search reads the same
                    // tree the pages display.
                    savePersons(contacts.getParents());
                    showPages(contacts);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only a CommonActivity host can refresh the token; it receives the status code to
                // decide what to do.
                if (getActivity() instanceof CommonActivity) {
                    ((CommonActivity) getActivity()).refreshToken(statusCode);
                }
            }
        });
    }

    /**
     * Replaces the stored people with every person of the tree (the search reads them).
     */
    private void savePersons(List<ParentEntity> parents) {
        FinalDb db = FinalDb.create(getActivity(), "rrt", true, Constants.DB_VERSION, null);
        // Everything is deleted first, so people removed from the tree disappear. A person listed
        // under several departments is saved once per appearance, because nothing removes
        // duplicates.
        db.deleteAll(PersionEntity.class);
        // asList turns null parents into an empty list, so an empty tree just clears the table. A
        // null childs or getChildNames list is not guarded and throws.
        for (ParentEntity parent : asList(parents)) {
            for (ChildEntity child : parent.getChilds()) {
                for (ChildItemEntity item : child.getChildNames()) {
                    PersionEntity persion = new PersionEntity();
                    persion.setUserId(item.getId());
                    persion.setName(item.getName());
                    persion.setGender(item.getGender());
                    persion.setAvatar(item.getAvatar());
                    db.save(persion);
                }
            }
        }
    }

    /**
     * New sub-pages for the loaded lists replace the old ones; the chosen tab stays. The recent page follows
     * online changes once the hub connection exists.
     */
    private void showPages(ContactsEntity contacts) {
        // recent is kept in its own variable so initSingnalA can be called on it after the
        // transaction.
        ContactRecentFragment recent = new ContactRecentFragment();
        Fragment[] fresh = {recent, new ContactGroupFragment(), new ContactNotesFragment()};
        // Indexed like fresh. asList turns each null list into an empty ArrayList copy, which
        // putSerializable accepts.
        List<?>[] lists = {contacts.getRecents(), contacts.getGroups(), contacts.getParents()};
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fresh.length; i++) {
            Bundle args = new Bundle();
            args.putSerializable("data", asList(lists[i]));
            fresh[i].setArguments(args);
            // On the first load pages is null and nothing is removed. On later loads each old page
            // is removed in the same transaction that adds its replacement.
            if (pages != null) {
                ft.remove(pages[i]);
            }
            ft.add(R.id.contact_container, fresh[i]);
        }
        // commitAllowingStateLoss avoids an exception when a load finishes after the state is
        // saved, at the cost of that state.
        ft.commitAllowingStateLoss();
        pages = fresh;
        // A second transaction hides every page except current. For example, if the user picked
        // tab 2 before the load, the notes page is the one shown.
        showPage(current);
        // When the hub connection does not exist yet, the recent page is not hooked up here.
        if (HubConnectionFactory.getInstance().getHubConnection() != null) {
            recent.initSingnalA();
        }
    }

    private void showPage(int index) {
        current = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.bule : R.color.gray));
        }
        // Before the first load there are no pages, so only the colours change.
        if (pages != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < pages.length; i++) {
                if (i == index) {
                    ft.show(pages[i]);
                } else {
                    ft.hide(pages[i]);
                }
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns a null-safe copy: null gives an empty list, anything else a new ArrayList with the
     * same elements.
     */
    private static <T> ArrayList<T> asList(List<T> list) {
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }
}
