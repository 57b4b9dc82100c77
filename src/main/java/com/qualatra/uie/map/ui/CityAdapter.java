/*
 * Feeds an expandable list whose groups are WmrObject keys and whose children are WmrObject lists.
 * The data sits in two parallel lists: wmrMapList holds, per group, a map from the group object to
 * its children, and provinceList holds the group object at the same index. Tapping a child calls
 * viewChange(8) and forwards the indices to citySelectView.doCitySelect. Tapping a group name
 * either resets the search city directly, when cityController.isZhixia accepts its name, or
 * toggles expansion; tapping city_group_v always toggles. Each action goes through the
 * MapPresenter when one is set, otherwise through the MapActivity.
 */
package com.qualatra.uie.map.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellaza.mapdal.WmrObject;
import com.qualatra.uie.R;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CityAdapter extends BaseExpandableListAdapter {
	/**
	 * Index i of both lists must describe the same group. Children are found by using
	 * provinceList.get(i) as the key into wmrMapList.get(i), while getGroupCount counts only
	 * wmrMapList.
	 */
	private List<Map<WmrObject, List<WmrObject>>> wmrMapList;
	private List<WmrObject> provinceList;
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	private ImageView listLvDownIv = null;
	private ImageView listLvUpIv = null;

	public CityAdapter(MapActivity mapActivity,
			List<Map<WmrObject, List<WmrObject>>> wmrMapList,
			List<WmrObject> provinceList) {
		this.mapActivity = mapActivity;
		this.wmrMapList = wmrMapList;
		this.provinceList = provinceList;
	}
	
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter;
	}
	
	/**
	 * Only stores the two image views. Nothing in this adapter reads them.
	 */
	public void setListLvDownUpIv(ImageView listLvDownIv, ImageView listLvUpIv){
		this.listLvDownIv = listLvDownIv;
		this.listLvUpIv = listLvUpIv;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
		return wmrMap.get(provinceList.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String info = "";
		Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
		List<WmrObject> cityList = wmrMap.get(provinceList.get(groupPosition));

		// A null chsName leaves info at its initial empty value, so the row shows no text.
		if (cityList.get(childPosition).chsName != null)
			info = cityList.get(childPosition).chsName;
		
		// Child rows use no ViewHolder. The text view is looked up on every bind, and the layout
		// is picked by whether a presenter is set.
		if(convertView == null) {
	    	if(mapPresenter==null){
	    		LayoutInflater inflater = (LayoutInflater) mapActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  	    	convertView = inflater.inflate(R.layout.city_list_child_layout, null);
	    	}
	    	else{
	    		Context context = mapPresenter.getContext();
	    		LayoutInflater inflater = LayoutInflater.from(context);
	    		LogUtils.v("hg", "UIE COME mapPresenter getChildView LayoutInflater inflater=="+ inflater);
		    	convertView = inflater.inflate(R.layout.city_list_child_layout_pre, null);
	    	}
	   }
	   TextView tv = (TextView)convertView.findViewById(R.id.city_child_tv);
	   tv.setText(info); 
	   // The listener is replaced on each bind, so a recycled row reports its current group and
	   // child indices.
	   tv.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doCitySelect(groupPosition, childPosition);
		}
	});
			
		return convertView;
	}
	
	/**
	 * When a presenter is set it is used, otherwise the activity. In both cases viewChange(8) runs
	 * before citySelectView.doCitySelect, and the forward is skipped if that view is null.
	 */
	private void doCitySelect(int groupPosition, int childPosition){
		if(mapPresenter!=null){
			mapPresenter.viewChange(8);
			if(this.mapPresenter.citySelectView!=null){
				mapPresenter.citySelectView.doCitySelect(groupPosition, childPosition);
			}
		}else{
			mapActivity.viewChange(8);
			if(this.mapActivity.citySelectView!=null){
				this.mapActivity.citySelectView.doCitySelect(groupPosition, childPosition);
			}
		}
		
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
		
		LogUtils.v("hg", "UIE COME getChildrenCount wmrMap.get(key)== " + String.valueOf(wmrMap.get(provinceList.get(groupPosition))));
		return wmrMap.get(provinceList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		WmrObject wmrObject = provinceList.get(groupPosition);
		Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
		return wmrMap;
	}

	@Override
	public int getGroupCount() {
		return wmrMapList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (mapPresenter == null) {
				LayoutInflater inflater = (LayoutInflater) mapActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LogUtils.v("hg", "UIE COME mapActivity getGroupView LayoutInflater inflater=="+ inflater);
				convertView = inflater.inflate(
						R.layout.city_list_group_layout, null);
			} else {
				Context context = mapPresenter.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				LogUtils.v("hg", "UIE COME mapPresenter getGroupView LayoutInflater inflater=="+ inflater);
				convertView = inflater.inflate(
						R.layout.city_list_group_layout_pre, null);
			}
			viewHolder.city_group_tv = (TextView) convertView
					.findViewById(R.id.city_group_tv);
			viewHolder.city_group_iv = (ImageView) convertView
					.findViewById(R.id.city_group_iv);
			viewHolder.city_group_v = convertView.findViewById(R.id.city_group_v);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
		// The loop keeps the key of the last entry it visits. With one entry per map, as
		// getChild's single lookup suggests, that is the map's only key. The displayed name
		// therefore comes from the map itself, not from provinceList.
		Object key = null;
		for (Iterator<Map.Entry<WmrObject, List<WmrObject>>> iter = wmrMap
				.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<WmrObject, List<WmrObject>> entry = iter.next();
			key = entry.getKey();
		}
		
		// Each map needs at least one entry. Otherwise key stays null and reading chsName fails.
		final WmrObject province = (WmrObject) key;
		

		viewHolder.city_group_tv.setText(province.chsName);
		viewHolder.city_group_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The key is looked up again at tap time rather than reused from bind time, so it
				// reflects wmrMapList's contents when the tap happens.
				Map<WmrObject, List<WmrObject>> wmrMap = wmrMapList.get(groupPosition);
				Object key = null;
				for (Iterator<Map.Entry<WmrObject, List<WmrObject>>> iter = wmrMap
						.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<WmrObject, List<WmrObject>> entry = iter.next();
					key = entry.getKey();
				}
				
				final WmrObject province = (WmrObject) key;
				
				LogUtils.v("hg", "UIE COME initCityView isZhixia  333333");
				// Groups accepted by isZhixia select a city straight from the group row, using the
				// group's name, id and pos, instead of expanding.
				if(mapActivity.cityController.isZhixia(province.chsName)){
					if (mapPresenter == null) {
						mapActivity.viewChange(8);
						mapActivity.cityController.resetSearchCity(
								province.chsName, province.getId(),
								province.pos, mapActivity.mMapView, false);
					} else {
						mapPresenter.viewChange(8);
						// The presenter branch still calls the activity's cityController but
						// passes the presenter's mMapView.
						mapActivity.cityController.resetSearchCity(
								province.chsName, province.getId(),
								province.pos, mapPresenter.mMapView, false);
					}
				}
				else{
					if (mapPresenter == null) {
						if(mapActivity.citySelectView!=null){
							mapActivity.citySelectView.setGroupCollapseOrExpand(isExpanded, groupPosition);
						}
					}
					else{
						if(mapPresenter.citySelectView!=null){
							mapPresenter.citySelectView.setGroupCollapseOrExpand(isExpanded, groupPosition);
						}
					}
				}
			}
		});
		
		// The arrow image follows the expansion state given for this bind. The same isExpanded
		// value is captured by both listeners and passed to setGroupCollapseOrExpand.
		if(isExpanded){
			viewHolder.city_group_iv.setBackgroundResource(R.drawable.icon_poi_triangle_sl);
		}else{
			viewHolder.city_group_iv.setBackgroundResource(R.drawable.icon_poi_triangle_nor);
		}
		viewHolder.city_group_v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mapPresenter == null) {
					if(mapActivity.citySelectView!=null){
						mapActivity.citySelectView.setGroupCollapseOrExpand(isExpanded, groupPosition);
					}
				}
				else{
					if(mapPresenter.citySelectView!=null){
						mapPresenter.citySelectView.setGroupCollapseOrExpand(isExpanded, groupPosition);
					}
				}
			}
		});
		
		// The arrow is hidden for groups that isZhixia accepts, because tapping their name selects
		// the city rather than expanding the group.
		if (mapActivity.cityController.isZhixia(province.chsName)) {
			viewHolder.city_group_iv.setVisibility(View.INVISIBLE);
		}
		else{
			viewHolder.city_group_iv.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(mapPresenter!=null&&mapPresenter.citySelectView!=null){
			mapPresenter.citySelectView.resetLayoutToHU(false);
		}
	}

	/**
	 * Used only for group rows, holding the name text, the arrow image and the separate toggle
	 * area.
	 */
	private static class ViewHolder {
		TextView city_group_tv;
		ImageView city_group_iv;
		View city_group_v;
	}

}
