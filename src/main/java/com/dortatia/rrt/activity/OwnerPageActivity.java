package com.dortatia.rrt.activity;

public class OwnerPageActivity extends CommonActivity {
}
