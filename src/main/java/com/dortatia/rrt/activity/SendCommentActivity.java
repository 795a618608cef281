package com.dortatia.rrt.activity;

public class SendCommentActivity extends CommonActivity {
}
