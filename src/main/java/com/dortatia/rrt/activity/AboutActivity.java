/*
 * Shows the About screen: the title bar is bound and titled, back finishes the activity, and the
 * version view is filled from the package manager's record of this app.
 */
package com.dortatia.rrt.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortatia.rrt.R;

/**
 * About: the app's name and installed version ("v" + versionName); back closes it.
 */
public class AboutActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findTitle();
        title.setText("关于");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getPackageInfo declares NameNotFoundException even for the app's own package; if it is
        // thrown, the stack trace is printed and the version view keeps its previous text.
        try {
            ((TextView) findViewById(R.id.about_version)).setText("v" + getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
