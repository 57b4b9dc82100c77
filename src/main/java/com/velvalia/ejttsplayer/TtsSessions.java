/*
 * Static helpers drive one engine session: sessionStart loads the library files and applies
 * parameters, synth registers input, output and progress callbacks on that session and starts
 * synthesis, and sessionStop stops and ends it. TextInputCallback feeds the text bytes to the
 * engine in chunks, VoiceOutputCallback passes audio to the SynthCallbackSink, and
 * ProgressCallback turns byte ranges into text markers. The output and progress callbacks share
 * one LongInt holding the session handle, so either can stop synthesis when the sink returns
 * false.
 */
package com.velvalia.ejttsplayer;

import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.ITTSInputTextProc;
import com.velvalia.ejtts.ITTSOutputVoiceProc;
import com.velvalia.ejtts.ITTSProgressProc;
import com.velvalia.ejtts.LongInt;
import com.velvalia.ejtts.TTSEngine;

import java.io.File;
import java.util.HashMap;

final class TtsSessions {
    private static final String TAG = TtsSessions.class.getSimpleName();

    /** 返回成功的错误码 */
    public static final int noError() {
        return 0;
    }

    /**
     * 开启一个Session
     *
     * @param synthConfig
     *            ：合成控制参数
     * @param sessionHandle
     *            ：合成的Session
     * @param map
     *            ：引擎参数
     * @param libNames : library names
     * @param wavpath
     *            ：背景音频路径
     * @return 返回结果为错误码
     */
    public static final int sessionStart(String synthConfig, SessionHandle sessionHandle, HashMap<Integer, Long> map, LibNames libNames, String wavpath) {
        // 1 means the required library file is missing, 2 that engine init failed, 0 success.
        int returnState = 1;

        if (libNames.getCnLibName() != null && new File(libNames.getCnLibName()).exists()) {
            // initial the engine
            String enLib = null;
            String mandarinLib = null;
            String cnLib = libNames.getCnLibName();
            // Optional libraries are passed as null when their path is unset or the file is
            // absent.
            if (libNames.getEnLibName() != null && new File(libNames.getEnLibName()).exists()) {
                enLib = libNames.getEnLibName();
            }
            if (libNames.getDmLibName() != null && new File(libNames.getDmLibName()).exists()) {
                mandarinLib = libNames.getDmLibName();
            }

            LongInt session = new LongInt();
            int value = TTSEngine.jtTTSInit(cnLib, enLib, mandarinLib, session);
            if (value != 0) {
                returnState = 2;
            } else {
                // Entries with null values are skipped; the two fixed parameters below are set
                // afterwards, so they win over the same keys in the map.
                for (Integer key : map.keySet()) {
                    Long longValue = map.get(key);
                    if (longValue != null) {
                        value = TTSEngine.jtTTSSetParam(session.nValue, key, longValue);
                    }
                }

                // text encoding: UTF-8 (code page 65001)
                TTSEngine.jtTTSSetParam(session.nValue, 3, 65001L);

                TTSEngine.jtTTSSetParam(session.nValue, 9, 1L);

                if (null != wavpath) {
                    TTSEngine.jtTTSSetBackAudio(session.nValue, wavpath);
                }

                // The handle is stored only on success; on failure the SessionHandle keeps its
                // previous value.
                sessionHandle.setValue(session.nValue);
                returnState = 0;
            }
        }

        return returnState;
    }

    /**
     * 合成音频
     *
     * @param session
     *            ：合成的Session
     * @param text
     *            ：合成的文本
     * @param synthConfig
     *            ：合成的控制参数
     * @param callBack
     *            ：合成音频的回调
     * @return 返回结果为错误码
     */
    public static final int synth(SessionHandle session, String text, String synthConfig, SynthCallbackSink callBack) {
        LongInt sessionInt = new LongInt();
        // A fresh LongInt is made for each call; the callbacks registered here hold it so they can
        // stop this session.
        sessionInt.nValue = session.getValue();

        SynthText synthText = new SynthText(text);
        VoiceOutputCallback voiceOutputCallback = new VoiceOutputCallback(callBack, sessionInt);
        TTSEngine.jtTTSSetOutputVoiceCB(sessionInt.nValue, voiceOutputCallback);

        TextInputCallback textInputCallback = new TextInputCallback(synthText);
        TTSEngine.jtTTSSetInputTextCB(sessionInt.nValue, textInputCallback);

        ProgressCallback progressCallback = new ProgressCallback(synthText, callBack, sessionInt);
        TTSEngine.jtTTSSetProgessCB(sessionInt.nValue, progressCallback);

        // Always returns 0; the outcome is seen only through the callbacks and the sink.
        TTSEngine.jtTTSSynthesize(sessionInt.nValue);

        return 0;
    }

    /**
     * 释放Session资源
     *
     * @param session
     *            ：合成的Session
     * @return 返回结果为错误码
     */
    public static final int sessionStop(SessionHandle session) {
        LongInt sessionInt = new LongInt();
        sessionInt.nValue = session.getValue();

        // Synthesis is stopped before the session is ended.
        TTSEngine.jtTTSSynthStop(sessionInt.nValue);
        TTSEngine.jtTTSEnd(sessionInt.nValue);

        return 0;
    }

