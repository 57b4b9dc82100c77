/*
 * Backs the list of song search results by copying the given songs into its own list, and adds a
 * footer row only when there are at least 15 results. A footer click shows a loading dialog and
 * calls searchSong with the stored keyword and 1, through the presenter when one is set and
 * through the activity otherwise. Song row clicks are wired only when a presenter is set. A click
 * on a type 1 song makes the results the activity's list, play and random queues, picks the index
 * to play according to playType, starts playback and switches from the search view to the player.
 * The enable flag greys out rows and footer, and it gates the footer click but not song row
 * clicks.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.tencent.qplayauto.device.SongItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音乐搜索结果adapter
 *
 */
public class MusicSearchResultAdapter extends BaseAdapter {
	/**
	 * Inflated once and returned for the position just past the last song.
	 */
	private RelativeLayout musicSearchResultFooterRl;
	private Holder holder;
	private MapActivity mapActivity;
	private boolean enable = true;
	private MapPresenter mapPresenter = null;
	/**
	 * Owned by the adapter and never null; setSearchListData copies songs into it instead of
	 * keeping the caller's list.
	 */
	private List<SongItem> searchListData = new ArrayList<SongItem>();

	public MusicSearchResultAdapter(final MapActivity mapActivity, final MapPresenter mapPresenter) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		if (null != this.mapPresenter) {
			this.musicSearchResultFooterRl = (RelativeLayout) LayoutInflater.from(mapPresenter.getContext())
					.inflate(R.layout.music_search_result_footer_pre, null);

		} else {
			this.musicSearchResultFooterRl = (RelativeLayout) LayoutInflater.from(mapActivity)
					.inflate(R.layout.music_search_result_footer, null);
		}
		this.musicSearchResultFooterRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyword for the next request comes from the presenter's search view when a
				// presenter exists, and from the activity's search view otherwise.
				if (enable) {
					if (null != mapPresenter) {
						mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
						mapActivity.qPlayController.searchSong(mapPresenter.musicSearchView.musicSearchKeyWord, 1);
					} else {
						mapActivity.progressDialog(mapActivity.getString(R.string.loading));
						mapActivity.qPlayController.searchSong(mapActivity.musicSearchView.musicSearchKeyWord, 1);
					}
				}
			}
		});
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	// 设置Item可点击性
	public void setEnable(boolean enable) {
		this.enable = enable;
		notifyDataSetChanged();
	}

	/**
	 * A null argument just empties the list; nothing is refreshed here, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setSearchListData(List<SongItem> searchListData) {
		if (null != searchListData) {
			this.searchListData.clear();
			this.searchListData.addAll(searchListData);
		} else {
			this.searchListData.clear();
		}
	}

	public List<SongItem> getSearchListData() {
		return this.searchListData;
	}

	@Override
	public int getCount() {
		if (searchListData.isEmpty()) {
			return 0;
		} else {
			// Example: 20 songs give 21 rows with the footer at position 20, while 10 songs give
			// 10 rows and no footer.
			return searchListData.size() >= 15 ? searchListData.size() + 1 : searchListData.size(); 
		}
	}

	@Override
	public Object getItem(int positon) {
		// The footer row has no song, so it returns null.
		return positon < searchListData.size() ? searchListData.get(positon) : null;
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The footer test repeats getCount's threshold of 15, so both must change together.
		if (null != searchListData && position == searchListData.size() && searchListData.size() >= 15) {
			TextView footerTV = (TextView) musicSearchResultFooterRl.findViewById(R.id.music_search_result_footer_tv);
			if (enable) {
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.black_txt));
				footerTV.setAlpha(1.0f);
			} else {
				footerTV.setTextColor(mapActivity.getResources().getColor(R.color.search_txt_enable));
				footerTV.setAlpha(0.3f);
			}
			return musicSearchResultFooterRl;
		} else {
			if (convertView == null) {
				if (null != mapPresenter) {
					convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_search_result_item_pre, null);
				} else {
					convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_search_result_item, null);
				}
				holder = new Holder();
				holder.music_search_result_rl = (RelativeLayout) convertView.findViewById(R.id.music_search_result_rl);
				holder.music_list_item_music_name_tv = (TextView) convertView.findViewById(R.id.music_list_item_music_name_tv);
				holder.music_list_item_singer_tv = (TextView) convertView.findViewById(R.id.music_list_item_singer_tv);
				holder.music_list_item_album_tv = (TextView) convertView.findViewById(R.id.music_list_item_album_tv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The footer view carries no tag, so if it is recycled into a song position the holder
			// is null and a new item row is inflated.
			if (null == holder) {
				if (null != mapPresenter) {
					convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_search_result_item_pre, null);
				} else {
					convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_search_result_item, null);
				}
				holder = new Holder();
				holder.music_search_result_rl = (RelativeLayout) convertView.findViewById(R.id.music_search_result_rl);
				holder.music_list_item_music_name_tv = (TextView) convertView.findViewById(R.id.music_list_item_music_name_tv);
				holder.music_list_item_singer_tv = (TextView) convertView.findViewById(R.id.music_list_item_singer_tv);
				holder.music_list_item_album_tv = (TextView) convertView.findViewById(R.id.music_list_item_album_tv);  
			}
			holder.music_list_item_music_name_tv.setText(searchListData.get(position).Name);
			holder.music_list_item_singer_tv.setText(searchListData.get(position).Artist);
			holder.music_list_item_album_tv.setText(searchListData.get(position).Album);
			if (null != mapPresenter) {
				holder.music_search_result_rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The page state and the loading dialog are set before the song type is
						// checked, so they apply to every clicked row.
						mapPresenter.pageStauts = 19;
						mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
						mapActivity.PlayName = "搜索结果"; 
						mapPresenter.musicMainView.setListTitle();
						SongItem si = searchListData.get(position);
						// Only items with Type 1 start playback; other types set the title and
						// take the loading dialog down again.
						if (si.Type == 1) {
							// All three queues are cleared and refilled with the whole result
							// list, so list order, play order and random order all start as the
							// search results.
							mapActivity.musicListData.clear();
							mapActivity.musicPlayData.clear();
							mapActivity.randomPlayData.clear();
							mapActivity.musicListData.addAll(searchListData);
							mapActivity.musicPlayData.addAll(searchListData);
							mapActivity.randomPlayData.addAll(searchListData);
							// 将随机播放队列数据进行随机排序
							Random rand = new Random();
							// Runs only for more than 2 songs, because nextInt needs a positive
							// bound of size minus 2. Example: with 5 songs, five passes each move
							// the song at index 0, 1 or 2 to the end.
							if (mapActivity.musicListData.size() > 2) {
								for (int i = 0; i < searchListData.size(); i++) {
									int shuffle_key = rand.nextInt(searchListData.size() - 2);
									SongItem term = mapActivity.randomPlayData.get(shuffle_key);
									mapActivity.randomPlayData.remove(shuffle_key);
									mapActivity.randomPlayData.add(term);
								}
							}
							mapPresenter.musicMainView.resetListAdapter("");
							mapActivity.MusicType = si.Type;
							// With playType 1, the clicked song is located in the shuffled queue
							// by ID; if no ID matches, PlayIndex keeps its previous value.
							if (mapActivity.playType == 1) {
								for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
									if (si.ID.equals(mapActivity.randomPlayData.get(i).ID)) {
										mapActivity.PlayIndex = i;
										break;
									}
								}
								mapActivity.isSearchMusic = true;
								mapActivity.isLocalMusic = false;	
								mapActivity.qPlayController.PlaySong(1, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
								mapPresenter.musicSearchView.hideView();
								mapPresenter.musicMainView.showMusicPlayer();
							} else {
								// musicPlayData was filled in search order, so the list position
								// is also the play index.
								mapActivity.PlayIndex = position;
								mapActivity.isSearchMusic = true;
								mapActivity.isLocalMusic = false;	
								mapActivity.qPlayController.PlaySong(1, mapActivity.musicPlayData.get(position));
								mapPresenter.musicSearchView.hideView();
								mapPresenter.musicMainView.showMusicPlayer();
							}	
						} else {
							// Songs of other types only take the dialog down, and no queue is
							// changed.
							mapPresenter.dialogView.hideView();
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a song row's name, singer, album and container views.
	 */
	private class Holder {
		TextView music_list_item_music_name_tv;
		TextView music_list_item_singer_tv;
		TextView music_list_item_album_tv;
		RelativeLayout music_search_result_rl;
	}
}
