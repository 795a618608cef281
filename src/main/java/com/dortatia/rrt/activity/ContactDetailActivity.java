package com.dortatia.rrt.activity;

public class ContactDetailActivity extends CommonActivity {
}
