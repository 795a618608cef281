package com.dortatia.rrt.activity;

public class SendHomeWorkActivity extends CommonActivity {
}
