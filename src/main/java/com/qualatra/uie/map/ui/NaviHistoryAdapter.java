/*
 * Backs the navigation history list with one row per stored entry, showing its name and its
 * address when there is one. Rows use the presenter-context layout when a presenter is set, and
 * the activity layout otherwise. Only with a presenter does a row click turn the entry into a
 * PoiFavorite destination. That click clears earlier route points, sets the end on the navigation
 * controller, labels the route and records the navigation origin as 1.
 */
package com.qualatra.uie.map.ui;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.dao.History;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;

import java.util.List;

/**
 * 导航历史adapter
 *
 */
public class NaviHistoryAdapter extends BaseAdapter {
	private Holder holder;
	/**
	 * Null counts as empty in getCount.
	 */
	private List<History> historyList = null;
	private MapActivity mapActivity;
	private MapPresenter mapPresenter = null;

	public NaviHistoryAdapter(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	/**
	 * Keeps the caller's list itself, not a copy, and does not refresh, so notifyDataSetChanged
	 * must follow.
	 */
	public void setHistoryList(List<History> historyList) {
		if (null != historyList) {
			this.historyList = historyList;
		} else {
			this.historyList = null;
		}
	}

	public List<History> getHistoryList() {
		return historyList;
	}

	@Override
	public int getCount() {
		return null == historyList ? 0 : historyList.size();
	}

	@Override
	public Object getItem(int positon) {
		return historyList.get(positon);
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (null != mapPresenter) {
				convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.navi_history_item_pre, null);
			} else {
				convertView = LayoutInflater.from(mapActivity).inflate(R.layout.navi_history_item, null);
			}
			holder = new Holder();
			holder.textViewName = (TextView) convertView.findViewById(R.id.navi_history_item_name_tv);
			holder.textViewAddress = (TextView) convertView.findViewById(R.id.navi_history_item_address_tv);
			holder.navi_history_item_ll = (LinearLayout) convertView.findViewById(R.id.navi_history_item_ll);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.textViewName.setText(historyList.get(position).getName());
		// Visibility is set in both branches because a recycled row may still carry the previous
		// entry's state.
		if (AppInfoUtil.isEmpty(historyList.get(position).getAddress())) {
			holder.textViewAddress.setVisibility(View.GONE);
		} else {
			holder.textViewAddress.setVisibility(View.VISIBLE);
			holder.textViewAddress.setText(historyList.get(position).getAddress());
		}

		// The listener is rebound on every bind to capture the position; it reads historyList when
		// clicked, so it uses whatever list is current at that index.
		if (null != mapPresenter) {
			holder.navi_history_item_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapPresenter.naviRouteView.clearPastPoint();
					PoiFavorite poiFavorite = new PoiFavorite();
					poiFavorite.address = historyList.get(position).getAddress();
					poiFavorite.name = historyList.get(position).getName();
					// One Point built from the stored X and Y serves as both the position and the
					// display position.
					Point p = new Point(historyList.get(position).getPosX(), historyList.get(position).getPosY());
					poiFavorite.pos = p;
					poiFavorite.displayPos = p;
					mapActivity.naviController.setEnd(poiFavorite);
					mapPresenter.naviRouteView.setRouteText(1, poiFavorite.name);
					mapPresenter.viewChangeController.setGoNaviFrom(1);
				}
			});
		}
		return convertView;
	}

	private class Holder {
		TextView textViewName;
		TextView textViewAddress;
		LinearLayout navi_history_item_ll;
	}
}
