package com.dortatia.rrt.activity;

public class MessageAppListActivity extends CommonActivity {
}
