package com.dortatia.rrt.utils;

/**
 * Values shared across screens: the newest version the server names (set by each version check) and the local
 * database version.
 */
public class Constants {

    public static String UPDATEURL = "";
    public static String UPDATECONTENT = "";
    public static int MINVERSION = 0;
    public static int VERSION = 0;

    public static final int DB_VERSION = 1;
}
