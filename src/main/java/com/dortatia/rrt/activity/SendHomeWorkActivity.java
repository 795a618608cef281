package com.dortatia.rrt.activity;

/**
 * 老师作业: the notice screen (SendNoticeActivity) sending homework ("002").
 */
public class SendHomeWorkActivity extends SendNoticeActivity {

    public SendHomeWorkActivity() {
        super("发作业", "002");
    }
}
