/*
 * Binds a list of Favorite records to list rows. Each row shows a numbered name and an optional
 * address, keeps the distance hidden, and shows a delete icon while the owning favorite view is
 * erasable. When mapPresenter is set, rows use the presenter's context, the "_pre" layouts and the
 * presenter's views; otherwise they use the activity's. Tapping a row in erasable mode deletes
 * that favorite and reloads the list. Otherwise the tap turns the Favorite into a PoiFavorite and,
 * depending on where the view was opened from, routes to it or stores it as home or company.
 */
package com.qualatra.uie.map.ui;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.dao.Favorite;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class PoiFavoriteAdapter extends BaseAdapter{
	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class Holder {
		public LinearLayout favorite_item_ll;
		public TextView	textViewName;
		public TextView textViewAddress;
		public TextView textViewDestance;
		public ImageView imageViewDelete;
	}
	
	/**
	 * Non-null selects presenter layouts, context and views; null falls back to the activity's.
	 */
	private MapPresenter mapPresenter=null;
	private MapActivity mapActivity;
	private List<Favorite> favoriteList = new ArrayList<Favorite>();
	
	/**
	 * Optional scroll arrows; notifyDataSetChanged disables both when five or fewer favorites are
	 * listed.
	 */
	private ImageView favoriteListLvDownIv=null;
	private ImageView favoriteListLvUpIv=null;
	public void setFavoriteListLvDownUpIv(ImageView favoriteListLvDownIv,ImageView favoriteListLvUpIv){
		this.favoriteListLvDownIv=favoriteListLvDownIv;
		this.favoriteListLvUpIv=favoriteListLvUpIv;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
	/**
	 * Points at the holder of the row most recently bound in getView; it is meaningful only during
	 * that call.
	 */
	private Holder holder;
	public PoiFavoriteAdapter(MapActivity mapActivity) {
		this.mapActivity=mapActivity;
	}
	
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter=mapPresenter;
	}

	public List<Favorite> getFavoriteList() {
		return favoriteList;
	}

	/**
	 * A null argument is ignored, so the previous list stays; otherwise the given list object
	 * itself is stored, not copied.
	 */
	public void setFavoriteList(List<Favorite> favoriteList) {
		if(favoriteList!=null){
			this.favoriteList = favoriteList;
		}
	}

	@Override
	public int getCount() {
		return favoriteList == null ? 0 : favoriteList.size();
	}

	@Override
	public Object getItem(int position) {
		return favoriteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The layout is chosen each time a new row is created, so setMapPresenter must run before
		// the first rows are built for the presenter layout to be used.
		if (convertView == null) {
			if(mapPresenter!=null){
				convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.favorite_item_pre, null);
			}else{
				convertView = LayoutInflater.from(mapActivity).inflate(R.layout.favorite_item, null);
			}
			holder = new Holder();
			holder.favorite_item_ll = ( LinearLayout) convertView.findViewById(R.id.favorite_item_ll);
			holder.textViewName = (TextView) convertView.findViewById(R.id.favorite_item_name_tv);
			holder.textViewAddress = (TextView) convertView.findViewById(R.id.favorite_item_address_tv);
			holder.textViewDestance = (TextView) convertView.findViewById(R.id.favorite_item_distance_tv);
			holder.imageViewDelete = (ImageView) convertView.findViewById(R.id.favorite_item_delete_iv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Numbering is 1-based: position 0 with name "Gym" shows "1.Gym".
		holder.textViewName.setText(position+1+"."+favoriteList.get(position).getName());
		
		// An empty address hides the view entirely, so the row takes no space for it.
		boolean isEmpty=AppInfoUtil.isEmpty(favoriteList.get(position).getAddress());
		if(isEmpty){
			holder.textViewAddress.setVisibility(View.GONE);
		}else{
			holder.textViewAddress.setVisibility(View.VISIBLE);
			holder.textViewAddress.setText(favoriteList.get(position).getAddress());
		}
		holder.textViewAddress.setText(favoriteList.get(position).getAddress());
		holder.textViewDestance.setVisibility(View.GONE);
		if (isErasable()) {
			holder.imageViewDelete.setVisibility(View.VISIBLE);
		} else {
			holder.imageViewDelete.setVisibility(View.GONE);
		}
		// The listener is replaced on every bind and captures this position; isErasable is checked
		// at click time, not at bind time.
		holder.favorite_item_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 如果可以删除收藏夹信息
				if(isErasable()){
					setDeleteItemClick(position);
				}else{// 如果不可以删除收藏夹信息	
					
					setSelectFavoriteClick(position);
				}
			}
		});
		return convertView;
	}
	//点击删除图片
	private void setDeleteItemClick(int position) {
		// 通过Favorite对象中的getName获取收藏夹中所保持的名称
		mapActivity.favoriteController.delete(favoriteList.get(position).getName()
				+ favoriteList.get(position).getPosX()
				+ favoriteList.get(position).getPosY());
		
		// The entry is deleted by a key of name followed by posX and posY, e.g. "Gym", 120, 45
		// gives "Gym12045"; the list is then reread so this adapter's own list matches before the
		// owning view is reset with it.
		favoriteList = mapActivity.favoriteController.read_favorite();
		// 从新set进去刷新当前界面的显示
		if(mapPresenter!=null){
			// Only the presenter path also calls resetLayoutToHU(false).
			mapPresenter.favoriteView.resetAdapter(favoriteList);
			mapPresenter.favoriteView.resetLayoutToHU(false);
		}else{
			mapActivity.favoriteView.resetAdapter(favoriteList);
		}
	}
	// 点击收藏夹Item
	private void setSelectFavoriteClick(int position) {
		
		// Both the stored position and the display position are copied into the PoiFavorite.
		PoiFavorite poiFavorite = new PoiFavorite();
		Favorite favorite = favoriteList.get(position);
		poiFavorite.name = favorite.getName();
		poiFavorite.address = favorite.getAddress();
		poiFavorite.pos =  new Point(favorite.getPosX(), favorite.getPosY());
		poiFavorite.displayPos = new Point(favorite.getDisplayPosX(), favorite.getDisplayPosY());
		
		if (mapPresenter != null) {
			
			// Origin 0 switches to view 16 and routes to the favorite; origin 2 stores it as home
			// when setQuickType is 0, company otherwise. Any other origin does nothing on this
			// path.
			if (mapPresenter.viewChangeController.isSameGoHistoryAndFavFrom(0)) {
				mapPresenter.viewChange(16);
				mapActivity.naviController.resetRouteInfoByHome(poiFavorite,mapPresenter.naviRouteView);
				
			} else if (mapPresenter.viewChangeController.isSameGoHistoryAndFavFrom(2)) {
				
				if (mapActivity.setQuickType == 0) {
					mapActivity.favoriteController.insertHome(poiFavorite);
					
				}
				else{
					mapActivity.favoriteController.insertCompany(poiFavorite);
					
				}
				
				mapPresenter.viewChange(16);
			}
		}  else {
			// Unlike the presenter path, viewChange(16) here runs for every origin after the
			// origin-specific step.
			if (mapActivity.viewChangeController.isSameGoHistoryAndFavFrom(0)) {
				mapActivity.naviController.resetRouteInfoByHome(poiFavorite,mapActivity.naviRouteView);
			} else if (mapActivity.viewChangeController.isSameGoHistoryAndFavFrom(2)) {
				
				if (mapActivity.setQuickType == 0) {
					mapActivity.favoriteController.insertHome(poiFavorite);
				} else {
					mapActivity.favoriteController.insertCompany(poiFavorite);
				}
			}
			mapActivity.viewChange(16);
		}
	}
	//是否可以删除
	private boolean isErasable() {
		// Erasable mode is read from whichever favoriteView belongs to the current mode.
		return mapPresenter!=null?mapPresenter.favoriteView.isErasable():mapActivity.favoriteView.isErasable();
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The arrows are only ever disabled here, never re-enabled; only the down arrow is
		// null-checked.
		if(favoriteListLvDownIv!=null&&getCount()<=5){
			favoriteListLvDownIv.setEnabled(false);
			favoriteListLvUpIv.setEnabled(false);
		}
	}
}
