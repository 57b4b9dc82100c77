/*
 * Holds a song group built from a map with the same keys as a song entry; the picture and first
 * song start empty.
 */
package com.tencent.qplayauto.device;

import android.graphics.Bitmap;

import java.util.HashMap;

public class SongParentItem  {
	public String ID;
	public String Name;
    public String Artist;
    public String Album;
    public Bitmap FirstSongPic;
    public int Type;
    public SongParentItem(HashMap hm){
    	ID = hm.get("id").toString().replace("\"", "\\\"");
    	Name = hm.get("name").toString();
    	Artist = hm.get("artist").toString();
    	Album = hm.get("album").toString();
    	Type = Integer.parseInt(hm.get("type").toString());
    }
    /**
     * Neither FirstSong nor FirstSongPic is set by the constructor; both stay null until assigned.
     */
    public SongItem FirstSong = null;
    public String toString(){
    	return Name;
    }
}
