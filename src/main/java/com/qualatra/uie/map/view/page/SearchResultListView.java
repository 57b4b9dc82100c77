/*
 * Drives the search result list page. It binds the page's widgets from one of two layout id sets,
 * fills the list from the activity's shared result items, and forwards paging, map-view and return
 * clicks to the mixture search controller, the activity or the presenter. When a MapPresenter is
 * present, the "_pre" ids are used and extra up/down arrow buttons and scroll callbacks are wired;
 * without one, only the plain ids are bound and the arrow logic stays idle. initView must run
 * before the refresh and paging methods, since they read the controller and views it assigns.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.controller.MixtureSearchController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.PoiListAdapter;
import com.qualatra.uie.map.view.preseter.BaseScrollView;
import com.qualatra.uie.search.view.ListViewForScrollView;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;

public class SearchResultListView implements View.OnClickListener {
	private static final String TAG = SearchResultListView.class
			.getSimpleName();

	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private LinearLayout mainView;
	/**
	 * Guards initView so widgets are looked up and listeners attached only once per presenter; the
	 * constructor and setMapPresenter reset it to false.
	 */
	private boolean isInited = false;

	/**
	 * 混合搜索
	 */
	private MixtureSearchController mixtureSearchController;

	private LinearLayout return_search_list_ll, search_result_list_ll;
	public TextView listKeywordTv;

	private PoiListAdapter poiListAdapter;

	private ImageView search_result_lv_up_iv, search_result_lv_down_iv;
	private TextView search_map_tv;// 地图搜索
	public BaseScrollView searchSv;
	public ListViewForScrollView searchResultLv;// 搜索结果显示的列表
	public RelativeLayout searchPageLayout;// 分页栏
	private TextView page_previous_tv;// 上一页
	private TextView page_next_tv;// 下一页

	/**
	 * Threshold for the down arrow: with more than four adapter rows the list is taken to
	 * overflow, so five rows enable the down arrow and four keep it disabled.
	 */
	public static final int PAGE_LIST_MAX_COUNT = 4;

	public SearchResultListView(MapActivity mapActivity,
			MapPresenter mapPresenter, LinearLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	/**
	 * Changing the presenter switches which layout id set applies, so the init flag is cleared to
	 * force a fresh binding on the next initView.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
		setInited(false);
	}

	public void initView() {
		// Returns without binding when there is no root view or binding already happened; the flag
		// is set before any lookup, so a repeated call never rebinds.
		if (mainView == null || isInited) {
			return;
		}

		setInited(true);

		if (mapPresenter != null) {
			search_result_list_ll = (LinearLayout) mainView
					.findViewById(R.id.search_result_list_ll_pre);
			return_search_list_ll = (LinearLayout) mainView
					.findViewById(R.id.return_search_list_ll_pre);
			listKeywordTv = (TextView) mainView
					.findViewById(R.id.list_keyword_tv_pre);
			search_map_tv = (TextView) mainView
					.findViewById(R.id.search_map_tv_pre);
			searchSv = (BaseScrollView) mainView
					.findViewById(R.id.search_sv_pre);
			searchResultLv = (ListViewForScrollView) mainView
					.findViewById(R.id.search_result_lv_pre);
			search_result_lv_up_iv = (ImageView) mainView
					.findViewById(R.id.search_result_lv_up_iv);
			search_result_lv_down_iv = (ImageView) mainView
					.findViewById(R.id.search_result_lv_down_iv);

			// In one presenter variant the scroll view is locked permanently; setDriverRestriction
			// leaves that variant's lock untouched and toggles scrolling only for the other.
			if (mapPresenter.isLexus()) {
				searchSv.setScrollable(false);
			} else {
				searchSv.setScrollable(true);
			}

			// These callbacks keep the arrow states in step with the scroll position and ask the
			// presenter to refresh the layout after each scroll change.
			searchSv.setOnScrollCallBack(new BaseScrollView.OnScrollCallBack() {

				@Override
				public void onScrollTop() {
					// Snaps exactly to the top before recomputing, so checkScrollButtonStatus
					// leaves the up arrow disabled and enables down only when the list overflows.
					searchSv.scrollTo(0, 0);
					checkScrollButtonStatus();
					resetLayoutToHU(false);
				}

				@Override
				public void onScrollIdle() {
					search_result_lv_up_iv.setEnabled(true);
					search_result_lv_down_iv.setEnabled(true);
					resetLayoutToHU(false);
				}

				@Override
				public void onScrollBottom() {
					search_result_lv_down_iv.setEnabled(false);
					search_result_lv_up_iv.setEnabled(true);
					resetLayoutToHU(false);
				}
			});

			searchPageLayout = (RelativeLayout) mainView
					.findViewById(R.id.search_page_ll_pre);
			page_previous_tv = (TextView) mainView
					.findViewById(R.id.page_previous_tv_pre);
			page_next_tv = (TextView) mainView
					.findViewById(R.id.page_next_tv_pre);

			search_result_lv_up_iv.setOnClickListener(this);
			search_result_lv_down_iv.setOnClickListener(this);
			// The controller comes from the presenter in this branch and from the activity in the
			// other; updatePagePreNextDRStatus and the click handlers dereference it, so initView
			// must precede them.
			mixtureSearchController = mapPresenter.mixtureSearchController;
		} else {
			search_result_list_ll = (LinearLayout) mainView
					.findViewById(R.id.search_result_list_ll);
			return_search_list_ll = (LinearLayout) mainView
					.findViewById(R.id.return_search_list_ll);
			listKeywordTv = (TextView) mainView
					.findViewById(R.id.list_keyword_tv);
			search_map_tv = (TextView) mainView.findViewById(R.id.search_map_tv);
			searchSv = (BaseScrollView) mainView.findViewById(R.id.search_sv);
			searchResultLv = (ListViewForScrollView) mainView
					.findViewById(R.id.search_result_lv);
			searchPageLayout = (RelativeLayout) mainView
					.findViewById(R.id.search_page_ll);
			page_previous_tv = (TextView) mainView
					.findViewById(R.id.page_previous_tv);
			page_next_tv = (TextView) mainView.findViewById(R.id.page_next_tv);
			mixtureSearchController = mapActivity.mixtureSearchController;
		}

		return_search_list_ll.setOnClickListener(this);
		search_map_tv.setOnClickListener(this);
		page_previous_tv.setOnClickListener(this);
		page_next_tv.setOnClickListener(this);
	}

	/**
	 * 修改scrollView滚动到顶部和底部的按钮界面
	 */
	private void checkScrollButtonStatus() {
		// The arrows are bound only in the presenter branch, so the second check also covers a
		// presenter set after binding without them.
		if (mapPresenter == null || search_result_lv_up_iv == null) {
			return;
		}

		// Both arrows start disabled; up stays disabled because this runs only after scrolling to
		// the top, and down is enabled solely from the row count.
		search_result_lv_up_iv.setEnabled(false);
		search_result_lv_down_iv.setEnabled(false);

		if (poiListAdapter != null) {
			boolean isEnableDown = poiListAdapter.getCount() > PAGE_LIST_MAX_COUNT ? true
					: false;
			search_result_lv_down_iv.setEnabled(isEnableDown);
		}
	}

	public void setDriverRestriction(boolean isLimit) {
		if (mapPresenter == null) {
			return;
		}

		// While restricted, the map-search entry is disabled and dimmed to half opacity, and list
		// scrolling is blocked unless the locked variant already blocks it.
		if (isLimit) {
			search_map_tv.setEnabled(false);
			search_map_tv.setAlpha(0.5f);

			if (!this.mapPresenter.isLexus()) {
				searchSv.setScrollable(false);
			}
		} else {
			search_map_tv.setEnabled(true);
			search_map_tv.setAlpha(1.0f);

			if (!this.mapPresenter.isLexus()) {
				searchSv.setScrollable(true);
			}
		}

		// The paging buttons follow the same restriction, so they are refreshed after every
		// change.
		updatePagePreNextDRStatus();
	}

	private void updatePagePreNextDRStatus() {
		// Under restriction both paging buttons are disabled regardless of available pages;
		// otherwise each mirrors whether the controller reports a next or previous page.
		if (mapPresenter != null && mapPresenter.isDriverRestriction()) {
			page_next_tv.setEnabled(false);
			page_previous_tv.setEnabled(false);
		} else {
			page_next_tv.setEnabled(mixtureSearchController.isNextPage());
			page_previous_tv.setEnabled(mixtureSearchController.isPrePage());
		}
	}

	public void resetLayoutToHU(boolean isClear) {
		if (mapPresenter == null) {
			return;
		}
		
		mapPresenter.updateLayout(mainView, isClear);
	}

	public void showView() {

		// Only a GONE root is made visible; an INVISIBLE root is left as it is.
		if (null != mainView && mainView.getVisibility() == View.GONE) {
			mainView.setVisibility(View.VISIBLE);
		}

		if (mapPresenter != null) {
			// Each show re-applies the current restriction state and makes the back key
			// non-cancelable on the presenter side.
			setDriverRestriction(mapPresenter.isDriverRestriction());
			mapPresenter.setHUBackKeyCancelable(false);
		}
	}

	public void hideView() {
		if (null != mainView && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
	}

	public void resetView(boolean isResetRoute) {
		if (isResetRoute) {
			// The keyword label changes only when a route reset is requested and the controller
			// holds a keyword; otherwise the previous text stays.
			if (listKeywordTv != null
					&& mixtureSearchController.keyword != null) {
				listKeywordTv.setText(mixtureSearchController.keyword);
			}
		}
	}

	public void setSearchMapIcon(boolean isShow) {
		if (search_map_tv != null) {
			if (isShow) {
				search_map_tv.setVisibility(View.VISIBLE);
			} else {
				search_map_tv.setVisibility(View.GONE);
			}
		}
	}

	private NIMapView getInvalidMap() {
		NIMapView mMapView = null;

		// Prefers the presenter's map view once it reports loaded, and falls back to the
		// activity's map view in every other case, including when there is no presenter.
		if (mapPresenter != null && mapPresenter.mMapView != null
				&& mapPresenter.mMapView.isLoad) {
			mMapView = mapPresenter.mMapView;
		} else {
			mMapView = mapActivity.mMapView;
		}

		return mMapView;
	}

	/**
	 * 刷新列表结果页列表
	 */
	public void refereshResult(ArrayList<PoiFavoriteInfo> result) {
		if (searchPageLayout == null || searchResultLv == null
				|| searchSv == null) {
			return;
		}

		// The paging bar is refreshed first, so its visibility and buttons match the controller
		// before the new rows appear.
		refereshListPageInfo();
		LogUtils.v(TAG, "UIE COME refereshResult mItems.size()=="
				+ this.mapActivity.mItems.size());
		
		if (mapPresenter != null) {
			// A new adapter is built on each refresh over the activity's shared item list; only
			// the presenter and the origin passed to it differ between variants.
			poiListAdapter = new PoiListAdapter(this.mapActivity,
					mapPresenter, this.mapActivity.mItems,
					mapPresenter.viewChangeController.getGoSearchFrom());
		} else {
			poiListAdapter = new PoiListAdapter(this.mapActivity, null,
					this.mapActivity.mItems,
					this.mapActivity.viewChangeController.getGoSearchFrom());
		}

		searchResultLv.setAdapter(poiListAdapter);
		poiListAdapter.notifyDataSetChanged();
		// Resetting the selection and the scroll position puts every refresh at the first row,
		// which checkScrollButtonStatus relies on to keep the up arrow disabled.
		searchResultLv.setSelection(0);
		searchSv.scrollTo(0, 0);
		checkScrollButtonStatus();
		this.resetLayoutToHU(false);
	}

	/**
	 * 分页展示及上下页按钮刷新
	 */
	public void refereshListPageInfo() {
		if (searchPageLayout == null || page_next_tv == null
				|| page_previous_tv == null) {
			return;
		}

		// Button states are recomputed only while the bar is shown; a hidden bar keeps whatever
		// states it had.
		if (mixtureSearchController.isShowPagingBar()) {
			searchPageLayout.setVisibility(View.VISIBLE);

			updatePagePreNextDRStatus();
		} else {
			searchPageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 重置分页按钮状态，上翻、下翻
	 */
	public void resetPageBarStatus() {
		if (page_next_tv == null || page_previous_tv == null) {
			return;
		}

		updatePagePreNextDRStatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_map_tv:// 地图搜索
		case R.id.search_map_tv_pre:
			goSearchMapPois();
			break;
		case R.id.page_next_tv:// 下一页
		case R.id.page_next_tv_pre: {
			// The controller receives the bar and both buttons so that it can update them itself
			// for the new page.
			mixtureSearchController.nextPage(searchPageLayout, page_next_tv,
					page_previous_tv);
			resetLayoutToHU(false);
			break;
		}
		case R.id.page_previous_tv:// 上一页
		case R.id.page_previous_tv_pre: {
			mixtureSearchController.prePage(searchPageLayout, page_next_tv,
					page_previous_tv);
			resetLayoutToHU(false);
			break;
		}
		// Each return id is routed to the owner of its variant: the activity for plain ids and the
		// presenter for "_pre" ids. Both drop the stored origin of the result list and cancel
		// pending searches.
		case R.id.return_search_list_ll:
			this.mapActivity.viewChange(9);
			this.mapActivity.viewChangeController
					.removeGoSrchResultListFrom();

			this.mixtureSearchController.cancelAllSearch();
			break;
		case R.id.return_search_list_ll_pre:
			mapPresenter.viewChange(9);
			mapPresenter.viewChangeController.removeGoSrchResultListFrom();

			this.mixtureSearchController.cancelAllSearch();
			break;
		case R.id.search_result_lv_up_iv:
			// Both arrows move the scroll view by the same fixed pixel distance in opposite
			// directions; the scroll callbacks then update the arrow states.
			searchSv.smoothScrollBy(0, -351);
			break;
		case R.id.search_result_lv_down_iv:
			searchSv.smoothScrollBy(0, 351);
			break;
		}
	}

	/**
	 * 地图搜索显示POI信息
	 */
	private void goSearchMapPois() {
		// The mark index is reset before switching views so the map view starts at the first
		// result, matching the drawPoiMark call with index 0 below.
		this.mapActivity.markIndex = 0;
		if (mapPresenter != null) {
			mapPresenter.viewChange(3);
			mapPresenter.searchMapView.refreshSearchMapView();
		} else {
			this.mapActivity.viewChange(3);
			this.mapActivity.searchMapView.refreshSearchMapView();
		}

		// The map is resolved separately for drawing and for refreshing, so each call uses the
		// presenter map only if it is loaded at that moment.
		this.mapActivity.mapController.drawPoiMark(0, getInvalidMap());
		this.mapActivity.mapController.refershMap(getInvalidMap());
	}

	public void onBackPressed() {
		// Back is handled by simulating the return click, so it follows the same variant routing
		// and search cancellation.
		if (null != return_search_list_ll) {
			return_search_list_ll.performClick();
		}
	}
}
