/*
 * Base presentation for content shown on a UMA remote display. When its content view is set, it
 * decides from the device-type string whether the isLexus branch applies, and shrinks the root
 * layout when that branch applies and the remote screen is wide enough. For the isLexus branch it
 * keeps a list of visible, enabled views that callers build with addUMAView. It then hands that
 * list, or a root view, to the UMALayoutManager, either directly or after an asynchronous clear
 * whose success callback runs the update. Every layout method returns at once while isLexus is
 * false, and only setContentView sets isLexus, so that call must come first.
 */
package com.qualatra.uie.base.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import uie.multiaccess.app.UMALayoutManager;
import uie.multiaccess.app.UMAOBSystemData;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.app.UMAProjectorService;

/**
 * UMA 投屏显示的基类
 */
public abstract class BaseUMAPresentation extends UMAPresentation {


    /*是否为雷克萨斯设备*/
    private boolean isLexus = false;
    /*是否有驾驶限制*/
    private boolean isDriverRestriction=false;
    /*是否是夜景模式*/
    private boolean isNightMode = false;
    /**
     * Outer context from the constructor. The remote-screen helpers cast it to MapActivity, so a
     * presentation built with any other context throws ClassCastException when setContentView
     * runs.
     */
    private Context mContext;
    /**
     * Only addUMAView changes this list. The clear-and-update methods read it later inside manager
     * callbacks, so the list's contents when the callback runs are what get laid out.
     */
    private List<View> viewlists = new ArrayList<View>();//参与UMA布局的View
    private UMALayoutManager. UMARTILayoutCursorControlPattern mPattern;
    public BaseUMAPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        mContext = outerContext;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // isLexus is computed only here, after the layout is inflated by the super call. Until the
        // content view is set, every isLexus-gated method does nothing.
        isLexus = getLexusByDeviceType();
        if (isLexus) {
            // Example: a remote width of 800 or more resizes the root to 730x416 with left margin
            // 30, while a width of 799 keeps the inflated size.
            if (getRemoteScreenSizeWidth() >= 800) {
                setLexusScreenSize();
            }
        }
        getRemoteScreenDisplay();
    }

    // 输出远端屏幕的显示参数
    private void getRemoteScreenDisplay() {
        // Only logs the remote display's density and pixel size; nothing is stored.
        MapActivity activity = (MapActivity) mContext;
        Display display = activity.getService().getPresentationDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        LogUtils.d("zyzy", " dm.densityDpi; " + dm.densityDpi + " width " + dm.widthPixels + " height " + dm.heightPixels);
    }


    private int getRemoteScreenSizeWidth() {
        MapActivity activity = (MapActivity) mContext;
        // Returns only the x component of the service's remote screen size, which setContentView
        // compares against 800.
        Point size = activity.getService().getRemoteScreenSize();
        return size.x;
    }

    /**
     * 判断是否雷克萨斯设备
     */
    private boolean getLexusByDeviceType() {

        String deviceType = UMAOBSystemData.getInstance().getDeviceType();

        //判断逻辑: 第17位为"1"且第7位为"L"
        if (deviceType != null && deviceType.length() >= 17) {
            // substring(16, 17) is the single character at index 16, and the length check guards
            // it. Example: a null or 16-character value returns false at once, and a value with
            // '1' at index 16 and 'L' at index 6 returns true.
            if (!deviceType.substring(16, 17).equals("1")) {
                return false;
            } else {
                if (deviceType.substring(6, 7).equals("L")) {//判断是否为雷克萨斯
                    return true;
                }
            }
        }
        return false;
    }


    public void setNightMode(boolean isnight) {
        this.isNightMode = isnight;
    }

    /**
     * 获取是否为夜景模式
     */
    public boolean isNightMode() {
        return isNightMode;
    }

    /**
     * 判断是否雷克萨斯
     */
    public boolean isLexus() {
        return isLexus;
    }

    /**
     * 判断是否有驾驶限制
     */
    public boolean isDriverRestriction() {
        return isDriverRestriction;
    }

    /**
     * 设置是否有驾驶限制
     *
     * @param driverRestriction
     */
    public void setDriverRestriction(boolean driverRestriction) {
        this.isDriverRestriction = driverRestriction;
    }

    /**
     * 获取默认的驾驶限制状态
     */
    public boolean getDefaultDriverRestriction(){

        // Maps the current level to a flag without storing it in isDriverRestriction.
        // DRIVING_RESTRICTION_DEFAULT and DRIVING_RESTRICTION_STRICT give true, and any other
        // level or a null level gives false.
        UMAOBSystemData umaData = UMAOBSystemData.getInstance();

        UMAProjectorService.DrivingRestrictionLevel drivingRestrictionLevel = umaData.getDrivingRestriction();// 获取驾驶限制级别

        if (drivingRestrictionLevel != null) {
            switch (drivingRestrictionLevel) {
                case DRIVING_RESTRICTION_DEFAULT:  //默认限制
                    return  true;
                case DRIVING_RESTRICTION_STRICT:  //严格驾驶限制
                    return true;
                default:
                    break;
            }
        }
        return false;
    }















    /****************************************************次重业务线**********************************************************/


    /**
     * 设置雷克萨斯地图尺寸 730*416，左边距 30
     */
    private void setLexusScreenSize() {
        // Assumes the root's layout params are MarginLayoutParams. The fixed 730x416 size and
        // margin of 30 replace what the layout file set.
        View root = this.getRootLayout();
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        marginLayoutParams.width = 730;
        marginLayoutParams.height = 416;
        marginLayoutParams.leftMargin = 30;
        root.setLayoutParams(marginLayoutParams);
    }

    private View getRootLayout() {
        return findViewById(R.id.layout_mapview_pre);
    }

    private void alignToLeft() {
        //所有子控件左边距设为20

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.layout_mapview_pre);
        for (int i = 0; i < relativeLayout.getChildCount(); i++) {
            View child = relativeLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            marginLayoutParams.leftMargin = 20;
            child.setLayoutParams(marginLayoutParams);

        }


    }


    /**
     * 将可见且可用的view添加到list中，否则从list中移除
     * 说明： 仅雷克萨斯生效
     *
     * @param isneedDo 是否先清空list
     * @param view
     */
    public void addUMAView(boolean isneedDo, View view) {
        if (!isLexus) {
            return;
        }
        // With isneedDo true the list is emptied first, so addUMAView(true, null) just empties it.
        if (isneedDo){
            viewlists.clear();
        }
        if (view != null) {
            // A visible, enabled view is added once, with no duplicates. Otherwise the view is
            // removed if present, so calling again after hiding a view drops it.
            if (view.getVisibility() == View.VISIBLE && view.isEnabled()) {
                if (!viewlists.contains(view)) {
                    viewlists.add(view);
                }
            } else {
                if (viewlists.contains(view)) {
                    viewlists.remove(view);
                }
            }
        }
    }

    /**
     * 判断list中是否存在并一直显示的view
     *
     * @param view
     * @return
     */
    public boolean isExistView(View view) {
        if (viewlists == null || view == null) {
            return false;
        }
        //控件存在，并显示出来，可点击的文字才是显示
        return viewlists.contains(view);
    }

    /**
     * 按根布局更新UMA布局
     */
    public void updateLayout(final ViewGroup maincontain, boolean removepattern) {
        if (!isLexus) {
            return;
        }
        final UMALayoutManager layoutManager = getLayoutManager();// 获取布局管理器

        // Every update path sets CD ratio PATTERN_2 before updating the layout.
        layoutManager.setCDRatio(UMALayoutManager.UMARTILayoutCDRatioPattern.PATTERN_2);
        layoutManager.setCursorControl(UMALayoutManager.UMARTILayoutCursorControlPattern.PATTERN_C);

        // With removepattern, the root-based update runs in clearLayout's success callback, so it
        // is issued only after the clear reports success.
        if (removepattern) {
            layoutManager.clearLayout(new UMALayoutManager.LayoutNotificationListener() {
                @Override
                public void onSuccess() {
                    layoutManager.updateLayoutWithRoot(maincontain);
                }
            });
        } else {
            layoutManager.updateLayoutWithRoot(maincontain);
        }
    }


    /**
     * 清除全部内容
     */
    public void clearLayout(View view) {
        // Empties the list first, which only happens when isLexus is true because addUMAView
        // returns early otherwise. The clear's callback then finds no views, and the manager
        // layout is left cleared.
        addUMAView(true, null);
        clearUpdateLayout(view);
    }

    /**
     * 清除布局后按list更新布局
     */
    public void clearUpdateLayout(View mainview) {
        // Cursor pattern C, with a clear before the update.
        clearUpdateLayout(mainview, true, true);
    }


    /**
     * 不清除布局，直接按list更新布局
     */
    public void addUpdateLayout(View mainview) {
        // Cursor pattern C, updating from the list without clearing first.
        clearUpdateLayout(mainview, true, false);
    }


    /**
     * 设置光标控制模式并按list更新布局
     */
    public void clearUpdateLayout(final View mainview, boolean patternc, boolean isClear) {

        if (!isLexus) {
            return;
        }

        final UMALayoutManager layoutManager = getLayoutManager();// 获取布局管理器


        layoutManager.setCDRatio(UMALayoutManager.UMARTILayoutCDRatioPattern.PATTERN_2);
        // patternc picks cursor control PATTERN_C when true and PATTERN_B when false.
        if (patternc) {
            layoutManager.setCursorControl(UMALayoutManager.UMARTILayoutCursorControlPattern.PATTERN_C);
        } else {
            layoutManager.setCursorControl(UMALayoutManager.UMARTILayoutCursorControlPattern.PATTERN_B);
        }

        if (isClear) {
            layoutManager.clearLayout(new UMALayoutManager.LayoutNotificationListener() {

                @Override
                public void onSuccess() {
                    // An empty list skips the update, so after the clear the layout stays empty.
                    if (viewlists != null && viewlists.size() > 0) {
                        layoutManager.updateLayoutWithViews(viewlists);
                    }
                }
            });
        } else {

            if (viewlists != null && viewlists.size() > 0) {
                layoutManager.updateLayoutWithViews(viewlists);
            }
        }
    }

    /**
     * 应用启动时清除布局，并在布局完成后按list更新布局
     * @param maincontain
     */
    public void clearUpdateLayoutForAppStart(final  View maincontain) {

        if (!isLexus) {
            return;
        }
        final UMALayoutManager layoutManager = getLayoutManager();// 获取布局管理器


        layoutManager.setCDRatio(UMALayoutManager.UMARTILayoutCDRatioPattern.PATTERN_2);
        layoutManager.setCursorControl(UMALayoutManager.UMARTILayoutCursorControlPattern.PATTERN_C);

        layoutManager.clearLayout(new UMALayoutManager.LayoutNotificationListener() {

            @Override
            public void onSuccess() {
                // After the clear succeeds, the update is deferred to maincontain's global layout
                // callback. The listener is never removed, so the list is pushed again on every
                // later global layout pass.
                maincontain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (viewlists != null && viewlists.size() > 0) {
                            layoutManager.updateLayoutWithViews(viewlists);
                        }

                    }
                });



            }
        });
    }
}
