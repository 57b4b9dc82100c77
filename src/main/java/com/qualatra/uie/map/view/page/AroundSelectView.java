/*
 * Drives a two-column "around" picker: a left list of categories, a right list of entries for the
 * chosen category, a keyword box and a search button. It runs in one of two modes, chosen by
 * whether mapPresenter is null. With a presenter it binds the "_pre" layout IDs, arrow buttons
 * that page the lists, and view registration through resetLayoutToHU. Without one it binds the
 * other IDs and uses item-click and editor-action listeners that read state from mapActivity.
 * initView must run before any method that touches the views. Every search writes its parameters
 * into the shared mixtureSearchController, records origin 4 with the view-change controller, and
 * then calls poiSearch.
 */
package com.qualatra.uie.map.view.page;

import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AroundTypeBean;
import com.qualatra.uie.base.PoiSearchBean;
import com.qualatra.uie.map.controller.MixtureSearchController;
import com.qualatra.uie.map.controller.ViewChangeController;
import com.qualatra.uie.map.ui.AroundParentAdapter;
import com.qualatra.uie.map.ui.AroundSubAdapter;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.preseter.BaseListView;
import com.qualatra.uie.search.view.ScrollDisabledListView;

import java.util.List;

/**
 * Acts as the click handler for the arrow buttons, the search button and the return layout in both
 * modes; onClick tells them apart by view ID.
 */
public class AroundSelectView  implements View.OnClickListener{

    private MapActivity mapActivity;
    public  AroundSubAdapter aroundSubAdapter;    // 右侧adapter
    private AroundParentAdapter aroundParentAdapter;      // 左侧adapter
    /**
     * These view fields stay null until initView runs, and several are bound in only one of the
     * two modes.
     */
    public LinearLayout aroundSelectLayout;
    private LinearLayout returnAroundSelectLayout;
    public  ScrollDisabledListView aroundParentLv;
    /**
     * The four arrow images are looked up only in presenter mode and stay null otherwise; their
     * enabled state follows scroll position so the arrow at a list end is greyed.
     */
    private ImageView aroundParentLvUpIv;
    private ImageView aroundParentLvDownIv;
    private ImageView aroundSubLvUpIv;
    private ImageView aroundSubLvDownIv;
    public ScrollDisabledListView aroundSubLv;
    private TextView aroundMainHintTv;
    public  EditText aroundMainKeywordEt;
    public  TextView aroundSearchTv;

    /**
     * Taken from mapPresenter or mapActivity in initView; goSearchButton returns early while it is
     * still null.
     */
    private MixtureSearchController mixtureSearchController;

    /**
     * Number of rows the arrow buttons move per press; it matches the four sub item views and
     * three parent item views registered in resetLayoutToHU.
     */
    public static final int SUB_LIST_MAX_COUNT = 4;
    public static final int PARENT_LIST_MAX_COUNT = 3;

    private LinearLayout mainView;
    private MapPresenter mapPresenter;
    /**
     * Guards initView so that views and listeners are bound only once per presenter.
     */
    private boolean isInited = false;
    /**
     * Value written to mixtureSearchController.mType for typed-keyword searches; tapping a
     * sub-list entry writes 2 instead.
     */
    private static final int SEARCH_TYPE_KEYWORD = 1;

    /**
     * Row views bound only in presenter mode; they are only used as registration targets in
     * resetLayoutToHU.
     */
    private View aroundParentItem1;
    private View aroundParentItem2;
    private View aroundParentItem3;
    private View aroundSubItem1;
    private View aroundSubItem2;
    private View aroundSubItem3;
    private View aroundSubItem4;



    /**
     * Only stores references; no view lookup happens until initView.
     */
    public AroundSelectView(MapActivity mapActivity, MapPresenter mapPresenter,LinearLayout layout){
        this.mapActivity = mapActivity;
        this.mapPresenter = mapPresenter;
        this.mainView = layout;
        setInited(false);
    }

    /**
     * Passing false makes the next initView bind everything again.
     */
    public void setInited(boolean flag) {
        isInited = flag;
    }

