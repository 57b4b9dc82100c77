/*
 * Holds an engine session handle, -1 until set; sessionStart stores the handle from a successful
 * engine init.
 */
package com.velvalia.ejttsplayer;

final class SessionHandle {
    public SessionHandle() {
    }

    public final long getValue() {
        return this.value;
    }

    public final void setValue(long value) {
        this.value = value;
    }

    private long value = -1;
}
