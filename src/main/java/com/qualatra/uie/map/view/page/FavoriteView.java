/*
 * Shows the saved-favorites list inside the given container, wired one of two ways depending on
 * whether a MapPresenter was supplied. Without one, it binds the plain view ids and lets the list
 * scroll freely; with one, it binds the "_pre" ids, adds page-up and page-down arrows, and routes
 * relayout and navigation through the presenter. initView must run first, because showView and
 * resetAdapter return early while the adapter and text views are still null. showView reloads
 * favorites from the activity's favoriteController, and back picks the next screen from the source
 * recorded in viewChangeController.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.dao.Favorite;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.PoiFavoriteAdapter;
import com.qualatra.uie.map.view.preseter.BaseListView;
import com.qualatra.uie.search.view.ScrollDisabledListView;

import java.util.List;

public class FavoriteView implements View.OnClickListener{
	
	private MapPresenter mapPresenter;
	private MapActivity mapActivity;
	private LinearLayout mainView;
	public TextView favoriteListNullTv;
	public PoiFavoriteAdapter poiFavoriteAdapter;
	private ScrollDisabledListView favoriteListLv;
	private LinearLayout returnFavoriteListLl;
	private TextView favoriteListTv;
	private TextView FavoriteListDeleteTv;
	private ImageView favoriteListLvDownIv;
	/**
	 * When true, showView shows the delete control and the manage title; otherwise it hides delete
	 * and shows the plain favorites title, so set it before calling showView.
	 */
	public boolean erasable = false;
	/**
	 * Makes initView run once; the constructor starts it at false.
	 */
	private boolean isInited = false;
	private ImageView favoriteListLvUpIv;
	
	public  final static int PAGE_LIST_MAX_COUNT = 5;//底部列表翻页时候每页的显示个数
	
	public FavoriteView(MapActivity mapActivity,MapPresenter mapPresenter,LinearLayout mainView) {
		super();
		this.mapPresenter = mapPresenter;
		this.mapActivity = mapActivity;
		this.mainView = mainView;
		setInited(false);
	}
	
	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}
	
	public void initView(){
		// A second run would build a new adapter and replace the one the list already shows, so
		// repeat calls and a missing container return here.
		if(mainView == null || isInited == true){
			return;
		}
		setInited(true);
		// No arrow buttons exist in this mode, so the up and down arrow fields stay null and the
		// adapter gets a null presenter.
		if(mapPresenter == null){
			FavoriteListDeleteTv = (TextView)mainView.findViewById(R.id.history_list_delete_tv);
			returnFavoriteListLl =  (LinearLayout)mainView.findViewById(R.id.return_history_list_ll);
			favoriteListTv = (TextView)mainView.findViewById(R.id.history_list_tv);
			favoriteListLv = (ScrollDisabledListView)mainView.findViewById(R.id.history_list_lv);
			favoriteListLv.setScrollable(true);
			favoriteListNullTv = (TextView)mainView.findViewById(R.id.history_list_no_fav_tv);
			poiFavoriteAdapter = new PoiFavoriteAdapter(mapActivity);
			poiFavoriteAdapter.setMapPresenter(null);
			favoriteListLv.setAdapter(poiFavoriteAdapter);
			
			returnFavoriteListLl.setOnClickListener(this);
			FavoriteListDeleteTv.setOnClickListener(this);
		}else{
			FavoriteListDeleteTv = (TextView)mainView.findViewById(R.id.history_list_delete_tv_pre);
			returnFavoriteListLl = (LinearLayout)mainView.findViewById(R.id.return_history_list_ll_pre);
			favoriteListTv = (TextView)mainView.findViewById(R.id.history_list_tv_pre);
			
			favoriteListLv = (ScrollDisabledListView)mainView.findViewById(R.id.history_list_lv_pre);
			//特定主机上不能滚动列表
			if (mapPresenter.isLexus()) {
				favoriteListLv.setScrollable(false);
			} else {
				favoriteListLv.setScrollable(true);
			}
			
			// With more than five favorites, keeps the arrows matched to the list edge: at the top
			// only down is enabled, at the bottom only up, and in between both. The arrow fields
			// are looked up below, so they must be set before the first scroll event.
			favoriteListLv.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {
				
				@Override
				public void onScrollTop() {
					if(poiFavoriteAdapter.getCount() > PAGE_LIST_MAX_COUNT){	
						favoriteListLvUpIv.setEnabled(false);
						favoriteListLvDownIv.setEnabled(true);
						resetLayoutToHU(false);
					}	
				}
				
				@Override
				public void onScrollIdle() {
					if(poiFavoriteAdapter.getCount() > PAGE_LIST_MAX_COUNT){	
						favoriteListLvUpIv.setEnabled(true);
						favoriteListLvDownIv.setEnabled(true);
						resetLayoutToHU(false);
					}
				}
				
				@Override
				public void onScrollBottom() {
					if(poiFavoriteAdapter.getCount() > PAGE_LIST_MAX_COUNT){
						favoriteListLvUpIv.setEnabled(true);
						favoriteListLvDownIv.setEnabled(false);
						resetLayoutToHU(false);
					}
					
				}
			});
			
			favoriteListNullTv = (TextView)mainView.findViewById(R.id.history_list_no_fav_tv_pre);
			favoriteListLvUpIv = (ImageView)mainView.findViewById(R.id.history_list_lv_up_iv);
			favoriteListLvDownIv = (ImageView)mainView.findViewById(R.id.history_list_lv_down_iv);
			poiFavoriteAdapter = new PoiFavoriteAdapter(mapActivity);
			poiFavoriteAdapter.setMapPresenter(mapPresenter);
			poiFavoriteAdapter.setFavoriteListLvDownUpIv(favoriteListLvDownIv, favoriteListLvUpIv);
			favoriteListLv.setAdapter(poiFavoriteAdapter);
			
			favoriteListLvUpIv.setOnClickListener(this);
			favoriteListLvDownIv.setOnClickListener(this);			
			returnFavoriteListLl.setOnClickListener(this);
			FavoriteListDeleteTv.setOnClickListener(this);
		}
	}

	//处于驾驶限制状态时关闭下方的工具条并返回
	public void setDriverRestriction(boolean isLock) {
		// Acts only with a presenter and an active lock: hides the presenter's function view if it
		// is showing, then leaves the page through back.
		if(mapPresenter == null || isLock != true) {
			return;
		}
		
		if(mapPresenter.functionView!=null && mapPresenter.functionView.isShow()){
			mapPresenter.functionView.hideView();
		}
		back();
	}
	
	public void resetLayoutToHU(boolean flag){
		if(mapPresenter == null){
			return;
		}
			
		mapPresenter.updateLayout(mainView,flag);
	}
	
	public void showView(){
		// Returns until initView has bound these views.
		if(FavoriteListDeleteTv == null || favoriteListTv == null ||poiFavoriteAdapter==null || favoriteListNullTv == null){
			return;
		}
		mainView.setVisibility(View.VISIBLE);
		
		if(erasable == true){
			FavoriteListDeleteTv.setVisibility(View.VISIBLE);
			favoriteListTv.setText(mapActivity.getResources().getString(R.string.favor_manage));
		}else{
			FavoriteListDeleteTv.setVisibility(View.GONE);
			favoriteListTv.setText(mapActivity.getResources().getString(R.string.myfavor));
		}
		
		poiFavoriteAdapter.setFavoriteList(mapActivity.favoriteController.read_favorite());
		poiFavoriteAdapter.notifyDataSetChanged();
		// read_favorite is called again here; only a null result counts as empty, showing the
		// empty text and disabling delete.
		if(mapActivity.favoriteController.read_favorite()!=null){
			favoriteListNullTv.setVisibility(View.GONE);
			favoriteListLv.setSelection(0);
			FavoriteListDeleteTv.setEnabled(true);
		}else{
			favoriteListNullTv.setVisibility(View.VISIBLE);
			FavoriteListDeleteTv.setEnabled(false);
		}
		
		
		// In presenter mode the list has just been reset to the top, so up is off, and down is on
		// only with more than five entries (for example 7 favorites). If driving restriction is
		// active, the page is left at once.
		if(mapPresenter != null) {
			favoriteListLvUpIv.setEnabled(false);
			if (poiFavoriteAdapter.getCount() <= 5) {
				favoriteListLvDownIv.setEnabled(false);
			} else {
				favoriteListLvDownIv.setEnabled(true);
			}
			resetLayoutToHU(true);
			setDriverRestriction(mapPresenter.isDriverRestriction());
		}
	}

	public void hideView(){
		mainView.setVisibility(View.GONE);
	}
	
	/**
	 * Asks the presenter's controller if there is one, otherwise the activity's, whether the
	 * recorded source matches sourID.
	 */
	private boolean isSameHistoryAndFavFrom(int sourID){
		boolean result = false;
		if(mapPresenter != null){
			result = mapPresenter.viewChangeController.isSameGoHistoryAndFavFrom(sourID);
		}else{
			result = mapActivity.viewChangeController.isSameGoHistoryAndFavFrom(sourID);
		}
		
		return result;
	}
	
	private void setSearchFrom(int viewSearchFrom){
		if(mapPresenter!=null){
			mapPresenter.viewChangeController.setGoSearchFrom(viewSearchFrom);
		}else{
			mapActivity.viewChangeController.setGoSearchFrom(viewSearchFrom);
		}
	}
	
	private void viewChange(int into){
		if(mapPresenter!=null){
			mapPresenter.viewChange(into);
		}else{
			mapActivity.viewChange(into);
		}
	}
	
	/**
	 * Checks sources 0, 2 and 1 in that order. The first two switch to view 20 and then record
	 * search source 2 or 3; source 1 switches to view 28 without recording a source. If none
	 * matches, nothing happens.
	 */
	public void back(){
		if(isSameHistoryAndFavFrom(0)){
			viewChange(20);
			setSearchFrom(2);
		}else if(isSameHistoryAndFavFrom(2)){
			viewChange(20);
			setSearchFrom(3);
		}else if(isSameHistoryAndFavFrom(1)){
			viewChange(28);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Ids from both layouts map to the same actions.
		switch (v.getId()) {
		case R.id.return_history_list_ll:
		case R.id.return_history_list_ll_pre:{
			hideView();
			back();
			break;
		}
		case R.id.history_list_delete_tv:
		case R.id.history_list_delete_tv_pre:{
			// The delete dialog opens only when the favorites read is non-null, using the
			// presenter's dialog if present, otherwise the activity's.
			if(mapActivity.favoriteController.read_favorite()!=null){
				if(mapPresenter != null){
					mapPresenter.showFavoriteDeleteDialog();
				}else{
					mapActivity.showFavoriteDeleteDialog();
				}
			}
			break;
			}
		//底部列表显示向上翻页
		case R.id.history_list_lv_up_iv: {
			// Moves the top row back one page, clamped at 0: first visible 7 gives 2 and up stays
			// enabled, while first visible 3 gives 0 and up is disabled. Down is always
			// re-enabled.
			int pos = Math.max(favoriteListLv.getFirstVisiblePosition() - PAGE_LIST_MAX_COUNT, 0);
			favoriteListLv.smoothScrollToPositionFromTop(pos, 0);
			favoriteListLvDownIv.setEnabled(true);
			favoriteListLvUpIv.setEnabled(pos == 0 ? false : true);
			break;
		}
		//底部列表显示向下翻页
		case R.id.history_list_lv_down_iv: {
			// The last visible row becomes the new top. If less than a full page follows it, the
			// list jumps with setSelection and relayouts; otherwise it scrolls smoothly. With 12
			// entries, last visible 4 gives 4+5=9, which is not above 12, so it scrolls, and down
			// stays on since 4<7. Last visible 9 gives 14>12, so it jumps, and down turns off
			// since 9≥7.
			int pos = favoriteListLv.getLastVisiblePosition();
			if(pos + PAGE_LIST_MAX_COUNT > poiFavoriteAdapter.getCount()) {
				favoriteListLv.setSelection(pos);
				favoriteListLvUpIv.setEnabled(true);
				favoriteListLvDownIv.setEnabled(pos < poiFavoriteAdapter.getCount() - PAGE_LIST_MAX_COUNT ? true : false);
				resetLayoutToHU(true);
			} else {
				favoriteListLv.smoothScrollToPositionFromTop(pos, 0);
				favoriteListLvUpIv.setEnabled(true);
				favoriteListLvDownIv.setEnabled(pos < poiFavoriteAdapter.getCount() - PAGE_LIST_MAX_COUNT ? true : false);
			}
			break;
		}
		default:
			break;
		}
	}
	
	public void setErasable(boolean erasable) {
		this.erasable = erasable;
	}
	
	public boolean isErasable(){
		return this.erasable;
	}
	
	/**
	 * Replaces the adapter data with array, but the empty-text visibility comes from a fresh
	 * read_favorite rather than from array. In presenter mode the layout is refreshed too.
	 */
	public void resetAdapter(List<Favorite> array){
		if(poiFavoriteAdapter==null||favoriteListNullTv==null){
			return;
		}
		poiFavoriteAdapter.setFavoriteList(array);
		poiFavoriteAdapter.notifyDataSetChanged();
		
		if(mapActivity.favoriteController.read_favorite()!=null){
			favoriteListNullTv.setVisibility(View.GONE);
		}else{
			favoriteListNullTv.setVisibility(View.VISIBLE);
		}
		
		if(mapPresenter != null){
			resetLayoutToHU(true);
		}
	}
}
