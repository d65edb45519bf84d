/*
 * Carries a change to one room's messages: an event code and a room id, plus one message, a list
 * of messages or neither, depending on the constructor used. The fields a constructor does not set
 * stay null.
 */
package com.zenmelix.shou.event;

import com.zenmelix.shou.msg.Msg;

import java.util.List;

public class MsgChangedEvent {
    public String roomId;
    public Msg msg;
    public List<Msg> msgList;
    public int eventCode;

    public MsgChangedEvent(int eventCode, String roomId) {
        this.eventCode = eventCode;
        this.roomId = roomId;
    }

    public MsgChangedEvent(int eventCode, String roomId, Msg msg) {
        this.eventCode = eventCode;
        this.roomId = roomId;
        this.msg = msg;
    }

    public MsgChangedEvent(int eventCode, String roomId, List<Msg> msgList) {
        this.eventCode = eventCode;
        this.roomId = roomId;
        this.msgList = msgList;
    }
}
