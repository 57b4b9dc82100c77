/*
 * Draws straight connector lines on the map joining a route to its endpoints: one from the start
 * favorite's position to the route's first shape point, and one from the route's last shape point
 * to the end favorite's position. setMapRender must be called first. The overlays are kept in a
 * list so clear can remove them from the renderer.
 */
package com.qualatra.uie.map.view;

import android.graphics.Color;
import android.graphics.Point;

import com.ellaza.map.MapRenderer;
import com.ellaza.map.PolylineOverlay;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.navi.RouteBase;
import com.qualatra.uie.base.AppConfig;

import java.util.ArrayList;

public class NaviLineOverlay {
	private ArrayList<PolylineOverlay> mPolylines = new ArrayList<PolylineOverlay>();
	private MapRenderer mRenderer;

	public void setMapRender(MapRenderer mRenderer) {
		this.mRenderer = mRenderer;
	}
	/**
	 * Each connector gets stroke style 3, a fixed color, no outline and width 8.
	 */
	private PolylineOverlay createPolylineOverlay(Point[] pts) {
		PolylineOverlay polylineOverlay = new PolylineOverlay(pts, false);
		polylineOverlay.setStrokeStyle(3);
		polylineOverlay.setColor(Color.parseColor("#42a294"));		
		polylineOverlay.setOutlineColor(0);
		polylineOverlay.setWidth(8);
		return polylineOverlay;
	}
	
	public void setRouteInfo(RouteBase mRouteInfo, PoiFavorite startPt,
			PoiFavorite endPt) {
		// Returns silently without a renderer, so calls made before setMapRender draw nothing.
		if (mRouteInfo == null || startPt == null || endPt == null || mRenderer == null) {
			return;
		}
		Point start1 = startPt.pos;
		Point start2 = mRouteInfo.getFirstShapePoint();
		Point end1 = mRouteInfo.getLastShapePoint();
		Point end2 = endPt.pos;

		Point[] startPts = { start1, start2 };
		mPolylines.add(createPolylineOverlay(startPts));

		Point[] endPts = { end1, end2 };
		mPolylines.add(createPolylineOverlay(endPts));
		
		// Adds every overlay in the list, including any kept from an earlier call not followed by
		// clear.
		for (int i = 0; i < mPolylines.size(); i++) {
			mRenderer.addOverlay(mPolylines.get(i));
		}
	}

	private void createPolylineOverlayRefresh(Point[] pts) {
		PolylineOverlay polylineOverlay = new PolylineOverlay(pts, false);
		polylineOverlay.setStrokeStyle(3);
		polylineOverlay.setColor(Color.parseColor("#fb00ec"));		
		polylineOverlay.setOutlineColor(0xffffffff);
		polylineOverlay.setWidth(5 * AppConfig.mDensityDpi);
		mRenderer.addOverlay(polylineOverlay);		
	}
	/**
	 * The list is emptied even when no renderer is set.
	 */
	public void clear() {
		for (int i = 0; i < mPolylines.size(); i++) {
			if (mRenderer != null) {
				mRenderer.removeOverlay(mPolylines.get(i));
			}
		}
		mPolylines.clear();
	}
}
