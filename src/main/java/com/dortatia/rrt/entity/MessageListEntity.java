package com.dortatia.rrt.entity;

import java.util.List;

/**
 * A page of one conversation, newest first, and the other party.
 */
public class MessageListEntity {

    private List<MsgEntity> msgs;
    private MsgEntity.User suser;

    public List<MsgEntity> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<MsgEntity> msgs) {
        this.msgs = msgs;
    }

    public MsgEntity.User getSuser() {
        return suser;
    }

    public void setSuser(MsgEntity.User suser) {
        this.suser = suser;
    }
}
