// Stand-in for the native TTS engine's voice output callback (com.velvalia.ejtts).
package com.velvalia.ejtts;

public interface ITTSOutputVoiceProc {
    int callBackProc(long iOutputFormat, ByteBuffer pVoiceData, long iVoiceSize);
}
