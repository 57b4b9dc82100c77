/*
 * Lists the steps of a route as rows with a turn icon, a title and an optional distance, linked by
 * vertical guide lines. The first row has no upper line and the last has no lower one. Both end
 * rows also lose the icon background. Steps are supplied by setRouteDetailItems. As in the other
 * adapters, a set mapPresenter selects the "_pre" layout.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.navi.RouteDescriptionItem;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;

import java.util.ArrayList;

public class RouteDetailAdapter extends BaseAdapter {

	/**
	 * Non-null selects the presenter context and "_pre" row layout.
	 */
	private MapPresenter mapPresenter;
	private MapActivity mapActivity;
	private class Holder {
		public ImageView imageViewLeftIcon;
		public TextView textViewName;
		public RelativeLayout route_icon_rl;
		//路线导航引导线
		public View viewGuideLineUp;
		public View viewGuideLineDown;
	}

	// The steps of the route.
	private ArrayList<RouteDescriptionItem> mRouteDetailItems = null;

	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter=mapPresenter;
	}
	
	public RouteDetailAdapter(MapActivity mapActivity) {
		this.mapActivity=mapActivity;
	}
	/**
	 * Holder of the row most recently bound; valid only within getView.
	 */
	private Holder holder;
	/**
	 * Stores the list reference as given; null is allowed and makes getCount return 0.
	 */
	public void setRouteDetailItems(
			ArrayList<RouteDescriptionItem> routeDetailItems) {
		mRouteDetailItems = routeDetailItems;
	}

	@Override
	public int getCount() {
		return mRouteDetailItems != null ? mRouteDetailItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mRouteDetailItems != null ? mRouteDetailItems.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A missing list or a null step yields a null view.
		if (mRouteDetailItems == null || mRouteDetailItems.get(position) == null) {
			return null;
		}
		
		if (convertView == null) {
			if(mapPresenter!=null){
				convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.route_detail_item_pre, null);
			}else{
				convertView = LayoutInflater.from(mapActivity).inflate(R.layout.route_detail_item, null);
			}
			holder = new Holder();
			holder.route_icon_rl = (RelativeLayout) convertView.findViewById(R.id.route_icon_rl);
			holder.imageViewLeftIcon = (ImageView) convertView.findViewById(R.id.route_item_icon_iv);
			holder.textViewName = (TextView) convertView.findViewById(R.id.route_item_name_tv);
			holder.viewGuideLineUp = (View) convertView.findViewById(R.id.route_detail_guide_line_up);
			holder.viewGuideLineDown = (View) convertView.findViewById(R.id.route_detail_guide_line_down);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Recycled rows may have been an end row, so the lines and background are restored before
		// the end cases are applied.
		holder.viewGuideLineUp.setVisibility(View.VISIBLE);
		holder.viewGuideLineDown.setVisibility(View.VISIBLE);
		holder.route_icon_rl.setBackgroundResource(R.drawable.route_detail_icon_bg);
		if (position == 0) {
			holder.viewGuideLineUp.setVisibility(View.INVISIBLE);
			holder.route_icon_rl.setBackground(null);
		}

		// With a single step, both checks match, so neither line shows.
		if (position == mRouteDetailItems.size() - 1) {
			holder.viewGuideLineDown.setVisibility(View.INVISIBLE);
			holder.route_icon_rl.setBackground(null);
		}
		
		
		RouteDescriptionItem mRouteDetailItem = 
				mRouteDetailItems.get(position);

		// The iconId is mapped to a small turn drawable; an unmapped iconId shows none, as in NavingView.
		Integer iconRes = AppConfig.turnSmallIconMap.get(mRouteDetailItem.iconId);
		holder.imageViewLeftIcon.setBackgroundResource(iconRes != null ? iconRes : 0);
		String distanceStr = "";
		// A zero or negative distance leaves only the title; otherwise a label plus the formatted
		// distance is appended.
		if(mRouteDetailItem.distance > 0) {
			distanceStr = mapActivity.getString(R.string.route_detail_item)+AppInfoUtil.getFormatDistance(mRouteDetailItem.distance);
		}
		String str = mRouteDetailItem.title;
		// The title must be non-null; the unknown-place label is shown as the my-location label
		// instead.
		if(str.contains("未知地点")) {
			str = str.replace("未知地点", "我的位置");
		}
		holder.textViewName.setText(str+distanceStr);
		return convertView;
	}
}
