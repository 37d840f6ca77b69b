/*
 * Holds an event's two identifier bytes and optional payload; both static lookups ignore their
 * input and return the unknown code or its name.
 */
package com.evvorio.takepaysdk;

public class BTPayEvent{

    public final static int     EVENT_CODE_UNKNOW           = 0xFF;

    public byte evtId;
    public byte extId;

    public byte[] evtData = null;

    public static int getEvtCode(BTPayEvent evt){
        return EVENT_CODE_UNKNOW;
    }

    public static String EvtCodeString(int nIdCode){
        return "EVENT_CODE_UNKNOW";
    }
}
