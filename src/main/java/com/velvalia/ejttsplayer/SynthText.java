/*
 * Holds the text to synthesize as bytes in the platform default charset, plus the byte range the
 * engine last reported; updateRange tells whether a new range ends beyond the previous one.
 */
package com.velvalia.ejttsplayer;

/** 待合成的文本 */
class SynthText {
    SynthText() {
    }

    private long offset;

    private long length;

    public boolean updateRange(long offset, long length) {
        boolean isInsert = (offset + length > this.offset + this.length);

        this.offset = offset;
        this.length = length;

        return isInsert;
    }

    public SynthText(String text) {
        this.bytes = text.getBytes();
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    private byte[] bytes;

}
