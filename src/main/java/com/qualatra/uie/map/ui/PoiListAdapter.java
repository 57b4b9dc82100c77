/*
 * Shows search results as numbered rows with name, distance from the activity's current location,
 * and address. Each row's click behaviour depends on the origin code given at construction.
 * Origins 0 and 1, and any unknown origin, hand the item to doGoNavi. Origin 2 rebuilds route info
 * for it, and origin 3 saves it as home or company. As in the other adapters, a non-null
 * mapPresenter selects the "_pre" layouts and presenter views, while mapActivtiy still supplies
 * the location, resources and controllers.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;

public class PoiListAdapter  extends BaseAdapter{
	private MapPresenter mapPresenter;
	private MapActivity mapActivtiy;
	/**
	 * Created once in the constructor from the presenter's context or the activity.
	 */
	private LayoutInflater mLayoutInflater = null;
	/**
	 * A private copy filled by addAll, so later edits to the caller's list do not appear here.
	 */
	private ArrayList<PoiFavoriteInfo> mItems = new ArrayList<PoiFavoriteInfo>();
	/**
	 * The origin code read at click time; 0 to 3 have dedicated cases and any other value takes
	 * the default branch.
	 */
	private int goSearchFrom = 0;

	/**
	 * infos must be non-null, since ArrayList.addAll throws NullPointerException on null.
	 */
	public PoiListAdapter(MapActivity mapActivtiy,
			MapPresenter mapPresenter,ArrayList<PoiFavoriteInfo> infos,int from) {
		this.mapActivtiy = mapActivtiy;
		this.mapPresenter=mapPresenter;
		this.mItems.addAll(infos);
		this.goSearchFrom = from;
		if(this.mapPresenter!=null){
			mLayoutInflater = LayoutInflater.from(mapPresenter.getContext());
		}else{
			mLayoutInflater = LayoutInflater.from(mapActivtiy);
		}
	}

	
	@Override
	public int getCount() {
		if (mItems != null) {
			return mItems.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int index) {
		if (mItems != null) {
			return mItems.get(index);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (mItems == null) {
			return null;
		}
		// An out-of-range position yields a null view instead of an exception.
		if (position >= mItems.size()) {
			return null;
		}
		if (convertView == null) {
			vh = new ViewHolder();
			if(mapPresenter!=null){
				LogUtils.v("hg", "UIE COME search_result_item_pre");
				convertView = mLayoutInflater.inflate(R.layout.search_result_item_pre,null);
			}else{
				convertView = mLayoutInflater.inflate(R.layout.search_result_item,null);
			}
			vh.poi_name_tv = ((TextView) convertView.findViewById(R.id.poi_name_tv));
			vh.poi_dirc_tv = ((TextView) convertView.findViewById(R.id.poi_dirc_tv));
			vh.poi_address_tv = ((TextView) convertView.findViewById(R.id.poi_address_tv));
			vh.poi_content_ll = ((LinearLayout) convertView.findViewById(R.id.poi_content_ll));
			vh.search_result_index_tv = ((TextView) convertView.findViewById(R.id.search_result_index_tv));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// The distance runs from the item's display position to the activity's locationPoint.
		// After formatting, the unit words are swapped for "m" and "km", e.g. "3.2公里" becomes
		// "3.2km".
		int distance = NaviCoreUtil.distance(mItems.get(position).fav.displayPos, mapActivtiy.locationPoint);
		vh.poi_name_tv.setText(mItems.get(position).fav.name);
		String dis = NaviCoreUtil.distance2String(distance,
				1, false).distanceString;
		dis = dis.replace("米", "m");
		dis = dis.replace("公里", "km");
		vh.poi_dirc_tv.setText(mapActivtiy.getResources().getString(R.string.distance)+dis);
		vh.poi_address_tv.setText(mItems.get(position).fav.address);
		
		vh.search_result_index_tv.setText("" + (position + 1));
		boolean isShow=false;
		if (mapPresenter != null) {
			isShow =mapPresenter.isStartNaviBtnBySrchResultList();
		} else {
			isShow=mapActivtiy.isStartNaviBtnBySrchResultList();
		}
		
		// The background is white either way; only the index visibility and the distance colour
		// depend on the start-navigation mode.
		if (!isShow) {
			vh.search_result_index_tv.setVisibility(View.GONE);
			vh.poi_dirc_tv.setTextColor(mapActivtiy.getResources().getColor(R.color.black_txt));
			vh.poi_content_ll.setBackgroundResource(R.color.white);
		} else {
			vh.search_result_index_tv.setVisibility(View.VISIBLE);
			vh.poi_content_ll.setBackgroundResource(R.color.white);
			vh.poi_dirc_tv.setTextColor(mapActivtiy.getResources().getColor(R.color.blue_txt));
		}
		if (mapPresenter != null) {
		}
		// The listener is rebound on every bind, capturing this position.
		vh.poi_content_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (goSearchFrom) {
				case 0:
					// markIndex is set here and again inside doGoNavi.
					mapActivtiy.markIndex=position;
					doGoNavi(position);
					break;
				case 1:
					doGoNavi(position);
					break;
				case 2:
					// View 22 is shown first, then route info is rebuilt from the whole
					// PoiFavoriteInfo, not just its fav.
					if (null != mapPresenter) {
						mapPresenter.viewChange(22);
						mapActivtiy.naviController.resetRouteInfo(mItems.get(position),
								mapPresenter.naviRouteView);
					} else {
						mapActivtiy.viewChange(22);
						mapActivtiy.naviController.resetRouteInfo(mItems.get(position),
								mapActivtiy.naviRouteView);
					}
					break;
				case 3:
					// The item's fav is stored as home when setQuickType is 0, otherwise as
					// company; the view switches to 16 only if the search came from origin 3.
					if (null != mapPresenter) {
						// 如果是家
						if (mapActivtiy.setQuickType == 0) {
							mapActivtiy.favoriteController.insertHome(mItems.get(position).fav);
						} else { // 如果是公司
							mapActivtiy.favoriteController.insertCompany(mItems.get(position).fav);
						}
						if(mapPresenter.viewChangeController.isSameGoSearchFrom(3)){
							mapPresenter.viewChange(16);
						}
					}else{
						//如果是家
						if (mapActivtiy.setQuickType == 0) {
							mapActivtiy.favoriteController.insertHome(mItems.get(position).fav);
						} else { // 如果是公司
							mapActivtiy.favoriteController.insertCompany(mItems.get(position).fav);
						}

						if(mapActivtiy.viewChangeController.isSameGoSearchFrom(3)){
							mapActivtiy.viewChange(16);
						}
					}
					break;
				default:
					// doGoNavi runs once unconditionally, and a second time when start-navigation
					// mode is on.
					doGoNavi(position);
				
					
					if(mapPresenter!=null){
						boolean isNs=mapPresenter.isStartNaviBtnBySrchResultList();
						if(isNs){
							mapActivtiy.markIndex=position;
							doGoNavi(position);
						}
					}else{
						boolean isNs=mapActivtiy.isStartNaviBtnBySrchResultList();
						if(isNs){
							mapActivtiy.markIndex=position;
							doGoNavi(position);
						}
					}
					
					break;
				}
				

			}
		});

		return convertView;
	}
	/**
	 * Row views cached in the row's tag for reuse.
	 */
	static private class ViewHolder {
		TextView poi_name_tv;
		TextView poi_address_tv;
		TextView poi_dirc_tv;
		LinearLayout poi_content_ll;
		TextView search_result_index_tv;
	}

	/**
	 * Records the tapped index, switches to view 36, sets the item's fav as the navigation end and
	 * writes its name into route text slot 1.
	 */
	private void doGoNavi(int position) {
		mapActivtiy.markIndex = position;
		if (mapPresenter != null) {
			
			mapPresenter.viewChange(36);
			mapActivtiy.naviController.setEnd(mItems.get(position).fav);
			mapPresenter.naviRouteView.setRouteText(1, mItems.get(position).fav.name);
			
		} else {
			mapActivtiy.viewChange(36);
			mapActivtiy.naviController.setEnd(mItems.get(position).fav);
			mapActivtiy.naviRouteView.setRouteText(1, mItems.get(position).fav.name);
		}	
	}
}
