/*
 * Backs a list of saved music search keywords that ends with one extra footer row for clearing the
 * whole history. getCount adds one to the keyword count, so getView returns the single shared
 * footer view at index size and keyword rows everywhere else. Keyword rows use the
 * presenter-context layout when a presenter is set, and the activity layout otherwise. The enable
 * flag greys out rows and footer at alpha 0.3 and also gates their click handlers. setKeywordList
 * only stores the list, so a notifyDataSetChanged call must follow for the list and the
 * presenter's history section to update.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.dao.Musickeyword;

import java.util.List;

/**
 * 音乐搜索历史adapter
 *
 */
public class MusicSearchHistoryAdapter extends BaseAdapter {
	/**
	 * Inflated once in the constructor and returned for every footer position, so getView
	 * reapplies its text colour and alpha each time.
	 */
	private View music_search_history_list_footer_view;
	/**
	 * Null means there is no history: getCount returns 0 and notifyDataSetChanged hides the
	 * history section.
	 */
	private List<Musickeyword> keywordList;
	/**
	 * Holder of the row most recently bound in getView; each call reassigns it.
	 */
	private Holder holder;
	private MapActivity mapActivity;
	/**
	 * When false, rows and footer are drawn greyed out and their clicks do nothing.
	 */
	private boolean enable = true;
	private MapPresenter mapPresenter;

	/**
	 * The mapPresenter field is still null during construction, so this constructor always
	 * inflates the search_history_list_footer layout from the activity.
	 */
	public MusicSearchHistoryAdapter(final MapActivity mapActivity) {
		this.mapActivity = mapActivity;
		if (null != mapPresenter) {
			this.music_search_history_list_footer_view = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_search_history_list_footer_pre, null);
		} else {
			this.music_search_history_list_footer_view = LayoutInflater.from(mapActivity).inflate(R.layout.search_history_list_footer, null);
		}
		this.music_search_history_list_footer_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer click is ignored while the adapter is disabled, as in the two-argument
				// constructor.
				if (enable) {
					// Deletes the stored keywords before the list is nulled, so the refresh below
					// hides the history section.
					mapActivity.favoriteController.delete_all_musickeyword();
					keywordList = null;
					// The presenter and its view are checked for null because the clear can run
					// before any presenter has been set.
					if (null != mapPresenter && null != mapPresenter.musicSearchView) {
						mapPresenter.musicSearchView.clearAllHistory();
					}
					notifyDataSetChanged();
				}
			}
		});
	}

	public MusicSearchHistoryAdapter(final MapActivity mapActivity, final MapPresenter mapPresenter) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		if (null != mapPresenter) {
			// Because the presenter is known up front, the presenter-context footer layout is
			// chosen whenever it is non-null.
			this.music_search_history_list_footer_view = (RelativeLayout) LayoutInflater.from(mapPresenter.getContext())
					.inflate(R.layout.music_search_history_list_footer_pre, null);

		} else {
			this.music_search_history_list_footer_view = (RelativeLayout) LayoutInflater.from(mapActivity)
					.inflate(R.layout.search_history_list_footer, null);
		}
		this.music_search_history_list_footer_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!enable) {
					return;
				}
				mapActivity.favoriteController.delete_all_musickeyword();
				keywordList = null;
				if (null != mapPresenter && null != mapPresenter.musicSearchView) {
					mapPresenter.musicSearchView.clearAllHistory();
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Affects later refreshes and row inflation; the footer view that was already inflated is
	 * kept.
	 */
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	// 设置Item可点击性
	public void setEnable(boolean enable) {
		this.enable = enable;
		// The refresh makes getView reapply the enabled or greyed colours.
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Without a presenter, only the base refresh happens.
		if (null != mapPresenter) {
			// Visibility depends only on null: an empty but non-null list keeps the section
			// visible and still shows the footer row.
			if (null == keywordList) {
				mapPresenter.musicSearchView.setMusicSearchHistoryVisibility(View.GONE);
			} else {
				mapPresenter.musicSearchView.setMusicSearchHistoryVisibility(View.VISIBLE);
			}
			mapPresenter.musicSearchView.updateMusicSrchHistoryPlaceholdViewByListSize();
			mapPresenter.musicSearchView.resetLayoutToHU(false);
		}
	};

	public List<Musickeyword> getKeywordList() {
		return keywordList;
	}

	public void setKeywordList(List<Musickeyword> keywordList) {
		this.keywordList = keywordList;
	}

	@Override
	public int getCount() {
		// Example: 3 keywords give 4 rows, with positions 0 to 2 for keywords and position 3 for
		// the footer.
		return null == keywordList ? 0 : keywordList.size() + 1;
	}

	@Override
	public Object getItem(int positon) {
		return keywordList.get(positon);
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A position equal to the list size is the footer row that getCount adds.
		if (null != keywordList && position == keywordList.size()) {
			TextView footerTV = (TextView) music_search_history_list_footer_view.findViewById(R.id.search_history_list_footer_tv);
			if (enable) {
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				footerTV.setAlpha(1.0f);
			} else {
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				footerTV.setAlpha(0.3f);
			}
			return music_search_history_list_footer_view;
		} else {
			if (convertView == null) {
				if (null != mapPresenter) {
					convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_search_history_list_item_pre, null);
				} else {
					convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_search_history_list_item, null);
				}
				holder = new Holder();
				holder.music_search_history_ll = (RelativeLayout) convertView.findViewById(R.id.music_search_history_ll);
				holder.textView = (TextView) convertView.findViewById(R.id.music_search_history_list_item_tv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The footer view never gets a tag, so when the list hands it back as convertView the
			// holder is null and a fresh keyword row is inflated here.
			if (null == holder) {
				if (null != mapPresenter) {
					convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_search_history_list_item_pre, null);
				} else {
					convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_search_history_list_item, null);
				}
				holder = new Holder();
				holder.music_search_history_ll = (RelativeLayout) convertView.findViewById(R.id.music_search_history_ll);
				holder.textView = (TextView) convertView.findViewById(R.id.music_search_history_list_item_tv);
			}
			holder.textView.setText(keywordList.get(position).getMusickeyword());
			if (enable) {
				holder.textView.setTextColor(mapActivity.getResources().getColor(R.color.search_history_txt));
				holder.music_search_history_ll.setAlpha(1.0f);
			} else {
				holder.textView.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				holder.music_search_history_ll.setAlpha(0.3f);
			}

			// The listener is set again on every bind so that it captures the current position;
			// without a presenter, rows have no click action.
			if (null != mapPresenter) {
				holder.music_search_history_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (enable) {
							// Shows a waiting dialog, puts the keyword into the search view, and
							// calls searchSong with the keyword and 0, where the result footer
							// passes 1.
							mapPresenter.progressDialog(mapActivity.getString(R.string.search_wait));
							mapPresenter.musicSearchView.setMusicSearchKeyWord(getKeywordList().get(position).getMusickeyword());
							mapActivity.qPlayController.searchSong(getKeywordList().get(position).getMusickeyword(), 0);
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a keyword row's text and container views so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView textView;
		RelativeLayout music_search_history_ll;
	}



}
