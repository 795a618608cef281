package com.dortatia.rrt.activity;

public class SendPraiseActivity extends CommonActivity {
}
