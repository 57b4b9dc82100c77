// Stand-in for the POI engine's reverse geocoder: the nearest entry of pois.tsv gives the road, area and city of a
// point. Mode 1 (local data) covers points within 50 km of an entry (error 3 beyond), mode 0 (online) reports
// error 2 (no result) there.
package com.ellaza.poiquery;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReverseGeocoder {

	public interface EventHandler {
		/** requestID 2: result ready, 3: failed with errorCode. */
		void onReverseGeoRequest(ReverseGeocoder geocoder, int requestID, int errorCode, Object attr);
	}

	private static final int MAX_DISTANCE = 50000;
	private static final Pattern ADDRESS = Pattern.compile("^(.*?[区县])?(.*?(路|街|道|胡同|广场))?");

	private final EventHandler handler;
	private int mode;
	private ReverseGeocoderDetail result;

	public ReverseGeocoder(EventHandler handler) {
		this.handler = handler;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public ReverseGeocoderDetail getResult() {
		return result;
	}

	public void start(Point point) {
		PoiData.Entry e = PoiData.nearest(point);
		if (e == null || PoiData.distance(point, e.point) > MAX_DISTANCE) {
			handler.onReverseGeoRequest(this, 3, mode == 1 ? 3 : 2, null);
			return;
		}
		ReverseGeocoderDetail detail = new ReverseGeocoderDetail();
		Matcher m = ADDRESS.matcher(e.address);
		m.find();
		detail.area = m.group(1);
		detail.roadName = m.group(2);
		detail.city = e.city;
		detail.poiCity = e.city;
		detail.poiName = e.name;
		detail.poiAddress = e.address;
		detail.distance = PoiData.distance(e.point, point);
		detail.poiDirection = PoiData.direction(e.point, point);
		detail.type = e.types[0];
		detail.pos = new Point(point);
		detail.naviPos = new Point(e.point);
		result = detail;
		handler.onReverseGeoRequest(this, 2, 0, null);
	}
}
