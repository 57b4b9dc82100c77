package com.velvalia.ejttsplayer;

/** 消息 */
final class EventMessage {

    /**
     * 消息
     * @param what message code
     */
    public EventMessage(int what) {
        this.what = what;
    }

    /**
     * 获取消息码
     * @return message code
     */
    public final int getWhat() {
        return this.what;
    }
    /** 消息码 */
    private int what;
}
