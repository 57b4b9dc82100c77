// Stand-in for the native TTS engine's progress callback (com.velvalia.ejtts): byte range of the text now spoken.
package com.velvalia.ejtts;

public interface ITTSProgressProc {
    int callBackProc(long iProcBegin, long iProcLen);
}
