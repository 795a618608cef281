package com.dortatia.rrt.activity;

public class BlogDetailActivity extends CommonActivity {
}
