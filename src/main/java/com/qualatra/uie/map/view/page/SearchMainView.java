/*
 * Runs the map search main page in one of two modes, chosen by whether a MapPresenter is supplied.
 * With a presenter, initView binds the "_pre" layout with eight fixed category icons, a history
 * list paged by up/down buttons and five placeholder views. Without one, it binds the activity
 * layout with a GridView of categories and a freely scrolling history list. Callers construct it,
 * call initView (guarded by isInited and reset by setMapPresenter), then resetView(true) to load
 * grid data, hint handling and history. Keyword, history, category and shortcut actions set fields
 * on MixtureSearchController before calling poiSearch, or switch views through the presenter or
 * the activity.
 */
package com.qualatra.uie.map.view.page;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.map.controller.MixtureSearchController;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.SearchHistoryAdapter;
import com.qualatra.uie.map.view.preseter.BaseListView;
import com.qualatra.uie.search.view.ScrollDisabledListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves every registered view from both layouts and dispatches on the view id, so the
 * same instance is the listener for all buttons.
 */
public class SearchMainView implements View.OnClickListener {

	private static final String TAG = SearchMapView.class.getSimpleName();
	
	/**
	 * The favorite, pick and location layouts are bound in both modes; searchCityLl is bound only
	 * in the presenter layout, where the driver-restriction methods dim it.
	 */
	@SuppressWarnings("unused")
	private LinearLayout searchMainFavLayout, searchMainPickLayout, searchMainLocationLayout, searchCityLl;
	private EditText searchMainKeywordEt;
    private SimpleAdapter simpleAdapter;
    /**
     * Built once by initGridData as one map per category under the image and text keys; it backs
     * the SimpleAdapter of the activity-mode GridView.
     */
    private List<Map<String, Object>> data_list;
	private TextView searchTv, searchCityTv;
	private ImageView searchMainFavIv;
    private ImageView searchIconIv4;
    private ImageView searchIconIv1;
    private ImageView searchIconIv2;
    private ImageView searchIconIv3;
    private ImageView searchIconIv5;
    private ImageView searchIconIv6;
    private ImageView searchIconIv7;
    private ImageView searchIconIv8;
    private TextView searchIconTv1;
    private TextView searchIconTv2;
    private TextView searchIconTv3;
    private TextView searchIconTv4;
    private TextView searchIconTv5;
    private TextView searchIconTv6;
    private TextView searchIconTv7;
    private TextView searchIconTv8;
	/**
	 * Taken from the presenter or the activity in initView; each search writes mType, keyword and
	 * sometimes classIDs onto it before poiSearch, so those fields must be set first.
	 */
	private MixtureSearchController mixtureSearchController;

	/**
	 * Written to mixtureSearchController.mType; only the category type also makes doSearch replace
	 * classIDs.
	 */
	private static final int SEARCH_TYPE_KEYWORD = 1;
	private static final int SEARCH_TYPE_CATEGORY = 2;
	private View searchIconLayout;
	private LinearLayout searchGridItemLayout;
	private LinearLayout     searchMainLayout, returnSearchLayout;
	private LinearLayout mainView;
	
	/**
	 * Tags written to mapActivity.geocodeTpye or to a pickPointFrom field, so the next view knows
	 * whether the point is for home, company or a route.
	 */
	private static final String GEOCODERTPYE_HOME      = "home";
	private static final String GEOCODERTPYE_COMPANY   = "company";
    private static final String GEOCODERTPYE_ROUTE     = "route";
	
	// 历史记录列表条目个数的最大值是PAGE_LIST_MAX_COUNT
	public static final int PAGE_LIST_MAX_COUNT = 5;
	// 历史记录列表条目个数的最小值是PAGE_LIST_MIN_COUNT
	public static final int PAGE_LIST_MIN_COUNT = 3;
	/**
	 * Its visibility is switched by setSrchHistoryVisible; it is bound only in the presenter
	 * layout.
	 */
	public LinearLayout searchHistoryLayout;
	private LinearLayout searchHistoryLvLl;
	/**
	 * Receives the same LayoutParams object as searchHistoryLvLl in setSearchHistoryHeight, so the
	 * placeholder column always matches the list height.
	 */
	private LinearLayout searchHistorySpaceholdLayout; 
	private RelativeLayout searchMainKeywordRl;

	private SearchHistoryAdapter searchHistoryAdapter;
	private ScrollDisabledListView searchHistoryLv;
	private MapActivity mapActivity;
	private LinearLayout searchMainNaviSrchLayout;
	private TextView searchMainFavTv;
	private TextView searchMainHintTv;
	/**
	 * The five placeholders are shown in a count equal to the rows the list shows, from one up to
	 * five, by updateHistoryPlaceholdView.
	 */
	private View searchHistoryPlaceholdView1;
	private View searchHistoryPlaceholdView2;
	private View searchHistoryPlaceholdView3;
	private View searchHistoryPlaceholdView4;
	private View searchHistoryPlaceholdView5;
	private MapPresenter mapPresenter;
	private ImageView searchHistoryUpIv;
	private ImageView searchHistoryDownIv;
	private LinearLayout searchIconLl;
	private GridView searchIconGv;
	private LinearLayout searchIconGvGoneLayout;
	/**
	 * Stops initView from rebinding views and adding a second empty view until setInited(false) or
	 * setMapPresenter clears it.
	 */
	private boolean isInited = false;
	/**
	 * These two keys name both the entries of each data_list map and the from array, so all three
	 * must match.
	 */
	private final String PARAM_LAYOUT_KEY_IMAGE = "image";
	private final String PARAM_LAYOUT_KEY_TEXT = "text";
	/**
	 * Attached only in activity mode. A non-empty trimmed keyword is copied to the controller, the
	 * field is cleared, the keyword is saved to history and the list refreshed, and only then does
	 * poiSearch(false) run; for example "  cafe " is searched as "cafe".
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Other editor actions, and a missing edit text, fall through to return false.
			if (actionId == EditorInfo.IME_ACTION_SEARCH && searchMainKeywordEt != null) {
				String key = searchMainKeywordEt.getText().toString().trim();
				if (!TextUtils.isEmpty(key)) {
					mapActivity.progressSearchDialog(mapActivity.getResources().getString(R.string.search_wait));
					mixtureSearchController.mType = SEARCH_TYPE_KEYWORD;
					mixtureSearchController.keyword = key;
					// Cleared only after the keyword has been copied into the controller, so the
					// search still uses it.
					searchMainKeywordEt.setText(null);
					mapActivity.favoriteController.insertKeyword(mixtureSearchController.keyword);
					updateHistoryList();
					mixtureSearchController.poiSearch(false);
				} else {
					mapActivity.showToast(R.string.search_keyword_empty);
					// Empty input shows a toast and consumes the action; a started search falls
					// through and returns false.
					return true;
				}
			}
			return false;
		}
	};

	

    //存放表盘图片
	public int[] grid_icon = new int[]{
			R.drawable.icon_search_foodbeverage_nor,
            R.drawable.icon_search_hotel_nor,
            R.drawable.icon_search_sceneryspot_nor,
            R.drawable.icon_search_bank_nor,
            R.drawable.icon_search_gasstation,
            R.drawable.icon_search_park_nor,
			R.drawable.icon_search_bussation,
            R.drawable.icon_search_around_nor
	};
    // 存放表盘图片（Presentation）
    private int grid_icon_pre[] = new int[]{
            R.drawable.icon_search_food_beverage_nor_pre,
            R.drawable.icon_search_hotel_nor_pre,
            R.drawable.icon_search_scenery_spot_nor_pre,
            R.drawable.icon_search_bank_nor_pre,
            R.drawable.icon_search_gas_station_pre,
            R.drawable.icon_search_park_nor_pre,
            R.drawable.icon_search_bus_sation_pre,
            R.drawable.icon_search_around_nor_pre
    };
	//表盘上显示的文字
	private String grid_name[] = new String[]{
			"餐饮","酒店","景点","银行","加油站","停车场","购物","查周边"
	};

    // 表盘条目布局的数据键与控件
	private String[] from = {PARAM_LAYOUT_KEY_IMAGE,PARAM_LAYOUT_KEY_TEXT};
	/**
	 * Pairs with from by position: the image key fills R.id.image and the text key fills R.id.text
	 * in search_grid_item.
	 */
	private int[] to = {R.id.image,R.id.text};


