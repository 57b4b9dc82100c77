/*
 * Builds one song entry from a map of fields; every key must be present, and type must parse as an
 * int.
 */
package com.tencent.qplayauto.device;

import java.util.HashMap;

public class SongItem  {
	public String ID;
	public String Name;
    public String Artist;
    public String Album;
    public int Type;
    public String toString(){
    	return "Name = "+Name+" ID = "+ID;
    }
    @SuppressWarnings("rawtypes")
	public SongItem(HashMap hm){
    	// Backslash-escapes double quotes, so ab"c becomes ab\"c.
    	ID = hm.get("id").toString().replace("\"", "\\\"");
    	Name = hm.get("name").toString();
    	Artist = hm.get("artist").toString();
    	Album = hm.get("album").toString();
    	Type = Integer.parseInt(hm.get("type").toString());
    }
}
