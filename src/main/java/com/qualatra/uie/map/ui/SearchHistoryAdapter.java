/*
 * Backs a list of saved search keywords plus one extra footer row that deletes the whole history.
 * Rows appear only after setKeywordList supplies a non-null list. Each data change is pushed to
 * the presenter's search view, which shows or hides the history panel and updates its placeholder.
 * Row and footer layouts come in two variants, and the _pre ones are used when a MapPresenter is
 * present. The enable flag greys out every row, blocks row clicks and, with the two-argument
 * constructor, blocks the footer click too. Tapping a keyword hands it to the presenter's mixture
 * search controller.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.dao.Keyword;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter{
	
	/**
	 * Inflated once per adapter and returned as the row at position keywordList.size(), instead of
	 * a recycled row view.
	 */
	private LinearLayout search_history_list_footer_view;
	private List<Keyword> keywordList;
	private MapPresenter mapPresenter;
	/**
	 * When false, rows and footer are drawn at 0.3 alpha with the search_txt_enable color, and
	 * clicks guarded by this flag do nothing.
	 */
	private boolean enable = true;
	private MapActivity mapActivity;

	/**
	 * The footer click set up here deletes all stored keywords without checking enable.
	 */
	public SearchHistoryAdapter(MapActivity mapActivity){
		this.mapActivity = mapActivity;
		if(mapPresenter != null)
			search_history_list_footer_view = (LinearLayout) LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.search_history_list_footer_pre, null);
		else
			search_history_list_footer_view = (LinearLayout) LayoutInflater.from(mapActivity).inflate(R.layout.search_history_list_footer, null);
		
		search_history_list_footer_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapActivity.favoriteController.delete_all_keyword();
				// Nulling the list rather than emptying it makes getCount return 0, which drops
				// the footer too, and makes notifyDataSetChanged hide the history panel.
				keywordList = null;
				if(mapPresenter != null &&mapPresenter.searchMainView != null)
					mapPresenter.searchMainView.clearAllHistory();
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The presenter is stored before inflation, so the footer uses the _pre layout when it is
	 * non-null.
	 */
	public SearchHistoryAdapter(MapActivity mapActivity,final MapPresenter mapPresenter){
		this.mapActivity = mapActivity;
		
		this.mapPresenter = mapPresenter;
			if(mapPresenter != null)
				search_history_list_footer_view = (LinearLayout) LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.search_history_list_footer_pre, null);
			else
				search_history_list_footer_view = (LinearLayout)LayoutInflater.from(mapActivity).inflate(R.layout.search_history_list_footer, null);
		// Unlike the one-argument constructor, this footer click does nothing while the adapter is
		// disabled.
		search_history_list_footer_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(enable){
					mapActivity.favoriteController.delete_all_keyword();
					keywordList = null;
					if(mapPresenter != null &&mapPresenter.searchMainView != null)
						mapPresenter.searchMainView.clearAllHistory();
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * A presenter set later affects row inflation and row click handling from then on, but the
	 * footer already inflated keeps its layout.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}
	
	/**
	 * Redraws at once so rows already shown pick up the new color and alpha.
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The search view is synced only when both presenter and view exist: history is visible
		// while keywordList is non-null, and then the placeholder and layout are refreshed.
		if(mapPresenter != null && mapPresenter.searchMainView != null) {
			if(keywordList == null)
				mapPresenter.searchMainView.setSrchHistoryVisible(false);
			else {
				mapPresenter.searchMainView.setSrchHistoryVisible(true);
			}
			mapPresenter.searchMainView.updateHistoryPlaceholdViewByListSize();
			mapPresenter.searchMainView.updateExistLayoutToHU();
		}
	}
	
	public List<Keyword> getKeywordList() {
		return keywordList;
	}

	public void setKeywordList(List<Keyword> keywordList) {
		// A null argument is ignored, so the list is only cleared through the footer click.
		if(keywordList != null){
			this.keywordList = keywordList;
		}
	}

	@Override
	public int getCount() {
		// One extra row for the footer. Three keywords give a count of 4 with the footer at
		// position 3, and a null list gives 0 with no footer.
		return keywordList == null ? 0 : keywordList.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Valid only for keyword positions; position keywordList.size() is the footer and has no
		// item.
		return keywordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Scratch field reused by every getView call; it holds only the holder of the view currently
	 * being bound.
	 */
	private Holder holder;

	private class Holder{
		public LinearLayout search_history_list_item_ll;
		public TextView textView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The footer's color and alpha are reapplied on every bind so they follow the current
		// enable state.
		if(keywordList != null && position == keywordList.size()){
			// footer
			TextView footerTV = (TextView)search_history_list_footer_view.findViewById(R.id.search_history_list_footer_tv);
			if(enable){
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				footerTV.setAlpha(1.0f);
			}else{
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				footerTV.setAlpha(0.3f);
			}
			return search_history_list_footer_view;
		}
		if(convertView == null){
			if(mapPresenter != null)
				convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.search_history_list_item_pre, null);
			else
				convertView = LayoutInflater.from(mapActivity).inflate(R.layout.search_history_list_item, null);
			holder = new Holder();
			holder.search_history_list_item_ll = (LinearLayout)convertView.findViewById(R.id.search_history_list_item_ll);
			holder.textView = (TextView)convertView.findViewById(R.id.search_history_list_item_tv);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		// A recycled view that carries no Holder tag is replaced by a freshly inflated row.
		if(holder == null){
			if(mapPresenter != null)
				convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.search_history_list_item_pre, null);
			else
				convertView = LayoutInflater.from(mapActivity).inflate(R.layout.search_history_list_item, null);
			holder = new Holder();
			holder.search_history_list_item_ll = (LinearLayout)convertView.findViewById(R.id.search_history_list_item_ll);
			holder.textView = (TextView)convertView.findViewById(R.id.search_history_list_item_tv);
		}
		holder.textView.setText(keywordList.get(position).getKeyword());
		// Colors are set on every bind because a recycled view may still show the previous enable
		// state.
		if(enable){
			holder.textView.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
			holder.search_history_list_item_ll.setAlpha(1.0f);
		}else{
			holder.textView.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
			holder.search_history_list_item_ll.setAlpha(0.3f);
		}
		if(mapPresenter != null){
			
			// The listener checks enable at click time, so disabling the adapter also stops
			// searches from rows already on screen; the bound position is captured for the keyword
			// lookup.
			holder.search_history_list_item_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(enable){
						mapPresenter.progressSearchDialog(mapPresenter.getResources().getString(R.string.search_wait));
						mapPresenter.mixtureSearchController.mType = 1;
						mapPresenter.mixtureSearchController.keyword = keywordList.get(position).getKeyword();
						mapPresenter.mixtureSearchController.poiSearch(true);
					}
				}
			});
		}
		
		return convertView;
	}

	
}
