/*
 * A plain serializable holder with getters and setters only. Nothing here checks or converts
 * values, so num stays a String, and msg and suser are null until set.
 */
package com.dortatia.rrt.entity;

import java.io.Serializable;

/**
 * One conversation row: its newest message, the unread count and the other party.
 */
public class MessageEntity implements Serializable {

    private String id;
    private String sid;
    private String num;
    /**
     * The nested message is a MsgEntity, which is Serializable too, so it can be serialized along
     * with the row.
     */
    private MsgEntity msg;
    private ChildItemEntity suser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public MsgEntity getMsg() {
        return msg;
    }

    public void setMsg(MsgEntity msg) {
        this.msg = msg;
    }

    public ChildItemEntity getSuser() {
        return suser;
    }

    public void setSuser(ChildItemEntity suser) {
        this.suser = suser;
    }
}
