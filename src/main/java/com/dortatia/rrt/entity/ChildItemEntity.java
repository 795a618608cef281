/*
 * One person in the contacts tree: id, name, gender, avatar and online flag.
 * ContactsEntity.RecentsEntity extends it for recent chats.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;

/**
 * A person of the organisation tree.
 */
public class ChildItemEntity implements Serializable {

    /**
     * ChildAdapter copies it into OnlineHolder.onlineId, using empty text when it is null.
     */
    private String id;
    private String name;
    private String gender;
    private String avatar;
    /**
     * Stays false when the reply lacks it, which ChildAdapter shows as "[离线]".
     */
    private boolean online;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