    /**
     * 提供待合成文本的回调
     *
     */
    static final class TextInputCallback implements ITTSInputTextProc {
        private SynthText text;
        /**
         * Byte index of the next unread text byte; it only moves forward, so an instance hands out
         * the text once.
         */
        private int position;

        public TextInputCallback(SynthText text) {
            this.text = text;

            // initialize the next read position
            position = 0;
        }

        @Override
        public final int callBackProc(ByteBuffer bufConsume, LongInt piSize)
        {
            // A negative request leaves piSize unchanged and copies nothing.
            if (piSize.nValue >= 0) {
                final byte[] bytes = text.getBytes();

                int requestSize = (int) piSize.nValue;
                // ref to io buffer
                byte[] ioBuffer = bufConsume.arrBytes;

                // the text length minus the current text position
                final int availableLen = bytes.length - position;
                // whether the text has been completely read
                if (availableLen <= 0) {
                    // A size of 0 tells the engine the text is exhausted.
                    piSize.nValue = 0;
                } else {
                    // Example: 10 bytes read with requests of 4 are handed out as 4, 4 and 2, then
                    // 0.
                    if (availableLen > requestSize) {
                        // if the request length is less than the text left,
                        // then we read as much data as possible then until the
                        // next time

                        // set the length copied
                        piSize.nValue = requestSize;
                        // copy to io buffer to let player read
                        System.arraycopy(bytes, position, ioBuffer, 0, requestSize);
                        // update the read position
                        position += requestSize;
                    } else {
                        // copy the length
                        piSize.nValue = availableLen;
                        // copy buffer, of course
                        System.arraycopy(bytes, position, ioBuffer, 0, availableLen);
                        // mark read
                        position += availableLen;
                    }
                }
            }

            return 0;
        }
    }

    /** 合成音频输出的回调 */
    static final class VoiceOutputCallback implements ITTSOutputVoiceProc {

        public VoiceOutputCallback(SynthCallbackSink callBack, LongInt session) {
            this.callBack = callBack;
            this.session = session;
        }

        private SynthCallbackSink callBack;

        private LongInt session;

        @Override
        public final int callBackProc(long iSession, ByteBuffer pAddr, long iVoiceSize)
        {
            // Positive size: the whole byte array behind pAddr goes to the sink with finished set,
            // so the sink's done flag decides whether synthesis continues.
            if (iVoiceSize > 0) {
                SynthResult result = new SynthResult();
                result.setVoiceData(pAddr.arrBytes);
                result.setFinished(true);
                result.setCurrentText(null);

                // 回调返回false时停止合成
                if (!callBack.onSynthFinish(0, result)) {
                    TTSEngine.jtTTSSynthStop(session.nValue);
                }
            } else {
                // 没有音频数据
                SynthResult result = new SynthResult();
                // No audio: finished is false, so the sink returns false and synthesis is stopped.
                result.setVoiceData(null);
                result.setFinished(false);
                result.setCurrentText(null);

                // 回调返回false时停止合成
                if (!callBack.onSynthFinish(0, result)) {
                    TTSEngine.jtTTSSynthStop(session.nValue);
                }
            }

            return 0;
        }
    }

    /** 文本分段的回调 */
    static final class ProgressCallback implements ITTSProgressProc {

        public ProgressCallback(SynthText synthText, SynthCallbackSink callBack, LongInt session) {
            this.callBack = callBack;
            this.session = session;
            this.text = synthText;
        }

        private SynthCallbackSink callBack;

        private LongInt session;

        private SynthText text;

        @Override
        public final int callBackProc(long iProcBegin, long iProcLen) {
            // Only a range ending past the previous one is reported; repeats and shorter ranges
            // return at once.
            boolean isNew = text.updateRange(iProcBegin, iProcLen);
            if (!isNew) {
                return 0;
            }

            // 新开始合成的文本
            final byte[] bytes = text.getBytes();
            SynthResult result = new SynthResult();
            result.setVoiceData(null);
            result.setFinished(true);

            if (iProcBegin < bytes.length) {
                // The engine range is in bytes; decoding the prefix and taking its length turns it
                // into a character index, so 6 bytes of 3-byte characters give index 2.
                String newString = new String(bytes, 0, (int)iProcBegin);
                result.setIndex(newString.length());
            }
            // The text is set only when the whole range lies inside the byte array; otherwise the
            // sink adds no marker.
            if (iProcBegin + iProcLen <= bytes.length) {
                String newString = new String(bytes, (int) iProcBegin, (int) iProcLen);
                result.setCurrentText(newString);
                result.toString();
            }

            // 回调返回false时停止合成
            if (!callBack.onSynthFinish(0, result)) {
                TTSEngine.jtTTSSynthStop(session.nValue);
            }

            return 0;
        }
    }

    /** 获取成功调用的返回值 */
    public static final int getSuccessCode() {
        // Same value as noError().
        return 0;
    }
}
