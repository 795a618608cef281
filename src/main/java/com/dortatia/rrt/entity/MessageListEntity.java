package com.dortatia.rrt.entity;

import java.util.List;

/**
 * A page of one conversation, newest first, and the other party.
 */
public class MessageListEntity {

    private List<MsgEntity> msgs;
    private ChildItemEntity suser;

    public List<MsgEntity> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<MsgEntity> msgs) {
        this.msgs = msgs;
    }

    public ChildItemEntity getSuser() {
        return suser;
    }

    public void setSuser(ChildItemEntity suser) {
        this.suser = suser;
    }
}
