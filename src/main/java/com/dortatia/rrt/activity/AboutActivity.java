package com.dortatia.rrt.activity;

public class AboutActivity extends CommonActivity {
}
