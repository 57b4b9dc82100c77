/*
 * Drives the guidance panel shown during navigation. It binds the turn, distance, road and
 * remaining-trip widgets, fills them from route or session data, and sends clicks on the bottom
 * bar, simulation speed bar, overview and music or settings buttons to the navigation controller
 * and presenter. Whether a MapPresenter is present picks one of two layouts: with one it binds the
 * "_pre" views from mainView and the presenter's map layout, without one it binds from topView,
 * mainView and the activity's map layout. Most fields stay null until initView runs, and the
 * methods null-check them. The hide and isMusicSettingOpen flags track the settings and music
 * panels, and a ten-second CountDownTimer closes whichever panel is open by clicking its button.
 */
package com.qualatra.uie.map.view.page;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.navi.NaviSessionData;
import com.ellaza.navi.RouteBase;
import com.ellaza.navi.RouteDescriptionItem;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.controller.NaviController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;
import com.qualatra.uie.tools.log.LogUtils;

/**
 * 导航
 *
 */
public class NavingView implements View.OnClickListener {
    private static final String TAG = SearchMapView.class.getSimpleName();
    private MapActivity mapActivity;
    private MapPresenter mapPresenter;
    private LinearLayout mainView;
    private LinearLayout topView;
    private LinearLayout navingTopLayout;
    private LinearLayout navingBottomLayout;
    private ImageView turnIv;
    private TextView navingTurnDisTv;
    private TextView naviTurnRoadTv;
    private TextView navingRemainTv;
    private TextView navingNowRoadTv;
    private ImageView navingBottomSetting;
    private ImageView navingBottomMusicIv;
    private LinearLayout navingBottomMusicLayout;

    /**
     * Bound from the map layout rather than mainView; setRerouteErrorTvVisibility toggles it and
     * hideView always sets it GONE.
     */
    private TextView rerouteErrorTv;

    /**
     * Lives in the map layout, so hiding mainView does not hide it; hideView and exitNaviToMap set
     * it GONE explicitly.
     */
    private LinearLayout simulateNaviSpeedbarLayout;
    private ImageView simulateNaviPauseResumeIv;
    private ImageView simulateNaviStopIv;
    private TextView simulateNaviSpeedTv;
    private LinearLayout navFastSettingLayout;

    private ImageView routeOverviewIv;
    private LinearLayout continueNaviLayout;
    /**
     * Settings panel built inside navFastSettingLayout by initView; changeHideShowView shows and
     * hides it in step with the hide flag.
     */
    private NewNaviSetView naviSetView;
    /**
     * Bound only in presenter mode; in the other mode the remaining distance and arrival time
     * share the single navingRemainTv.
     */
    private TextView navingRemainDisTv;
    private TextView navingRemainTimeTv;
    private LinearLayout closeNaviLayout;

    /**
     * Taken from the presenter or from the activity in initView, matching the layout mode.
     */
    private MusicMainView musicMainView;
    /**
     * Guards initView so binding runs once; the constructors and setMapPresenter clear it so the
     * next initView binds again.
     */
    private boolean isInited = false;
    /**
     * True while the navigation music panel is shown; onNaviMusicStatus sets it and the settings,
     * exit and disable paths clear it.
     */
    private boolean isMusicSettingOpen = false;

    /**
     * True while the settings panel is closed; it starts true and only changeHideShowView flips
     * it.
     */
    private boolean hide = true;

