// Stand-in for the map SDK's map view (com.ellaza.map.MapView). It renders nothing; it owns a MapRenderer,
// calls onSurfaceCreated(GL10, EGLConfig) once the view is first laid out (where the GL surface would come
// up), and turns touches into the SDK's map callbacks: taps (selecting the nearest clickable annotation
// within 24 px), double taps, long presses and scrolls that move the world centre.
package com.ellaza.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapView extends View implements View.OnTouchListener {
    private static final float HIT_RADIUS_PX = 24f;
    private final MapRenderer renderer = new MapRenderer(this);
    private GestureDetector gestureDetector;
    private boolean surfaceCreated;
    private boolean longPressing;
    private boolean scrolling;
    private Annotation selectedAnnotation;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Annotation hit = findAnnotation(e.getX(), e.getY());
                if (hit != null) {
                    if (selectedAnnotation != null && selectedAnnotation != hit) {
                        selectedAnnotation.setSelected(false);
                        onAnnotationDeselected(selectedAnnotation);
                    }
                    selectedAnnotation = hit;
                    hit.setSelected(true);
                    onAnnotationSelected(hit);
                }
                onSingleClick(renderer.screenToWorld(e.getX(), e.getY()), hit == null);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                renderer.zoomIn(1);
                onDoubleClick(renderer.screenToWorld(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressing = true;
                onLongPressDown(renderer.screenToWorld(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrolling) {
                    scrolling = true;
                    onScrollStarted();
                }
                Point from = renderer.screenToWorld(getWidth() / 2f, getHeight() / 2f);
                Point to = renderer.screenToWorld(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                Point center = renderer.getWorldCenter();
                center.offset(to.x - from.x, to.y - from.y);
                renderer.setWorldCenter(center);
                return true;
            }
        });
        setOnTouchListener(this);
    }

    private Annotation findAnnotation(float x, float y) {
        Point tap = renderer.screenToWorld(x, y);
        double radius = HIT_RADIUS_PX * renderer.degreesPerPixel() * 100000;
        Annotation nearest = null;
        double best = radius;
        for (Annotation annotation : renderer.getAnnotations()) {
            if (annotation.isClickable() && !annotation.isHidden() && annotation.getPosition() != null) {
                double d = Math.hypot(annotation.getPosition().x - tap.x, annotation.getPosition().y - tap.y);
                if (d <= best) {
                    best = d;
                    nearest = annotation;
                }
            }
        }
        return nearest;
    }

    public MapRenderer getMapRenderer() {
        return renderer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!surfaceCreated) {
            surfaceCreated = true;
            onSurfaceCreated(null, null);
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scrolling = false;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && longPressing) {
            longPressing = false;
            onLongPressUp(renderer.screenToWorld(event.getX(), event.getY()));
        }
        return handled;
    }

    public void onCameraChanged(int changedTypes) {
    }

    public void onAnnotationClicked(Annotation annotation, int area) {
    }

    public void onAnnotationSelected(Annotation annotation) {
    }

    public void onAnnotationDeselected(Annotation annotation) {
    }

    public void onPoiSelected(String name, Point point) {
    }

    public void onPoiDeselected(String name, Point point) {
    }

    public void onLongPressDown(Point point) {
    }

    public void onLongPressUp(Point point) {
    }

    public void onScrollStarted() {
    }

    public void onDoubleClick(Point point) {
    }

    public void onSingleClick(Point point, boolean emptyArea) {
    }
}
