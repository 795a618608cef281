package com.dortatia.rrt.activity;

/**
 * 老师表扬: the notice screen (SendNoticeActivity) sending praise ("005").
 */
public class SendPraiseActivity extends SendNoticeActivity {

    public SendPraiseActivity() {
        super("发表扬", "005");
    }
}
