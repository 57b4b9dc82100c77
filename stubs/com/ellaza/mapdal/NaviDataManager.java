// Stand-in for the map SDK's offline data manager (com.ellaza.mapdal.NaviDataManager). The package list is
// the small table in navidata.txt; download URLs start with the system property "ellaza.navidata.url"
// (default http://127.0.0.1:8080/navidata/, this machine). Refresh results are reported on the main thread.
package com.ellaza.mapdal;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NaviDataManager {
    public static final String URL_PROPERTY = "ellaza.navidata.url";
    private static final NaviDataManager instance = new NaviDataManager();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<NaviDataEntity> entities = new ArrayList<NaviDataEntity>();
    private String dataFilter = ".*";
    private boolean inited;

    public interface Listener {
        void onNaviDataManagerEvent(int code, Object object);
    }

    public static NaviDataManager getInstance() {
        return instance;
    }

    public boolean isInited() {
        return inited;
    }

    public void init() {
        inited = true;
    }

    public void setDataFilter(String regex) {
        dataFilter = regex;
    }

    public void registerListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Reads the package list and reports 1 (refreshed) or 2 (refresh failed) to the listeners. */
    public void refreshDataStore() {
        int code = 1;
        try {
            load();
        } catch (IOException e) {
            code = 2;
        }
        final int event = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onNaviDataManagerEvent(event, null);
                }
            }
        });
    }

    private synchronized void load() throws IOException {
        String base = System.getProperty(URL_PROPERTY, "http://127.0.0.1:8080/navidata/");
        List<NaviDataEntity> list = new ArrayList<NaviDataEntity>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                NaviDataManager.class.getResourceAsStream("navidata.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                if (!f[0].matches(dataFilter)) {
                    continue;
                }
                NaviDataEntity old = getEntityByDataId(f[0]);
                NaviDataEntity entity = old != null ? old : new NaviDataEntity();
                entity.dataId = f[0];
                entity.name = f[1];
                entity.newDescription = f[2];
                if (old == null) {
                    entity.version = Integer.parseInt(f[3]);
                }
                entity.newVersion = Integer.parseInt(f[4]);
                entity.hasUpdate = entity.version < entity.newVersion;
                String[] files = f[5].split(";");
                entity.downloads = new NaviDataEntity.NaviDataDownload[files.length];
                entity.size = 0;
                for (int i = 0; i < files.length; i++) {
                    String[] file = files[i].split(":");
                    NaviDataEntity.NaviDataDownload download = new NaviDataEntity.NaviDataDownload();
                    download.url = base + file[0];
                    download.size = Integer.parseInt(file[1]);
                    download.tempPath = file[0];
                    entity.downloads[i] = download;
                    entity.size += download.size;
                }
                entity.downloadSize = entity.size;
                list.add(entity);
            }
        }
        entities.clear();
        entities.addAll(list);
    }

    public synchronized int getEntityNumber() {
        return entities.size();
    }

    public synchronized NaviDataEntity getEntityByIndex(int index) {
        return entities.get(index);
    }

    public synchronized NaviDataEntity getEntityByDataId(String dataId) {
        for (NaviDataEntity entity : entities) {
            if (entity.dataId.equals(dataId)) {
                return entity;
            }
        }
        return null;
    }

    /** Takes the downloaded files of the package into use as its current version. */
    public void applyData(NaviDataEntity entity) {
        entity.version = entity.newVersion;
        entity.description = entity.newDescription;
        entity.hasUpdate = false;
        entity.hasLocalData = true;
    }

    public void deleteLocalData(NaviDataEntity entity) {
        entity.version = 0;
        entity.description = null;
        entity.hasLocalData = false;
        entity.hasUpdate = true;
    }
}
