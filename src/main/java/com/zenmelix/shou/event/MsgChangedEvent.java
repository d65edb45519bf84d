package com.zenmelix.shou.event;

import com.zenmelix.shou.msg.Msg;

import java.util.List;

/**
 * Each constructor sets at most one payload, msg or msgList. The one not passed stays null, so
 * check it before use.
 */
public class MsgChangedEvent {
    public String message;
    public Msg msg;
    public List<Msg> msgList;
    public int eventCode;

    public MsgChangedEvent(int eventCode, String message) {
        this.eventCode = eventCode;
        this.message = message;
    }

    public MsgChangedEvent(int eventCode, String message, Msg msg) {
        this.eventCode = eventCode;
        this.message = message;
        this.msg = msg;
    }

    public MsgChangedEvent(int eventCode, String message, List<Msg> msgList) {
        this.eventCode = eventCode;
        this.message = message;
        this.msgList = msgList;
    }
}
