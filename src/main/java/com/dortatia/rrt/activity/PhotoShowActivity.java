package com.dortatia.rrt.activity;

public class PhotoShowActivity extends CommonActivity {
}
