/*
 * Drives the overlay controls on the map page: the zoom in and zoom out buttons, the car-lock
 * button, the camera or speed-limit indicator, the toolbar and the expand button. initView binds
 * the views once, using the "_pre" ids when a presenter is set and the plain ids otherwise.
 * getMapView and the placement methods follow the same choice, preferring the presenter's objects
 * over the activity's. Clicks go through onClick, which first cancels any route-plan countdown and
 * then returns to the car or zooms the renderer by one level. initView must run before the methods
 * that use the buttons directly, such as the click handlers and setSearchMapViewWalkRegulation.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellaza.map.Vector2DF;
import com.ellaza.navi.CameraData;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.NIScaleView;
import com.qualatra.uie.tools.DimensionUtil;

public class MainMapView implements View.OnClickListener {
	private View mainView;
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	/** 是否初始化完成 */
	private boolean isInited = false;

	/**
	 * Starts with the flag cleared so that the first initView call binds the views.
	 */
	public MainMapView(MapActivity mapActivity, MapPresenter mapPresenter,
			View root) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = root;
		setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	/**
	 * Clearing the flag lets the next initView rebind the views with the id set that matches the
	 * new presenter, since "_pre" ids are used only when a presenter is present.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
		setInited(false);
	}

	public void initView() {
		// Returns before the flag is set, so a root view that is missing leaves the flag unset.
		if (mainView == null) {
			return;
		}
		/** 如果已经执行过 init 方法，直接返回 */
		if (isInited) {
			return;
		}
		// The flag is set before any lookup, so a second call returns even if this one stops
		// partway.
		setInited(true);
		// The toolbar layout is looked up in the presenter's or activity's rootView, while every
		// other control comes from mainView.
		if (mapPresenter != null) {
			toolBarLayout = (LinearLayout) mapPresenter.rootView
					.findViewById(R.id.tool_bar_ll_pre);
			toolBarView = new ToolBarView(mapActivity, mapPresenter,
					toolBarLayout);
			toolBarView.initView();
			naviExpandViewLayout = (RelativeLayout) mainView
					.findViewById(R.id.navi_expandView_rl_pre);
			naviExpandViewIv = (ImageView) mainView
					.findViewById(R.id.navi_expandView_iv_pre);
			cameraIv = (ImageView) mainView.findViewById(R.id.camera_iv_pre);
			zoomLayout = (LinearLayout) mainView.findViewById(R.id.ll_zoom_pre);
			mZoomInImageView = (ImageView) mainView
					.findViewById(R.id.btn_zoom_in_pre);
			mZoomOutImageView = (ImageView) mainView
					.findViewById(R.id.btn_zoom_out_pre);
			mCarLockView = (ImageView) mainView
					.findViewById(R.id.btn_lock_car_pre);
		} else {
			toolBarLayout = (LinearLayout) mapActivity.rootView
					.findViewById(R.id.tool_bar_ll);
			toolBarView = new ToolBarView(mapActivity, mapPresenter,
					toolBarLayout);
			toolBarView.initView();
			naviExpandViewLayout = (RelativeLayout) mainView
					.findViewById(R.id.navi_expandView_rl);
			naviExpandViewIv = (ImageView) mainView
					.findViewById(R.id.navi_expandView_iv);
			cameraIv = (ImageView) mainView.findViewById(R.id.camera_iv);
			zoomLayout = (LinearLayout) mainView.findViewById(R.id.ll_zoom);
			mZoomInImageView = (ImageView) mainView
					.findViewById(R.id.btn_zoom_in);
			mZoomOutImageView = (ImageView) mainView
					.findViewById(R.id.btn_zoom_out);
			mCarLockView = (ImageView) mainView.findViewById(R.id.btn_lock_car);
		}
		/** 设置点击监听事件 */
		mZoomInImageView.setOnClickListener(this);
		mZoomOutImageView.setOnClickListener(this);
		mCarLockView.setOnClickListener(this);
	}

	/** 应用启动时重置布局到 HU */
	public void resetLayoutToHUForAppStart() {
		if (mapPresenter != null) {
			// Unlike resetLayoutToHU, this passes true together with the zoom-in button and
			// finishes with the app-start clear call.
			mapPresenter.addUMAView(true, mZoomInImageView);
			mapPresenter.addUMAView(false, mZoomOutImageView);
			mapPresenter.addUMAView(false, mCarLockView);
			if (toolBarView != null) {
				toolBarView.resetLayoutToHU();
			}
			mapPresenter.clearUpdateLayoutForAppStart(mainView);
		}
	}

	/** 重置布局到 HU */
	public void resetLayoutToHU(boolean isClear) {
		if (mapPresenter != null) {
			// For page states 0, 12 and 13 an extra addUMAView(true, null) comes before the three
			// button registrations; the layout clear below runs only for state 0.
			if (mapPresenter.pageStauts == 0
					|| mapPresenter.pageStauts == 12
					|| mapPresenter.pageStauts == 13) {
				mapPresenter.addUMAView(true, null);
			}
			mapPresenter.addUMAView(false, mZoomInImageView);
			mapPresenter.addUMAView(false, mZoomOutImageView);
			mapPresenter.addUMAView(false, mCarLockView);
			if (toolBarView != null) {
				toolBarView.resetLayoutToHU();
			}
			if (mapPresenter.pageStauts == 0) {
				mapPresenter.clearUpdateLayout(mainView, true, isClear);
			}
		}
	}

	public void resetView(boolean isResetRoute) {

	}

	public void setDriverRestriction(boolean isLimit) {
		if (toolBarView != null) {
			toolBarView.setDriverRestriction(isLimit);
		}
	}

	/** 受限时关掉 缩放和定位功能 */
	public void setSearchMapViewWalkRegulation(boolean isLimit) {
		// When limited, all three buttons are disabled and the zoom layout is dimmed to 70%
		// opacity; full opacity comes back when the limit is lifted.
		if (isLimit) {
			mZoomInImageView.setEnabled(false);
			mZoomOutImageView.setEnabled(false);
			mCarLockView.setEnabled(false);
			zoomLayout.setAlpha(0.7f);
		} else {
			mZoomInImageView.setEnabled(true);
			mZoomOutImageView.setEnabled(true);
			mCarLockView.setEnabled(true);
			zoomLayout.setAlpha(1f);
		}
	}

	/** 重置 搜索条 状态到HU状态 */
	public void resetToolbarToHU() {
		if (toolBarView != null) {
			toolBarView.resetToolbarToHU();
		}
	}

	/** 回去正确 的 地图 view */
	private NIMapView getMapView() {
		// The presenter is checked first, which matches the branch initView took when it bound the
		// controls.
		return mapPresenter != null ? mapPresenter.mMapView
				: mapActivity.mMapView;
	}

	/* 初始化toolbar 搜索状态改变按钮展开的view */
	public void initExpandView() {
		// Call this after initView so the expand image view is already bound.
		getMapView().setExpandView(naviExpandViewIv);
	}

	/** 搜索指引View */
	private ToolBarView toolBarView;

	/** 搜索指引 布局 */
	private LinearLayout toolBarLayout;

	/** 地图缩放按钮布局 */
	private LinearLayout zoomLayout;

	/** 导航扩展布局 */
	public RelativeLayout naviExpandViewLayout;

	/** toolbar 收缩 扩展按钮 */
	private ImageView naviExpandViewIv;

	/** 摄像头提示 */
	public ImageView cameraIv;

	/** 地图缩放按钮 */
	public ImageView mZoomInImageView = null;
	public ImageView mZoomOutImageView = null;
	/** 地图车辆上锁下锁 */
	public ImageView mCarLockView = null;

	public void setSearchBarVisible(int visbility) {
		if (toolBarView != null) {
			toolBarView.setSearchBarVisible(visbility);
		}
	}

	/** 音乐图标选中状态 */
	public void setToolMusicIcon(boolean isSelect) {
		if (toolBarView != null) {
			toolBarView.setToolMusicIcon(isSelect);
		}
	}

	/** 设置搜索条状态 */
	public void setToolbarVisible(boolean isShow) {
		// Does nothing until a toolbar has been created.
		if (toolBarView != null) {
			if (isShow) {
				toolBarView.showView();
			} else {
				toolBarView.hideView();
			}
		}
	}

	/** 设置搜索条为不可见状态 */
	public void setToolbarInVisible() {
		toolBarView.showInVisible();
	}

	/** 设置伸缩 按钮view 状态 */
	public void setExpandViewVisible(boolean isVisible) {
		// Returns early if either expand view is unbound, so both views always change together.
		if (naviExpandViewLayout ==null ||(naviExpandViewIv == null)) {
			return;
		}
		if (isVisible) {
			naviExpandViewLayout.setVisibility(View.VISIBLE);
			naviExpandViewIv.setVisibility(View.VISIBLE);
		} else {
			naviExpandViewLayout.setVisibility(View.GONE);
			naviExpandViewIv.setVisibility(View.GONE);
		}
	}

	public void setCameraGone() {
		if (cameraIv != null) {
			cameraIv.setVisibility(View.GONE);
		}
	}

	public void setMapZoomVisible(boolean isVisible) {
		if (zoomLayout != null) {
			if (isVisible) {
				zoomLayout.setVisibility(View.VISIBLE);
			} else {
				zoomLayout.setVisibility(View.GONE);
			}
		}
	}

	/** 设置 地图缩小按钮状态 */
	public void setZoomOutVisible(boolean enabled) {
		if (mZoomOutImageView != null) {
			// Both the drawable and the enabled state change, so a disabled button also looks
			// disabled; resources always come from the activity.
			if (enabled) {
				mZoomOutImageView.setImageDrawable(mapActivity.getResources()
						.getDrawable(R.drawable.btn_zoom_out));
			} else {
				mZoomOutImageView.setImageDrawable(mapActivity.getResources()
						.getDrawable(R.drawable.btn_zoom_out_disabled));
			}
			mZoomOutImageView.setEnabled(enabled);
		}
	}

	/** 设置 地图放大按钮状态 */
	public void setZoomInVisible(boolean enabled) {
		if (mZoomInImageView != null) {
			if (enabled) {
				mZoomInImageView.setImageDrawable(mapActivity.getResources()
						.getDrawable(R.drawable.btn_zoom_in));
			} else {
				mZoomInImageView.setImageDrawable(mapActivity.getResources()
						.getDrawable(R.drawable.btn_zoom_in_disabled));
			}
			mZoomInImageView.setEnabled(enabled);
		}
	}

	/** 设置 地图车辆上锁下锁 位置 */
	private void setCarLockPosition(int left, int top, int right, int bottom) {
		if (mCarLockView != null) {
			// The cast requires the button's parent to be a RelativeLayout. Setting the params
			// again makes the changed margins take effect.
			RelativeLayout.LayoutParams layoutParamsCar = (RelativeLayout.LayoutParams) mCarLockView
					.getLayoutParams();
			layoutParamsCar.setMargins(left, top, right, bottom);
			mCarLockView.setLayoutParams(layoutParamsCar);
		}
	}

	/** 设置 地图缩小放大按钮 位置 */
	private void setMapZoomPosition(int left, int top, int right, int bottom) {
		if (zoomLayout != null) {
			RelativeLayout.LayoutParams layoutParamsZoom = (RelativeLayout.LayoutParams) zoomLayout
					.getLayoutParams();
			layoutParamsZoom.setMargins(left, top, right, bottom);
			zoomLayout.setLayoutParams(layoutParamsZoom);
		}
	}

	private void setScaleViewPosition(NIScaleView niScaleView, int left,
			int top, int right, int bottom) {
		if (niScaleView != null) {
			RelativeLayout.LayoutParams layoutParamsZoom = (RelativeLayout.LayoutParams) niScaleView
					.getLayoutParams();
			layoutParamsZoom.setMargins(left, top, right, bottom);
			niScaleView.setLayoutParams(layoutParamsZoom);
		}
	}

	/**
	 * 上移车辆锁定、缩放按钮和比例尺
	 * */
	public void upCarLockView() {
		// Margins are in dp. The car lock and zoom buttons sit 40dp from the bottom and the scale
		// sits 90dp from it, so the scale stays 50dp above the buttons.
		setCarLockPosition(DimensionUtil
				.dip2px(mapActivity, 13), 0, 0,
				DimensionUtil.dip2px(mapActivity, 40));
		setMapZoomPosition(0, 0,
				DimensionUtil.dip2px(mapActivity, 13),
				DimensionUtil.dip2px(mapActivity, 40));
		setScaleViewPosition(mapActivity.scale_view, DimensionUtil
				.dip2px(mapActivity, 15), 0, 0,
				DimensionUtil.dip2px(mapActivity, 90));
	}

	/**
	 * 下移车辆锁定、缩放按钮和比例尺
	 * */
	public void downCarLockView() {
		// The controls sit 20dp lower than in upCarLockView: buttons at 20dp and scale at 70dp,
		// keeping the same 50dp gap.
		setCarLockPosition(DimensionUtil
				.dip2px(mapActivity, 13),
				0,
				0,
				DimensionUtil.dip2px(mapActivity, 20));
		setMapZoomPosition(0, 0,
				DimensionUtil.dip2px(mapActivity, 13),
				DimensionUtil.dip2px(mapActivity, 20));
		setScaleViewPosition(mapActivity.scale_view, DimensionUtil
				.dip2px(mapActivity, 15), 0, 0,
				DimensionUtil.dip2px(mapActivity, 70));
	}

	/**
	 * 上移车辆锁定、缩放按钮和比例尺
	 * */
	public void upCarLockViewPresent(int left, int top, int right, int bottom) {
		// Values are raw pixels and are not converted from dp. The scale bar is 65 above the given
		// bottom, for example 65 becomes 130, while the zoom buttons keep fixed margins of 15.
		setCarLockPosition(left, top, right, bottom);
		setMapZoomPosition(0, 0, 15, 15);
		setScaleViewPosition(mapPresenter.scale_view, left, top, right,
				bottom + 65);
	}

	/**
	 * 下移车辆锁定、缩放按钮和比例尺
	 * */
	public void downCarLockViewPresent() {
		// Raw pixel margins: the buttons sit at 65 and the scale at 125, leaving a 60 gap. The
		// toolbar search layout also gets a left margin of 15.
		setCarLockPosition(15, 0, 0, 65);
		setMapZoomPosition(0, 0, 15, 65);
		setToolSearchLayoutPosition(15, 0, 0, 0);
		setScaleViewPosition(mapPresenter.scale_view, 15, 0, 0, 125);
	}
	/**
	 * 设置搜索条布局位置
	 * */
	public void setToolSearchLayoutPosition(int left, int top, int right,
			int bottom) {
		if (toolBarView != null) {
			toolBarView.setToolSearchLayoutPosition(left, top, right, bottom);
		}
	}

	/** 绘制摄像头显示内容 */
	public void drawCameras(CameraData[] cameraArray) {
		// An array that is null or empty hides the indicator. Otherwise each element is applied in
		// order, so the last one that matches decides the image. A type 0 element hides the
		// indicator, but a later element can show it again.
		if (cameraIv != null) {
			if (cameraArray != null) {
				if (cameraArray.length == 0) {
					setCameraVisible(false);
					return;
				}
				for (int i = 0; i < cameraArray.length; i++) {
					if (cameraArray[i].type == 0) {
						setCameraVisible(false);
					} else if (cameraArray[i].type == 1) {
						// The speed limit is cast to int before the lookup, so 60.0 looks up key
						// 60. If the key is missing, the view keeps its previous image and
						// visibility.
						Integer limit_resID = AppConfig.limitMap.get(Integer
								.valueOf((int) cameraArray[i].speedLimit));
						if (limit_resID != null) {
							cameraIv.setBackgroundResource(limit_resID);
							setCameraVisible(true);
						}
					} else {
						// Any type other than 0 or 1 is looked up in cameraMap; an unknown type
						// leaves the indicator unchanged.
						Integer camera_resID = AppConfig.cameraMap
								.get(cameraArray[i].type);
						if (camera_resID != null) {
							cameraIv.setBackgroundResource(camera_resID);
							setCameraVisible(true);
						}
					}
				}
			} else {
				setCameraVisible(false);
			}
		}
	}

	public void setCameraVisible(boolean isVisible) {
		if (cameraIv != null) {
			if (isVisible) {
				cameraIv.setVisibility(View.VISIBLE);
			} else {
				cameraIv.setVisibility(View.GONE);
			}
		}
	}

	/** 显示隐藏地图车辆上锁下锁按钮 位置 */
	public void setMapCarLockView(boolean isVisible) {
		if (mCarLockView != null) {
			if (isVisible) {
				// The scale bar moves up when the button shows (125px for the presenter, 70dp for
				// the activity) and down when it hides (15px or 20dp).
				if (mapPresenter != null) {
					setScaleViewPosition(mapPresenter.scale_view, 15, 0, 0, 125);
				} else {
					setScaleViewPosition(mapActivity.scale_view, DimensionUtil
							.dip2px(mapActivity, 15), 0, 0, DimensionUtil
							.dip2px(mapActivity, 70));
				}
				mCarLockView.setVisibility(View.VISIBLE);
			} else {
				if (mapPresenter != null) {
					setScaleViewPosition(mapPresenter.scale_view, 15, 0, 0, 15);
				} else {
					setScaleViewPosition(mapActivity.scale_view, DimensionUtil
							.dip2px(mapActivity, 15), 0, 0, DimensionUtil
							.dip2px(mapActivity, 20));
				}
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				mCarLockView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showView() {
		// Acts only from GONE, so a view that is INVISIBLE stays that way.
		if (mainView != null
				&& mainView.getVisibility() == View.GONE) {
			mainView.setVisibility(View.VISIBLE);
		}
	}

	public void hideView() {
		// Acts only from VISIBLE, so a view that is INVISIBLE is left as it is.
		if (mainView != null
				&& mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The countdown is cancelled on every click, even for ids that none of the cases handle.
		cancelDownTimer();
		switch (v.getId()) {
		case R.id.btn_lock_car:
		case R.id.btn_lock_car_pre:
			goBackLockCar();
			break;
		case R.id.btn_zoom_in:
		case R.id.btn_zoom_in_pre:
			goMapZoomIn();
			break;
		case R.id.btn_zoom_out:
		case R.id.btn_zoom_out_pre:
			goMapZoomOut();
			break;
		default:
			break;
		}
	}

	/** 回去车辆位置 */
	private void goBackLockCar() {
		NIMapView mapView = getMapView();
		// The camera returns to the car on any map view. Closing the POI details, hiding the
		// long-press marker and locking the car happen only on the main map.
		mapActivity.locationController.backCarLoction(mapView);
		if (mapView.isMainMap()) {
			/** 判断详情是否显示，显示则关闭 */
			if (mapPresenter != null
					&& (mapPresenter.poiBottomView != null && mapPresenter.poiBottomView
							.isShow())) {
				mapPresenter.poiBottomView.goClose();
			} else if (mapActivity.poiBottomView != null
					&& mapActivity.poiBottomView.isShow()) {
				mapActivity.poiBottomView.goClose();
			}
			/** 隐藏 长按图标 */
			mapView.hideLongClickPoiAnnotation();
			/** 回归到车标 */
			mapView.setCarLocked(true);
		}
		// 设置默认比例尺
		mapView.setDefaultZoomLevel();
	}

	/** 拉远地图 */
	private void goMapZoomOut() {
		// The check runs before zooming, so if one step out reaches the minimum (range X) the
		// button is disabled at once. For example, level 4 with a minimum of 3 gives 3 <= 3, which
		// disables it.
		float zoomoutLevel = getMapView().getMapRenderer().getZoomLevel();
		Vector2DF v2DFOut = getMapView().getMapRenderer().getZoomLevelRange();
		if (zoomoutLevel - 1 <= v2DFOut.getX()) {
			mZoomOutImageView.setEnabled(false);
		} else {
			mZoomOutImageView.setEnabled(true);
		}
		getMapView().getMapRenderer().zoomOut(1);
		// After zooming out there is always room to zoom in, so zoom in is enabled again.
		mZoomInImageView.setEnabled(true);
		resetLayoutToHU(false);
	}

	/** 拉近地图 */
	private void goMapZoomIn() {
		// This mirrors goMapZoomOut against the maximum (range Y). For example, level 17 with a
		// maximum of 18 gives 18 >= 18, which disables zoom in.
		float zoomLevel = getMapView().getMapRenderer().getZoomLevel();
		Vector2DF v2DF = getMapView().getMapRenderer().getZoomLevelRange();
		if (zoomLevel + 1 >= v2DF.getY()) {
			mZoomInImageView.setEnabled(false);
		} else {
			mZoomInImageView.setEnabled(true);
		}
		getMapView().getMapRenderer().zoomIn(1);
		mZoomOutImageView.setEnabled(true);
		resetLayoutToHU(false);
	}

	/** 取消倒计时 */
	public void cancelDownTimer() {
		// If a presenter exists but has no route plan view, the activity's route plan view is used
		// instead.
		if (mapPresenter != null && mapPresenter.routePlanView != null) {
			mapPresenter.routePlanView.cancelDownTimer();
		} else if (mapActivity.routePlanView != null) {
			mapActivity.routePlanView.cancelDownTimer();
		}
	}

	public void onBackPressed() {

	}

}
