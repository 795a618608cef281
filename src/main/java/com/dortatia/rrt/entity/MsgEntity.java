/*
 * A serializable message record made of String fields plus three nested objects: the group, an App
 * and the sender. Codes such as type and mt are stored exactly as the setters receive them, so
 * callers compare them as Strings with equals, not as numbers. No setter validates its value.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;

/**
 * One message; its group is the group chat's, its user the sender. type: "0" text, "1" image, "2" voice, "3" video, "4" attachment; mt: "000" chat, "001"-"005" notices, "900" app.
 */
public class MsgEntity implements Serializable {

    private String sid;
    private String uid;
    private String c;
    private String cid;
    private String type;
    private String time;
    private String media;
    private String d;
    private String mt;
    private String mf;
    /**
     * The group uses ContactsEntity's nested GroupsEntity type. Serializing a message with a group
     * set needs that type to be serializable, and the same holds for ChildItemEntity in user.
     */
    private ContactsEntity.GroupsEntity group;
    private App app;
    private ChildItemEntity user;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public String getMf() {
        return mf;
    }

    public void setMf(String mf) {
        this.mf = mf;
    }

    public ContactsEntity.GroupsEntity getGroup() {
        return group;
    }

    public void setGroup(ContactsEntity.GroupsEntity group) {
        this.group = group;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public ChildItemEntity getUser() {
        return user;
    }

    public void setUser(ChildItemEntity user) {
        this.user = user;
    }


    /**
     * App is a static nested class, so it holds no reference to an enclosing MsgEntity. It
     * implements Serializable because a non-serializable value in the app field would make
     * serializing the message fail.
     */
    public static class App implements Serializable {

        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
