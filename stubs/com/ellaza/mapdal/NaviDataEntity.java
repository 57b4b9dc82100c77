// Stand-in for the map SDK's offline data package record (com.ellaza.mapdal.NaviDataEntity).
package com.ellaza.mapdal;

public class NaviDataEntity {
    public String dataId;
    public String name;
    /** Descriptions of the version in use and of the newest version. */
    public String description;
    public String newDescription;
    public int version;
    public int newVersion;
    public boolean hasUpdate;
    public boolean hasLocalData;
    public long size;
    public long downloadSize;
    public NaviDataDownload[] downloads;

    public static class NaviDataDownload {
        public String url;
        public int size;
        public String tempPath;
    }
}
