package com.dortatia.rrt.activity;

import android.os.Bundle;
import android.view.View;

import com.dortatia.rrt.R;

/**
 * The messages of one app (sid "A…"): the chat screen, titled with the extra "userName", without its input bar, since
 * app messages cannot be answered.
 */
public class MessageAppListActivity extends MessageListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.input_layout).setVisibility(View.GONE);
    }
}