    /**
     * With this constructor topView stays null, so in non-presenter mode the top widgets are never
     * bound and their setters skip them.
     */
    public NavingView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView) {
        this.mapActivity = mapActivity;
        this.mapPresenter = mapPresenter;
        this.mainView = mainView;
        this.setInited(false);
    }

    /**
     * The bottom layout is stored as mainView, so every mainView lookup in initView searches the
     * bottom layout.
     */
    public NavingView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout topView, LinearLayout bottomView) {
        this.mapActivity = mapActivity;
        this.mapPresenter = mapPresenter;
        this.topView = topView;
        this.mainView = bottomView;
        this.setInited(false);
    }

    /**
     * 设置是否已初始化
     *
     * @param isInited
     */
    public void setInited(boolean isInited) {
        this.isInited = isInited;
    }

    /**
     * Clearing isInited makes the next initView rebind all widgets against the new presenter;
     * until then the fields still hold views from the previous binding.
     */
    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
        this.setInited(false);
    }

    public void initView() {
        // No-op when mainView is null or binding already ran; the flag is set before binding, so a
        // failed lookup is not retried.
        if (mainView != null && !isInited) {
            this.setInited(true);
            if (mapPresenter != null) {
                navingTopLayout = (LinearLayout) mainView.findViewById(R.id.naving_info_ll_pre);
                turnIv = (ImageView) mainView.findViewById(R.id.turn_iv_pre);
                navingTurnDisTv = (TextView) mainView.findViewById(R.id.naving_turn_dis_tv_pre);
                navingRemainDisTv = (TextView) mainView.findViewById(R.id.naving_remain_dis_tv_pre);
                naviTurnRoadTv = (TextView) mainView.findViewById(R.id.navi_turn_road_tv_pre);
                navingRemainTimeTv = (TextView) mainView.findViewById(R.id.naving_remain_time_tv_pre);
                navingBottomLayout = (LinearLayout) mainView.findViewById(R.id.naving_bottom_ll_pre);
                continueNaviLayout = (LinearLayout) mainView.findViewById(R.id.continue_navi_ll_pre);


                // These views come from the presenter's map layout, not from mainView, which is
                // why hideView hides them separately.
                simulateNaviSpeedbarLayout = (LinearLayout) mapPresenter.layout_map.findViewById(R.id.simulate_navi_speed_bar_ll_pre);
                rerouteErrorTv = (TextView) mapPresenter.layout_map.findViewById(R.id.reroute_error_tv_pre);
                simulateNaviPauseResumeIv = (ImageView) mapPresenter.layout_map.findViewById(R.id.simulate_navi_pauseResume_iv_pre);
                simulateNaviStopIv = (ImageView) mapPresenter.layout_map.findViewById(R.id.simulate_navi_stop_iv_pre);
                simulateNaviSpeedTv = (TextView) mapPresenter.layout_map.findViewById(R.id.simulate_navi_speed_tv_pre);
                navFastSettingLayout = (LinearLayout) mapPresenter.layout_map.findViewById(R.id.nav_fast_setting_ll_pre);
                routeOverviewIv = (ImageView) mapPresenter.layout_map.findViewById(R.id.route_overview_iv_pre);

                navingNowRoadTv = (TextView) mainView.findViewById(R.id.naving_now_road_tv_pre);
                navingBottomSetting = (ImageView) mainView.findViewById(R.id.naving_bottom_setting_pre);
                navingBottomMusicLayout = (LinearLayout) mainView.findViewById(R.id.naving_bottom_music_ll_pre);
                navingBottomMusicIv = (ImageView) mainView.findViewById(R.id.naving_bottom_music_iv_pre);
                // In presenter mode the whole bottom bar is clickable and goes to the same onClick
                // case as the stop button; closeNaviLayout stays unbound here.
                navingBottomLayout.setOnClickListener(this);


                // The settings panel receives the presenter before its initView; the non-presenter
                // branch skips setMapPresenter.
                naviSetView = new NewNaviSetView(mapActivity, navFastSettingLayout);
                naviSetView.setMapPresenter(mapPresenter);
                naviSetView.initView();
                musicMainView = mapPresenter.musicMainView;

            } else {

                // topView is null after the single-layout constructor, which leaves the turn and
                // road widgets null in this mode.
                if (topView != null) {
                    navingTopLayout = (LinearLayout) topView.findViewById(R.id.naving_top_ll);
                    turnIv = (ImageView) topView.findViewById(R.id.turn_iv);
                    navingTurnDisTv = (TextView) topView.findViewById(R.id.naving_turn_dis_tv);
                    naviTurnRoadTv = (TextView) topView.findViewById(R.id.navi_turn_road_tv);
                    navingRemainTv = (TextView) topView.findViewById(R.id.naving_remain_tv);
                    navingNowRoadTv = (TextView) topView.findViewById(R.id.naving_now_road_tv);
                }

                navingBottomLayout = (LinearLayout) mainView.findViewById(R.id.naving_bottom_ll);
                closeNaviLayout = (LinearLayout) mainView.findViewById(R.id.close_navi_ll);

                simulateNaviSpeedbarLayout = (LinearLayout) mapActivity.layout_map.findViewById(R.id.simulate_navi_speed_bar_ll);

                rerouteErrorTv = (TextView) mapActivity.layout_map.findViewById(R.id.reroute_error_tv);

                simulateNaviPauseResumeIv = (ImageView) mapActivity.layout_map.findViewById(R.id.simulate_navi_pauseResume_iv);
                simulateNaviStopIv = (ImageView) mapActivity.layout_map.findViewById(R.id.simulate_navi_stop_iv);
                simulateNaviSpeedTv = (TextView) mapActivity.layout_map.findViewById(R.id.simulate_navi_speed_tv);
                navFastSettingLayout = (LinearLayout) mapActivity.layout_map.findViewById(R.id.nav_fast_setting_ll);

                routeOverviewIv = (ImageView) mapActivity.layout_map.findViewById(R.id.route_overview_iv);

                navingBottomSetting = (ImageView) mainView.findViewById(R.id.naving_bottom_setting);
                navingBottomMusicLayout = (LinearLayout) mainView.findViewById(R.id.naving_bottom_music_ll);
                navingBottomMusicIv = (ImageView) mainView.findViewById(R.id.naving_bottom_music_iv);
                continueNaviLayout = (LinearLayout) mainView.findViewById(R.id.continue_navi_ll);

                closeNaviLayout.setOnClickListener(this);

                // Keeping this null marks non-presenter mode for setNaviDefInfo, which tests it
                // before writing the combined remaining text.
                navingRemainTimeTv = null;
                naviSetView = new NewNaviSetView(mapActivity, navFastSettingLayout);
                naviSetView.initView();
                musicMainView = mapActivity.musicMainView;
            }

            // Both layouts must contain these ids; a missing view here throws
            // NullPointerException, because these calls are not null-checked.
            simulateNaviPauseResumeIv.setOnClickListener(this);
            simulateNaviStopIv.setOnClickListener(this);
            simulateNaviSpeedTv.setOnClickListener(this);

            navingBottomSetting.setOnClickListener(this);
            navingBottomMusicIv.setOnClickListener(this);
            continueNaviLayout.setOnClickListener(this);
            routeOverviewIv.setOnClickListener(this);
        }
    }


    /**
     * 防止司机行车状态，自动模拟导航仍在进行，重新设置下UI显示HU
     */
    public void setDriverRestriction(boolean isDriverRestriction) {
        // Acts only with a presenter. With the restriction on and a simulation running, it marks
        // the end as manual, stops the simulation, switches the presenter view and restarts the
        // route-plan countdown. With no simulation it reapplies the HU layout, and with the
        // restriction off during a simulation it does nothing.
        if (mapPresenter != null) {
            if (isDriverRestriction && mapActivity.naviController
                    .isSimulation) {
                // 停止模拟导航
                mapActivity.naviController
                        .isManualEndNavi(true);
                mapActivity.naviController
                        .stopSimulation();
                // View code 23 is passed to the presenter unchanged.
                mapPresenter
                        .viewChange(23);
                // The route plan view's countdown is created first and then started.
                mapPresenter.routePlanView
                        .initDownTimer();
                mapPresenter.routePlanView
                        .startDownTimer();
            } else {
                if (!mapActivity.naviController
                        .isSimulation) {
                    this.resetLayoutToHU();
                }
            }
        }
    }

    /**
     * 设置页面UI显示HU
     */
    public void resetLayoutToHU() {
        // Registers views with the presenter through addUMAView: the bottom bar with true and the
        // rest with false. Optional groups (speed bar, overview, music button) are added only
        // while they are visible or enabled. Then either the open settings panel or the open music
        // panel applies its own reset.
        if (mapPresenter != null) {
            mapPresenter.addUMAView(true, navingBottomLayout);
            mapPresenter.addUMAView(false, navingBottomSetting);
            mapPresenter.clearUpdateLayout(mainView);

            if (this.isShowNaviSpeedBar()) {
                mapPresenter.addUMAView(false, simulateNaviPauseResumeIv);
                mapPresenter.addUMAView(false, simulateNaviStopIv);
                mapPresenter.addUMAView(false, simulateNaviSpeedTv);
            }

            if (this.isShowOverview()) {
                mapPresenter.addUMAView(false, routeOverviewIv);
                mapPresenter.addUMAView(false, continueNaviLayout);
                if (mapPresenter.mainMapView != null) {
                    mapPresenter.mainMapView.resetLayoutToHU(false);
                }

                // The map layout is added as an update layout only while the overview button is
                // showing.
                mapPresenter.addUpdateLayout(mapPresenter.layout_map);
            }

            if (this.naviMusicEnable()) {
                mapPresenter
                        .addUMAView(false, navingBottomMusicIv);
            }

            // The settings panel takes priority, and the music panel is checked only when settings
            // is closed; the click handlers keep the two from being open together.
            if (!this.isHide()) {
                if (naviSetView != null) {
                    naviSetView.resetLayoutToHU();
                }
            } else {
                if (this.isShowNaviMusic()) {
                    if (musicMainView != null) {
                        musicMainView.resetNaviMusicLayoutToHU();
                    }
                }
            }
        }

    }

    /**
     * 重置导航显示内容
     *
     * @param isReset
     */
    public void resetView(boolean isReset) {
        // A false argument does nothing. Otherwise it blanks the guidance texts, hides zoom, car
        // lock and search bar through the presenter or the activity, refreshes the music icon,
        // resets the settings panel and restores the default simulation speed onto the speed text.
        if (isReset) {
            setNaviDefContent();
            if (mapPresenter != null) {
                this.setNaviDefContent();
                mapPresenter.setMapZoomVisible(false);
                mapPresenter.setMapCarLockView(false);
                // True gives the back_bg drawable, the look used while the settings panel is
                // closed.
                this.setNaviBottomSettingBackground(true);
                mapPresenter.setSearchBarVisible(View.GONE);
            } else {
                mapActivity.setMapZoomVisible(false);
                mapActivity.setMapCarLockView(false);
                mapActivity.setSearchBarVisible(View.GONE);
            }
            updateNaviMusicIcon();
            if (naviSetView != null) {
                naviSetView.initStatus();
            }

            if (mapActivity.naviController != null) {
                mapActivity.naviController.setSimulationDefaultSpeed(simulateNaviSpeedTv);
            }
        }
    }

    /**
     * Overview mode counts as active exactly when the overview button is VISIBLE; the view's
     * visibility is the only state kept for it.
     */
    private boolean isShowOverview() {
        if (routeOverviewIv != null
                && routeOverviewIv.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Both views must be bound, and they always change visibility together.
     */
    public void setRouteOverviewVisible(boolean flag) {
        if (routeOverviewIv != null && continueNaviLayout != null) {
            if (flag) {
                routeOverviewIv.setVisibility(View.VISIBLE);
                continueNaviLayout.setVisibility(View.VISIBLE);
            } else {
                routeOverviewIv.setVisibility(View.GONE);
                continueNaviLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Disables the music button with the grey icon, drops its highlight, closes the music panel
     * and clears the flag. On page status 11 it rechecks the speed bar, which can now reappear
     * because the music panel is closed.
     */
    public void setNavingBottomMusicGone() {
        if (navingBottomMusicIv != null) {
            navingBottomMusicIv
                    .setImageResource(R.drawable.icon_music_dis);
            this.setNaviBottomMusicBackground(false);
            navingBottomMusicIv.setEnabled(false);
            isMusicSettingOpen = false;

            if (mapPresenter != null) {
                mapPresenter.musicMainView.setNaviMusicVisibility(View.GONE);
                if (mapPresenter.pageStauts == 11) {
                    this.checkSpeedBarStatus();
                }
            } else {
                mapActivity.musicMainView.setNaviMusicVisibility(View.GONE);
                if (mapActivity.pageStauts == 11) {
                    this.checkSpeedBarStatus();
                }
            }
        }
    }


    /**
     * Roads get the noname string and distances become empty. The turn icon is made INVISIBLE,
     * keeping its space, until resetNaviInfo or setNaviDefInfo sets a mapped icon.
     */
    private void setNaviDefContent() {
        setTextView(naviTurnRoadTv, null, mapActivity.getString(R.string.noname));
        setTextView(navingNowRoadTv, null, mapActivity.getString(R.string.noname));
        setTextView(navingTurnDisTv, null, "");
        setTextView(navingRemainTv, null, "");
        if (turnIv != null) {
            turnIv.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Callers pass isHide(): true means the settings panel is closed and uses back_bg, false
     * highlights it with the black_txt color.
     */
    private void setNaviBottomSettingBackground(boolean flag) {
        if (navingBottomSetting != null) {
            if (flag) {
                navingBottomSetting.setBackgroundResource(R.drawable.back_bg);
            } else {
                navingBottomSetting.setBackgroundColor(mapActivity.getResources().getColor(R.color.black_txt));
            }
        }
    }

    /**
     * The reverse of the settings rule: true (music panel open) highlights with black_txt, false
     * restores back_bg.
     */
    private void setNaviBottomMusicBackground(boolean flag) {
        if (navingBottomMusicIv != null) {
            if (flag) {
                navingBottomMusicIv.setBackgroundColor(mapActivity.getResources().getColor(R.color.black_txt));
            } else {
                navingBottomMusicIv.setBackgroundResource(R.drawable.back_bg);
            }
        }
    }

    /**
     * When AppInfoUtil.isEmpty reports the content as empty, the default text is shown; an unbound
     * view is skipped.
     */
    private void setTextView(TextView tv, String content, String defaultContent) {
        if (tv != null) {
            if (AppInfoUtil.isEmpty(content)) {
                tv.setText(defaultContent);
            } else {
                tv.setText(content);
            }
        }
    }


    /**
     * The icon is left alone while the music panel is open. Otherwise the button's enabled state
     * and icon follow mapActivity.isStartedMusic(): enabled and icon_music_nor when music has
     * started, disabled and icon_music_dis when it has not.
     */
    private void updateNaviMusicIcon() {
        if (navingBottomMusicIv != null) {
            if (navingBottomMusicIv != null
                    && !isMusicSettingOpen) {
                if (mapActivity.isStartedMusic()) {
                    navingBottomMusicIv.setEnabled(true);
                    isMusicSettingOpen = false;
                    navingBottomMusicIv
                            .setImageResource(R.drawable.icon_music_nor);
                } else {
                    navingBottomMusicIv.setEnabled(false);
                    navingBottomMusicIv
                            .setImageResource(R.drawable.icon_music_dis);
                }

            }
        }
    }


    /**
     * Requires both an enabled button and an open panel, so a disabled button never counts as
     * showing music.
     */
    private boolean isShowNaviMusic() {
        if (navingBottomMusicIv != null) {
            if (navingBottomMusicIv.isEnabled() && isMusicSettingOpen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the enabled state; resetLayoutToHU uses it to decide whether to register the
     * music button.
     */
    private boolean naviMusicEnable() {
        if (navingBottomMusicIv != null) {
            return navingBottomMusicIv.isEnabled();
        }
        return false;
    }

    /**
     * 显示正在导航
     */
    public void showView() {
        // The top layout is toggled only in non-presenter mode; in presenter mode navingTopLayout
        // is found inside mainView and follows it.
        if (mainView != null) {
            if (mainView.getVisibility() == View.GONE) {
                mainView.setVisibility(View.VISIBLE);
            }
        }
        if (mapPresenter == null) {
            if (navingTopLayout != null) {
                navingTopLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 导航界面隐藏
     */
    public void hideView() {
        // Also hides the map-layout speed bar, the settings panel and the reroute error text. It
        // does not change the hide flag.
        if (mainView != null) {
            if (mainView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.GONE);
            }
        }
        if (mapPresenter == null) {
            if (navingTopLayout != null) {
                navingTopLayout.setVisibility(View.GONE);
            }
        }
        if (simulateNaviSpeedbarLayout != null) {
            simulateNaviSpeedbarLayout.setVisibility(View.GONE);
        }

        if (naviSetView != null) {
            naviSetView.hideView();
        }

        this.setRerouteErrorTvVisibility(false);

    }

    /**
     * The speed bar counts as shown only when it is VISIBLE and the controller reports an auto
     * simulation.
     */
    private boolean isShowNaviSpeedBar() {
        if (simulateNaviSpeedbarLayout != null) {
            if (simulateNaviSpeedbarLayout.getVisibility() == View.VISIBLE) {
                if (this.isSimulation()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Forces the speed bar visible with the pause icon, the icon onNaviPauseResume shows while the
     * simulation is running.
     */
    public void setNaviSpeedPause() {
        if (simulateNaviSpeedbarLayout != null && simulateNaviPauseResumeIv != null) {
            simulateNaviSpeedbarLayout.setVisibility(View.VISIBLE);
            if (simulateNaviPauseResumeIv != null) {
                simulateNaviPauseResumeIv
                        .setImageResource(R.drawable.icon_nav_pause);
            }
        }
    }

    /**
     * Called per session update. Remaining distance is routeLength minus travelledDistance, for
     * example 12000 - 4500 = 7500, before formatting. The turn icon is looked up only when
     * turnIcon differs from the controller's lastTurnId, and the id is stored even when unmapped,
     * so an unmapped id keeps the old icon without being looked up again.
     */
    public void resetNaviInfo(NaviSessionData naviSessionData, String arriveTime) {
        if (naviSessionData != null) {
            String diatanceToturn = AppInfoUtil.getFormatDistance(naviSessionData.distanceToTurn);
            int dis = naviSessionData.routeLength - naviSessionData.travelledDistance;
            String disStr = AppInfoUtil.getFormatDistance(dis);
            if (mapActivity.naviController.lastTurnId != naviSessionData.turnIcon) {
                Integer turnId = AppConfig.turnIconMap.get(naviSessionData.turnIcon);
                if (turnId != null && turnIv != null) {
                    turnIv.setBackgroundResource(turnId.intValue());
                    turnIv.setVisibility(View.VISIBLE);
                }
                mapActivity.naviController.lastTurnId = naviSessionData.turnIcon;

            }
            if (diatanceToturn == null) {
                diatanceToturn = "";
            }
            if (navingTurnDisTv != null) {
                navingTurnDisTv.setText(diatanceToturn);
            }
            if (naviTurnRoadTv != null) {
                // Only an exactly empty nextRoadName falls back to the current road name.
                if ("".equals(naviSessionData.nextRoadName)) {
                    naviTurnRoadTv.setText(naviSessionData.roadName);
                } else {
                    naviTurnRoadTv.setText(naviSessionData.nextRoadName);
                }
            }

            if (navingNowRoadTv != null) {
                navingNowRoadTv.setText(naviSessionData.roadName);
            }

            // Presenter mode fills separate distance and time views; the other mode builds one
            // combined string with a comma before the arrival part.
            if (mapPresenter != null) {
                if (navingRemainDisTv != null && navingRemainTimeTv != null) {

                    navingRemainDisTv.setText(this.getRemainDisTxt(disStr));
                    navingRemainDisTv.setVisibility(View.VISIBLE);
                    navingRemainTimeTv.setText(this.getArriveTimeTxt(arriveTime, false));
                    navingRemainTimeTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (navingRemainTv != null) {
                    // The result is the remain text, disStr, then ", ", plan_on, arriveTime and
                    // arrive, all joined.
                    navingRemainTv.setText(this.getRemainInfo(disStr, arriveTime, true));
                }
            }

        }
    }

    /**
     * Fills the panel from the planned route before live session data arrives: description item 1
     * supplies the next turn icon and title, and item 0 supplies the distance to it. Returns early
     * when either item is null, leaving the previous texts.
     */
    public void setNaviDefInfo(RouteBase route) {

        if (route != null && mapActivity.naviController != null) {

            int cnt = route.getDescriptionNumber();
            if (cnt >= 1) {
                RouteDescriptionItem item0 = route.getDescriptionItem(0, Integer.MAX_VALUE);
                RouteDescriptionItem item = route.getDescriptionItem(1,
                        Integer.MAX_VALUE);

                if (item == null || item0 == null) {
                    return;
                }

                Integer turnId = AppConfig.turnIconMap.get(item.iconId);
                if (turnIv != null && turnId != null) {
                    // As in resetNaviInfo, an unmapped iconId leaves the previous icon in place.
                    turnIv.setBackgroundResource(turnId.intValue());
                    turnIv.setVisibility(View.VISIBLE);
                }
                String naviText = item.title;
                // Keeps only the text after the first "进入" marker, so a title "A进入B" shows "B"; a
                // title without the marker leaves naviTurnRoadTv unchanged.
                if (naviText != null && naviText.indexOf("进入") != -1) {
                    String str = "进入";
                    int index = naviText.indexOf(str);
                    String str2 = naviText.substring(index + str.length());
                    naviText = str2;
                    if (naviTurnRoadTv != null) {
                        naviTurnRoadTv.setText(naviText);
                    }
                }

                if (navingTurnDisTv != null) {
                    String distance = "";
                    // A zero or negative distance shows an empty string instead of a formatted
                    // value.
                    if (item0.distance > 0) {
                        distance = AppInfoUtil
                                .getFormatDistance(item0.distance);
                    }
                    navingTurnDisTv.setText(distance);
                }

                if (navingNowRoadTv != null) {
                    navingNowRoadTv.setText(mapActivity.getString(R.string.noname));
                }
                // The route's estimated time is turned into an arrival time string by the
                // controller's getArriveTime.
                int arriv_time = route.getEstimatedTime();
                String arrive_time = mapActivity.naviController.getArriveTime(arriv_time);
                if (navingRemainTimeTv != null) {
                    navingRemainTimeTv.setText(this.getArriveTimeTxt(arrive_time, false));
                    navingRemainTimeTv.setVisibility(View.VISIBLE);
                }

                int dis = route.getLength();

                // A zero-length route leaves the remaining distance text as it was.
                if (dis > 0) {
                    String distace = AppInfoUtil.getFormatDistance(dis);
                    if (navingRemainDisTv != null) {
                        navingRemainDisTv.setText(this.getRemainDisTxt(distace));
                        // A null time view marks non-presenter mode, where the combined text goes
                        // into navingRemainTv.
                        if (navingRemainTimeTv == null) {
                            if (navingRemainTv != null) {
                                navingRemainTv.setText(this.getRemainInfo(distace, arrive_time, true));
                            }
                        }
                        navingRemainDisTv.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
    }

    /**
     * Prepends the localized remain label to the already formatted distance.
     */
    private String getRemainDisTxt(String distance) {
        return mapActivity.getString(R.string.remain) + distance;
    }

    /**
     * isFlag prepends ", " so the result can follow the distance in one combined line.
     */
    private String getArriveTimeTxt(String arrive_time, boolean isFlag) {
        String arriveTxt = mapActivity.getString(R.string.plan_on) + arrive_time + mapActivity.getString(R.string.arrive);
        if (isFlag) {
            arriveTxt = ", " + arriveTxt;
        }
        return arriveTxt;
    }

    private String getRemainInfo(String disStr, String arriveTime, boolean isFlag) {
        String str = this.getRemainDisTxt(disStr) + this.getArriveTimeTxt(arriveTime, isFlag);
        return str;
    }

    @Override
    public void onClick(View v) {
        // Each case lists the ids of both layout modes, so one handler serves whichever set
        // initView bound.
        switch (v.getId()) {
            case R.id.naving_bottom_ll_pre:
            case R.id.simulate_navi_stop_iv_pre:
                // These ids exist only in presenter mode; code 9 and -1 are passed to the function
                // view unchanged.
                if (mapPresenter.functionView != null) {
                    mapPresenter.functionView.showView(9, -1);
                }
                break;
            case R.id.naving_bottom_music_iv:
            case R.id.naving_bottom_music_iv_pre:
                // Toggles the music panel, then reapplies the HU layout unless the presenter's
                // function view is showing.
                onNaviMusicStatus();
                if (mapPresenter != null) {
                    if (mapPresenter.functionView != null) {
                        if (!mapPresenter.functionView.isShow()) {
                            this.resetLayoutToHU();
                        }
                    }
                }
                break;
            case R.id.close_navi_ll:
            case R.id.simulate_navi_stop_iv:
                // Non-presenter ids: closing the panel or stopping the simulation both ask through
                // the exit dialog.
                mapActivity.showExitNaviDialog();
                break;
            case R.id.continue_navi_ll:
            case R.id.continue_navi_ll_pre:
                mapActivity.naviController
                        .continueNaving();
                this.resetLayoutToHU();
                break;
            case R.id.naving_bottom_setting:
            case R.id.naving_bottom_setting_pre:
                onNaviSetting();
                if (mapPresenter != null && mapPresenter.functionView != null) {
                    if (!mapPresenter.functionView.isShow()) {
                        this.resetLayoutToHU();
                    }
                }
                break;
            case R.id.route_overview_iv:
            case R.id.route_overview_iv_pre:
                mapActivity.naviController
                        .setNavingRouteOverview();
                this.resetLayoutToHU();
                break;
            case R.id.simulate_navi_pauseResume_iv:
            case R.id.simulate_navi_pauseResume_iv_pre:
                this.onNaviPauseResume();
                this.resetLayoutToHU();
                break;
            case R.id.simulate_navi_speed_tv:
            case R.id.simulate_navi_speed_tv_pre:
                // The controller receives the speed text view and updates it with the new
                // simulation speed.
                mapActivity.naviController.setSimulationSpeed(simulateNaviSpeedTv);
                break;
        }
    }

    /**
     * 暂停/恢复模拟导航
     */
    private void onNaviPauseResume() {
        // Flips the simulation state and sets the icon for the next action: when paused it resumes
        // and shows icon_nav_pause; when running it pauses and shows icon_nav_play_nor.
        NaviController mNaviService = mapActivity.naviController;
        if (mNaviService != null && simulateNaviPauseResumeIv != null) {
            boolean isPause = mNaviService
                    .getSimulationPause();
            if (isPause) {
                mNaviService.resumeSimulation();
                simulateNaviPauseResumeIv
                        .setImageResource(R.drawable.icon_nav_pause);
            } else {
                mNaviService.pauseSimulation();
                simulateNaviPauseResumeIv
                        .setImageResource(R.drawable.icon_nav_play_nor);
            }

        }
    }

    /**
     * 获取已加载的地图，未加载时使用Activity的地图
     *
     * @return
     */
    private NIMapView getInvalidMap() {
        // Uses the presenter's map only when the presenter and its map exist and isLoad is true;
        // otherwise it falls back to the activity's map.
        NIMapView mMapView = null;
        if (mapPresenter == null || mapPresenter.mMapView == null || !mapPresenter.mMapView.isLoad) {
            mMapView = mapActivity.mMapView;
        } else {
            mMapView = mapPresenter.mMapView;
        }
        return mMapView;
    }

    /**
     * Leaves the guidance display for the plain map. Per mode it hides the top panel and speed
     * bar. With a presenter it restores the toolbar, hides the camera, lowers the car lock and
     * collapses the expand view; without one it also hides the bottom bar. It then closes any open
     * music or settings panel, shows the location on the loaded map and cancels the timer.
     */
    public void exitNaviToMap() {
        if (mapPresenter != null) {
            if (navingTopLayout != null
                    && simulateNaviSpeedbarLayout != null) {

                navingTopLayout
                        .setVisibility(View.GONE);

                mapPresenter.mainMapView
                        .setToolbarVisible(true);
                mapPresenter.mainMapView
                        .setCameraVisible(false);
                mapPresenter.downCarLockView();
                simulateNaviSpeedbarLayout
                        .setVisibility(View.GONE);
                mapPresenter.setExpandViewVisible(false);
            }
        } else {
            if (navingTopLayout != null
                    && navingBottomLayout != null
                    && simulateNaviSpeedbarLayout != null) {

                navingTopLayout
                        .setVisibility(View.GONE);
                navingBottomLayout
                        .setVisibility(View.GONE);

                mapActivity.mainMapView
                        .setCameraVisible(false);
                simulateNaviSpeedbarLayout
                        .setVisibility(View.GONE);
            }

            // Runs even when the views above are unbound, so the expand view always collapses in
            // this mode.
            mapActivity.setExpandViewVisible(false);


        }

        if (isMusicSettingOpen) {

            if (navingBottomMusicIv != null && musicMainView != null) {
                navingBottomMusicIv
                        .setImageResource(R.drawable.icon_music_nor);
                isMusicSettingOpen = false;
                this.setNaviBottomMusicBackground(isMusicSettingOpen);

                musicMainView.setNaviMusicVisibility(View.GONE);
            }

        }

        // getInvalidMap picks the loaded map, so the position is shown on the map actually
        // displayed.
        mapActivity.locationController.showLocationPosition(getInvalidMap());

        if (naviSetView != null) {
            if (!this.isHide()) {
                this.changeHideShowView();
                this.setNaviBottomSettingBackground(this.isHide());
            }
        }

        // Cancelling drops the timer, so no pending onFinish clicks a panel button after
        // navigation has ended.
        this.cancelDownTimer();
    }

    /**
     * With both panels closed it drops the timer and shows the speed bar if an auto simulation is
     * running. While either panel is open it hides the bar and restarts the ten-second timer that
     * closes the panel.
     */
    private void checkSpeedBarStatus() {
        if (this.isHide() && !this.isShowNaviMusic()) {
            this.cancelDownTimer();
            if (this.isSimulation()) {
                simulateNaviSpeedbarLayout.setVisibility(View.VISIBLE);
            }
        } else {
            simulateNaviSpeedbarLayout
                    .setVisibility(View.GONE);
            this.initDownTimer();
            this.startDownTimer();
        }
    }

    private boolean isSimulation() {
        // Reports the controller's auto-simulation state, which is separate from the isSimulation
        // field checked in setDriverRestriction.
        return mapActivity.naviController.isAutoSimulation();
    }

    /**
     * Closes the music panel first so only one panel is open, then toggles the settings panel and
     * its background, then rechecks the speed bar and timer.
     */
    private void onNaviSetting() {
        if (isMusicSettingOpen) {

            if (navingBottomMusicIv != null && musicMainView != null) {
                navingBottomMusicIv
                        .setImageResource(R.drawable.icon_music_nor);
                isMusicSettingOpen = false;
                this.setNaviBottomMusicBackground(isMusicSettingOpen);
                musicMainView.setNaviMusicVisibility(View.GONE);
            }
        }

        if (naviSetView != null) {
            this.changeHideShowView();
            this.setNaviBottomSettingBackground(this.isHide());

        }
        this.checkSpeedBarStatus();
    }


    /**
     * Closes the settings panel if it is open, refreshes the song picture and info when the
     * activity asks for it, then toggles the music panel and its icon, background and flag.
     */
    private void onNaviMusicStatus() {
        if (navingBottomMusicIv != null && musicMainView != null) {
            if (!this.isHide()) {
                this.changeHideShowView();
                this.setNaviBottomSettingBackground(this.isHide());
            }
            LogUtils.d("ldp", "isNeedRefreshPlay = " + mapActivity.isNeedRefreshPlay);
            if (mapActivity.isNeedRefreshPlay) {
                if (mapPresenter != null) {
                    if (mapActivity.PlaySongPic != null) {
                        mapPresenter.musicMainView
                                .setMusicPic(mapActivity.PlaySongPic);
                    }
                    mapPresenter.musicMainView.resetMusicInfo(mapActivity.PlaySongItem);
                } else {
                    if (mapActivity.PlaySongPic != null) {
                        mapActivity.musicMainView
                                .setMusicPic(mapActivity.PlaySongPic);
                    }
                    mapActivity.musicMainView.resetMusicInfo(mapActivity.PlaySongItem);
                }

                // Clearing the flag means the song info is refreshed once until the activity sets
                // it again.
                mapActivity.isNeedRefreshPlay = false;
            }

            if (isMusicSettingOpen) {
                navingBottomMusicIv
                        .setImageResource(R.drawable.icon_music_nor);
                isMusicSettingOpen = false;
                this.setNaviBottomMusicBackground(isMusicSettingOpen);
                musicMainView.setNaviMusicVisibility(View.GONE);
            } else {
                navingBottomMusicIv
                        .setImageResource(R.drawable.icon_music_sel);
                isMusicSettingOpen = true;
                this.setNaviBottomMusicBackground(isMusicSettingOpen);
                musicMainView
                        .setNaviMusicVisibility(View.VISIBLE);
            }
            this.checkSpeedBarStatus();
        }
    }

    /**
     * Does nothing, and leaves hide unchanged, unless both the panel and the settings button are
     * bound; the yellow menu icon marks the open state.
     */
    public void changeHideShowView() {
        if (naviSetView != null && navingBottomSetting != null) {
            if (hide) {
                naviSetView.showView();
                navingBottomSetting
                        .setImageResource(R.drawable.icon_menu_yello);
                hide = false;
            } else {
                naviSetView.hideView();
                navingBottomSetting
                        .setImageResource(R.drawable.icon_menu);
                hide = true;
            }
        }
    }

    private boolean isHide() {
        return hide;
    }

    /**
     * Created lazily by initDownTimer and set back to null by cancelDownTimer.
     */
    private CountDownTimer timer = null;

    private void initDownTimer() {
        if (timer == null) {
            // Runs 10000 ms in total; the 1000 ms ticks do nothing.
            timer = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // When time runs out it clicks the settings button if that panel is open,
                    // otherwise the music button if the music panel shows. The click goes through
                    // onClick, and the toggle's speed bar check then drops the timer.
                    if (!NavingView.this.isHide()) {
                        if (navingBottomSetting != null) {
                            navingBottomSetting.performClick();
                        }

                    } else if (NavingView.this
                            .isShowNaviMusic()) {
                        if (navingBottomMusicIv != null) {
                            navingBottomMusicIv.performClick();
                        }
                    }
                }

            };
        }
    }

    /**
     * Cancel before start makes each call restart the full ten seconds; this is a no-op before
     * initDownTimer or after cancelDownTimer.
     */
    public void startDownTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.start();
        }
    }

    /**
     * Nulling the timer makes the next initDownTimer create a fresh one.
     */
    public void cancelDownTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setRerouteErrorTvVisibility(boolean flag) {
        if (rerouteErrorTv != null) {
            if (flag) {
                rerouteErrorTv.setVisibility(View.VISIBLE);
            } else {
                rerouteErrorTv.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Back is routed through the same click path as the on-screen controls: the bottom bar in
     * presenter mode, the close button otherwise.
     */
    public void onBackPressed() {
        if (mapPresenter != null) {
            if (navingBottomLayout != null) {
                navingBottomLayout.performClick();
            }
        } else {
            if (closeNaviLayout != null) {
                closeNaviLayout.performClick();
            }
        }
    }
}
