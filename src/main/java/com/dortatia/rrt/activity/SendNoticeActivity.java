package com.dortatia.rrt.activity;

public class SendNoticeActivity extends CommonActivity {
}
