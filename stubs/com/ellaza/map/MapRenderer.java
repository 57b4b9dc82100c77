// Stand-in for the map SDK's renderer (com.ellaza.map.MapRenderer). It draws nothing: it keeps the camera
// (world centre in 1/100000 degree, zoom level within its range, heading, elevation, view shift), the style
// and data settings, and the overlays and annotations in lists, and tells its MapView which part of the
// camera changed (1 centre, 2 zoom, 4 heading, 8 elevation). Screen scale follows the web-Mercator tiles.
package com.ellaza.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import com.ellaza.mapdal.NdsPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapRenderer {
    public static final float MIN_ZOOM_LEVEL = 3f;
    public static final float MAX_ZOOM_LEVEL = 18f;
    private final MapView mapView;
    private Point worldCenter = new Point(11639750, 3990800);
    private float zoomLevel = 13f;
    private float heading;
    private float elevation = 90f;
    private float viewShiftX;
    private float viewShiftY;
    private String styleClass = "day";
    private String styleSheet;
    private int dataMode;
    private int renderQuality;
    private float dpiFactor = 1f;
    private boolean buildingEnabled;
    private boolean satelliteEnabled;
    private boolean tmcEnabled;
    private int satellitePicProvider;
    private final SparseArray<String> dataUrlPrefixes = new SparseArray<String>();
    private final SparseArray<Boolean> optionalGestures = new SparseArray<Boolean>();
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final List<Annotation> annotations = new ArrayList<Annotation>();

    MapRenderer(MapView mapView) {
        this.mapView = mapView;
    }

    public Point getWorldCenter() {
        return new Point(worldCenter);
    }

    public void setWorldCenter(Point center) {
        if (center != null && !center.equals(worldCenter)) {
            worldCenter = new Point(center);
            mapView.onCameraChanged(1);
        }
    }

    public void setWorldCenterNds(NdsPoint center) {
        if (center != null) {
            setWorldCenter(center.toPoint());
        }
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float level) {
        float clamped = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, level));
        if (clamped != zoomLevel) {
            zoomLevel = clamped;
            mapView.onCameraChanged(2);
        }
    }

    public Vector2DF getZoomLevelRange() {
        return new Vector2DF(MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL);
    }

    public void zoomIn(float levels) {
        setZoomLevel(zoomLevel + levels);
    }

    public void zoomOut(float levels) {
        setZoomLevel(zoomLevel - levels);
    }

    /** Degrees of longitude per screen pixel at the current zoom level. */
    double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoomLevel));
    }

    /** The scale denominator (ground metres per screen metre). */
    public float getTraditionalMapScale() {
        double metersPerPixel = degreesPerPixel() * 111320.0 * Math.cos(Math.toRadians(worldCenter.y / 100000.0));
        return (float) (metersPerPixel * mapView.getResources().getDisplayMetrics().xdpi / 0.0254);
    }

    /** Centres the area and takes the highest zoom level at which it fits in the view. */
    public void fitWorldArea(Rect area) {
        setWorldCenter(new Point(area.centerX(), area.centerY()));
        int width = Math.max(mapView.getWidth(), 256);
        int height = Math.max(mapView.getHeight(), 256);
        double dx = Math.max(area.width(), 1) / 100000.0;
        double dy = Math.max(area.height(), 1) / 100000.0 / Math.cos(Math.toRadians(area.centerY() / 100000.0));
        double zoomX = Math.log(360.0 * width / (256.0 * dx)) / Math.log(2);
        double zoomY = Math.log(360.0 * height / (256.0 * dy)) / Math.log(2);
        setZoomLevel((float) Math.min(zoomX, zoomY));
    }

    /** The world point under a view pixel. */
    public Point screenToWorld(float x, float y) {
        double dpp = degreesPerPixel();
        double cos = Math.cos(Math.toRadians(worldCenter.y / 100000.0));
        double dx = (x - mapView.getWidth() / 2.0) * dpp;
        double dy = -(y - mapView.getHeight() / 2.0) * dpp * cos;
        double rad = Math.toRadians(heading);
        double rx = dx * Math.cos(rad) - dy * Math.sin(rad);
        double ry = dx * Math.sin(rad) + dy * Math.cos(rad);
        return new Point((int) Math.round(worldCenter.x + rx * 100000), (int) Math.round(worldCenter.y + ry * 100000));
    }

    public void setHeading(float heading) {
        float h = ((heading % 360) + 360) % 360;
        if (h != this.heading) {
            this.heading = h;
            mapView.onCameraChanged(4);
        }
    }

    public float getHeading() {
        return heading;
    }

    public void setElevation(float elevation) {
        if (elevation != this.elevation) {
            this.elevation = elevation;
            mapView.onCameraChanged(8);
        }
    }

    public void setViewShift(float shift) {
        viewShiftY = shift;
    }

    public Vector2DF getViewShiftXY() {
        return new Vector2DF(viewShiftX, viewShiftY);
    }

    public void setViewShiftXY(float x, float y) {
        viewShiftX = x;
        viewShiftY = y;
    }

    public MapState getMapState() {
        MapState state = new MapState();
        state.worldCenter = new Point(worldCenter);
        state.zoomLevel = zoomLevel;
        state.heading = heading;
        state.elevation = elevation;
        state.viewShift = viewShiftY;
        return state;
    }

    public void setMapState(MapState state) {
        setWorldCenter(state.worldCenter);
        setZoomLevel(state.zoomLevel);
        setHeading(state.heading);
        setElevation(state.elevation);
        viewShiftY = state.viewShift;
    }

    /** Changes apply at once; there is no animation to run. */
    public void beginAnimations() {
    }

    public void commitAnimations(int duration, int curve) {
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void loadStyleSheet(String path) {
        styleSheet = path;
    }

    public void setDataMode(int mode) {
        dataMode = mode;
    }

    public void setRenderQuality(int quality) {
        renderQuality = quality;
    }

    public void setDpiFactor(float factor) {
        dpiFactor = factor;
    }

    public void enableBuilding(boolean enable) {
        buildingEnabled = enable;
    }

    public void enableOptionalGesture(int gesture, boolean enable) {
        optionalGestures.put(gesture, enable);
    }

    public void enableSatelliteMap(boolean enable) {
        satelliteEnabled = enable;
    }

    public void setSatellitePicProvider(int provider) {
        satellitePicProvider = provider;
    }

    public void setDataUrlPrefix(int dataType, String prefix) {
        dataUrlPrefixes.put(dataType, prefix);
    }

    public void enableTmc(boolean enable) {
        tmcEnabled = enable;
    }

    public boolean isTmcEnabled() {
        return tmcEnabled;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    public void bringOverlayToTop(Overlay overlay) {
        if (overlays.remove(overlay)) {
            overlays.add(overlay);
        }
    }

    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    public void removeAllAnnotations() {
        annotations.clear();
    }

    public List<Annotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }
}
