/*
 * Lists PoiSearchBean entries by keyword. The list comes from the three-argument constructor or
 * from setmItems. With a MapPresenter, the adapter uses the "_pre" layouts, and tapping a row
 * starts a search: it shows a wait dialog, puts the row's offline rules and keyword into the
 * presenter's mixtureSearchController, records the source with viewChangeController, and then
 * calls onSubAroundItemToPoiSearch. Without a presenter, rows only display.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.PoiSearchBean;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.List;

public class AroundSubAdapter extends BaseAdapter {
	private List<PoiSearchBean> mItems;
	private LayoutInflater mLayoutInflater;
	private MapPresenter mapPresenter;
	private MapActivity mapActivtiy;

	/**
	 * Leaves mItems null, so the adapter reports zero rows until setmItems supplies a list.
	 */
	public AroundSubAdapter(MapActivity mapActivtiy,MapPresenter mapPresenter) {
		this.mLayoutInflater = null;
		this.mapPresenter = null;
		this.mapActivtiy = mapActivtiy;
		this.mapPresenter = mapPresenter;
		if (this.mapPresenter != null) {
			this.mLayoutInflater = LayoutInflater.from(mapPresenter
					.getContext());
		}else{
			this.mLayoutInflater = LayoutInflater.from(mapActivtiy);
		}
	}

	public AroundSubAdapter(MapActivity mapActivtiy,MapPresenter mapPresenter,
			List<PoiSearchBean> mItems) {
		this.mLayoutInflater = null;
		this.mapPresenter = null;
		this.mapActivtiy = mapActivtiy;
		this.mapPresenter = mapPresenter;
		this.mItems = mItems;
		if(mapPresenter!=null){
			this.mLayoutInflater = LayoutInflater.from(mapPresenter.getContext());
		}
		else{
			this.mLayoutInflater = LayoutInflater.from(mapActivtiy);
		}
	}

	public List<PoiSearchBean> getmItems() {
		return mItems;
	}

	/**
	 * Replacing the list does not notify observers. A notifyDataSetChanged call is needed for an
	 * attached list view to redraw.
	 */
	public void setmItems(List<PoiSearchBean> mItems) {
		this.mItems = mItems;
	}

	public MapPresenter getMapPresenter() {
		return mapPresenter;
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	@Override
	public int getCount() {
		int result = 0;
		if (null != mItems) {
			LogUtils.v("hg", "UIE COME AroundSubAdapter getCount mItems.size===" + mItems.size());
			result = mItems.size();
		}
		return result;
	}

	@Override
	public PoiSearchBean getItem(int position) {
		PoiSearchBean result = null;
		if (null != mItems) {
			result = mItems.get(position);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View result = null;

		// With no list, getCount is 0 and this method returns null.
		if (null != mItems) {
			ViewHolder holder;
			// The holder is created and tagged only for newly inflated rows. Recycled rows reuse
			// the one stored in their tag.
			if (view == null) {
				holder = new ViewHolder();
				if (this.mapPresenter != null) {
					view = mLayoutInflater.inflate(
							R.layout.around_sub_item_pre, null);
				} else {
					view = mLayoutInflater.inflate(R.layout.around_sub_item,
							null);
				}
				holder.around_sub_tv = (TextView) view
						.findViewById(R.id.around_sub_tv);
				holder.around_sub_item_ll = (LinearLayout) view
						.findViewById(R.id.around_sub_item_ll);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.around_sub_tv.setText(mItems.get(position).getKeyWord());
			// The click listener is set only when a presenter exists, and it is re-set on each
			// bind so the captured position follows the row.
			if (mapPresenter != null) {
				holder.around_sub_item_ll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The wait dialog is raised first, and the controller's classIDs, keyword
						// and mType are assigned before onSubAroundItemToPoiSearch is called, so
						// all of them are in place when that call runs.
						mapPresenter.progressSearchDialog(mapActivtiy.getResources().getString(R.string.search_wait));
						mapPresenter.mixtureSearchController.classIDs = mItems.get(position).getOfflineRules();
						mapPresenter.mixtureSearchController.keyword = mItems.get(position).getKeyWord();
						mapPresenter.mixtureSearchController.mType = 2;
						mapPresenter.viewChangeController.addRepeatGoSrchResultListFrom(4);
						mapPresenter.onSubAroundItemToPoiSearch();
					}
				});
			}

			result = view;
		}

		return result;
	}

	private static class ViewHolder {
		TextView around_sub_tv;
		LinearLayout around_sub_item_ll;
	}

}
