package com.dortatia.rrt.activity;

public class UserInfoActivity extends CommonActivity {
}
