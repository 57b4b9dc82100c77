// Stand-in for the native TTS engine's text input callback (com.velvalia.ejtts).
package com.velvalia.ejtts;

public interface ITTSInputTextProc {
    /** piSize comes in as the size asked for and goes back as the bytes given; 0 ends the text. */
    int callBackProc(ByteBuffer pText, LongInt piSize);
}
