/*
 * Builds a province-and-city picker. initData asks the activity's cityController for provinces and
 * each province's cities. initView then binds either a presenter layout with up/down paging
 * buttons and scroll callbacks, or a plain activity layout, and feeds both to CityAdapter.
 * doCitySelect turns a group and child position back into a city for
 * cityController.resetSearchCity. showView, the scroll callbacks and resetLayoutToHU keep the
 * paging buttons in line with the scroll position and register the page's views with the
 * presenter.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ellaza.mapdal.WmrObject;
import com.qualatra.uie.R;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.CityAdapter;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.view.preseter.BaseExpandListView;
import com.qualatra.uie.search.view.ScrollDisabledExpandableListView;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CitySelectView
  implements View.OnClickListener
{
  private static final String TAG = CitySelectView.class.getSimpleName();
  private MapActivity mapActivity;
  private MapPresenter mapPresenter;
  private LinearLayout mainView;
  private boolean isInited = false;
  private LinearLayout searchCityLayout;
  public ScrollDisabledExpandableListView searchCityExpandLayout;
  private LinearLayout returnCityLayout;
  private ImageView searchCityUpIv;
  private ImageView searchCityDownIv;
  private View cityListItem1;
  private View cityListItem2;
  private View cityListItem3;
  private View cityListItem4;
  private View cityListItem5;
  private View cityListItem6;
  private CityAdapter cityAdapter;
  /**
   * One single-entry map per non-null province, pairing it with its city list, in provinceList
   * order; a group position is an index into this list.
   */
  public List<Map<WmrObject, List<WmrObject>>> wmrMapList = null;

  public List<WmrObject> provinceList = null;
  /**
   * Rows per page for the down button; the up button subtracts the same count as a literal 6.
   */
  public static final int PAGE_LIST_MAX_COUNT = 6;

  public CitySelectView(MapActivity mapActivity, MapPresenter mapPresenter, LinearLayout mainView)
  {
    this.mapActivity = mapActivity;
    this.mapPresenter = mapPresenter;
    this.mainView = mainView;
    setInited(false);
  }

  public void setInited(boolean isInited)
  {
    this.isInited = isInited;
  }

  public void setMapPresenter(MapPresenter mMapPresenter)
  {
    this.mapPresenter = mMapPresenter;
    setInited(false);
  }

  public void initView() {
    if ((this.mainView == null) || (this.isInited)) {
      return;
    }
    setInited(true);

    // Data loads before binding so the adapter receives filled lists; it is reloaded each time the
    // init guard passes, such as after setMapPresenter.
    initData();
    // With a presenter the _pre layout ids are used, which add the paging buttons and the six item
    // views that resetLayoutToHU registers.
    if (this.mapPresenter != null)
    {
      this.searchCityLayout = ((LinearLayout)this.mainView.findViewById(R.id.search_city_ll_pre));
      this.searchCityExpandLayout = ((ScrollDisabledExpandableListView)this.mainView.findViewById(R.id.search_city_el_pre));
      this.searchCityUpIv = ((ImageView)this.mainView.findViewById(R.id.search_city_up_iv));
      this.searchCityDownIv = ((ImageView)this.mainView.findViewById(R.id.search_city_down_iv));
      this.cityListItem1 = this.mainView.findViewById(R.id.city_list_item1);
      this.cityListItem2 = this.mainView.findViewById(R.id.city_list_item2);
      this.cityListItem3 = this.mainView.findViewById(R.id.city_list_item3);
      this.cityListItem4 = this.mainView.findViewById(R.id.city_list_item4);
      this.cityListItem5 = this.mainView.findViewById(R.id.city_list_item5);
      this.cityListItem6 = this.mainView.findViewById(R.id.city_list_item6);

      if (this.mapPresenter.isLexus())
        this.searchCityExpandLayout.setScrollable(false);
      else {
        this.searchCityExpandLayout.setScrollable(true);
      }
      // Each scroll event sets the buttons for the list position (top disables up, bottom disables
      // down, idle enables both) and re-registers the views without the init flag.
      this.searchCityExpandLayout.setOnScrollCallBack(new BaseExpandListView.OnScrollCallBack()
      {
        public void onScrollTop()
        {
          CitySelectView.this.searchCityUpIv.setEnabled(false);
          CitySelectView.this.searchCityDownIv.setEnabled(true);
          CitySelectView.this.resetLayoutToHU(false);
        }

        public void onScrollBottom()
        {
          CitySelectView.this.searchCityUpIv.setEnabled(true);
          CitySelectView.this.searchCityDownIv.setEnabled(false);
          CitySelectView.this.resetLayoutToHU(false);
        }

        public void onScrollIdle()
        {
          CitySelectView.this.searchCityUpIv.setEnabled(true);
          CitySelectView.this.searchCityDownIv.setEnabled(true);
          CitySelectView.this.resetLayoutToHU(false);
        }

        public void onScrollCollapseOrExpand(boolean isBottom)
        {
          // After a group was collapsed or expanded, down stays enabled only while the list is not
          // at its bottom.
          CitySelectView.this.searchCityDownIv.setEnabled(!isBottom);
          CitySelectView.this.resetLayoutToHU(false);
        }
      });
      this.searchCityExpandLayout.setItemsCanFocus(true);
      // Only this branch stores cityAdapter; showView re-sets it, and that path also needs
      // searchCityUpIv, which only this branch assigns.
      this.cityAdapter = new CityAdapter(this.mapActivity, this.wmrMapList, this.provinceList);
      this.cityAdapter.setMapPresenter(this.mapPresenter);
      this.cityAdapter.setListLvDownUpIv(this.searchCityDownIv, this.searchCityUpIv);
      this.searchCityExpandLayout.setAdapter(this.cityAdapter);

      this.returnCityLayout = ((LinearLayout)this.mainView.findViewById(R.id.return_city_ll_pre));
      this.searchCityUpIv.setOnClickListener(this);
      this.searchCityDownIv.setOnClickListener(this);
    } else {
      this.searchCityLayout = ((LinearLayout)this.mainView.findViewById(R.id.search_city_ll));
      this.searchCityExpandLayout = ((ScrollDisabledExpandableListView)this.mainView.findViewById(R.id.search_city_el));
      this.searchCityExpandLayout.setScrollable(true);

      // A null group indicator drops the list's default expand arrow in the activity layout.
      this.searchCityExpandLayout.setGroupIndicator(null);
      this.searchCityExpandLayout.setAdapter(new CityAdapter(this.mapActivity, this.wmrMapList, this.provinceList));

      this.returnCityLayout = ((LinearLayout)this.mainView.findViewById(R.id.return_city_ll));
    }
    this.returnCityLayout.setOnClickListener(this);
  }

  public void setDriverRestriction(boolean isDriverRestriction) {
    // Acts only with a presenter and an active restriction, then resets the main map.
    if ((this.mapPresenter == null) || (!isDriverRestriction))
      return;
    this.mapPresenter.resetMainMap();
  }

  public void resetLayoutToHU(boolean isInit) {
    // Without a presenter nothing is registered. The return row goes in with true, the paging
    // buttons and item views with false, then the presenter updates mainView with isInit.
    if (this.mapPresenter == null)
      return;
    this.mapPresenter.addUMAView(true, this.returnCityLayout);
    this.mapPresenter.addUMAView(false, this.searchCityUpIv);
    this.mapPresenter.addUMAView(false, this.searchCityDownIv);
    this.mapPresenter.addUMAView(false, this.cityListItem1);
    this.mapPresenter.addUMAView(false, this.cityListItem2);
    this.mapPresenter.addUMAView(false, this.cityListItem3);
    this.mapPresenter.addUMAView(false, this.cityListItem4);
    this.mapPresenter.addUMAView(false, this.cityListItem5);
    this.mapPresenter.addUMAView(false, this.cityListItem6);
    this.mapPresenter.clearUpdateLayout(this.mainView, true, isInit);
  }

  public void initData() {
    this.provinceList = new ArrayList();
    this.wmrMapList = new ArrayList();
    // provinceList is replaced by the query result, on which the loop calls size(); wmrMapList
    // keeps its fresh empty list and is filled below.
    this.provinceList = this.mapActivity.cityController.queryProvinceList();

    int provinceSize = this.provinceList.size();
    for (int i = 0; i < provinceSize; i++) {
      WmrObject province = this.provinceList.get(i);
      // A null province adds no group, so from then on wmrMapList index i no longer matches
      // provinceList index i.
      if (province == null)
        continue;
      LogUtils.v(TAG, "UIE COME province.getId()" + province.getId());
      LogUtils.v(TAG, "UIE COME province.chsName" + province.chsName);

      List cityList = new ArrayList();
      cityList = this.mapActivity.cityController.queryCityList(province.getId());

      Map wmrMap = new HashMap();
      wmrMap.put(province, cityList);
      this.wmrMapList.add(wmrMap);
    }
  }

  private boolean isExistWmrMapList()
  {
    return (this.wmrMapList != null) && (this.wmrMapList.size() > 0);
  }

  private NIMapView getInvalidMap() {
    NIMapView invalidMap;
    // Prefers the presenter's map view once it is loaded, else the activity's; the result is
    // passed to resetSearchCity.
    if ((this.mapPresenter != null) && (this.mapPresenter.mMapView != null) && (this.mapPresenter.mMapView.isLoad))
      invalidMap = this.mapPresenter.mMapView;
    else {
      invalidMap = this.mapActivity.mMapView;
    }
    return invalidMap;
  }

  private WmrObject getCity(int groupPosition, int childPosition) {
    WmrObject cityItem = null;
    if (isExistWmrMapList()) {
      LogUtils.v(TAG, "UIE COME onChildClick groupPosition == " + groupPosition);
      // groupPosition must index wmrMapList; out of range, get throws IndexOutOfBoundsException.
      Map wmrMapItem = this.wmrMapList.get(groupPosition);
      LogUtils.v(TAG, "UIE COME onChildClick wmrMapItem.size() == " + wmrMapItem.size());
      Object key = null;
      Object value = null;
      // The loop keeps the last entry seen; each map built by initData has exactly one, the
      // province and its cities.
      Iterator iter = wmrMapItem.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry)iter.next();
        key = entry.getKey();
        value = entry.getValue();
      }
      WmrObject province = (WmrObject)key;
      List cityList = (ArrayList)value;
      LogUtils.v(TAG, "UIE COME resetSearchCity before childPosition== " + childPosition);
      cityItem = (WmrObject)cityList.get(childPosition);
    }
    return cityItem;
  }

  /**
   * Returns true whenever city data exists, even when the looked-up city is null; false only with
   * an empty or null wmrMapList.
   */
  public boolean doCitySelect(int groupPosition, int childPosition) {
    boolean isHandle = false;
    if (isExistWmrMapList()) {
      WmrObject cityItem = getCity(groupPosition, childPosition);
      if (cityItem != null) {
        this.mapActivity.cityController.resetSearchCity(cityItem.chsName, cityItem.getId(), cityItem.pos, getInvalidMap(), false);
      }
      isHandle = true;
    }
    return isHandle;
  }

  public void setGroupCollapseOrExpand(boolean isExpand, int groupPosition) {
    if (this.searchCityExpandLayout != null) {
      // isExpand tells whether the group is open now, so the call toggles it: true for group 2
      // collapses group 2, false expands it. The list is then flagged with
      // isCollapseOrExpand(true).
      if (isExpand)
        this.searchCityExpandLayout.collapseGroup(groupPosition);
      else {
        this.searchCityExpandLayout.expandGroup(groupPosition);
      }
      this.searchCityExpandLayout.isCollapseOrExpand(true);
    }
  }

  public void showView()
  {
    // Shows only from GONE (8); the rest runs even when the page was already visible.
    if ((this.mainView != null) && (this.mainView.getVisibility() == 8))
      this.mainView.setVisibility(0);
    // This runs only after the presenter branch of initView. Re-setting the adapter and scrolling
    // to the top starts each showing on page one, so up is off and down is on.
    if ((this.mapPresenter != null) && (this.searchCityUpIv != null)) {
      this.searchCityExpandLayout.setAdapter(this.cityAdapter);
      this.searchCityExpandLayout.scrollTo(0, 0);
      this.searchCityUpIv.setEnabled(false);
      this.searchCityDownIv.setEnabled(true);
      resetLayoutToHU(true);
      setDriverRestriction(this.mapPresenter.isDriverRestriction());
    }
  }

  public void hideView() {
    if ((this.mainView == null) || ((this.mainView.getVisibility() != 0)))
      return;
    this.mainView.setVisibility(8);
  }

  public void resetView(boolean clearRoute)
  {
  }

  public void onClick(View v) {
    boolean enabled = true;
    int index = 0;
    int viewId = v.getId();
    switch (viewId) {
    case R.id.return_city_ll:
      // The activity layout's return row hands view 8 to the activity; the _pre row below hands
      // the same to the presenter.
      this.mapActivity.viewChange(8);
      break;
    case R.id.return_city_ll_pre:
      this.mapPresenter.viewChange(8);
      break;
    case R.id.search_city_up_iv:
      // Up pages back six rows from the first visible one, clamped at 0: first visible 10 gives 4
      // and up stays on, first visible 4 gives 0 and up turns off.
      index = Math.max(this.searchCityExpandLayout.getFirstVisiblePosition() - 6, 0);
      this.searchCityExpandLayout.smoothScrollToPositionFromTop(index, 0);
      this.searchCityDownIv.setEnabled(true);
      this.searchCityUpIv.setEnabled(index == 0 ? false : enabled);
      break;
    case R.id.search_city_down_iv:
      // Down scrolls the last visible row to the top and turns off once within a page of the end.
      // With 20 rows, last visible 14 meets 14 >= 20 - 6 and disables down; last visible 8 keeps
      // it on.
      index = this.searchCityExpandLayout.getLastVisiblePosition();
      this.searchCityExpandLayout.smoothScrollToPositionFromTop(index, 0);
      this.searchCityUpIv.setEnabled(true);
      this.searchCityDownIv.setEnabled(index >= this.searchCityExpandLayout.getCount() - PAGE_LIST_MAX_COUNT ? false : enabled);
    }
  }

  public void onBackPressed()
  {
    // Back reuses the return row's click handling, so the same case as a tap runs; before initView
    // the row is null and nothing happens.
    if (this.returnCityLayout != null)
      this.returnCityLayout.performClick();
  }
}
