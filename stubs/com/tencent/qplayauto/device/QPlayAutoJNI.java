// Stand-in for the QPlay Auto SDK (com.tencent.qplayauto.device.QPlayAutoJNI, a JNI library that talks to the phone's
// music app). The "phone" here is the small song list below: Start connects at once, the Read* calls post the
// handler messages QPlayController handles (4 connection, 1 request, 8 count, 3 list, 7 search, 9 first songs,
// 2 picture), and GetPCMData fills PcmQueue on a worker thread with a tone per song, an empty array ending it. The
// worker hands each buffer on at the pace it plays, since the host's AudioTrack takes a whole song at once.
package com.tencent.qplayauto.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class QPlayAutoJNI {
    private static final int ERROR_SONG_ID = 105;
    private static final int ERROR_PARAM = 107;
    private static final int ERROR_PCM_REPEAT = 111;

    /** parent id, id, name, artist, album, type (1 song, 2 folder, 3 radio), seconds of a song. */
    private static final String[][] SONGS = {
            {"RANK", "RANK_NEW", "新歌榜", "", "", "2", "0"},
            {"RANK", "RANK_HOT", "热歌榜", "", "", "2", "0"},
            {"ONLINE_RADIO", "RADIO_DRIVE", "驾驶电台", "", "", "3", "0"},
            {"MY_FOLDER", "FOLDER_LIKE", "我喜欢", "", "", "2", "0"},
            {"RANK_NEW", "1001", "海边的风", "林一", "海边", "1", "2"},
            {"RANK_NEW", "1002", "夜路", "陈二", "城市之光", "1", "3"},
            {"RANK_HOT", "1003", "Morning Road", "Lin Yi", "Drive", "1", "2"},
            {"RANK_HOT", "1001", "海边的风", "林一", "海边", "1", "2"},
            {"RADIO_DRIVE", "1004", "高速公路", "王三", "远方", "1", "2"},
            {"RADIO_DRIVE", "1002", "夜路", "陈二", "城市之光", "1", "3"},
            {"FOLDER_LIKE", "1003", "Morning Road", "Lin Yi", "Drive", "1", "2"},
            {"LOCAL_MUSIC", "1005", "回家", "赵四", "本地", "1", "2"},
    };
    private static final int PAGE_SIZE = 48;
    private static final int RATE = 22050;
    private static final int BITS = 16;
    private static final int CHANNELS = 2;
    private static final int BUFFER_BYTES = 4096;
    private static final int PACKAGE_BUFFERS = 30;

    public static int PCMPackageIndex = -1;
    public static ConcurrentLinkedQueue<byte[]> PcmQueue = new ConcurrentLinkedQueue<byte[]>();

    private static Handler handler;
    private static volatile boolean connected;
    private static String deviceName;
    private static int searchPage;
    private static int radioReads;
    private static volatile String pcmSongId;
    private static volatile int pendingIndex = -1;
    private static final ExecutorService pcmWorker = Executors.newSingleThreadExecutor();

    public static void SetHandler(Handler h) {
        handler = h;
    }

    private static void post(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    /** Connects to the phone: message 4 (arg1 0), then the phone asks for the device infos (message 1). */
    public static int Start(int deviceType, int connectType, String brand, String name) {
        if (handler == null) {
            return -1;
        }
        deviceName = name;
        connected = true;
        post(4, 0, 0, null);
        HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("request", "DeviceInfos");
        post(1, 0, 0, request);
        return 0;
    }

    public static void Stop() {
        connected = false;
        pcmSongId = null;
    }

    public static int SendDisconnect() {
        if (!connected) {
            return -1;
        }
        connected = false;
        return 0;
    }

    public static int SendRegisterPlayState(int state) {
        return connected ? 0 : -1;
    }

    public static HashMap GetMobileDeviceInfos() {
        HashMap<String, Object> infos = new HashMap<String, Object>();
        infos.put("brand", Build.BRAND);
        infos.put("model", Build.MODEL);
        infos.put("device", deviceName);
        return infos;
    }

    private static HashMap<String, Object> item(String[] row) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("id", row[1]);
        hm.put("name", row[2]);
        hm.put("artist", row[3]);
        hm.put("album", row[4]);
        hm.put("type", row[5]);
        return hm;
    }

    private static ArrayList<HashMap<String, Object>> children(String parentId) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (String[] row : SONGS) {
            if (row[0].equals(parentId)) {
                list.add(item(row));
            }
        }
        return list;
    }

    private static String[] song(String songId) {
        for (String[] row : SONGS) {
            if (row[1].equals(songId) && "1".equals(row[5])) {
                return row;
            }
        }
        return null;
    }

    /**
     * Replies with message 8 (the count) and message 3 (arg1 the type asked: the parent id, then one page). A radio
     * (type 3) gives its songs from a further one on each read, as a station goes on.
     */
    public static void ReadSongList(String parentId, int type, int pageIndex) {
        ArrayList<HashMap<String, Object>> all = children(parentId);
        if (type == 3 && !all.isEmpty()) {
            Collections.rotate(all, -(radioReads++ % all.size()));
        }
        ArrayList<Object> reply = new ArrayList<Object>();
        reply.add(all.isEmpty() ? "-1" : parentId);
        int from = Math.min(all.size(), pageIndex * PAGE_SIZE);
        reply.addAll(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        post(8, all.size(), 0, parentId);
        post(3, type, 0, reply);
    }

    /** Replies with message 7: the key, then the songs whose name, artist or album holds it; pageFlag 0 starts over. */
    public static void ReadSearchList(String key, int pageFlag) {
        searchPage = pageFlag == 0 ? 0 : searchPage + 1;
        ArrayList<Object> found = new ArrayList<Object>();
        ArrayList<String> ids = new ArrayList<String>();
        String word = key.toLowerCase(Locale.ROOT);
        for (String[] row : SONGS) {
            String text = (row[2] + " " + row[3] + " " + row[4]).toLowerCase(Locale.ROOT);
            if ("1".equals(row[5]) && text.contains(word) && !ids.contains(row[1])) {
                ids.add(row[1]);
                found.add(item(row));
            }
        }
        ArrayList<Object> reply = new ArrayList<Object>();
        reply.add(key);
        int from = Math.min(found.size(), searchPage * PAGE_SIZE);
        reply.addAll(found.subList(from, Math.min(found.size(), from + PAGE_SIZE)));
        post(7, 0, 0, reply);
    }

    /** Replies with message 9: each parent id mapped to a list holding its first song. */
    public static void ReadFirstSong(ArrayList<SongParentItem> parents, int type) {
        HashMap<String, Object> firstSongs = new HashMap<String, Object>();
        for (SongParentItem parent : parents) {
            ArrayList<HashMap<String, Object>> first = new ArrayList<HashMap<String, Object>>();
            for (HashMap<String, Object> child : children(parent.ID)) {
                if ("1".equals(child.get("type"))) {
                    first.add(child);
                    break;
                }
            }
            firstSongs.put(parent.ID, first);
        }
        post(9, 0, 0, firstSongs);
    }

    /** Replies with message 2 (arg1 2): a PNG of one colour taken from the song id, empty for an unknown song. */
    public static void GetSongPicture(String songId) {
        byte[] png = new byte[0];
        if (song(songId) != null) {
            Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.HSVToColor(new float[] {Math.abs(songId.hashCode()) % 360, 0.6f, 0.8f}));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        }
        HashMap<String, Object> picture = new HashMap<String, Object>();
        picture.put("CurrentPICSongID", songId);
        picture.put("PICBitData", png);
        post(2, 2, 0, picture);
    }

    public static void InitPCMData(String songId) {
        pcmSongId = songId;
        pendingIndex = -1;
        PCMPackageIndex = -1;
        PcmQueue.clear();
    }

    public static HashMap GetMediaInfo(String songId) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        String[] row = song(songId);
        if (row == null) {
            info.put("error", ERROR_SONG_ID);
            return info;
        }
        info.put("rate", RATE);
        info.put("bit", BITS);
        info.put("channel", CHANNELS);
        info.put("pcmdatalength", pcmLength(row));
        return info;
    }

    private static int pcmLength(String[] row) {
        return Integer.parseInt(row[6]) * RATE * CHANNELS * BITS / 8;
    }

    /** Queues package pkgIndex (PACKAGE_BUFFERS buffers) on the worker; asking again before it arrives gives 111. */
    public static HashMap GetPCMData(final String songId, final int pkgIndex) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        final String[] row = song(songId);
        final int length = row == null ? 0 : pcmLength(row);
        if (row == null) {
            result.put("error", ERROR_SONG_ID);
        } else if (pkgIndex < 0 || (long) pkgIndex * PACKAGE_BUFFERS * BUFFER_BYTES >= length) {
            result.put("error", ERROR_PARAM);
        } else if (pkgIndex == pendingIndex) {
            result.put("error", ERROR_PCM_REPEAT);
        } else {
            pendingIndex = pkgIndex;
            result.put("error", 0);
            pcmWorker.execute(new Runnable() {
                public void run() {
                    int from = pkgIndex * PACKAGE_BUFFERS * BUFFER_BYTES;
                    int to = Math.min(length, from + PACKAGE_BUFFERS * BUFFER_BYTES);
                    double pitch = 200 + Math.abs(songId.hashCode()) % 400;
                    for (int pos = from; pos < to && songId.equals(pcmSongId); pos += BUFFER_BYTES) {
                        byte[] buf = new byte[Math.min(BUFFER_BYTES, to - pos)];
                        for (int i = 0; i + 3 < buf.length; i += 4) {
                            int frame = (pos + i) / 4;
                            short s = (short) (0.3 * Short.MAX_VALUE * Math.sin(2 * Math.PI * pitch * frame / RATE));
                            buf[i] = buf[i + 2] = (byte) s;
                            buf[i + 1] = buf[i + 3] = (byte) (s >> 8);
                        }
                        PcmQueue.add(buf);
                        LockSupport.parkNanos(buf.length * 1000000000L / (RATE * CHANNELS * BITS / 8));
                    }
                    if (songId.equals(pcmSongId)) {
                        if (to >= length) {
                            PcmQueue.add(new byte[0]);
                        }
                        PCMPackageIndex = pkgIndex;
                        pendingIndex = -1;
                    }
                }
            });
        }
        return result;
    }

    public static void PrintHashMap(String tag, HashMap hm, String title) {
        Log.d(tag, title + ": " + hm);
    }
}
