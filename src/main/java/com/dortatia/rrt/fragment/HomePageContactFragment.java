package com.dortatia.rrt.fragment;

public class HomePageContactFragment extends CommonFragment {
}
