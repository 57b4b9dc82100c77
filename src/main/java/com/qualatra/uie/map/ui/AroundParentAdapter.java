/*
 * Backs a list of AroundTypeBean categories. Each row shows the category keyword, cut to four
 * characters, and an icon taken from AppConfig's selected or unselected image arrays by row
 * position. The row at selectedPosition is also drawn highlighted. With a MapPresenter, the
 * adapter inflates the "_pre" layouts and makes rows tappable: a tap moves the highlight and gives
 * that category's PoiSearchBean list to the presenter's aroundSelectView. Without a presenter,
 * rows only display.
 */
package com.qualatra.uie.map.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.AroundTypeBean;
import com.qualatra.uie.tools.BitmapUtil;

import java.util.List;

public class AroundParentAdapter extends BaseAdapter {
	private List<AroundTypeBean> mItems;
	private LayoutInflater mLayoutInflater;
	private MapPresenter mapPresenter;
	private MapActivity mapActivtiy;
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedPosition or a tap changes it.
	 */
	private int selectedPosition = 0;

	public AroundParentAdapter(MapActivity mapActivtiy,MapPresenter mapPresenter,
			List<AroundTypeBean> mItems) {
		this.mLayoutInflater = null;
		this.mapPresenter = null;
		this.mapActivtiy = mapActivtiy;
		this.mapPresenter = mapPresenter;
		this.mItems = mItems;
		// The inflater is fixed here from the presenter's context when there is a presenter,
		// otherwise from the activity. getView makes the same presenter test to choose its layout.
		if(mapPresenter!=null){
			this.mLayoutInflater = LayoutInflater.from(mapPresenter.getContext());
		}
		else{
			this.mLayoutInflater = LayoutInflater.from(mapActivtiy);
		}
	}

	public MapPresenter getMapPresenter() {
		return mapPresenter;
	}
	
	/**
	 * Only stores the index. The caller must call notifyDataSetChanged for the highlight to move
	 * on screen.
	 */
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
	}

	/**
	 * Swapping the presenter later changes the layout choice and click handling for newly bound
	 * rows, but not the inflater created in the constructor.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	@Override
	public int getCount() {
		int result = 0;
		if (null != mItems) {
			result = mItems.size();
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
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
		// Stays null only when mItems is null, and getCount then reports 0 rows.
		View result = null;

		if (null != mItems) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as a tag, so the findViewById lookups
			// run only for freshly inflated rows.
			if (view == null) {
				holder = new ViewHolder();
				if(this.mapPresenter!=null){
					view = mLayoutInflater.inflate(R.layout.around_parent_item_pre,
							null);
				}
				else{
					view = mLayoutInflater.inflate(R.layout.around_parent_item,
							null);
				}
				holder.around_parent_iv = (ImageView) view
						.findViewById(R.id.around_parent_iv);
				holder.around_parent_tv = (TextView) view
						.findViewById(R.id.around_parent_tv);
				holder.around_parent_ll = (LinearLayout) view.findViewById(R.id.around_parent_ll);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String name = mItems.get(position).getKeyWord();
			// For example, a six-character keyword keeps its first four characters, while a null
			// or empty one is passed to setText unchanged.
			if (!TextUtils.isEmpty(name)&&name.length()>4) {
				name = name.substring(0, 4);
				
			}
			holder.around_parent_tv.setText(name);
			// Icons are indexed by row position, so row 2 uses aroundImageSelected[2] or
			// aroundImageUnselected[2]. Rows beyond an array's length get no new bitmap.
			if(selectedPosition==position){
				if(position<AppConfig.aroundImageSelected.length){
					holder.around_parent_iv.setImageBitmap(BitmapUtil.readBitMap(mapActivtiy, AppConfig.aroundImageSelected[position]));
				}
				holder.around_parent_tv.setTextColor(mapActivtiy.getResources().getColor(R.color.black));
				holder.around_parent_ll.setBackgroundResource(R.drawable.selected_bg);
			}else{
				if(position<AppConfig.aroundImageUnselected.length){
					holder.around_parent_iv.setImageBitmap(BitmapUtil.readBitMap(mapActivtiy, AppConfig.aroundImageUnselected[position]));
				}
				holder.around_parent_tv.setTextColor(mapActivtiy.getResources().getColor(R.color.around_txt));
				holder.around_parent_ll.setBackgroundResource(R.drawable.unselected_bg);
			}
			
			
			// The listener is attached on every bind, so the captured position always matches the
			// row currently shown.
			if(mapPresenter!=null){
				holder.around_parent_ll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Storing the tapped index and then calling notifyDataSetChanged redraws
						// every row: the previous row loses its highlight and the tapped one gains
						// it.
						selectedPosition = position;
						notifyDataSetChanged();
						if (mapPresenter.aroundSelectView != null) {
							mapPresenter.aroundSelectView
									.setSubAdapterItem(mItems
											.get(position)
											.getPoiSearchBeanList());
							mapPresenter.aroundSelectView
									.resetLayoutToHU(true);
						}
					}
				});
			}
			

			result = view;
		}

		return result;
	}

	private static class ViewHolder {
		ImageView around_parent_iv;
		TextView around_parent_tv;
		LinearLayout around_parent_ll;
	}

}
