package com.dortatia.rrt.activity;

public class PhotoWallActivity extends CommonActivity {
}