    /**
     * Replacing the presenter clears the init flag, so the next initView rebinds the views under
     * the mode that matches the new presenter.
     */
    public void setMapPresenter(MapPresenter mapPresenter){
        this.mapPresenter = mapPresenter;
        setInited(false);
    }
    /**
     * Binds views and listeners from mainView, choosing the ID set and wiring by whether
     * mapPresenter is null, and then sets up scrolling.
     */
    public void initView(){
        if(mainView == null){
            return;
        }
        // Makes repeated calls no-ops until setInited(false) or setMapPresenter resets the flag.
        if(isInited){
            return;
        }
        setInited(true);
        if(mapPresenter != null){
            aroundSelectLayout = (LinearLayout)mainView.findViewById(R.id.around_select_ll_pre);
            returnAroundSelectLayout = (LinearLayout)mainView.findViewById(R.id.return_around_select_ll_pre);
            aroundSubAdapter = new AroundSubAdapter(mapActivity, mapPresenter);
            aroundParentLv = (ScrollDisabledListView)mainView.findViewById(R.id.around_parent_lv_pre);
            aroundParentLvUpIv = (ImageView)mainView.findViewById(R.id.around_parent_lv_up_iv);
            aroundParentLvDownIv = (ImageView)mainView.findViewById(R.id.around_parent_lv_down_iv);
            aroundSubLvUpIv = (ImageView)mainView.findViewById(R.id.around_sub_lv_up_iv);
            aroundSubLvDownIv = (ImageView)mainView.findViewById(R.id.around_sub_lv_down_iv);
            aroundSubLv = (ScrollDisabledListView) mainView.findViewById(R.id.around_sub_lv_pre);
            // Once the sub list settles after a fling or drag, the views are re-registered through
            // resetLayoutToHU.
            aroundSubLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    if(i==SCROLL_STATE_IDLE){
                        resetLayoutToHU(false);
                    }
                }
                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
            });
            aroundSearchTv = (TextView)mainView.findViewById(R.id.around_tv_pre);
            aroundMainKeywordEt = (EditText)mainView.findViewById(R.id.around_main_keyword_et_pre);
            aroundMainHintTv = (TextView)mainView.findViewById(R.id.around_srch_hint_tv_pre);
            aroundParentItem1 = mainView.findViewById(R.id.around_parent_item1);
            aroundParentItem2 = mainView.findViewById(R.id.around_parent_item2);
            aroundParentItem3 = mainView.findViewById(R.id.around_parent_item3);
            aroundSubItem1 = mainView.findViewById(R.id.around_sub_item1);
            aroundSubItem2 = mainView.findViewById(R.id.around_sub_item2);
            aroundSubItem3 = mainView.findViewById(R.id.around_sub_item3);
            aroundSubItem4 = mainView.findViewById(R.id.around_sub_item4);
            // Long-press and suggestion strip are turned off on the keyword box.
            aroundMainKeywordEt.setLongClickable(false);
            aroundMainKeywordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Returning false lets the EditText still handle the touch for focus and cursor after
            // the presenter shows the keyboard.
            aroundMainKeywordEt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
                        mapPresenter.showKeyboard(aroundSearchTv,aroundMainKeywordEt,aroundMainHintTv);
                    }
                    return false;
                }
            });
            aroundParentLvUpIv.setOnClickListener(this);
            aroundParentLvDownIv.setOnClickListener(this);
            aroundSubLvUpIv.setOnClickListener(this);
            aroundSubLvDownIv.setOnClickListener(this);
            mixtureSearchController = mapPresenter.mixtureSearchController;
        }else{
            // Without a presenter, lists get item-click listeners and the box gets an
            // editor-action listener; the arrow and row views are never looked up here, so they
            // remain null.
            aroundSelectLayout = (LinearLayout)mainView.findViewById(R.id.around_select_ll);
            returnAroundSelectLayout = (LinearLayout)mainView.findViewById(R.id.return_around_select_ll);
            aroundParentLv = (ScrollDisabledListView) mainView.findViewById(R.id.around_parent_lv);
            aroundSubLv = (ScrollDisabledListView) mainView.findViewById(R.id.around_sub_lv);
            aroundSubAdapter = new AroundSubAdapter(mapActivity,mapPresenter);
            aroundParentLv.setOnItemClickListener(parentAdapterItemClickListener);
            aroundSubLv.setOnItemClickListener(subAdapterItemClickListener);
            aroundMainKeywordEt = (EditText) mainView.findViewById(R.id.around_main_keyword_et);
            aroundMainKeywordEt.setOnEditorActionListener(editorActionListener);
            // Starts the box empty and makes it focusable by touch, so typing and the IME search
            // action work.
            aroundMainKeywordEt.setText(null);
            aroundMainKeywordEt.setFocusable(true);
            aroundMainKeywordEt.setFocusableInTouchMode(true);
            aroundSearchTv = (TextView)mainView.findViewById(R.id.around_search_tv);
            mixtureSearchController = mapActivity.mixtureSearchController;
        }

        if(mapPresenter!=null){
            if(mapPresenter.isLexus()){  //lexus屏幕不可以滚动
                aroundSubLv.setScrollable(false);
                aroundParentLv.setScrollable(false);
            }else{
                aroundSubLv.setScrollable(true);
                aroundParentLv.setScrollable(true);
                // Keeps the parent arrows in step with the list: at the top only down is enabled,
                // at the bottom only up, and in between both; each case also re-registers the
                // views.
                aroundParentLv.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {
                    @Override
                    public void onScrollTop() {
                        aroundParentLvUpIv.setEnabled(false);
                        aroundParentLvDownIv.setEnabled(true);
                        resetLayoutToHU(false);
                    }
                    @Override
                    public void onScrollBottom() {
                        aroundParentLvUpIv.setEnabled(true);
                        aroundParentLvDownIv.setEnabled(false);
                        resetLayoutToHU(false);
                    }
                    @Override
                    public void onScrollIdle() {
                        aroundParentLvUpIv.setEnabled(true);
                        aroundParentLvDownIv.setEnabled(true);
                        resetLayoutToHU(false);
                    }
                });

                // Same arrow syncing for the sub list, but without re-registering the views.
                aroundSubLv.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {
                    @Override
                    public void onScrollTop() {
                        aroundSubLvUpIv.setEnabled(false);
                        aroundSubLvDownIv.setEnabled(true);
                    }
                    @Override
                    public void onScrollBottom() {
                        aroundSubLvUpIv.setEnabled(true);
                        aroundSubLvDownIv.setEnabled(false);
                    }
                    @Override
                    public void onScrollIdle() {
                        aroundSubLvUpIv.setEnabled(true);
                        aroundSubLvDownIv.setEnabled(true);
                    }
                });
            }
        }else {
            // Without a presenter both lists scroll freely and no scroll callbacks or arrows are
            // wired.
            aroundSubLv.setScrollable(true);
            aroundParentLv.setScrollable(true);
        }
        // Wired in both modes; onClick handles either the "_pre" or plain ID of each view.
        aroundSearchTv.setOnClickListener(this);
        returnAroundSelectLayout.setOnClickListener(this);
    }

    /**
     * Acts only in presenter mode and only when the flag is true, in which case the presenter
     * resets the main map.
     */
    public void setDriverRestriction(boolean isNoDriver){
        if(mapPresenter == null || !isNoDriver){
            return;
        }
        mapPresenter.resetMainMap();
    }

    /**
     * In presenter mode, registers the return layout with true and every other control and row
     * with false, then calls clearUpdateLayout on the root. The registrations must come before
     * that call. Without a presenter it does nothing.
     */
    public void resetLayoutToHU(boolean isResetAll){
        if(mapPresenter != null){
            mapPresenter.addUMAView(true,returnAroundSelectLayout);
            mapPresenter.addUMAView(false,aroundParentLvUpIv);
            mapPresenter.addUMAView(false,aroundParentLvDownIv);
            mapPresenter.addUMAView(false,aroundSubLvUpIv);
            mapPresenter.addUMAView(false,aroundSubLvDownIv);
            mapPresenter.addUMAView(false,aroundSearchTv);
            mapPresenter.addUMAView(false,aroundMainKeywordEt);
            mapPresenter.addUMAView(false,aroundParentItem1);
            mapPresenter.addUMAView(false,aroundParentItem2);
            mapPresenter.addUMAView(false,aroundParentItem3);
            mapPresenter.addUMAView(false,aroundSubItem1);
            mapPresenter.addUMAView(false,aroundSubItem2);
            mapPresenter.addUMAView(false,aroundSubItem3);
            mapPresenter.addUMAView(false,aroundSubItem4);
            mapPresenter.clearUpdateLayout(mainView);
        }
    }

    /**
     * Writes type and keyword into the shared controller before poiSearch reads them; the boolean
     * passed is true only in presenter mode.
     */
    private void doSearch(int type, String keyword){
        mixtureSearchController.mType = type;
        mixtureSearchController.keyword = keyword;
        if(mapPresenter != null){
            mixtureSearchController.poiSearch(true);
        }else {
            mixtureSearchController.poiSearch(false);
        }
    }

    /**
     * Replaces the sub entries, reattaches the adapter and jumps to row 0, so the arrows are set
     * to the at-top state: up disabled, down enabled.
     */
    public void setSubAdapterItem(List<PoiSearchBean> poiSearchBeen){
        if(aroundSubAdapter!=null){
            aroundSubAdapter.setmItems(poiSearchBeen);
            aroundSubLv.setAdapter(aroundSubAdapter);
            aroundSubLv.setSelection(0);
            aroundSubLvUpIv.setEnabled(false);
            aroundSubLvDownIv.setEnabled(true);
        }
    }
    public void updateList(){
        if(aroundSubAdapter!=null){
            aroundSubAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Resolves the string resource and shows the waiting dialog through whichever owner the
     * current mode uses.
     */
    private void showProgressDialog(int resId){
        if(mapPresenter!= null){
            mapPresenter.progressSearchDialog(mapActivity.getResources().getString(resId));
        }else {
            mapActivity.progressSearchDialog(mapActivity.getResources().getString(resId));
        }
    }
    /**
     * Presenter mode dismisses only a dialog that is showing; activity mode dismisses any non-null
     * dialog.
     */
    private void closeDialog(){
        if(mapPresenter!= null){
            if(mapPresenter.dialogView!=null&&mapPresenter.dialogView.isShowing()){
                mapPresenter.dialogView.dismiss();
            }
        }else {
            if(mapActivity.mDialog!= null){
                mapActivity.mDialog.dismiss();
            }
        }
    }

    private void showToast(int resId){
        if(mapPresenter != null){
            mapPresenter.showToastDialog(mapActivity.getString(resId));
        }else{
            mapActivity.showToast(resId);
        }
    }

    /**
     * Un-hides the root only if it was GONE. In presenter mode it also resets the arrows to the
     * at-top state, re-registers views on Lexus, and applies the driver restriction.
     */
    public void showView(){
        if(mainView != null && mainView.getVisibility() == View.GONE){
            mainView.setVisibility(View.VISIBLE);
        }
        if(mapPresenter != null){
            aroundParentLvUpIv.setEnabled(false);
            aroundParentLvDownIv.setEnabled(true);
            aroundSubLvUpIv.setEnabled(false);
            aroundSubLvDownIv.setEnabled(true);
            if(mapPresenter.isLexus()){
                resetLayoutToHU(true);
            }
            setDriverRestriction(mapPresenter.isDriverRestriction());
        }
    }

    /**
     * Redraws whichever of the two adapters has been created.
     */
    private void refreshList(){
        if(aroundParentAdapter!=null){
            aroundParentAdapter.notifyDataSetChanged();
        }
        if (aroundSubAdapter != null) {
            aroundSubAdapter.notifyDataSetChanged();
        }
    }

    public void hideView(){
        if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
            mainView.setVisibility(View.GONE);
        }
    }
    /**
     * Clears the keyword and asks the presenter to restore the hint state; it does nothing unless
     * the flag is true and a presenter exists.
     */
    public void resetView(boolean isLexus){
        if(isLexus && mapPresenter != null){
            aroundMainKeywordEt.setText(null);
            mapPresenter.initSrchHintStauts(aroundMainKeywordEt, aroundMainHintTv);
        }
    }
    /**
     * Hides the soft keyboard using the keyword box's window token; it is skipped before initView
     * has bound the box.
     */
    public void hideSoftInputFromWindow(){
        if(aroundMainKeywordEt!=null){
            InputMethodManager imm = (InputMethodManager)mapActivity.getSystemService(mapActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aroundMainKeywordEt.getWindowToken(),0);
        }
    }

    /**
     * Builds the parent adapter from the given categories and attaches it, replacing any item
     * listener set in initView. The list must be non-empty, because the sub list starts with the
     * entries of element 0.
     */
    public void showParentAdapter(final List<AroundTypeBean> aroundTypeBeen){
        aroundParentAdapter = new AroundParentAdapter(mapActivity,mapPresenter,aroundTypeBeen);
        aroundParentAdapter.setMapPresenter(mapPresenter);
        aroundParentLv.setAdapter(aroundParentAdapter);
        aroundParentLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Marks the tapped category, shows its entries on the right, scrolls that list to
                // the top and re-registers the views.
                aroundParentAdapter.setSelectedPosition(index);
                aroundParentAdapter.notifyDataSetChanged();
                aroundSubAdapter.setmItems(aroundTypeBeen.get(index).getPoiSearchBeanList());
                aroundSubAdapter.notifyDataSetChanged();
                aroundSubLv.setSelection(0);
                resetLayoutToHU(true);
            }
        });

        // Replaces the sub adapter made in initView; the click listener above reads the
        // aroundSubAdapter field at click time, so it updates this new adapter.
        aroundSubAdapter = new AroundSubAdapter(mapActivity,mapPresenter,aroundTypeBeen.get(0).getPoiSearchBeanList());
        aroundSubLv.setAdapter(aroundSubAdapter);
    }

    /**
     * 左侧adapter item点击事件
     */
    private AdapterView.OnItemClickListener parentAdapterItemClickListener = new AdapterView.OnItemClickListener() {
        // Plain-mode category tap: looks up the category at the same index in
        // mapActivity.aroundTypeController's list, so that list must match the rows shown.
        // Reattaching the adapter plus scrollTo and setSelection(0) returns the right list to its
        // first row.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            if(aroundSubAdapter != null && aroundSubLv != null){
                aroundSubAdapter.setmItems(mapActivity.aroundTypeController.getAroundTypeBeen().get(index).getPoiSearchBeanList());
                aroundSubLv.setAdapter(aroundSubAdapter);
                aroundSubLv.scrollTo(0,0);
                aroundSubLv.setSelection(0);
            }
        }
    };


    /**
     * 右侧adapter item点击事件
     */
    private AdapterView.OnItemClickListener subAdapterItemClickListener = new AdapterView.OnItemClickListener() {
        // Plain-mode entry tap. It loads class IDs and keyword from the tapped entry, sets mType
        // to 2 and records origin 4. It then picks search arguments by go-around origin: 3 uses
        // the long-click point and city, 2 or 1 uses the favorite at markIndex, and any other
        // origin does a plain search.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
             ViewChangeController vcController = mapActivity.viewChangeController;
             showProgressDialog(R.string.search_wait);
             mixtureSearchController.classIDs = aroundSubAdapter.getItem(index).getOfflineRules();
             mixtureSearchController.keyword = aroundSubAdapter.getItem(index).getKeyWord();
             mixtureSearchController.mType = 2;
             addRepeatGoSrchResultListFrom(4);
             if (vcController.isSameGoAroundFrom(3, true)) {
                 if(mapActivity.longClickCityName == null &&
                         mapActivity.longClickCityId == -1){
                     vcController.removeGoSrchResultListFrom();
                     showToast(R.string.poi_invalid);
                     closeDialog();
                 }else{
                     mixtureSearchController.poiSearch(
                         false, mapActivity.mMapView.getLongClickPoint(),
                         mapActivity.longClickCityName, mapActivity.longClickCityId);
                 }
             } else if (vcController.isSameGoAroundFrom(2, true)||
                     vcController.isSameGoAroundFrom(1, true)) {
                 // Bounds check on markIndex: with five items, a markIndex of 5 fails 5 > 5 and
                 // falls back to a plain search.
                 if(mapActivity.mItems.size() > mapActivity.markIndex) {
                     PoiFavoriteInfo poiFavoriteInfo = mapActivity.mItems.get(mapActivity.markIndex);
                     if(poiFavoriteInfo != null &&  poiFavoriteInfo.fav != null) {
                         // When origin 3 is also present in the stack, the long-click city goes
                         // along with the favorite's display position.
                         if (vcController.isExistGoAroundFromByIndex(3)) {
                             mixtureSearchController.poiSearch(
                                     false, poiFavoriteInfo.fav.displayPos,
                                     mapActivity.longClickCityName, mapActivity.longClickCityId);
                         }else {
                             mixtureSearchController.poiSearch(
                                     false, poiFavoriteInfo.fav.displayPos);
                         }
                     }else {
                         mixtureSearchController.poiSearch(
                                 false);
                     }
                 }else {
                     mixtureSearchController.poiSearch(
                             false);
                 }
             } else{
                 mixtureSearchController.poiSearch(
                         false);
             }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.around_parent_lv_up_iv:
                // Steps back one page from the first visible row, clamped at 0; for example, first
                // visible 5 with a step of 3 gives 2, and first visible 1 gives 0, which greys out
                // the up arrow.
                int selectionIndex = Math.max(aroundParentLv.getFirstVisiblePosition() - PARENT_LIST_MAX_COUNT, 0);
                aroundParentLv.smoothScrollToPositionFromTop(selectionIndex, 0);
                aroundParentLvDownIv.setEnabled(true);
                aroundParentLvUpIv.setEnabled(selectionIndex == 0 ? false : true);
                resetLayoutToHU(false);
                break;
            case R.id.around_parent_lv_down_iv:
                // Uses the last visible row as the new top. If a full page past it would run
                // beyond the end, it jumps there without animation and re-registers views. With 10
                // rows and last visible 8: 8 + 3 > 10, so it jumps, and 8 < 7 is false, which
                // disables down. With last visible 2 it smooth-scrolls, and down stays on because
                // 2 < 7.
                int bottomIndex = aroundParentLv.getLastVisiblePosition();
                if(bottomIndex + PARENT_LIST_MAX_COUNT > aroundParentAdapter.getCount()) {
                    aroundParentLv.setSelection(bottomIndex);
                    aroundParentLvUpIv.setEnabled(true);
                    aroundParentLvDownIv.setEnabled(bottomIndex < (aroundParentAdapter.getCount()
                            - PARENT_LIST_MAX_COUNT) ? true : false);
                    resetLayoutToHU(true);
                }else {
                    aroundParentLv.smoothScrollToPositionFromTop(bottomIndex, 0);
                    aroundParentLvUpIv.setEnabled(true);
                    aroundParentLvDownIv.setEnabled(bottomIndex < (aroundParentAdapter.getCount()
                            - PARENT_LIST_MAX_COUNT) ? true : false);
                }
                break;
            case R.id.around_sub_lv_up_iv:
                // Same paging as the parent up arrow with a step of 4; first visible 6 gives 2.
                int subSelectionIndex = Math.max(aroundSubLv.getFirstVisiblePosition() -SUB_LIST_MAX_COUNT,0);
                aroundSubLv.smoothScrollToPositionFromTop(subSelectionIndex, 0);
                aroundSubLvDownIv.setEnabled(true);
                aroundSubLvUpIv.setEnabled(subSelectionIndex ==0? false : true);
                resetLayoutToHU(false);
                break;
            case R.id.around_sub_lv_down_iv:
                // Same as the parent down arrow with a step of 4; with 12 entries and last visible
                // 9, 9 + 4 > 12, so it jumps, and down is disabled because 9 < 8 is false.
                int subBottomIndex = aroundSubLv.getLastVisiblePosition();
                if(subBottomIndex + SUB_LIST_MAX_COUNT > aroundSubAdapter.getCount()) {
                    aroundSubLv.setSelection(subBottomIndex);
                    aroundSubLvUpIv.setEnabled(true);
                    aroundSubLvDownIv.setEnabled(subBottomIndex < (aroundSubAdapter.getCount()
                            - SUB_LIST_MAX_COUNT) ? true : false);
                    resetLayoutToHU(true);
                }else {
                    aroundSubLv.smoothScrollToPositionFromTop(subBottomIndex, 0);
                    aroundSubLvUpIv.setEnabled(true);
                    aroundSubLvDownIv.setEnabled(subBottomIndex < (aroundSubAdapter.getCount()
                            - SUB_LIST_MAX_COUNT) ? true : false);
                }
                break;
            // Both modes' search controls share one handler.
            case R.id.around_tv_pre:
            case R.id.around_search_tv:
                goSearchButton();
                break;
            // The "_pre" return ID exists only in the presenter layout, so mapPresenter is set
            // here. Both branches switch to view 11 and then drop the go-around origin.
            case R.id.return_around_select_ll_pre:
                mapPresenter.viewChange(11);
                mapPresenter.viewChangeController.removeGoAroundFrom();
                break;
            case R.id.return_around_select_ll:
                mapActivity.viewChange(11);
                mapActivity.viewChangeController.removeGoAroundFrom();
                break;
        }
    }
    // 关键字搜索
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Handles only the IME search action. It returns true just for an empty keyword, so after
        // a real search or any other action the default IME handling still runs.
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            boolean consumed = false;
            if(i == EditorInfo.IME_ACTION_SEARCH){
                if(aroundMainKeywordEt == null){
                    return consumed;
                }
                // Trims before the check and before use: "  cafe " stores and searches "cafe",
                // while "   " trims to empty and only shows a toast.
                String keyword = aroundMainKeywordEt.getText().toString();
                if(!TextUtils.isEmpty(keyword.trim())){
                    showProgressDialog(R.string.search_wait);
                    // Unlike goSearchButton, this path clears the box and refreshes the search
                    // history list before searching.
                    aroundMainKeywordEt.setText(null);
                    mapActivity.favoriteController.insertKeyword(keyword.trim());
                    mapActivity.searchMainView.updateHistoryList();
                    addRepeatGoSrchResultListFrom(4);
                    doSearch(SEARCH_TYPE_KEYWORD, keyword.trim());
                }else{
                    aroundMainKeywordEt.setText("");
                    showToast(R.string.search_keyword_empty);
                    consumed = true;
                }
            }
            return consumed;
        }
    };
    /**
     * Button search: it needs both the box and the controller bound. The keyword is trimmed as in
     * the IME path, but the typed text is left in the box.
     */
    private void goSearchButton(){
        if(aroundMainKeywordEt == null || mixtureSearchController==null){
            return;
        }
        String keyword = aroundMainKeywordEt.getText().toString();
        if(!TextUtils.isEmpty(keyword.trim())){
            showProgressDialog(R.string.search_wait);
            mapActivity.favoriteController.insertKeyword(keyword.trim());
            addRepeatGoSrchResultListFrom(4);
            doSearch(SEARCH_TYPE_KEYWORD, keyword.trim());
        }else{
            aroundMainKeywordEt.setText("");
            // Presenter mode shows the hint again because the box was just emptied.
            if (mapPresenter != null && aroundMainHintTv != null) {
                aroundMainHintTv.setVisibility(View.VISIBLE);
            }
            showToast(R.string.search_keyword_empty);
        }
    }

    /**
     * Records origin index 4 through whichever view-change controller the current mode uses.
     */
    private void addRepeatGoSrchResultListFrom(int index){
        if (mapPresenter != null) {
            mapPresenter.viewChangeController.addRepeatGoSrchResultListFrom(index);
        }else{
            mapActivity.viewChangeController.addRepeatGoSrchResultListFrom(index);
        }
    }

    /**
     * Routes back presses through the same return-click handling in onClick; it does nothing
     * before initView has bound the layout.
     */
    public void onBackPressed() {
        if(returnAroundSelectLayout!=null){
            returnAroundSelectLayout.performClick();
        }
    }
}
