/*
 * Callback contract for receiving a reverse-geocoded location detail.
 */
package com.qualatra.uie.map.controller;

import com.ellaza.poiquery.ReverseGeocoderDetail;

public interface ILocationReverse {
	void setGpsReverseDetail(ReverseGeocoderDetail poiDetail);
}
