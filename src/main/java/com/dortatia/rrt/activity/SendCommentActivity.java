package com.dortatia.rrt.activity;

/**
 * 老师评语: the notice screen (SendNoticeActivity) sending a comment ("004").
 */
public class SendCommentActivity extends SendNoticeActivity {

    public SendCommentActivity() {
        super("发评语", "004");
    }
}
