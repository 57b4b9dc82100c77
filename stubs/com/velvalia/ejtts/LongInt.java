// Stand-in for the value holder of the native TTS engine's JNI (com.velvalia.ejtts): a long passed by reference.
package com.velvalia.ejtts;

public class LongInt {
    public long nValue;
}
