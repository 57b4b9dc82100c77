// Stand-in for the POI engine's result record: a PoiFavorite with the result's extra fields.
package com.ellaza.poiquery;

import android.graphics.Point;

import com.ellaza.mapdal.PoiFavorite;

public class PoiFavoriteInfo {
	public PoiFavorite fav;
	public String nid;
	public String detail;
	public String more;
	public String orientation;
	public int distance;
	public int rateCount;

	private PoiFavoriteInfo(int displayX, int displayY, int posX, int posY, int type, long poiId, int distance,
			String name, String address, String phoneNumber, String typeName, String nid, int rateCount,
			boolean hasDetail, float rating, float price, int heading, String detail, String more,
			String orientation, String city) {
		fav = new PoiFavorite();
		fav.displayPos = new Point(displayX, displayY);
		fav.pos = new Point(posX, posY);
		fav.type = type;
		fav.poiId = poiId;
		fav.name = name;
		fav.address = address;
		fav.phoneNumber = phoneNumber;
		fav.typeName = typeName;
		this.distance = distance;
		this.nid = nid;
		this.rateCount = rateCount;
		this.detail = detail;
		this.more = more;
		this.orientation = orientation;
	}

	static PoiFavoriteInfo of(PoiData.Entry e, Point center) {
		int distance = center == null ? 0 : PoiData.distance(center, e.point);
		String orientation = center == null ? "" : PoiData.direction(center, e.point);
		return new PoiFavoriteInfo(e.point.x, e.point.y, e.point.x, e.point.y, e.types[0], e.id, distance,
				e.name, e.address, e.phone, PoiData.typeName(e), String.valueOf(e.id), 0, false, 0f, 0f, 0,
				"", "", orientation, e.city);
	}
}
