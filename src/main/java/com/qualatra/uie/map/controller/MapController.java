/*
 * Draws and frames markers for the favourite POIs in the activity's mItems list, switches long
 * press, applies a style sheet once a map has loaded, and saves renderer state before a map view
 * is destroyed. Methods use the presenter's map view when a presenter is set and the activity's
 * view otherwise, and marker IDs come from a separate number range in each case. onMapLoadSucc is
 * the only caller of setLoadStyle and always passes NEW_MAPBAR_STYLE.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.ellaza.map.MapRenderer;
import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.base.map.MapView_Initialize;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

public class MapController {

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;

	/**
	 * Margin added on each side of the marker bounding box in refershMap, in the same units as the
	 * display positions.
	 */
	private int offset = 100;
	private static final int POI_VIEW_ICON_INDEX = 2001;// 选中的标注
	private static final int POI_MAP_ICON_INDEX = 3001;// 未选中的标注
	private static final int POI_VIEW_ICON_INDEX_PRESENT = 20001;// 选中的标注
	private static final int POI_MAP_ICON_INDEX_PRESENT = 30001;// 未选中的标注
	private static final String TAG = MapController.class.getSimpleName();
	/**
	 * These values are the cases that setLoadStyle switches on.
	 */
	public static final int 
	MAPBAR_STYLE = 0, 
	BAIDU_STYLE = 1, 
	SOGOU_STYLE = 2, 
	SATELLITE_STYLE = 3, 
	NEW_MAPBAR_STYLE = 4;// v4

	public MapController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	/**
	 * Clears all annotations, then adds one mark per item. The item at index gets the selected
	 * base plus its position, and the others get the unselected base plus theirs: with index 1,
	 * the second item gets 2002 on the activity's view or 20002 on the presenter's. The mMapView
	 * argument is used only for the checks and clearing.
	 */
	public void drawPoiMark(int index, NIMapView mMapView) {
		LogUtils.v(TAG, "UIE COME drawPoiMark  index===" + index);
		if ( mMapView != null) {
			mMapView.clearAnimation();
			mMapView.removeLongClickPoi();
			mMapView.getMapRenderer().removeAllAnnotations();
			int count =  mapActivity.mItems.size();
			for (int i = 0; i < count; i++) {
				PoiFavoriteInfo poiFavoriteInfo = mapActivity.mItems.get(i);
				Point point = poiFavoriteInfo.fav.displayPos;
				if (mapPresenter != null) {
					mapPresenter.mMapView.addMark(point, index == i ? POI_VIEW_ICON_INDEX_PRESENT+i : POI_MAP_ICON_INDEX_PRESENT + i, index == i);
				}else {
					mapActivity.mMapView.addMark(point, index == i ? POI_VIEW_ICON_INDEX + i : POI_MAP_ICON_INDEX + i, index == i);
				}
			}
		}
	}

	/**
	 * Stops at the first item whose display position equals point; if none matches, markIndex
	 * keeps its value.
	 */
	public void setMarkIndexBySelectPoi( Point point ){
		for( int i  = 0; i < mapActivity.mItems.size(); i++ ){
			PoiFavoriteInfo poiFavoriteInfo =  mapActivity.mItems.get(i);
			if( poiFavoriteInfo != null && poiFavoriteInfo.fav.displayPos.equals( point) ){
				mapActivity.markIndex = i;
				break;
			}
		}
	}

	/**
	 * Map state and style class are copied into static fields of MapView_Initialize before the
	 * view is removed and destroyed.
	 */
	public void destoryMap(NIMapView mMapView, RelativeLayout layout_map ){
		if ( mMapView != null ) {
			final MapRenderer mRenderer = mMapView.getMapRenderer();
			if( mRenderer != null ){
				MapView_Initialize.mapState = mRenderer.getMapState();
				MapView_Initialize.mapStyle = mRenderer.getStyleClass();
			}
			if( layout_map != null ){
				layout_map.removeView(mMapView);
			}
			mMapView.onDestroy();
		}
	}

	public void setMapLongClickStatus( boolean longClickable) {
		if (mapPresenter != null) {
			if (mapPresenter.mMapView != null) {
				mapPresenter.mMapView.setLongPressEnable(longClickable);
			}
		} else {
			if (mapActivity.mMapView != null) {
				mapActivity.mMapView.setLongPressEnable(longClickable);
			}
		}
	}

	/**
	 * Computes the bounding box of all display positions, widens it by offset, fits the renderer
	 * to it and zooms out by 1.0. Points (1000,2000) and (1500,1800) give the rect
	 * (900,1700,1600,2100). With no items the box stays at zero and becomes (-100,-100,100,100).
	 */
	public void refershMap(NIMapView mMapView ) {
		int count =  mapActivity.mItems.size();
		int x_min = 0, x_max = 0, y_min = 0, y_max = 0;
		for (int i = 0; i < count; i++) {
			PoiFavoriteInfo poiFavoriteInfo =  mapActivity.mItems.get(i);
			Point point = poiFavoriteInfo.fav.displayPos;
			if (i == 0) {
				x_min = point.x;
				x_max = point.x;
				y_min = point.y;
				y_max = point.y;
			} else {
				if (point.x < x_min) {
					x_min = point.x;
				}
				if (point.x > x_max) {
					x_max = point.x;
				}
				if (point.y < y_min) {
					y_min = point.y;
				}
				if (point.y > y_max) {
					y_max = point.y;
				}
			}
		}
		LogUtils.v(TAG, "UIE COME x_min==" + x_min);
		LogUtils.v(TAG, "UIE COME y_min==" + y_min);
		LogUtils.v(TAG, "UIE COME x_max==" + x_max);
		LogUtils.v(TAG, "UIE COME y_max==" + y_max);
		final Rect rect = new Rect(x_min - offset, y_min - offset, x_max + offset, y_max + offset);
		mMapView.getMapRenderer().fitWorldArea(rect);
		mMapView.getMapRenderer().zoomOut(1.0F);
	}

	public void onMapLoadSucc(NIMapView mapView ) {
		if( mapView != null && mapView.getMapRenderer() != null ){
			mapView.getMapRenderer().setDataMode( 2 );
			mapView.setMapOrientedNorth();
			setLoadStyle( NEW_MAPBAR_STYLE , mapView);
		}
	}

	/**
	 * Satellite imagery is switched off first, so only SATELLITE_STYLE turns it back on. A style
	 * with no matching case loads no sheet.
	 */
	private void  setLoadStyle(int style , NIMapView mapView){
		final MapRenderer mRenderer = mapView.getMapRenderer();
		if (mRenderer == null) return;
		mRenderer.enableSatelliteMap( false );
		switch (style) {
		case MAPBAR_STYLE: {
			String path = NaviCoreUtil.buildPathInPacket("map3_style_sheet.json");
			mRenderer.loadStyleSheet(path);
		}
		break;
		case BAIDU_STYLE: {
			mRenderer.loadStyleSheet("res/map3_style_sheet_baidu.json");
		}
		break;
		case SOGOU_STYLE: {
			mRenderer.loadStyleSheet("res/map3_style_sheet_sogou.json");
		}
		break;
		case SATELLITE_STYLE: {
			mRenderer.setDataUrlPrefix(6, "http://203.0.113.16/");
			mRenderer.setSatellitePicProvider(2);
			mRenderer.enableSatelliteMap(true);
			String path = NaviCoreUtil.buildPathInPacket("map3ss_satellite.json");
			mRenderer.loadStyleSheet(path);
		}
		break;
		case NEW_MAPBAR_STYLE://v4
		{
			mRenderer.loadStyleSheet("res/map4_style_sheet.json");
		}
		break;
		}
	}


}
