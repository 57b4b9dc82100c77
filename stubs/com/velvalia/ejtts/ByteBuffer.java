// Stand-in for the byte holder of the native TTS engine's JNI (com.velvalia.ejtts); callbacks may swap the array.
package com.velvalia.ejtts;

public class ByteBuffer {
    public byte[] arrBytes;
}