	// 历史记录列表条目点击事件监听
	private AdapterView.OnItemClickListener adapterItemClickListener = new AdapterView.OnItemClickListener() {

		// Attached only in activity mode. The row position indexes the adapter's keyword list;
		// unlike a typed search it does not insert the keyword into history again.
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (searchHistoryAdapter != null) {
				mapActivity.progressSearchDialog(mapActivity.getResources().getString(R.string.search_wait));
				mixtureSearchController.mType = SEARCH_TYPE_KEYWORD;
				mixtureSearchController.keyword = searchHistoryAdapter.getKeywordList().get(position).getKeyword();
				mixtureSearchController.poiSearch(false);

			}
		}
	};
	// 表盘条目点击事件监听
    private AdapterView.OnItemClickListener gridItemClickListener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The handler is chosen by whether a presenter is set when the click happens, not when
            // the listener was attached.
            if(mapPresenter!=null) {
                    //如果是构架二的话，就走if()里面的代码
                onGridItemClickPresent(position);
            }else{
                    //如果是构架一的话，就走else里面的代码
                onGridItemClick(position);
                
            }

        }
    };
	/**
	 * mapPresenter may be null, which makes initView bind the activity layout; no views are looked
	 * up here.
	 */
	public SearchMainView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView) {
		super();
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}
	// ＭＶＰ界面上下按钮按下状态
	private boolean searchHistoryUpSelStus = false;
	private boolean searchHistoryDownSelStus = false;
	private void setSearchHistoryUpDownSelStus(boolean up, boolean down) {
		searchHistoryUpSelStus = up;
		searchHistoryDownSelStus = down;
	}
	private boolean getSearchHistoryUpSelStus() {
		return searchHistoryUpSelStus;
	}
	private boolean getSearchHistoryDownSelStus() {
		return searchHistoryDownSelStus;
	}
	/**
	 * @param isInited          the inited to set
	 */
	public void setInited(boolean isInited) {
		// false lets the next initView bind the views again.
		this.isInited = isInited;
	}
	
	/**
	 * @param mapPresenter the mapPresenter to set
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		// Clearing isInited makes the next initView rebind against the layout that matches the new
		// presenter, or the activity layout if null.
		this.mapPresenter = mapPresenter;
		setInited(false);
	}
	/**
	 * Presentation for HS
	 */
	public void initView() {
		// Runs at most once per isInited reset; a null mainView leaves every view field unbound.
		if (mainView != null && !isInited) {
			setInited(true);
			if (mapPresenter != null) {
				// Inflated without a parent; it is attached to the list's parent below before
				// setEmptyView, since the list can only show an empty view that sits in the
				// hierarchy.
				RelativeLayout search_history_list_empty_view = (RelativeLayout) LayoutInflater.
						from(mapPresenter.getContext()).inflate(R.layout.search_history_list_empty_view_pre, null);
				searchMainLayout = (LinearLayout)mainView.findViewById(R.id.search_main_ll_pre);
				returnSearchLayout = (LinearLayout)mainView.findViewById(R.id.return_search_ll_pre);
				searchIconLayout = (FrameLayout)mainView.findViewById(R.id.search_icon_ll_pre);
				searchIconLl = (LinearLayout)mainView.findViewById(R.id.search_icon_gv_ll_pre);
				//图标界面
                searchIconIv1 = (ImageView)mainView.findViewById(R.id.search_icon_iv1);
                searchIconIv2 = (ImageView)mainView.findViewById(R.id.search_icon_iv2);
                searchIconIv3 = (ImageView)mainView.findViewById(R.id.search_icon_iv3);
                searchIconIv4 = (ImageView)mainView.findViewById(R.id.search_icon_iv4);
                searchIconIv5 = (ImageView)mainView.findViewById(R.id.search_icon_iv5);
                searchIconIv6 = (ImageView)mainView.findViewById(R.id.search_icon_iv6);
                searchIconIv7 = (ImageView)mainView.findViewById(R.id.search_icon_iv7);
                searchIconIv8 = (ImageView)mainView.findViewById(R.id.search_icon_iv8);
                searchIconTv1 = (TextView)mainView.findViewById(R.id.search_icon_tv1);
                searchIconTv2 = (TextView)mainView.findViewById(R.id.search_icon_tv2);
                searchIconTv3 = (TextView)mainView.findViewById(R.id.search_icon_tv3);
                searchIconTv4 = (TextView)mainView.findViewById(R.id.search_icon_tv4);
                searchIconTv5 = (TextView)mainView.findViewById(R.id.search_icon_tv5);
                searchIconTv6 = (TextView)mainView.findViewById(R.id.search_icon_tv6);
                searchIconTv7 = (TextView)mainView.findViewById(R.id.search_icon_tv7);
                searchIconTv8 = (TextView)mainView.findViewById(R.id.search_icon_tv8);


                // Icon view n takes grid_icon_pre[n-1] and its label grid_name[n-1].
                searchIconIv1.setImageResource(grid_icon_pre[0]);
                searchIconIv2.setImageResource(grid_icon_pre[1]);
                searchIconIv3.setImageResource(grid_icon_pre[2]);
                searchIconIv4.setImageResource(grid_icon_pre[3]);
                searchIconIv5.setImageResource(grid_icon_pre[4]);
                searchIconIv6.setImageResource(grid_icon_pre[5]);
                searchIconIv7.setImageResource(grid_icon_pre[6]);
                searchIconIv8.setImageResource(grid_icon_pre[7]);

                searchIconTv1.setText(grid_name[0]);
                searchIconTv2.setText(grid_name[1]);
                searchIconTv3.setText(grid_name[2]);
                searchIconTv4.setText(grid_name[3]);
                searchIconTv5.setText(grid_name[4]);
                searchIconTv6.setText(grid_name[5]);
                searchIconTv7.setText(grid_name[6]);
                searchIconTv8.setText(grid_name[7]);
				searchMainNaviSrchLayout = (LinearLayout)mainView.findViewById(R.id.search_main_navi_srch_ll_pre);
				searchMainFavLayout = (LinearLayout)mainView.findViewById(R.id.search_main_fav_ll_pre);
				//收藏
				searchMainFavTv = (TextView)mainView.findViewById(R.id.search_main_fav_tv_pre);
				searchMainFavIv = (ImageView)mainView.findViewById(R.id.search_main_fav_iv_pre);
				//地图拾点 和 我的位置
				searchMainPickLayout = (LinearLayout)mainView.findViewById(R.id.search_main_pick_ll_pre);
				searchMainLocationLayout = (LinearLayout)mainView.findViewById(R.id.search_main_location_ll_pre);
				searchMainKeywordRl = (RelativeLayout)mainView.findViewById(R.id.search_main_keyword_rl_pre);
				//图标显示按钮
				searchIconGvGoneLayout = (LinearLayout)mainView.findViewById(R.id.search_icon_gv_gone_iv_pre);
				searchMainKeywordEt = (EditText)mainView.findViewById(R.id.search_main_keyword_et_pre);
				//历史搜索界面
				searchHistoryLayout = (LinearLayout)mainView.findViewById(R.id.search_history_ll_pre);
				searchHistoryLvLl = (LinearLayout)mainView.findViewById(R.id.search_history_lv_ll_pre);
				searchHistorySpaceholdLayout = (LinearLayout)mainView.findViewById(R.id.search_history_placehold_ll_pre);
				searchHistoryPlaceholdView1 = mainView.findViewById(R.id.search_history_placehold_view1_pre);
				searchHistoryPlaceholdView2 = mainView.findViewById(R.id.search_history_placehold_view2_pre);
				searchHistoryPlaceholdView3 = mainView.findViewById(R.id.search_history_placehold_view3_pre);
				searchHistoryPlaceholdView4 = mainView.findViewById(R.id.search_history_placehold_view4_pre);
				searchHistoryPlaceholdView5 = mainView.findViewById(R.id.search_history_placehold_view5_pre);
				//辅助滑动的箭头
				searchHistoryUpIv = (ImageView)mainView.findViewById(R.id.search_history_up_iv);
				searchHistoryDownIv = (ImageView)mainView.findViewById(R.id.search_history_down_iv);
				//搜索按钮
				searchTv = (TextView)mainView.findViewById(R.id.search_tv_pre);
				searchHistoryLv = (ScrollDisabledListView)mainView.findViewById(R.id.search_history_lv_pre);
				// When the presenter's vehicle check is true, the list cannot scroll by touch and
				// has no overscroll, so paging goes through the up/down buttons and the scroll
				// callbacks.
				if(mapPresenter.isLexus()) {
					searchHistoryLv.setScrollable(false);
					searchHistoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
				} else {
					searchHistoryLv.setScrollable(true);
				}
				
				// 列表滚动位置回调，更新上下按钮状态
				searchHistoryLv.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {

					@Override
					public void onScrollTop() {
						if (searchIconLl.getVisibility()== View.VISIBLE ? searchHistoryAdapter.getCount() > 3 :
							searchHistoryAdapter.getCount() > 5) {
							// Snaps exactly to the top, then disables up and enables down.
							searchHistoryLv.scrollTo(0, 0);
							setSearchHistoryUpDownSelStus(false, true);
							updateUpDownButtonDRStatus();
							if (mapPresenter.isLexus()) {
								updateHistoryPlaceholdViewByListSize();
								resetLayoutToHU();
							}
						}
					}

					@Override
					public void onScrollBottom() {
						if (searchIconLl.getVisibility() == View.VISIBLE ? searchHistoryAdapter.getCount() > 3 :
							searchHistoryAdapter.getCount() > 5) {
							// At the bottom: up enabled, down disabled.
							setSearchHistoryUpDownSelStus(true, false);
							updateUpDownButtonDRStatus();
							if (mapPresenter.isLexus()) {
								updateHistoryPlaceholdToBottom();
								resetLayoutToHU();
							}
						}
					}

					@Override
					public void onScrollIdle() {
						if (searchIconLl.getVisibility() == View.VISIBLE ? searchHistoryAdapter.getCount() > 3 :
							searchHistoryAdapter.getCount() > 5) {
							// Stopped in the middle: both directions enabled.
							setSearchHistoryUpDownSelStus(true, true);
							updateUpDownButtonDRStatus();
							if (mapPresenter.isLexus()) {
								updateHistoryPlaceholdViewByListSize();
								resetLayoutToHU();
							}
						}
					}
				});
				((ViewGroup)searchHistoryLv.getParent()).addView(search_history_list_empty_view);
				searchHistoryLv.setEmptyView(search_history_list_empty_view);

				searchHistoryAdapter = new SearchHistoryAdapter(mapActivity, mapPresenter);
				searchHistoryLv.setAdapter(searchHistoryAdapter);

				searchCityTv = (TextView)mainView.findViewById(R.id.search_city_tv_pre);
				// Shows the city held in AppConfig at bind time; updateCityText changes it later.
				searchCityTv.setText(AppConfig.cityname);
				searchCityLl = (LinearLayout)mainView.findViewById(R.id.search_city_bg_pre);
				//点击事件监听
				searchIconGvGoneLayout.setOnClickListener(this);
				searchHistoryUpIv.setOnClickListener(this);
				searchHistoryDownIv.setOnClickListener(this);
				searchIconIv1.setOnClickListener(this);
                searchIconIv3.setOnClickListener(this);
                searchIconIv4.setOnClickListener(this);
                searchIconIv5.setOnClickListener(this);
                searchIconIv6.setOnClickListener(this);
                searchIconIv7.setOnClickListener(this);
                searchIconIv8.setOnClickListener(this);
                searchIconIv2.setOnClickListener(this);
                searchMainPickLayout.setOnClickListener(this);
                searchMainLocationLayout.setOnClickListener(this);
				// In this mode no editor action listener is set, so typed keywords are searched
				// only through searchTv.
				mixtureSearchController = mapPresenter.mixtureSearchController;
			} else {
				
				// Activity-mode layout: categories come from a GridView, filled later by
				// resetView.
				RelativeLayout search_history_list_empty_view = (RelativeLayout) LayoutInflater.from(mapActivity).
						inflate(R.layout.search_history_list_empty_view, null);
				searchMainLayout = (LinearLayout)mainView.findViewById(R.id.search_main_ll);
				returnSearchLayout = (LinearLayout)mainView.findViewById(R.id.return_search_ll);
				searchIconLayout = (LinearLayout)mainView.findViewById(R.id.search_icon_ll);
				searchIconGv = (GridView)mainView.findViewById(R.id.search_icon_gv);
				searchIconGv.setOnItemClickListener(gridItemClickListener);
				searchMainFavLayout = (LinearLayout)mainView.findViewById(R.id.search_main_fav_ll);
				searchMainPickLayout = (LinearLayout)mainView.findViewById(R.id.search_main_pick_ll);
				searchMainLocationLayout = (LinearLayout)mainView.findViewById(R.id.search_main_location_ll);
				searchMainKeywordEt = (EditText)mainView.findViewById(R.id.search_main_keyword_et);
				searchMainKeywordEt.setOnEditorActionListener(onEditorActionListener);
				searchTv = (TextView)mainView.findViewById(R.id.search_tv);
				searchHistoryLv = (ScrollDisabledListView)mainView.findViewById(R.id.search_history_lv);
				// The activity-mode list always scrolls; only the presenter path turns scrolling
				// off.
				searchHistoryLv.setScrollable(true);
				((ViewGroup)searchHistoryLv.getParent()).addView(search_history_list_empty_view);
				searchHistoryLv.setEmptyView(search_history_list_empty_view);
				searchHistoryAdapter = new SearchHistoryAdapter(mapActivity);
				searchHistoryLv.setAdapter(searchHistoryAdapter);
				
				//点击事件监听
				searchHistoryLv.setOnItemClickListener(adapterItemClickListener);
				searchCityTv = (TextView)mainView.findViewById(R.id.search_city_tv);
				
				searchCityTv.setText(AppConfig.cityname);
				
				mixtureSearchController = mapActivity.mixtureSearchController;
				searchMainPickLayout.setOnClickListener(this);
				searchMainLocationLayout.setOnClickListener(this);
				
			}
			// Registered in both modes; the two layouts use different ids, and onClick handles
			// both sets.
			searchTv.setOnClickListener(this);
			returnSearchLayout.setOnClickListener(this);
			searchCityTv.setOnClickListener(this);
			searchMainFavLayout.setOnClickListener(this);
			
		}
	}
	/**
	 * 清空历史记录后禁用辅助滑动按钮
	 */
	public void clearAllHistory() {
		// Resets both flags so a later updateUpDownButtonDRStatus keeps the buttons disabled until
		// the history changes again.
		if (searchHistoryUpIv != null && searchHistoryDownIv != null) {
			searchHistoryUpIv.setEnabled(false);
			searchHistoryDownIv.setEnabled(false);
			setSearchHistoryUpDownSelStus(false, false);
		}
	}
	/**
	 * 历史记录数据变化之后更新updateUpDownButtonDRStatus
	 */
	public void updateUpDownButtonDRStatus() {
		// Does nothing in activity mode. Under driver restriction both buttons are disabled
		// whatever the flags say; otherwise each button follows its flag.
		if (mapPresenter != null && searchHistoryUpIv != null && searchHistoryDownIv != null) {
			if (mapPresenter.isDriverRestriction()) {
				searchHistoryUpIv.setEnabled(false);
				searchHistoryDownIv.setEnabled(false);
			} else {
				searchHistoryUpIv.setEnabled(getSearchHistoryUpSelStus());
				searchHistoryDownIv.setEnabled(getSearchHistoryDownSelStus());
			}
		}
	}
	/**
	 * 被限制时返回，解除限制时恢复城市区域、关键字搜索、历史记录
	 */
	public void setDriverRestriction(boolean isLimit) {
		// A true value leaves the page through onBackPressed. A false value re-enables and undims
		// the controls; it reads searchMainHintTv, which only resetView(true) binds, so that call
		// must come first.
		if (mapPresenter != null) {
			if (isLimit) {
				onBackPressed();
			} else {
				searchTv.setEnabled(true);
				searchTv.setAlpha(1.0F);
				searchCityLl.setAlpha(1.0F);
				searchCityTv.setEnabled(true);
				searchCityTv.setAlpha(1.0F);
				searchMainKeywordEt.setEnabled(true);
				searchMainKeywordRl.setBackgroundResource(R.drawable.search);
				searchMainHintTv.setText(mapActivity.getString(R.string.search_keyword));
				searchMainHintTv.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
				searchHistoryPlaceholdView1.setEnabled(true);
				searchHistoryPlaceholdView2.setEnabled(true);
				searchHistoryPlaceholdView3.setEnabled(true);
				searchHistoryAdapter.setEnable(true);
				searchHistoryLv.setEnabled(true);
				searchMainFavLayout.setEnabled(true);
				searchMainFavTv.setTextColor(mapActivity.getResources().
						getColor(R.color.white));
				searchMainFavTv.setAlpha(1.0F);
				searchMainFavIv.setAlpha(1.0F);
				if (!mapPresenter.isLexus()) {
					searchHistoryLv.setScrollable(true);
				}
				updateUpDownButtonDRStatus();
			}
		}
	}
	/**
	 * @Title setListDefaultPosition
	 * @Description  将历史记录列表item展示在初始位置
	 */
	public void setListDefaultPosition() {
		// searchHistoryLvLl is bound only in the presenter layout, so this does nothing in
		// activity mode; re-setting the adapter plus setSelection(0) returns the list to its first
		// row.
		if (mapPresenter != null && searchHistoryLvLl != null && searchHistoryAdapter != null) {
			searchHistoryLv.setAdapter(searchHistoryAdapter);
			searchHistoryLv.setSelection(0);
		}
	}
	/**
	 * @param height the height to set
	 */
	private void setSearchHistoryHeight(int height) {
		// The value is written straight into LayoutParams.height, so it is in pixels; the same
		// params object is then given to the placeholder layout.
		if (searchHistoryLvLl != null) {
			ViewGroup.LayoutParams lp = searchHistoryLvLl.getLayoutParams();
			lp.height = height;
			searchHistoryLvLl.setLayoutParams(lp);
			if (searchHistorySpaceholdLayout != null) {
				searchHistorySpaceholdLayout.setLayoutParams(lp);
			}
		}
	}
	/**
	 * 按列表底部剩余条目数显示占位view
	 */
	private void updateHistoryPlaceholdToBottom() {
		// Counts rows from the first visible one to the end, capped at a page. With 8 entries,
		// first visible 6 and both icon areas shown, 2 placeholders appear; with the icon areas
		// hidden and first visible 2, the 6 rows are capped to 5.
		if (searchHistoryAdapter != null && searchHistoryLv != null) {
			int listSize = searchHistoryAdapter.getCount() - searchHistoryLv.getFirstVisiblePosition();
			// The 3-row page is used only when both the outer icon frame and the inner icon row
			// are visible.
			if (isShowSrchType() && isShowSearchIcon()) {
				if (listSize >= 3) {
					updateHistoryPlaceholdView(3);
				} else {
					updateHistoryPlaceholdView(listSize);
				}
			} else {
				if (listSize >= 5) {
					updateHistoryPlaceholdView(5);
				} else {
					updateHistoryPlaceholdView(listSize);
				}
			}
		}
	}
	/**
	 * 按历史列表条目数显示占位view
	 */
	public void updateHistoryPlaceholdViewByListSize() {
		// Same cap as updateHistoryPlaceholdToBottom but over the whole list; an empty list passes
		// 0 and leaves every placeholder hidden.
		if (searchHistoryAdapter != null) {
			int listSize = searchHistoryAdapter.getCount();
			if (isShowSrchType() && isShowSearchIcon()) {
				if (listSize >= 3) {
					updateHistoryPlaceholdView(3);
				} else {
					updateHistoryPlaceholdView(listSize);
				}
			} else {
				if (listSize >= 5) {
					updateHistoryPlaceholdView(5);
				} else {
					updateHistoryPlaceholdView(listSize);
				}
			}
		}
	}
	/**
	 * @param index 需要显示的历史列表条目个数的序号
	 */
	private void updateHistoryPlaceholdView(int index) {
		// The cases fall through on purpose: a value of n shows placeholders n down to 1, so 4
		// shows views 4, 3, 2 and 1. Anything outside 1 to 5 leaves all hidden after
		// hideAllPlaceholdView.
		if (searchHistoryPlaceholdView1 != null) {
			hideAllPlaceholdView();
			switch (index) {
			case 5:
				searchHistoryPlaceholdView5.setVisibility(View.VISIBLE);
			case 4:
				searchHistoryPlaceholdView4.setVisibility(View.VISIBLE);
			case 3:
				searchHistoryPlaceholdView3.setVisibility(View.VISIBLE);
			case 2:
				searchHistoryPlaceholdView2.setVisibility(View.VISIBLE);
			case 1:
				searchHistoryPlaceholdView1.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 由updateHistoryPlaceholdView调用
	 */
	public void hideAllPlaceholdView() {
		// Checks only the first placeholder, as initView binds all five together.
		if (searchHistoryPlaceholdView1 != null) {
			searchHistoryPlaceholdView1.setVisibility(View.GONE);
			searchHistoryPlaceholdView2.setVisibility(View.GONE);
			searchHistoryPlaceholdView3.setVisibility(View.GONE);
			searchHistoryPlaceholdView4.setVisibility(View.GONE);
			searchHistoryPlaceholdView5.setVisibility(View.GONE);
		}
	}

	public void setDriverRestrictionUpDownButtonDisable() {
		if (searchHistoryUpIv != null) {
		}
	}
	/**
	 * Unlike setDriverRestriction(true), a limit here keeps the page open but disables and dims
	 * the controls to half alpha and swaps the hint text. Both branches end by reapplying the
	 * up/down button state.
	 */
	public void setDriverRestrictionByNaviSrch(boolean isLimit) {
		if (mapPresenter != null) {
			if (isLimit) {
				searchTv.setEnabled(false);
				searchTv.setAlpha(0.5F);	
				searchCityLl.setAlpha(0.5F);
				searchCityTv.setEnabled(false);
				searchCityTv.setAlpha(0.5F);	
				searchMainKeywordEt.setEnabled(false);
				searchMainKeywordRl.setBackgroundResource(R.drawable.search_enable);
				searchMainHintTv.setText(mapActivity.getString(R.string.search_limit));
				searchMainHintTv.setTextColor(mapActivity.getResources().getColor(R.color.bg_white));
				searchHistoryLv.setEnabled(false);
				searchHistoryPlaceholdView1.setEnabled(false);
				searchHistoryPlaceholdView2.setEnabled(false);
				searchHistoryPlaceholdView3.setEnabled(false);
				searchHistoryPlaceholdView4.setEnabled(false);
				searchHistoryPlaceholdView5.setEnabled(false);
				searchHistoryAdapter.setEnable(false);
				searchMainFavLayout.setEnabled(false);
				searchMainFavTv.setTextColor(mapActivity.getResources().
						getColor(R.color.search_txt_enable));
				searchMainFavTv.setAlpha(0.5F);
				searchMainFavIv.setAlpha(0.5F);
				// Touch scrolling is switched only outside the vehicle mode, where initView
				// already turned it off for good.
				if (!mapPresenter.isLexus()) {
					searchHistoryLv.setScrollable(false);
				}
			} else {
				searchTv.setEnabled(true);
				searchTv.setAlpha(1.0F);
				searchCityLl.setAlpha(1.0F);
				searchCityTv.setEnabled(true);
				searchCityTv.setAlpha(1.0F);
				searchMainKeywordEt.setEnabled(true);
				searchMainKeywordRl.setBackgroundResource(R.drawable.search);
				searchMainHintTv.setText(mapActivity.getString(R.string.search_keyword));
				searchMainHintTv.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
				searchHistoryPlaceholdView1.setEnabled(true);
				searchHistoryPlaceholdView2.setEnabled(true);
				searchHistoryPlaceholdView3.setEnabled(true);
				searchHistoryPlaceholdView4.setEnabled(true);
				searchHistoryPlaceholdView5.setEnabled(true);
				searchHistoryAdapter.setEnable(true);
				searchMainFavLayout.setEnabled(true);
				searchMainFavTv.setTextColor(mapActivity.getResources().
						getColor(R.color.white));
				searchMainFavTv.setAlpha(1.0F);
				searchMainFavIv.setAlpha(1.0F);
				if (!mapPresenter.isLexus()) {
					searchHistoryLv.setScrollable(true);
				}
			}
			updateUpDownButtonDRStatus();
		}
	}
	/**
	 * 车型切换时，对已存在view修改gone或visable，并addUpdateLayout一次，用于同一个view传入时的第一次修改处理
	 */
	public void updateExistLayoutToHU() {
		// Registers the up/down arrows and the five placeholders with the presenter, then calls
		// clearUpdateLayout on mainView with the flags true and false.
		if (mapPresenter != null) {
			mapPresenter.addUMAView(false, searchHistoryUpIv);
			mapPresenter.addUMAView(false, searchHistoryDownIv);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView1);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView2);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView3);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView4);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView5);
			mapPresenter.clearUpdateLayout(mainView, true, false);
		}
	}
	/**
	 * 将界面布局元素按车型调整一次layout，先add各个view并调用clearUpdateLayout，然后add其余view，最后addUpdateLayout
	 */
	public void resetLayoutToHU() {
		// The order matters: a first batch headed by returnSearchLayout is added and cleared
		// against mainView, then a second batch chosen by current visibility is added and finished
		// by addUpdateLayout. Visibility must be changed before calling, or the wrong second batch
		// is registered.
		if (mapPresenter != null) {
			//第一次添加mainView时设置大小位置参数
			mapPresenter.addUMAView(true, returnSearchLayout);
			mapPresenter.addUMAView(false, searchTv);
			mapPresenter.addUMAView(false, searchCityTv);
			mapPresenter.addUMAView(false, searchHistoryUpIv);
			mapPresenter.addUMAView(false, searchHistoryDownIv);
			mapPresenter.addUMAView(false, searchMainKeywordEt);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView1);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView2);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView3);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView4);
			mapPresenter.addUMAView(false, searchHistoryPlaceholdView5);
			mapPresenter.clearUpdateLayout(mainView);
			//剩余部分刷新大小位置适配（需分别addUMAView），刷新后不清理重添加
			if (!isShowSearchIcon()) {
				mapPresenter.addUMAView(false, searchMainFavLayout);
				mapPresenter.addUMAView(false, searchMainPickLayout);
				mapPresenter.addUMAView(false, searchMainLocationLayout);
			} else {
				if(isShowSrchType()) {
					mapPresenter.addUMAView(false, searchIconIv1);
					mapPresenter.addUMAView(false, searchIconIv2);
					mapPresenter.addUMAView(false, searchIconIv3);
					mapPresenter.addUMAView(false, searchIconIv4);
					mapPresenter.addUMAView(false, searchIconIv5);
					mapPresenter.addUMAView(false, searchIconIv6);
					mapPresenter.addUMAView(false, searchIconIv7);
					mapPresenter.addUMAView(false, searchIconIv8);
				}
				mapPresenter.addUMAView(false, searchIconGvGoneLayout);
			}
			mapPresenter.addUpdateLayout(mainView);	
		}

	}
	/**
	 * Only switches the icon row; unlike setGridGoneButtonPresent it does not resize the list or
	 * refresh the placeholders.
	 */
	public void setSrchIconVisible(boolean show) {
		if (searchIconLl != null) {
			if (show) {
				searchIconLl.setVisibility(View.VISIBLE);
			} else {
				searchIconLl.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * In presenter mode the list is 164 high with the icon row visible and 275 without it, and the
	 * navigation-search layout is hidden; executeMVP recomputes the button flags from the list
	 * size. resetLayoutToHU runs in both modes but does nothing without a presenter.
	 */
	public void showSearchIcon(boolean executeMVP) {
		if (searchIconLayout != null) {
			searchIconLayout.setVisibility(View.VISIBLE);
			if (mapPresenter != null) {
				if (searchIconLl != null && searchIconLl.getVisibility() == View.VISIBLE) {
					
					setSearchHistoryHeight(164);
				} else {
					setSearchHistoryHeight(275);
				}
				
				setNaviSrchLayoutVisible(View.GONE);
				if (executeMVP) {
					updateUpDownButtonStatus();
				}
				updateHistoryPlaceholdViewByListSize();
			}
			resetLayoutToHU();
		}
	}
	/**
	 * Shorthand that always recomputes the button flags.
	 */
	public void showSearchIcon() {
		showSearchIcon(true);
	}
	/**
	 * Accepts a View visibility constant; does nothing in activity mode.
	 */
	public void setNaviSrchLayoutVisible(int show) {
		if (mapPresenter != null && searchMainNaviSrchLayout != null) {
			searchMainNaviSrchLayout.setVisibility(show);
		}
	}
	/**
	 * <p>Title hideSearchIcon<／p>
	 * <p>Description 隐藏search图标布局条并引起历史列表位置重定位。<／p>
	 */
	public void hideSearchIcon() {
		hideSearchIcon(true);
	}
	
	/**
	 * <p>Title hideSearchIcon<／p>
	 * <p>Description 隐藏search图标布局条并引起历史列表位置重定位。<／p>
	 * @param executeMVP 为true时重新计算上下按钮状态，否则只按限制状态刷新上下按钮
	 */
	public void hideSearchIcon(boolean executeMVP) {
		// In presenter mode the list always gets the 275 height and the navigation-search layout
		// shows; with executeMVP false the saved flags are reapplied as they are.
		if (searchIconLayout != null) {
			searchIconLayout.setVisibility(View.GONE);
			if (mapPresenter != null) {
				setSearchHistoryHeight(275);
				setNaviSrchLayoutVisible(View.VISIBLE);
				if (executeMVP) {
					updateUpDownButtonStatus();
				} else {	
					updateUpDownButtonDRStatus();
				}
				updateHistoryPlaceholdViewByListSize();
				if (mapPresenter.isDriverRestriction()) {
					setDriverRestrictionUpDownButtonDisable();
				}
			}
			resetLayoutToHU();
		}
	}
	/**
	 * <p>Title isShowSearchIcon<／p>
	 * <p>Description 返回当前界面是否显示选择服务图标的布局条。<／p>
	 * @return
	 */
	public boolean isShowSearchIcon() {
		// Checks the outer icon frame; isShowSrchType checks the inner icon row. Most page-size
		// checks need both, while the scroll callbacks and the up/down clicks check only the inner
		// row.
		return (searchIconLayout != null && searchIconLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * <p>Title isShowSrchType<／p>
	 * <p>Description 判断搜索类别是否显示<／p>
	 * @return
	 */
	private boolean isShowSrchType() {
		return searchIconLl != null && searchIconLl.getVisibility() == View.VISIBLE;
	}
	/**
	 * <p>Title setSrchHistoryVisible<／p>
	 * <p>Description 设置历史搜索界面是否显示<／p>
	 * @param show
	 */
	public void setSrchHistoryVisible(boolean show) {
		if (searchHistoryLayout != null) {
			if (show) {
				searchHistoryLayout.setVisibility(View.VISIBLE);
			} else {
				searchHistoryLayout.setVisibility(View.GONE);
			}
		}
	}
	/**<p>Title initGridData<／p>
	   <p>Description 处理GridView图标以及文字数据<／p>
	 **/
	private void initGridData(){

        // Built only on the first call; the icon set is fixed by whether a presenter existed then.
        if(data_list==null) {
            data_list = new ArrayList<Map<String, Object>>();
            data_list.clear();
            // The count comes from grid_icon, so grid_icon_pre and grid_name need at least as many
            // entries.
            int count = grid_icon.length;
            for (int i = 0; i < count; i++) {
                Map<String, Object> item_map = new HashMap<String, Object>();
                if (mapPresenter != null)
                    item_map.put(PARAM_LAYOUT_KEY_IMAGE, grid_icon_pre[i]);
                else
                    item_map.put(PARAM_LAYOUT_KEY_IMAGE, grid_icon[i]);
                item_map.put(PARAM_LAYOUT_KEY_TEXT, grid_name[i]);
                data_list.add(item_map);
            }
        }
	}

	/**<p>Title updateUpDownButtonStatus<／p>
	*<p>Description<／p>更新上下滑动按钮状态
	**/
	public void updateUpDownButtonStatus() {
		// Assumes the list sits at its top: up is always off, and down is on only when the history
		// exceeds one page. With 6 entries and a 5-row page, down is enabled.
		if (mapPresenter != null && searchHistoryUpIv != null) {
			if (isShowSrchType() && isShowSearchIcon()) {
				if (searchHistoryAdapter.getCount() <= 3) {
					setSearchHistoryUpDownSelStus(false, false);
				} else {
					setSearchHistoryUpDownSelStus(false, true);
				}

			} else {
				if (searchHistoryAdapter.getCount() <= 5) {
					setSearchHistoryUpDownSelStus(false, false);
				} else {
					setSearchHistoryUpDownSelStus(false, true);
				}
			}
			updateUpDownButtonDRStatus();
		}
	}

	/**<p>Title updateHistoryList<／p>
	*<p>Description<／p>刷新历史列表
	**/
	public void updateHistoryList() {
		// Reloads keywords from favoriteController, and re-setting the adapter with
		// setSelection(0) scrolls back to the top, which is why the up flag is reset to false.
		if (searchHistoryAdapter != null) {
			searchHistoryAdapter.setKeywordList(mapActivity.favoriteController.read_keyword());
			searchHistoryLv.setAdapter(searchHistoryAdapter);
			searchHistoryLv.setSelection(0);
			if (mapPresenter != null) {
				if (isShowSrchType() && isShowSearchIcon()) {
					if (searchHistoryAdapter.getCount() <= 3) {
						setSearchHistoryUpDownSelStus(false, false);
					} else {
						setSearchHistoryUpDownSelStus(false, true);
					}
				} else {
					if (searchHistoryAdapter.getCount() <= 5) {
						setSearchHistoryUpDownSelStus(false, false);
					} else {
						setSearchHistoryUpDownSelStus(false, true);
					}
				}
				updateUpDownButtonDRStatus();
			}
		}
	}
	/**
	 * @param position 搜索条目序号
	 */
	private void onGridItemClickPresent(int position) {
		// Positions 0 to 6 run a category search with the label as keyword and, as class IDs, the
		// offline rules of the bean at the same index in the around-type controller. Any other
		// position records go-around source 0, opens the around view and hides the keyboard.
		if (position < 7) {
			showProgressDialog(R.string.search_wait);
			//意图搜索 传入分类id数组
			doSearch(SEARCH_TYPE_CATEGORY, grid_name[position],
					mapActivity.aroundTypeController.getPoiSearchBeanList().
							get(position).getOfflineRules());
		} else {
			mapPresenter.viewChangeController.addGoAroundFrom(0);
			mapActivity.aroundTypeController.showAroundView();
			mapPresenter.hideKeyboard();
		}
	}
	/**
	 * If any of the five views is unbound, a category click does nothing. Controls are disabled,
	 * the dialog is shown and the controls are enabled again, all in this one call, before the
	 * search starts.
	 */
	private void onGridItemClick(int position) {
		if (position < 7) {
			if (returnSearchLayout != null && searchTv != null && searchIconGv != null
					&& searchHistoryLv != null && searchCityTv != null) {
				returnSearchLayout.setClickable(false);
				searchTv.setClickable(false);
				searchIconGv.setEnabled(false);
				searchHistoryLv.setEnabled(false);
				searchCityTv.setClickable(false);
				showProgressDialog(R.string.search_wait);
				searchTv.setClickable(true);
				returnSearchLayout.setClickable(true);
				searchIconGv.setEnabled(true);
				searchHistoryLv.setEnabled(true);
				searchCityTv.setClickable(true);

				//意图搜索 传入分类id数组
				doSearch(SEARCH_TYPE_CATEGORY, grid_name[position],
						mapActivity.aroundTypeController.getPoiSearchBeanList().
								get(position).getOfflineRules());

			}
		} else {
			mapActivity.viewChangeController.addGoAroundFrom(0);
			mapActivity.aroundTypeController.showAroundView();
		}

	}

	/**
	 * @param resId
	 */
	private void showProgressDialog(int resId) {
		// The message is resolved from the activity's resources in both branches; only the dialog
		// owner differs.
		if (mapPresenter != null) {
			mapPresenter.progressSearchDialog(mapActivity.getResources().getString(resId));
		} else {
			mapActivity.progressSearchDialog(mapActivity.getResources().getString(resId));
		}
	}
	/**
	 * With a presenter the string is resolved here; otherwise the activity gets the resource id.
	 */
	private void showToast(int msgId) {
		if (mapPresenter != null) {
			mapPresenter.showToastDialog(mapActivity.getString(msgId));
		} else {
			mapActivity.showToast(msgId);
		}
	}
	public void showView() {
		// Acts only from GONE, so an INVISIBLE mainView stays invisible.
		if (mainView != null && mainView.getVisibility() == View.GONE) {
			mainView.setVisibility(View.VISIBLE);
		}
	}


	public void hideView() {
		// Acts only from VISIBLE, so an INVISIBLE view is left as it is.
		if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
			mainView.setVisibility(View.GONE);
		}
	}
	/**
	 * false does nothing. initGridData must run before the SimpleAdapter is built over data_list,
	 * and both branches end by reloading the history keywords.
	 */
	public void resetView(boolean isInit) {
		if (isInit) {
			initGridData();
			if (mapPresenter != null) {
				// The hint view is bound here rather than in initView, so restriction and
				// empty-search code that uses it depends on this call.
				searchMainHintTv = (TextView)mainView.findViewById(R.id.search_main_hint_tv_pre);
				searchMainKeywordEt.setText(null);
				searchMainKeywordEt.setLongClickable(false);
				// Plain text with no suggestions; together with disabled long click this keeps the
				// system text menus from appearing.
				searchMainKeywordEt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
				searchMainKeywordEt.setOnTouchListener(new View.OnTouchListener() {		
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							// Only the first touch of a gesture asks the presenter to show its
							// keyboard.
							mapPresenter.showKeyboard(searchTv, searchMainKeywordEt, searchMainHintTv);
						}
						// Returning false lets the edit text still handle the touch itself.
						return false;
					}
				});
				mapPresenter.initSrchHintStauts(searchMainKeywordEt, searchMainHintTv);
			} else {
                //构架一的显示
                simpleAdapter = new SimpleAdapter(mapActivity,data_list,R.layout.search_grid_item,from,to);
                searchIconGv.setAdapter(simpleAdapter);
				searchMainKeywordEt.setText(null);
				searchMainKeywordEt.setFocusable(true);
				searchMainKeywordEt.setFocusableInTouchMode(true);
				searchMainKeywordEt.requestFocus();
				searchMainKeywordEt.requestFocusFromTouch();
				// toggleSoftInput shows the keyboard if hidden and hides it if shown, so the
				// result depends on its state before the call.
				InputMethodManager imm = (InputMethodManager) searchMainKeywordEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			searchHistoryAdapter.setKeywordList(mapActivity.favoriteController.read_keyword());
			searchHistoryAdapter.notifyDataSetChanged();
		}
	}
	
	public void updateCityText(String cityName) {
		// A null or empty name leaves the current city text as it is.
		if (!TextUtils.isEmpty(cityName) && searchCityTv != null) {
			searchCityTv.setText(cityName);
		}
	}
	
	
	/**
	 * The poiSearch flag is true exactly in presenter mode.
	 */
	private void doSearch(int type, String keyword) {
		mixtureSearchController.mType = type;
		mixtureSearchController.keyword = keyword;
		mixtureSearchController.poiSearch(mapPresenter != null);
	}
	
	/**
	 * classIDs is written only for category searches; any other type leaves the controller's
	 * previous classIDs in place.
	 */
	private void doSearch(int type, String keyword ,int[] classIDs) {
		mixtureSearchController.mType = type;
		mixtureSearchController.keyword = keyword;
		if (SEARCH_TYPE_CATEGORY == type) {
			mixtureSearchController.classIDs = classIDs;
		}
		mixtureSearchController.poiSearch(mapPresenter != null);
	}
	
	@Override
	public void onClick(View v) {
		
		// Activity-layout ids route through mapActivity and "_pre" ids through mapPresenter;
		// searchTv and the favorite layout share one handler across both layouts.
		switch (v.getId()) {
		
		case R.id.return_search_ll:
			goBack();
			break;
		case R.id.search_city_tv:
			mapActivity.hideKeyboard();
			mapActivity.viewChange(7);
			break;
		case R.id.search_tv:
		case R.id.search_tv_pre:
			goSearchButton();
			break;
		case R.id.search_main_fav_ll:
		case R.id.search_main_fav_ll_pre:
			goSearchFavorite();
			break;
		case R.id.search_main_pick_ll:
			goMapPick();
			break;
		case R.id.search_main_location_ll:
			goSearchByMylocation();
			break;

		case R.id.return_search_ll_pre:
			// The presenter back path switches at once, without goBack's control locking and 400
			// ms delay.
			mapPresenter.viewChange(12);
            break;
        case R.id.search_city_tv_pre:
            mapPresenter.hideKeyboard();
            mapPresenter.viewChange(7);
            break;
        case R.id.search_main_pick_ll_pre:
            goMapPickPresent();
            break;
        case R.id.search_main_location_ll_pre:
			// Presenter version of goSearchByMylocation: source 3 reverse-geocodes the current
			// location tagged home or company by setQuickType, and source 2 resets route info
			// using the presenter's route view. It hides no keyboard and locks no controls.
			if(isSameGoSearchFrom(3)) {
				if (mapActivity.setQuickType == 0) { // 设置家的逻辑
					mapActivity.geocodeTpye = GEOCODERTPYE_HOME;
					mapActivity.reverseGeoController.doReverseGeocoder( mapActivity.locationPoint );
				} else { // 设置公司的逻辑
					mapActivity.geocodeTpye = GEOCODERTPYE_COMPANY;
					mapActivity.reverseGeoController.doReverseGeocoder( mapActivity.locationPoint );
				}
			} else if(isSameGoSearchFrom(2)) {
				mapActivity.naviController.resetRouteInfoByLocation(mapPresenter.naviRouteView);
				//切换到recommendView
				mapPresenter.viewChange(22);
			}
            break;
        //图标点击监听
        case R.id.search_icon_iv1:
            onGridItemClickPresent(0);
            break;
        case R.id.search_icon_iv2:
            onGridItemClickPresent(1);
            break;
        case R.id.search_icon_iv3:
            onGridItemClickPresent(2);
            break;
        case R.id.search_icon_iv4:
            onGridItemClickPresent(3);
            break;
        case R.id.search_icon_iv5:
            onGridItemClickPresent(4);
            break;
        case R.id.search_icon_iv6:
            onGridItemClickPresent(5);
            break;
        case R.id.search_icon_iv7:
            onGridItemClickPresent(6);
            break;
        case R.id.search_icon_iv8:
            onGridItemClickPresent(7);
            break;
		case R.id.search_icon_gv_gone_iv_pre: {
			setGridGoneButtonPresent();
			resetLayoutToHU();
			}
			break;
		case R.id.search_history_up_iv: {
			// The page size is 3 rows while the icon row is visible, otherwise 5.
			int pageListCount = PAGE_LIST_MAX_COUNT;
			if (isShowSrchType()) {
				pageListCount = PAGE_LIST_MIN_COUNT;
			}
			// Moves back one page, never below 0. With first visible 7 and a 5-row page the target
			// is 2 and up stays on; with first visible 3 the target is 0 and up turns off.
			int selectionIndex = Math.max((searchHistoryLv.getFirstVisiblePosition() - pageListCount),0);
			searchHistoryLv.smoothScrollToPositionFromTop(selectionIndex, 0);
			setSearchHistoryUpDownSelStus(selectionIndex != 0 ? true : false, true);
			updateUpDownButtonDRStatus();
			}
			break;
		case R.id.search_history_down_iv: {
			int listCount = PAGE_LIST_MAX_COUNT;
			if (isShowSrchType()) {
				listCount = PAGE_LIST_MIN_COUNT;
			}
			// Scrolls so the last visible row becomes the top row.
			int bottomIndex = searchHistoryLv.getLastVisiblePosition();
			searchHistoryLv.smoothScrollToPositionFromTop(bottomIndex, 0);
			// Down stays on while the new top row has more than a page after it. With 12 entries
			// and a 5-row page, a last visible 4 keeps down on (4 < 7) and 9 turns it off.
			setSearchHistoryUpDownSelStus(true, bottomIndex < searchHistoryAdapter.getCount() - listCount ? true : false);
			updateUpDownButtonDRStatus();
			}
			break;
		}
	}

	/**
	 * Presentation for icon gone button
	 */
	private void setGridGoneButtonPresent() {
		// Flips the icon row and the list height together, then refreshes the placeholders and
		// reloads the history, which scrolls to the top and recomputes the button flags; the
		// caller then reruns resetLayoutToHU.
		if (searchIconLl != null) {
			//若当前为出现状态则设为不可见
			if (searchIconLl.getVisibility() == View.VISIBLE) {
				searchIconLl.setVisibility(View.GONE);
				setSearchHistoryHeight(275);
			} else {
				searchIconLl.setVisibility(View.VISIBLE);
				setSearchHistoryHeight(164);
			}
			updateHistoryPlaceholdViewByListSize();
			updateHistoryList();
		}
	}
	

	private void goSearchByMylocation() {
		
		// Source 3 hides the keyboard and reverse-geocodes the current location tagged home or
		// company. Source 2 locks the controls, hides the keyboard and after 400 ms on the
		// activity handler resets route info, switches to view 22 and unlocks. Any other source
		// does nothing.
		InputMethodManager imm = (InputMethodManager)mapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(isSameGoSearchFrom(3)) {
			imm.hideSoftInputFromWindow(searchMainKeywordEt.getWindowToken(), 0);
			if (mapActivity.setQuickType == 0) { // 设置家的逻辑
				mapActivity.geocodeTpye = GEOCODERTPYE_HOME;
				mapActivity.reverseGeoController.doReverseGeocoder( mapActivity.locationPoint );
			} else { // 设置公司的逻辑
				mapActivity.geocodeTpye = GEOCODERTPYE_COMPANY;
				mapActivity.reverseGeoController.doReverseGeocoder( mapActivity.locationPoint );
			}
		} else if(isSameGoSearchFrom(2)) {
			if (searchMainLocationLayout!=null&&returnSearchLayout!=null&&searchTv!=null
					&& searchHistoryLv!=null && searchCityTv!=null) {
				searchMainLocationLayout.setClickable(false);
				returnSearchLayout.setClickable(false);
				searchTv.setClickable(false);
				searchHistoryLv.setEnabled(false);
				searchCityTv.setClickable(false);

				imm.hideSoftInputFromWindow(searchMainKeywordEt.getWindowToken(), 0);
				mapActivity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapActivity.naviController.resetRouteInfoByLocation(mapActivity.naviRouteView);
						mapActivity.viewChange(22);
						searchMainLocationLayout.setClickable(true);
						searchTv.setClickable(true);
						returnSearchLayout.setClickable(true);
						searchHistoryLv.setEnabled(true);
						searchCityTv.setClickable(true);
					}
				}, 400);
			}
		}
	}

	private void goMapPick() {
		// Sources other than 3 and 2 leave pickPointFrom as it was, but the keyboard is still
		// hidden and view 24 still opens.
		if(isSameGoSearchFrom(3)) {
			if (mapActivity.setQuickType==0) {
				mapActivity.pickPointFrom = GEOCODERTPYE_HOME;
			} else {
				mapActivity.pickPointFrom = GEOCODERTPYE_COMPANY;
			}
		} else if(isSameGoSearchFrom(2)) {
			mapActivity.pickPointFrom = GEOCODERTPYE_ROUTE;
		}
		hideSoftInputFromWindow();
		mapActivity.viewChange(24);
	}
	/**
	 * Navingation判断页面跳转来源
	 * @param from
	 * @return
	 */
	private boolean isSameGoSearchFrom(int from) {
		// The source is checked on the presenter's controller when present, otherwise on the
		// activity's.
		if (mapPresenter != null) {
			return mapPresenter.viewChangeController.isSameGoSearchFrom(from);
		} else {
			return mapActivity.viewChangeController.isSameGoSearchFrom(from);
		}
	}
	/**
	 * Presentation Code
	 */
	private void goMapPickPresent() {
		// setQuickType is still read from the activity, while the result goes to the presenter's
		// pickPointFrom.
		if(isSameGoSearchFrom(3)) {
			if (mapActivity.setQuickType==0) {
				mapPresenter.pickPointFrom = GEOCODERTPYE_HOME;
			} else {
				mapPresenter.pickPointFrom = GEOCODERTPYE_COMPANY;
			}
		} else if(isSameGoSearchFrom(2)) {
			mapPresenter.pickPointFrom = GEOCODERTPYE_ROUTE;
		}
		mapPresenter.viewChange(24);
	}
	/**
	 * Records where the favorite page was opened from and makes its list non-erasable before view
	 * 26 opens; only activity mode hides the keyboard here.
	 */
	private void goSearchFavorite() {
		if (mapPresenter != null) {
			mapPresenter.viewChangeController.addGoHistoryAndFavFrom();
			mapPresenter.favoriteView.setErasable(false);
		} else {
			mapActivity.viewChangeController.addGoHistoryAndFavFrom();
			hideSoftInputFromWindow();
			mapActivity.favoriteView.setErasable(false);
		}
		viewChangeUI(26);
	}
	
	public void hideSoftInputFromWindow() {
		// The keyboard is hidden through the edit text's window token, so nothing happens until
		// that view is bound.
		if (searchMainKeywordEt != null) {
			InputMethodManager imm = (InputMethodManager)mapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchMainKeywordEt.getWindowToken(), 0);
		}
	}
	/**
	 * @param view
	 */
	private void viewChangeUI(int view) {
		// Sends the view code to the presenter when present, otherwise to the activity.
		if (mapPresenter != null) {
			mapPresenter.viewChange(view);
		} else {
			mapActivity.viewChange(view);
		}
	}
	/**
	 * If any of the four views is unbound, nothing happens, and onBackPressed then has no effect.
	 * Otherwise the controls stay locked until the delayed runnable switches to view 12 and
	 * unlocks them.
	 */
	private void goBack() {
		if (returnSearchLayout!=null&&searchTv!=null && searchHistoryLv!=null && searchCityTv!=null) {
			returnSearchLayout.setClickable(false);
			searchTv.setClickable(false);
			searchHistoryLv.setEnabled(false);
			searchCityTv.setClickable(false);

			mapActivity.hideKeyboard();
			
			mapActivity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mapActivity.viewChange(12);
					searchTv.setClickable(true);
					returnSearchLayout.setClickable(true);
					searchHistoryLv.setEnabled(true);
					searchCityTv.setClickable(true);

				}
			}, 400);
		}
	}

	/**
	 * @param from SrchResultList来源
	 */
	private void addRepeatGoSrchResultListFrom(int from) {
		// The source is always recorded on the activity's controller, and also on the presenter's
		// when one is set.
		if (mapPresenter != null) {
			mapPresenter.viewChangeController.addRepeatGoSrchResultListFrom(from);
		}
		mapActivity.viewChangeController.addRepeatGoSrchResultListFrom(from);
	}
	/**
	 * Works in both modes. A non-blank keyword is trimmed, saved, recorded as result-list source
	 * 0, reflected in the refreshed history and button flags, then searched; unlike the editor
	 * action, the edit text is not cleared.
	 */
	private void goSearchButton() {

		if (searchMainKeywordEt!=null) {
			String srchKey = searchMainKeywordEt.getText().toString();

			if (!TextUtils.isEmpty(srchKey.trim())) {
				showProgressDialog(R.string.search_wait);
				mapActivity.favoriteController.insertKeyword(srchKey.trim());
				addRepeatGoSrchResultListFrom(0);
				if (searchHistoryAdapter != null && searchHistoryLv != null) {
					searchHistoryAdapter.setKeywordList(mapActivity.favoriteController.read_keyword());
					searchHistoryLv.setAdapter(searchHistoryAdapter);
					searchHistoryLv.setSelection(0);
					updateUpDownButtonStatus();

					searchHistoryAdapter.notifyDataSetChanged();
				}
				doSearch(SEARCH_TYPE_KEYWORD, srchKey.trim());
			} else {
				// Blank input such as "   " is cleared, a toast shows, and in presenter mode the
				// hint becomes visible again.
				searchMainKeywordEt.setText("");
				showToast(R.string.search_keyword_empty);
				if (mapPresenter != null) {
					searchMainHintTv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

    /**
     * 通过点击返回按钮处理返回
     */
    public void onBackPressed() {
        // Simulates a tap, so the back path depends on which return layout was bound: the activity
        // one runs goBack and the "_pre" one switches through the presenter.
        if(returnSearchLayout!=null) {
            returnSearchLayout.performClick();
        }
    }

}
