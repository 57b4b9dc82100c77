/*
 * Extends a map view to run a navigation map's overlays and touch handling. On the first surface
 * creation it configures the renderer, adds a car icon and a translucent GPS accuracy circle,
 * centres the map and signals the UI handler. Callers then move the car, draw one or several
 * routes and a turn arrow, place annotations, and save or restore the map state around simulated
 * guidance. Touch callbacks unlock the car on the main page, reuse one long-press annotation and
 * report to the static handler through numbered messages. Behaviour depends on whether a presenter
 * or an activity is attached, and on that object's page status.
 */
package com.qualatra.uie.base.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ellaza.map.Annotation;
import com.ellaza.map.ArrowOverlay;
import com.ellaza.map.CircleOverlay;
import com.ellaza.map.CustomAnnotation;
import com.ellaza.map.IconOverlay;
import com.ellaza.map.MapRenderer;
import com.ellaza.map.MapState;
import com.ellaza.map.MapView;
import com.ellaza.map.RouteOverlay;
import com.ellaza.map.RouteOverlayStyleLoader;
import com.ellaza.map.Vector2DF;
import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.navi.ArrowInfo;
import com.ellaza.navi.ExpandView;
import com.ellaza.navi.NaviSpeaker;
import com.ellaza.navi.RouteBase;
import com.ellaza.navi.RouteCollection;
import com.ellaza.navi.RoutePlan;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.NIScaleView;
import com.qualatra.uie.tools.BitmapUtil;
import com.qualatra.uie.tools.LogUtil;
import com.qualatra.uie.tools.log.LogUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NIMapView extends MapView {
	private final static String TAG="NIMapView";
	/**长按或选中POI时的坐标点*/
	public	static Point mClickPoint=null;
	/**
	 * Holds the expand-view image. drawExpandView creates it lazily and drops it when nothing is
	 * to be shown; resetNaviMapStatus also clears it.
	 */
	public Bitmap mBitmap = null;
	private static final int CAMERAS_MAX=16;
	private MapRenderer mRenderer;
    private NIScaleView mScaleView;
    private boolean isLongClickEnable = true;
    private boolean isClickedAnnotation = false;
    private ImageView mExpandView = null;
	/**默认地图中心点*/
	private Point mapCenter=null;
	/**地图是否加载成功*/
	public boolean isLoad=false;
	/**地图处于翻滚中**/
	private volatile boolean isFilingMap = false;
	/**
	 * Created once by createGpsIconArea. After that it is only moved, resized or hidden.
	 */
	private CircleOverlay mGpsIconOverlay;
	public NIMapView(Context context) {
		super(context);
	}

	public NIMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUiHandler(Handler handler) {
		// mHandler is static, so the handler set most recently on any instance receives the
		// messages of all instances.
		mHandler = handler;
	}

	public void setCarOverlayIconByNaviStatus(boolean bNaving) {
	}
	
	/**
	 * The first call builds a circle of radius 200 with a semi-transparent border and adds it to
	 * the renderer. Later calls only move it. The hidden flag is applied on every call. mRenderer
	 * must already be set for the first call, which is why onSurfaceCreated calls this after
	 * fetching the renderer.
	 */
	public void createGpsIconArea(Point point, boolean isHide) {
		if (mGpsIconOverlay == null) {
			mGpsIconOverlay = new CircleOverlay(point, 200.F);
			mGpsIconOverlay.setBorderColor(Color.parseColor("#88FFFFFF"));
			mGpsIconOverlay.setColor(0x2287a5d2);
				mGpsIconOverlay.setBorderWidth(1);
				mRenderer.addOverlay(mGpsIconOverlay);
		} else {
			mGpsIconOverlay.setCenter(point);
		}
		mGpsIconOverlay.setHidden(isHide);
	}
	
	/**
	 * Does nothing until createGpsIconArea has built the circle; after that it replaces the radius
	 * with the given value.
	 */
	public void setGpsAreaAccurency(float accurency) {
		if (mGpsIconOverlay != null) {
			mGpsIconOverlay.setRadius(accurency);
		}
	}

	public void setMapPresenter(MapPresenter presenter) {
		this.presenter = presenter;
	}
	public void setMapActivity(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}
	public void setNIScalView(NIScaleView mScaleView) {
		this.mScaleView = mScaleView;
	}
	/**显示或隐藏比例尺*/
	public void setNIScalViewVisibility(boolean visibility) {
		if (mScaleView != null) {
			if (visibility) {
				mScaleView.setVisibility(View.VISIBLE);
			} else {
				mScaleView.setVisibility(View.GONE);
			}
		}
	}
	private MapPresenter presenter;
	private MapActivity mapActivity;
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		if (!isLoad) {
			mRenderer = super.getMapRenderer();
			if (mRenderer == null) {
				return;
			}
			// With a presenter attached the renderer gets quality 1, no buildings, optional
			// gesture 2 off and DPI factor 1. Without one it gets quality 3, buildings on and
			// gesture 2 on.
			if(presenter!=null) {
				mRenderer.setRenderQuality(1);
				mRenderer.enableBuilding(false);
				mRenderer.enableOptionalGesture(2,false);
				mRenderer.setDpiFactor(1);
			} else {
				mRenderer.setRenderQuality(3);
				mRenderer.enableBuilding(true);
				mRenderer.enableOptionalGesture(2,true);
			}
			
			// Optional gestures 3 and 1 are disabled in both modes.
			mRenderer.enableOptionalGesture(3,false); 
			mRenderer.enableOptionalGesture(1,false);
			
			setDefaultZoomLevel();
			// The car starts at whatever setMapCenter stored, so callers should set the centre
			// before the surface is created.
			mCarOverlay = new IconOverlay("res/loc/mycar.png", true);
			mCarOverlay.setPosition(getMapCenter());
			mCarOverlay.setOrientAngle(0);
			if(null!=presenter) {
				mCarOverlay.setScaleFactor(0.8f);
			} else {
				// Scale follows screen density when there is no presenter. For example, density
				// 1.5 gives 1, density 2.0 gives 2 and density 3.5 gives 3.
				if(AppConfig.density<=1.5) {
					mCarOverlay.setScaleFactor(1f);
				} else if(AppConfig.density>1.5&&AppConfig.density<=3) {
					mCarOverlay.setScaleFactor(2f);
				} else {
					mCarOverlay.setScaleFactor(3f);
				}
			}
			getMapRenderer().addOverlay(mCarOverlay);
			mCarOverlay.setHidden(false);
			// The GPS circle is created here, after mRenderer is known, so it is drawn at the same
			// start point as the car.
			createGpsIconArea(getMapCenter(), false);
			initMap();
			// A copy of the world centre, so later set() calls on mClickPoint never change the
			// point held by the renderer.
			mClickPoint = new Point(getMapRenderer().getWorldCenter());
			// Set only once setup has finished. initRouteStyleLoader checks this flag and does
			// nothing before it is true.
			isLoad = true;
			if(null!=presenter) {
				presenter.resetView();
			}
			// setStartPoint, setWayPoint and setDestination use this plan, so they need this
			// method to have run first.
			mRoutePlan = new RoutePlan();
			if(null!=mScaleView) {
				mScaleView.updateScale(mRenderer.getTraditionalMapScale(),null!=presenter,mRenderer.getZoomLevel());
			}
			LogUtils.v(TAG, "UIE COME onSurfaceCreated mHandler=="+mHandler);
			if (mHandler != null) {
				// Message 1 tells the handler that map setup has finished.
				mHandler.sendEmptyMessage(1);
			}
		}
		LogUtils.v(TAG, "UIE COME onSurfaceCreated over");
	}
	private void initMap() {
		// Four route slots. drawRoutes with a collection fills slots 0 to num-1 and takes colours
		// from a four-entry table, so a collection may hold at most four routes.
		mRouteCollectionOverlays = new RouteOverlay[4];
		getMapRenderer().setWorldCenter(getMapCenter());
		// 设置倾斜角度
		getMapRenderer().setElevation(90);
		getMapRenderer().setHeading(0);
		// A map state and style kept by MapView_Initialize, when present, override the defaults
		// set just above.
		if(MapView_Initialize.mapState!=null){
			getMapRenderer().setMapState(MapView_Initialize.mapState);
			getMapRenderer().setStyleClass(MapView_Initialize.mapStyle);
		}
	}

	public Point getMapCenter() {
		return mapCenter;
	}

	public void setMapCenter(Point worldCenter) {
		mapCenter = worldCenter;
	}

	public Annotation[] mCameraAnnotations=null;
	public ArrowOverlay mArrowOverlay=null;
	/**车标*/
	public IconOverlay mCarOverlay=null;
	/**锁车标志位*/
	public boolean mIsLockedCar=false;
	/**模拟导航前车标的朝向，退出模拟导航时恢复该朝向*/
	private float mCarOriented=0;
	/**模拟导航前车标的位置，退出模拟导航时恢复到该位置*/
	private Point mCarPosition=null;
	/**当前路线的起终点*/
	private RoutePlan mRoutePlan=null;
	/**记录地图状态，用于模拟导航时保存地图状态并在退出模拟导航时恢复地图状态*/
	private MapState mMapState=null;
	/**所有备选路线的Overlay*/
	private RouteOverlay[] mRouteCollectionOverlays=null;
	/**所有备选路线Overlay的条数*/
	private int mRouteOverlayNumber=0;//目前Overlay的数量和地图的备选路线条数是一致的
	/**长按地图生成的标注*/
	private Annotation mLongClickPoiAnnotation=null;
	/**限制地图放大缩小过度的效果*/
	private Vector2DF mZoomLevelRange=null;
	/**备选路线配色*/
	private static final int[] mRouteOverlayColors={0xFF0089CE,0xFF00AA00,0xFF0000AA,0xFF4578FC};
	private RouteOverlayStyleLoader routeOverlayStyleLoader;
	/**
	 * The presenter is checked first. Either object with page status 0 makes this true.
	 */
	public boolean isMainMap() {
		return (null!=presenter&&presenter.pageStauts==0)
				||(null!=mapActivity&&mapActivity.pageStauts==0);
	}
	/**当前的GPS点*/
	public Point getCarPosition() {
		// Needs mCarOverlay, which exists only after onSurfaceCreated.
		return mCarOverlay.getPosition();
	}
	/**设置车标朝向角度*/
	public void setCarOriented(float ori,boolean isHeading) {
		if (mCarOverlay != null) {
			mCarOverlay.setOrientAngle(ori);
			// The map heading is set opposite to the car angle. For example, a car angle of 90
			// gives a heading of 270.
			if(isHeading)
				getMapRenderer().setHeading(360-ori);
		}
	}
	/**设置车标朝向角度为正北方向*/
	public void setCarOrientedNorth(float ori) {
		if (mCarOverlay != null) {
			mCarOverlay.setOrientAngle(ori);
			getMapRenderer().setHeading(0);
		}
	}
	public void setMapHeading(float ori) {
		getMapRenderer().setHeading(ori);
	}
	/**北方向朝上*/
	public void setMapOrientedNorth() {
		if (getMapRenderer() != null) {
			getMapRenderer().setHeading(0);
		}
	}
	/**
	 * 设置车标位置
	 * 
	 * @param position
	 */
	public void setCarPositionAndArea(Point position) {
		// A null point is ignored, and so is a point with either coordinate equal to 0.
		if (position != null && position.x != 0 && position.y != 0) {
			if (mCarOverlay != null) {
				mCarOverlay.setPosition(position);
			}
			if (mGpsIconOverlay != null) {
				mGpsIconOverlay.setCenter(position);
			}
		}
	}
	
	/**设置车标角度*/
	public void setCarOrientAngle(float ori) {
		if (mCarOverlay != null) {
			mCarOverlay.setOrientAngle(ori);
		}
	}

	/**画路线**/
	public void setRoute(RouteBase routes, boolean clear) {
		// Clears every route and the arrow, then draws a single route. The boolean goes on as the
		// second argument of drawRoutes.
		removeRouteOverlay(true);
		drawRoutes(routes,clear);
	}
	
	public void drawRoutes(RouteCollection routesCollection, int index) {
		removeRouteOverlay(true);//删除全部路线
		// Each route is first added in the "weaker" style at z level 10 with the colour for its
		// position. The route at index is then promoted. For example, with 3 routes and index 1,
		// route 1 gets "DEFAULT" at z 12 and is brought to the top, while routes 0 and 2 stay
		// weaker. index must be below num.
		mRouteOverlayNumber = routesCollection.num;
		for (int i = 0; i < routesCollection.num; i++) {
			mRouteCollectionOverlays[i] = new RouteOverlay(routesCollection.routes[i]);
			if(null!=routeOverlayStyleLoader) {
				mRouteCollectionOverlays[i].setStyleLoader(routeOverlayStyleLoader);
			}
			mRouteCollectionOverlays[i].selectStyleClass("weaker");
			mRouteCollectionOverlays[i].setZLevel(10);
			mRenderer.addOverlay(mRouteCollectionOverlays[i]);
			// The colour is set after the overlay has been added to the renderer.
			mRouteCollectionOverlays[i].setColor(mRouteOverlayColors[i]);
		}
		selectRoute(true,mRouteCollectionOverlays[index]);
	}
	/**当前只会选中一条路线*/
	private void selectRoute(boolean select,RouteOverlay routeOverlay) {
		if (select) {
			mRenderer.bringOverlayToTop(routeOverlay);
			routeOverlay.selectStyleClass("DEFAULT");
			routeOverlay.setZLevel(12);
		} else {
			routeOverlay.selectStyleClass("weaker");
			routeOverlay.setZLevel(10);
		}
	}
	
	public void drawRoutes(RouteBase routeBase, boolean isTmc) {
		LogUtils.v(TAG, "drawRoutes routeBase==="+routeBase);
		LogUtils.v(TAG, "drawRoutes mRouteCollectionOverlays==="+mRouteCollectionOverlays);
		removeRouteOverlay(true);
		// A single route always goes in slot 0 in the "DEFAULT" style. No z level or colour is
		// set. The count becomes 1 so that removeRouteOverlay(true) will remove it later.
		mRouteCollectionOverlays[0] = new RouteOverlay(routeBase);
		if(null!=routeOverlayStyleLoader) {
			mRouteCollectionOverlays[0].setStyleLoader(routeOverlayStyleLoader);
		}
		mRouteCollectionOverlays[0].selectStyleClass("DEFAULT");
		mRouteCollectionOverlays[0].setHidden(false);
		mRouteOverlayNumber=1;
		super.getMapRenderer().addOverlay(mRouteCollectionOverlays[0]);
		LogUtils.v(TAG, "UIE COME drawRoutes end");
	}

	/**
     * 向uiHandler发送信息
     * @param what 消息的标识
     * @param title 地址名称
     * @param pos  点击的坐标
     */
    private void sendMessageToUI(int what, String title, Point pos) {
        // Wraps the title and point in a PoiFavorite, with pos and displayPos set to the same
        // point. Without a handler the message is simply not sent.
        Message msg = new Message();
        //把消息返回给UI  
        PoiFavorite poi = new PoiFavorite();
        msg.what = what;
        poi.name = title;
        poi.pos = pos;
        poi.displayPos = pos;
        msg.obj = poi;
        if (mHandler != null) {
        	mHandler.sendMessage(msg);
		}
    }

	/**
	 * 标注点击事件
	 * 
	 * @param annot
	 * @param area
	 */
	@Override
	public void onAnnotationClicked(Annotation annot,int area) {
        super.onAnnotationClicked(annot,area);
		Point point = annot.getPosition();
		String title = annot.getTitle();
		Message msg = new Message();
		PoiFavorite poi = new PoiFavorite();
        // Areas 2, 3 and 4 map to messages 101, 102 and 103. Any other area sends nothing.
        switch (area) {
            case 2:
            	sendMessageToUI(101, title, point);
                break;
            case 3:
            	sendMessageToUI(102, title, point);
            	break;
            case 4:
            	sendMessageToUI(103, title, point);
            	break;
        }
    }

	@Override
	public void onAnnotationSelected(Annotation annot) {
		super.onAnnotationSelected(annot);
		// Selecting the long-press annotation sends nothing. Any other annotation sets the clicked
		// flag, which stops the next single click from recentring, and sends 107.
		if(!annot.equals(mLongClickPoiAnnotation)){
			setClickedAnnotation(true);
			sendMessageToUI(107, annot.getTitle(), annot.getPosition());
		}
	}

	@Override
	public void onAnnotationDeselected(Annotation annot) {
		super.onAnnotationDeselected(annot);
		// Deselecting any annotation also hides the long-press bubble and clears the clicked flag.
		if (mLongClickPoiAnnotation != null) {
			mLongClickPoiAnnotation.setHidden(true);
		}
		annot.showCallout(false);
		setClickedAnnotation(false);
	}

	private void setClickedAnnotation(boolean isClickedAnnotation){
		this.isClickedAnnotation = isClickedAnnotation;
	}
	
	private boolean isClickedAnnotation(){
		return this.isClickedAnnotation;
	}
	
	/**
	 * Shows the marker with its callout closed. A null annotation is ignored.
	 */
	private void showAnnotation(Annotation annot) {
		if (annot == null) {
			return;
		}
		annot.showCallout(false);
		annot.setHidden(false);
	}

	@Override
	public void onPoiSelected(String name, Point point) {
		super.onPoiSelected(name,point);
		// Runs only when long press is enabled, that is, page status 0. The point is copied into
		// the shared mClickPoint, the single long-press annotation is created or shown again, the
		// map is animated to centre on it, and 106 is sent.
		if(getLongPressEnable()){
			mClickPoint.set(point.x, point.y);
			if (mLongClickPoiAnnotation == null) {
				// Creates the annotation, so the setTitle call below always has an object.
				addLongClickPoi(point);
			} else {
				mLongClickPoiAnnotation.setHidden(false);
			}
			mLongClickPoiAnnotation.setTitle(name);
			mLongClickPoiAnnotation.setPosition(mClickPoint);
			showAnnotation(mLongClickPoiAnnotation);
			super.getMapRenderer().beginAnimations();
			super.getMapRenderer().setWorldCenter(mClickPoint);
			super.getMapRenderer().commitAnimations(100, 0);
			sendMessageToUI(106, name, mClickPoint);
		}
	}
	
	@Override
	public void onPoiDeselected(String name, Point point) {
		super.onPoiDeselected(name, point);
		// Only when a long-press annotation exists: it is hidden with its callout closed, and 108
		// is sent with a placeholder title.
		if (mLongClickPoiAnnotation != null) {
			mLongClickPoiAnnotation.setHidden(true);
			mLongClickPoiAnnotation.showCallout(false);
			sendMessageToUI(108,"正在获取地址详情...",mClickPoint);
		}
	}

	/**
	 * 备份地图状态
	 */
	public void backupMapStateBefore() {
		// Shares mMapState with backupMapStateBeforeSimulation, so whichever backup runs later
		// replaces the other.
		mMapState = super.getMapRenderer().getMapState();
	}
	
	/**
	 * 复位地图状态
	 */
	public void resetMapStateAfter() {
		if (mMapState != null) {
			super.getMapRenderer().setMapState(mMapState);//恢复备份的地图状态
			// The centre is restored explicitly after the whole state has been applied.
			super.getMapRenderer().setWorldCenter(mMapState.worldCenter);//恢复备份的地图中心点
		}
	}
	
	/**
	 * 模拟导航前保存地图状态和车标位置
	 */
	public void backupMapStateBeforeSimulation() {
		// Also saves the car position and angle. mCarOverlay must exist, so call this only after
		// onSurfaceCreated.
		mMapState = super.getMapRenderer().getMapState();
		mCarPosition=mCarOverlay.getPosition();
		mCarOriented=mCarOverlay.getOrientAngle();
	}

	/**
	 * 退出模拟导航时复位地图状态和车标位置
	 */
	public void resetMapStateAfterSimulation() {
		if (mMapState != null) {
			// Nothing is restored unless a backup was taken first.
			super.getMapRenderer().setMapState(mMapState);//恢复备份的地图状态
			mCarOverlay.setPosition(mCarPosition);
			mCarOverlay.setOrientAngle(mCarOriented);
		}
	}

	public void setStartPoint(Point point) {
		LogUtils.v(TAG, "UIE COME setStartPoint point x=="+point.x);
		LogUtils.v(TAG, "UIE COME setStartPoint mRoutePlan=="+mRoutePlan);
			PoiFavorite poi = new PoiFavorite(point);
			mRoutePlan.setStartPoint(poi);
	}

	public void setWayPoint(Point point) {
		PoiFavorite poi = new PoiFavorite(point);
		mRoutePlan.addWayPoint(poi);
	}
	/**设置路线规划终点*/
	public void setDestination(Point point) {
		PoiFavorite poi = new PoiFavorite(point);
		// When the plan does not report exactly one destination, the car position becomes the
		// start first. If setEndPoint then returns false, a spoken prompt is queued.
		if(mRoutePlan.getDestinationNum()!=1){
			setStartPoint(getCarPosition());//设置当前点为起点
		}
		boolean flag = mRoutePlan.setEndPoint(poi);
		if(!flag){
			NaviSpeaker.enqueue("终点设置失败，请先设置起点");
		}
	}
	/**锁车*/
	public void lockCar(boolean shouldBeLocked) {
		// Acts only when the lock state changes. Locking centres the map on the car, turns the
		// heading to 360 minus the car angle and applies a view shift of 0.3. Unlocking only
		// clears the flag.
		if (shouldBeLocked != mIsLockedCar) {
			setCarLocked(shouldBeLocked);
			if (mIsLockedCar) {
					getMapRenderer().setWorldCenter(mCarOverlay.getPosition());
					getMapRenderer().setHeading(360-mCarOverlay.getOrientAngle());
				getMapRenderer().setViewShift(0.3F);
			}
		}
	}

	/** 获取是否锁车 */
	public boolean carIsLocked() {
		return mIsLockedCar;
	}

	/** 设置锁车标记位 */
	public void setCarLocked(boolean locked) {
		mIsLockedCar = locked;
	}

	/**设置车标位置，锁车时将地图中心移到车标处*/
	public void setCarPosition(Point position,boolean mIsLockedCar) {
		// The parameter hides the field of the same name, so the caller's value decides whether to
		// recentre. The GPS circle is hidden while navigating.
		if (mCarOverlay != null) {
			mCarOverlay.setPosition(position);
			createGpsIconArea(position,isNaving());
		}
		if (mIsLockedCar&&getMapRenderer()!=null) {//将地图中心设置到当前gps处
			getMapRenderer().setWorldCenter(position);
		}
	}

	public void setCarPositionNds(NdsPoint position,boolean mIsLockedCar){
		// Same as setCarPosition, but takes NDS coordinates. The circle is converted to a plain
		// Point.
		if (mCarOverlay != null && position != null) {
			mCarOverlay.setPositionNds(position);
			createGpsIconArea(position.toPoint(),isNaving());
		}
		if (mIsLockedCar && getMapRenderer()!=null) {
			getMapRenderer().setWorldCenterNds(position);
		}
	}
	
	public void setCarPositionMoveMapCenter() {
		if (mCarOverlay != null && getMapRenderer()!=null) {
			getMapRenderer().setWorldCenter(mCarOverlay.getPosition());
		}
	}
	
	/**
	 * The presenter is checked first. Either object with page status 11 makes this true.
	 */
	public boolean isNaving() {
		return (null!=presenter&&presenter.pageStauts==11)
				||(null!=mapActivity&&mapActivity.pageStauts==11);
	}
	
	public void removeRouteOverlay(int index) {
		// Clears one slot and leaves mRouteOverlayNumber unchanged.
		if (mRouteCollectionOverlays[index] != null) {
			super.getMapRenderer().removeOverlay(mRouteCollectionOverlays[index]);
			mRouteCollectionOverlays[index] = null;
		}
	}
	
	public void removeArrowOverlay() {
		if (mArrowOverlay != null) {
			getMapRenderer().removeOverlay(mArrowOverlay);
			mArrowOverlay = null;
		}
	}

	/** 
	 * 重置展示内容：车标、路线、箭头、气泡
	 */
	public void resetNaviMapStatus() {
		// The simulation state is restored first, then the routes, the arrow and all annotations
		// are removed. The long-press reference is dropped because the renderer no longer holds
		// that annotation.
		resetMapStateAfterSimulation();
		removeRouteOverlay(true);
		removeArrowOverlay();
		getMapRenderer().removeAllAnnotations(); //清除此MapRender中所有的Annotation标注
		mLongClickPoiAnnotation = null;
		mBitmap = null;
	}

	public void removeRouteOverlay(boolean removeAll) {
		// With removeAll false nothing is removed, but the count becomes 1. For example, after 3
		// routes a later true pass then clears only slot 0. The arrow is removed in both cases.
		for(int i=0;i<mRouteOverlayNumber;i++) {
			if(removeAll) {
				removeRouteOverlay(i);
			}
		}
		if(removeAll) {
			mRouteOverlayNumber=0;
		} else {
			mRouteOverlayNumber=1;
		}
		if (mArrowOverlay != null) {
			super.getMapRenderer( ).removeOverlay(mArrowOverlay);
			mArrowOverlay = null;
		}
	}

	
	
	@Override
	public void onCameraChanged(int t){
		// 缩放级别变化时更新比例尺和缩放按钮状态
		if ((t & 2) == 2 && null != mScaleView && mRenderer != null){
			mScaleView.updateScale(mRenderer.getTraditionalMapScale(),null!=presenter,mRenderer.getZoomLevel());
			zoomChange();
		}
		super.onCameraChanged(t);
	}
	/**绘制箭头*/
	public void drawArrow(ArrowInfo arrowInfo){
		// An invalid ArrowInfo leaves any current arrow in place. A valid one replaces it, with
		// width 3 when a presenter is attached.
		if(arrowInfo.valid()) {
			if(null!=mArrowOverlay) {
				super.getMapRenderer().removeOverlay(mArrowOverlay);
				mArrowOverlay=null;
			}
			mArrowOverlay = new ArrowOverlay(arrowInfo);
			if(null!=presenter) {
				mArrowOverlay.setWidth(3);
			}
			super.getMapRenderer().addOverlay(mArrowOverlay);
		}
	}
	/** 删除箭头 */
	public void delArrow() {
		if (mArrowOverlay != null) {
			super.getMapRenderer().removeOverlay(mArrowOverlay);
			mArrowOverlay=null;
		}
	}
	
	/**对地图的缩放按钮做限制*/
	public void zoomChange(){
		// Sends message 100 with two boolean flags. The zoom range is fetched once and then
		// cached. For example, with a range of (3, 18), level 3 sets zoomIn to false and level 18
		// sets zoomOut to false.
		if(super.getMapRenderer()!=null){
			float level = super.getMapRenderer().getZoomLevel();
			Message msg = new Message();
			msg.what = 100;
			Bundle b = msg.getData();
			b.putBoolean("zoomIn", true);
			b.putBoolean("zoomOut", true);
			if(mZoomLevelRange==null)
				mZoomLevelRange = super.getMapRenderer().getZoomLevelRange();
			if(level<=mZoomLevelRange.getX()){
				b.putBoolean("zoomIn", false);
			}
			if(level>=mZoomLevelRange.getY()){
				b.putBoolean("zoomOut", false);
			}
			if(mHandler!=null){
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/** 自定义锚点 */
	public void addMark( Point point, int id ,boolean selected ,int itemBit) {
		// The annotation is placed 20 units up and left of the given point in both axes, with
		// pivot (0.1, 0.2). Its bitmap is decoded from the id and itemBit.
		Vector2DF logo = new Vector2DF( 0.1f, 0.2f );
		CustomAnnotation mCustomAnnotation = new CustomAnnotation(
				2,//AnnotationType
				new Point( point.x - 20, point.y - 20 ),
				id,
				logo, 
				BitmapUtil.decodeSampledBitmapFromStream(getContext(), id,itemBit));
		mCustomAnnotation.setClickable(true);
		super.getMapRenderer( ).addAnnotation( mCustomAnnotation );
	}
	
	/**POI(冒泡)
	 * 添加图层显示Poi点
	* @param point 地图上的坐标点
	* @param id   用于存放Poi 点的图标资源
	* @param selected boolean 是否被选中
	 */
	public void addMark(Point point, int id, boolean selected) {
		// Adds a clickable type 2 annotation with pivot (0.5, 1) and its callout closed.
		Vector2DF logo = new Vector2DF(0.5f, 1f);
		Annotation annotation = new Annotation(2,point,id,logo);
		annotation.setSelected(selected);
		annotation.setClickable(true);
		super.getMapRenderer().addAnnotation(annotation);
		annotation.showCallout(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouch(v, event);
		
	}
	
	@Override
	public void onLongPressDown(Point point) {
		// Unlocks the car on the main page and cancels the route-plan timer. When long press is
		// enabled, it places the long-press annotation at the shared point, centres the map at
		// once when a presenter is attached, and sends 105.
		super.onLongPressDown(point);
		if(isMainMap()) {
			setCarLocked(false);
		}
		cancelDownTimer();
		if (getLongPressEnable()&&mRenderer!=null) {
			mClickPoint.set(point.x, point.y);
			addLongClickPoi(mClickPoint);
			if(null!=presenter) {
				mRenderer.setWorldCenter(mClickPoint);
			}
			sendMessageToUI(105,"正在获取地址详情...",mClickPoint);
		}
	}
	
	@Override
	public void onLongPressUp(Point point) {
		// Without a presenter, the map is centred on release with an animation instead of on
		// press.
		super.onLongPressUp(point);
		if(isMainMap()) {
			setCarLocked(false);
		}
		if (getLongPressEnable()&&mRenderer!=null&&(null==presenter)) {
			mRenderer.beginAnimations();
			mRenderer.setWorldCenter(mClickPoint);
			mRenderer.commitAnimations(100, 0);
		}
	}

	public void cancelDownTimer() {
		// The presenter's route-plan view is used first; otherwise the activity's is used.
		if(null!=presenter&&null!=presenter.routePlanView) {
			presenter.routePlanView.cancelDownTimer();
		} else if(null!=mapActivity.routePlanView) {
			mapActivity.routePlanView.cancelDownTimer();
		}
	}
	/**长按标注图标*/
	private void addLongClickPoi(Point point) {
		// The icon id is 2000, or 20000 when a presenter is attached. A null point falls back to
		// mClickPoint. Only one instance is ever created; later calls move it and show it again.
		int iconid = 2000;
		if(null!=presenter) {
			iconid = 20000;
		}
		if(point==null)point=mClickPoint;
		if (mLongClickPoiAnnotation == null) {
			Vector2DF poiPivot = new Vector2DF(0.5f, 1f);
			mLongClickPoiAnnotation = new Annotation(3,point,iconid,poiPivot);
			mLongClickPoiAnnotation.setTitle("正在获取地址详情...");
			mLongClickPoiAnnotation.setHidden(false);
			mRenderer.addAnnotation(mLongClickPoiAnnotation);
		} else {
			mLongClickPoiAnnotation.setPosition(point);
			mLongClickPoiAnnotation.setHidden(false);
		}
	}
	/**移除长按生成的Annotation */
	public void removeLongClickPoi() {
		// Removes the annotation from the renderer and forgets it, so the next long press builds a
		// new one.
		if (mLongClickPoiAnnotation != null) {
			mRenderer.removeAnnotation(mLongClickPoiAnnotation);
			mLongClickPoiAnnotation = null;
		}
	}
	/**恢复地图默认缩放级别*/
	public void setDefaultZoomLevel() {
		if (mRenderer != null) {
			mRenderer.setZoomLevel(13);
		}
		
	}
	
	/**删除POI*/
	public void removeAllPoi() {
		// Clears every annotation, forgets the long-press reference and resets the clicked flag.
		mRenderer.removeAllAnnotations();
		mLongClickPoiAnnotation = null;
		/**isClickedAnnotation*/
		setClickedAnnotation(false);
		/**车标设置*/
		setCarOverlayIconByNaviStatus(false);
	}

	public void removePoiExceptLClickPoi() {
		if (mRenderer!=null) {
			// Removes every annotation, including the long-press one. removeLongClickPoi then asks
			// the renderer to remove it again and clears the reference.
			mRenderer.removeAllAnnotations(); //清除此MapRender中所有的Annotation标注
			/**isClickedAnnotation*/
			setClickedAnnotation(false);
			/**车标设置*/
			setCarOverlayIconByNaviStatus(false);
			removeLongClickPoi();
		}
	}

	private final static int BITMAP_WIDTH = 700;
	private final static int BITMAP_HEIGHT = 500;
	public static Handler mHandler;
	
	/**
	 * Static second counter for the scroll watch. It counts up from 1 while isFilingMap is true.
	 */
	private static int currTime = 0;
	/**定义执行的任务*/
	private Runnable mapFilingRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a background thread and wakes once a second. Once currTime passes 10,
			// cancelFilingMap sends 110 and clears the flag, which ends the loop. For example,
			// starting at 1, cancel happens on the tick where the count reaches 11.
			while(isFilingMap) {
				try {
					Thread.sleep(1000) ;
	            } catch (InterruptedException e) {
	               e.printStackTrace();
	            }
				currTime++;
				LogUtil.saveLog(TAG, " mapFilingRunnable "+currTime+" mapPresent "+presenter);
				if(currTime>10) {
					cancelFilingMap();
				}
			}
		}
	};
	public void setFilingMapStatus(boolean isFilingMap) {
		this.isFilingMap = isFilingMap;
	}
	
	private void setMapFilingTimer() {
			// Only while a handler is set and the map is navigating. Each gesture resets currTime
			// to 1, so repeated gestures extend a running watch. Message 109 is sent and a thread
			// is started only when no watch is running.
			if(mHandler != null && isNaving()) {
				currTime = 1;
				if (!isFilingMap) {
					mHandler.sendEmptyMessage(109);
					isFilingMap = true;
					final Thread thread = new Thread(mapFilingRunnable);
					thread.start();
				}
			}
	}
	public void removeFilingMap() {
		if(mHandler!=null) {
			mHandler.removeCallbacks(mapFilingRunnable); //删除任务
			/**将状态设为false*/
			isFilingMap = false;
			currTime = 0;
		}
	}
	/**
	 * 终止线程
	 */
	public void cancelFilingMap() {
		// Acts only while a watch is running, so 110 is sent at most once per watch.
		if (isFilingMap) {
			mHandler.sendEmptyMessage(110);
			isFilingMap = false;
			currTime = 0;
		}
	}

	public Point getLongClickPoint() {
		return mClickPoint;
	}

	public void drawExpandView() {
		if(ExpandView.shouldDisplay()) {
			// The 700x500 ARGB_8888 bitmap is reused across calls and released when the expand
			// view should not be shown.
			if(mBitmap==null) {
				mBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT,
					Bitmap.Config.ARGB_8888);
			}
			ExpandView.render(mBitmap);
			if(mExpandView!=null)
				mExpandView.setImageBitmap(mBitmap);
		} else {
			mBitmap = null;
		}
		if (ExpandView.shouldDisplayOpenButton()) {
		}
	}
	
	public void setMapViewShiftX(float x) {
		if(mRenderer!=null) {
			Vector2DF vector2DF=mRenderer.getViewShiftXY();
			if(vector2DF!=null) {
				LogUtils.d(TAG, " x "+vector2DF.getX()+" y "+vector2DF.getY());
				// Only x is replaced; the current y shift is kept. Nothing happens if the renderer
				// or its shift is null.
				mRenderer.setViewShiftXY(x, vector2DF.getY());
			}
		}
	}

	@Override
	public void onScrollStarted() {
		super.onScrollStarted();
		// Cancels the route-plan timer, starts the scroll watch and unlocks the car on the main
		// page.
		cancelDownTimer();
		if(mHandler != null) {
			setMapFilingTimer();
		}
		if(isMainMap()) {
			setCarLocked(false);
		}
	}
	/**隐藏长按地图生成的气泡*/
	public void hideLongClickPoiAnnotation() {
		if(mLongClickPoiAnnotation!=null&&!mLongClickPoiAnnotation.isHidden()) {
			mLongClickPoiAnnotation.setHidden(true);
			mLongClickPoiAnnotation.showCallout(false);
		}
	}

	@Override
	public void onDoubleClick(Point point) {
		super.onDoubleClick(point);
		// Handled the same way as a scroll start: timer cancelled, car unlocked on the main page,
		// scroll watch started.
		cancelDownTimer();
		if(isMainMap()) {
			setCarLocked(false);
		}
		if(mHandler != null) {
			setMapFilingTimer();
		}
	}

	@Override
	public void onSingleClick(Point point, boolean emptyArea) {
		super.onSingleClick(point, emptyArea);
		cancelDownTimer();
		if(isMainMap()) {
			setCarLocked(false);
		}
		// A tap on an empty area while the long-press bubble is shown only hides the bubble and
		// sends 108. Recentring is skipped in that case.
		if(mLongClickPoiAnnotation!=null&&!mLongClickPoiAnnotation.isHidden()&&emptyArea) {
			mLongClickPoiAnnotation.setHidden(true);
			mLongClickPoiAnnotation.showCallout(false);
			sendMessageToUI(108,"正在获取地址详情...",mClickPoint);
		} else {
			if(mHandler != null) {
				setMapFilingTimer();
			}
			/**点击地图时对地图进行居中处理*/
			if(mRenderer != null&&null!=presenter&&presenter.isLexus()) {
				if(presenter.pageStauts==0&&!emptyArea) {
					return;
				}
				// An annotation tap has already set the flag, so the map is not moved. The flag is
				// then cleared so the next tap behaves normally.
				if(!isClickedAnnotation()){
					mRenderer.beginAnimations();
					mRenderer.setWorldCenter(point);
					mRenderer.commitAnimations(100, 0);
				}
			}
			setClickedAnnotation(false);
			if(point!=null){
				LogUtils.d("zyyy", " onSingleClick "+point.toString()+" b "+emptyArea);
			} else {
				LogUtils.d("zyyy", " onSingleClick "+point+" b "+emptyArea);
			}
		}
	}
	public void setExpandView(ImageView expandView) {
		mExpandView = expandView;
		// Sizes the expand renderer to match the bitmap that drawExpandView creates.
		ExpandView.resizeScreen(BITMAP_WIDTH, BITMAP_HEIGHT);
		ExpandView.setOtherConfig(36, true);
		ExpandView.setOtherConfig(35, true);
	}

	public void setLongPressEnable(boolean enable){
		this.isLongClickEnable = enable;
	}
	
	public boolean getLongPressEnable() {
		// Depends only on page status; setLongPressEnable does not affect it. When a presenter is
		// attached its status alone decides, and the activity is not consulted.
		boolean flag = false;
		if(null!=presenter) {
			if(presenter.pageStauts==0) {
				flag = true;
			}
		} else if(null!=mapActivity&&mapActivity.pageStauts==0) {
			flag = true;
		}
		return flag;
	}
	public void initRouteStyleLoader() {
		// Does nothing before onSurfaceCreated has finished. The loader is applied only to route
		// overlays created after this call.
		if(isLoad) {
			routeOverlayStyleLoader = new RouteOverlayStyleLoader(":map3d/route_style_sheet.json");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

}
