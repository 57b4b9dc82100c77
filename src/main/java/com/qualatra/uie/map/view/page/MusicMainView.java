/*
 * Drives the music pages of the map screen: a category grid, a song list, a full player and a
 * small player strip, all looked up inside one root layout. initView must run before anything
 * else, because it fills every view field from one of two id sets, chosen by whether a presenter
 * was passed. Clicks from all controls arrive in onClick, which loads lists through the activity's
 * qPlayController, switches pages by toggling visibility, and writes a page status code onto the
 * presenter or the activity. The play lists, indexes, play mode and flags live on the activity and
 * are read and rewritten here. When the presenter's isLexus() check is true, each page change
 * re-registers that page's controls with the presenter through addUMAView.
 */
package com.qualatra.uie.map.view.page;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.MusicClassifyAdapter;
import com.qualatra.uie.map.ui.MusicListAdapter;
import com.qualatra.uie.map.view.MarqueeTextView;
import com.qualatra.uie.search.view.PullUpGridView;
import com.qualatra.uie.search.view.PullUpListView;
import com.qualatra.uie.tools.BitmapUtil;
import com.qualatra.uie.tools.BlurUtil;
import com.qualatra.uie.tools.ButtonUtils;
import com.qualatra.uie.tools.log.LogUtils;
import com.tencent.qplayauto.device.SongItem;
import com.tencent.qplayauto.device.SongParentItem;

import java.util.Random;

/**
 * Registers itself as the click listener for every control in both id sets, so onClick dispatches
 * on the view id alone.
 */
public class MusicMainView implements View.OnClickListener{
	private MapPresenter mapPresenter;
	private MapActivity mapActivity;
	private RelativeLayout musicMainLl;
	private LinearLayout musicMainToPlayLl;
	private LinearLayout musicMainBackLl;
	private ImageView musicMainPlayingIv;
	private ImageView musicMainMyFolderIv;
	private ImageView musicMainRankIv;
	private ImageView musicMainRadioIv;
	/**
	 * Frame animation taken from the home "playing" icon; it runs while music plays and is stopped
	 * otherwise. It is cast from the image's drawable, so the layout must give that image an
	 * AnimationDrawable.
	 */
	private AnimationDrawable musicAnimation;
	private TextView musicMainSearchTv;
	private LinearLayout musicMainLocalMusicRl;
	private ImageView musicMainLocalMusicIv;
	private TextView musicMainLocalMusicTv;
	private LinearLayout musicMainMyFolderRl;
	private LinearLayout musicMainRankRl;
	private LinearLayout musicMainRadioRl;
	public PullUpGridView musicMainMusicClassifyGv;
	private LinearLayout musicMainMusicListLl;
	private LinearLayout musicMainReturnClassifyLl;
	public PullUpListView musicMainMusicListLv;

	private TextView musicMainMyFolderTv;
	private TextView musicMainRankTv;
	private TextView musicMainRadioTv;
	private TextView musicMainReturnClassifyTv;
	/**
	 * Both adapters are created anew by each initView that gets past its guards, and they are null
	 * before that, which is why several methods test them for null.
	 */
	public MusicClassifyAdapter musicClassifyAdapter;
	public MusicListAdapter musicListAdapter;

	/**
	 * Paging arrows exist only in the presenter layout and stay null when no presenter was given,
	 * so every use of them is gated on mapPresenter.
	 */
	public ImageView musicMainClassifyUp;
	public ImageView musicMainClassifyDown;
	public ImageView musicListUp;
	public ImageView musicListDown;

	/**
	 * Eight placeholder views that track the grid cells and five that track list rows, found only
	 * in the presenter layout. Methods test musicClassifyItem1 or musicListItem1 for null so that
	 * they do nothing in the activity layout.
	 */
	private View musicClassifyItem1;
	private View musicClassifyItem2;
	private View musicClassifyItem3;
	private View musicClassifyItem4;
	private View musicClassifyItem5;
	private View musicClassifyItem6;
	private View musicClassifyItem7;
	private View musicClassifyItem8;
	private View musicListItem1;
	private View musicListItem2;
	private View musicListItem3;
	private View musicListItem4;
	private View musicListItem5;

	/**
	 * Step, in adapter positions, that the category grid's up arrow moves back, and the margin
	 * from the end at which its down arrow is disabled.
	 */
	public final static int CLASSIFY_LIST_MAX_COUNT = 4;
	/**
	 * Same step and end margin for the song list arrows; it matches the "more than 5" tests in the
	 * list's presenter scroll callbacks.
	 */
	public final static int LIST_MAX_COUNT = 5;

	private RelativeLayout musicPlayerLl;
	private ImageView musicPlayerBgIv;
	private MarqueeTextView musicPlayMusicNameTv;
	private TextView musicPlaySingerTv;
	private TextView musicPlayAlbumTv;
	private ImageView musicPlayPicIv;
	private ImageView musicPlayReturnMainIv;

	private ImageView naviMusicIv;
	private TextView naviMusicNameTv;
	private TextView naviMusicArtistTv;

	private LinearLayout naviMusicLl;

	public ImageView musicPlayPreIv;
	private ImageView musicPlayPauseIv;
	public ImageView musicPlayNextIv;
	
	private ImageView naviMusicPreIv;
	private ImageView naviMusicPauseIv;
	private ImageView naviMusicNextIv;

	private TextView musicPlayPlayingTime;
	private TextView musicPlayTotalTime;
	private SeekBar musicPlayProgressBar;
	
	private ImageView musicPlayShuffleIv;

	/**
	 * Root that every view is looked up in; if it is null, initView returns at once and all view
	 * fields stay null.
	 */
	private RelativeLayout mainView;
	
	private ImageView musicReturnListIv;
	
	/**
	 * Makes initView run once. setInited(false) lets a caller force the lookups and listeners to
	 * be installed again.
	 */
	private boolean isInited = false;
	
	/**
	 * Only stores collaborators and clears the init flag; no view is touched until initView. A
	 * null mapPresenter selects the activity ids and the activity fields everywhere in this class.
	 */
	public MusicMainView(MapActivity mapActivity, MapPresenter mapPresenter, RelativeLayout mainView){
		this.mapPresenter = mapPresenter;
		this.mapActivity = mapActivity;
		this.mainView = mainView;
		setInited(false);
	}
	
	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}
	
	/**
	 * Looks up every view and installs adapters and listeners. The activity branch uses the plain
	 * ids and attaches item-click listeners; the presenter branch uses the "_pre" ids, also finds
	 * the arrows and placeholders, and attaches arrow-aware scroll callbacks.
	 */
	public void initView() {
		if(mainView==null){
			return;
		}
		if(isInited){
			return;
		}
		// The flag is set before the lookups, so if a lookup or cast throws, later calls will not
		// try again.
		setInited(true);
		
		if(mapPresenter==null){
			musicMainLl = (RelativeLayout) mainView.findViewById(R.id.music_main_ll);
			musicMainToPlayLl = (LinearLayout) mainView.findViewById(R.id.music_main_to_play_ll);
			musicMainBackLl = (LinearLayout) mainView.findViewById(R.id.music_main_back_ll);
			musicMainPlayingIv = (ImageView) mainView.findViewById(R.id.music_main_playing_iv);
			// The cast throws ClassCastException unless the layout gives this image an
			// AnimationDrawable. Stopping it and making it loop means it only runs when start is
			// called later.
			musicAnimation = (AnimationDrawable) musicMainPlayingIv.getDrawable();
			musicAnimation.stop();
			musicAnimation.setOneShot(false);
			musicMainSearchTv = (TextView) mainView.findViewById(R.id.music_main_search_tv);
			musicMainLocalMusicRl = (LinearLayout) mainView.findViewById(R.id.music_main_local_music_rl);
			musicMainLocalMusicIv = (ImageView) mainView.findViewById(R.id.music_main_local_music_iv);
			musicMainLocalMusicTv = (TextView) mainView.findViewById(R.id.music_main_local_music_tv);
			musicMainMyFolderRl = (LinearLayout) mainView.findViewById(R.id.music_main_my_folder_rl);
			musicMainRankRl = (LinearLayout) mainView.findViewById(R.id.music_main_rank_rl);
			musicMainRadioRl = (LinearLayout) mainView.findViewById(R.id.music_main_radio_rl);
			musicMainMusicClassifyGv = (PullUpGridView) mainView.findViewById(R.id.music_main_music_classify_gv);
			// In the activity layout both lists are always scrollable; only the presenter branch
			// and setDriverRestriction change this.
			musicMainMusicClassifyGv.setScrollable(true);
			musicMainMusicClassifyGv.isPresenter(false);
			musicMainMusicListLl = (LinearLayout) mainView.findViewById(R.id.music_main_music_list_ll);
			musicMainReturnClassifyLl = (LinearLayout) mainView.findViewById(R.id.music_main_return_classify_ll);
			musicMainReturnClassifyTv = (TextView) mainView.findViewById(R.id.music_main_return_classify_tv);
			musicMainMusicListLv = (PullUpListView) mainView.findViewById(R.id.music_main_music_list_lv);
			musicMainMusicListLv.setScrollable(true);
			musicMainMusicListLv.isPresenter(false);
	
			musicPlayerLl = (RelativeLayout) mainView.findViewById(R.id.music_player_ll);
			musicPlayerBgIv = (ImageView) mainView.findViewById(R.id.music_player_ll_bg);
			musicPlayMusicNameTv = (MarqueeTextView) mainView.findViewById(R.id.music_play_music_name_tv);
			musicPlaySingerTv = (TextView) mainView.findViewById(R.id.music_play_singer_tv);
			musicPlayAlbumTv = (TextView) mainView.findViewById(R.id.music_play_album_tv);
			musicPlayPicIv = (ImageView) mainView.findViewById(R.id.music_play_pic_iv);
			musicPlayReturnMainIv = (ImageView) mainView.findViewById(R.id.music_play_return_main_iv);
	
			musicPlayPreIv = (ImageView) mainView.findViewById(R.id.music_play_pre_iv);
			musicPlayPauseIv = (ImageView) mainView.findViewById(R.id.music_play_play_iv);
			musicPlayNextIv = (ImageView) mainView.findViewById(R.id.music_play_next_iv);

			musicPlayPlayingTime = (TextView) mainView.findViewById(R.id.music_play_play_time);
			musicPlayTotalTime = (TextView) mainView.findViewById(R.id.music_play_total_time);
			musicPlayProgressBar = (SeekBar) mainView.findViewById(R.id.music_play_progress_bar);
			
			musicPlayShuffleIv = (ImageView) mainView.findViewById(R.id.music_play_shuffle_rb);
			musicReturnListIv = (ImageView) mainView.findViewById(R.id.music_return_list_iv);
			
			musicMainMyFolderIv = (ImageView) mainView.findViewById(R.id.music_main_my_folder_iv);
			musicMainMyFolderTv = (TextView) mainView.findViewById(R.id.music_main_my_folder_tv);
			musicMainRankIv = (ImageView) mainView.findViewById(R.id.music_main_rank_iv);
			musicMainRankTv = (TextView) mainView.findViewById(R.id.music_main_rank_tv);
			musicMainRadioIv = (ImageView) mainView.findViewById(R.id.music_main_radio_iv);
			musicMainRadioTv = (TextView) mainView.findViewById(R.id.music_main_radio_tv);

			naviMusicLl = (LinearLayout) mainView.findViewById(R.id.navi_music_ll);
			naviMusicIv = (ImageView) mainView.findViewById(R.id.navi_music_iv);
			naviMusicNameTv = (TextView) mainView.findViewById(R.id.navi_music_tv_name);
			naviMusicArtistTv = (TextView) mainView.findViewById(R.id.navi_music_tv_artist);
			naviMusicPreIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_pre);
			naviMusicPauseIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_play);
			naviMusicNextIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_next);
			
			musicClassifyAdapter = new MusicClassifyAdapter(mapActivity);
			musicListAdapter = new MusicListAdapter(mapActivity);
			
			musicMainMusicClassifyGv.setAdapter(musicClassifyAdapter);
			musicMainMusicClassifyGv.setPullUpListViewCallBack(new PullUpGridView.PullUpListViewCallBack() {
				
				@Override
				public void scrollTopState() {
				}
				
				@Override
				public void scrollBottomState() {
					// More categories remain while the adapter holds fewer items than the total
					// passed in through setListCount. The current pageIndex is requested and then
					// advanced, so after a type button resets it to 1, successive bottom hits ask
					// for pages 1, 2, 3 and so on.
					if(musicClassifyAdapter.getCount()<musicClassifyAdapter.getItemCount()){
						mapActivity.progressDialog(mapActivity.getResources()
								.getString(R.string.loading));
						LogUtils.d("ldp", "ID = "+ musicClassifyAdapter.getId());
						mapActivity.qPlayController
						.readNextPageSongList(musicClassifyAdapter.getId(), 2,musicClassifyAdapter.getPageIndex());
						musicClassifyAdapter.setPageIndex(musicClassifyAdapter.getPageIndex()+1);
					}
				}
				
				@Override
				public void scrollStateIdle() {
				}
			});
			musicMainMusicClassifyGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The fixed literal prefix is stripped from the tapped category's name; the
					// result is shown later as the list title by setListTitle. Status 18 marks the
					// song-list page.
					mapActivity.PlayName = mapActivity.classifyListData.get(position).Name
							.replace("示例品牌·", "");
					mapActivity.pageStauts = 18;
					SongParentItem si = mapActivity.classifyListData.get(position);
					// For a type-2 category whose ID equals the id the list adapter already holds,
					// the player layout is shown with no reload. Any other type-2 category loads
					// its song list.
					if(si.Type == 2){
						if(si.ID.equals(musicListAdapter.getId())){
							musicPlayerLl.setVisibility(View.VISIBLE);
						}else{
							mapActivity.progressDialog(mapActivity.getResources()
									.getString(R.string.loading));
							mapActivity.qPlayController.readSongList(si.ID, si.Type);
						}
					}else{
						mapActivity.progressDialog(mapActivity.getResources()
								.getString(R.string.loading));
						// Any category that is not type 2 clears the list adapter's remembered id
						// before loading, so the type-2 ID comparison above will not treat this
						// list as the cached one.
						musicListAdapter.setId("");
						mapActivity.qPlayController.readSongList(si.ID, si.Type);
					}
				}
			});
			musicMainMusicListLv.setAdapter(musicListAdapter);
			musicMainMusicListLv.setPullUpListViewCallBack(new PullUpListView.PullUpListViewCallBack() {
				
				@Override
				public void scrollTopState() {
				}
				
				@Override
				public void scrollBottomState() {
					// Paging is skipped while search results are shown; returnMusicMain clears
					// isSearchMusic.
					if(mapActivity.isSearchMusic == false){
						// The test treats each page as 48 songs. Example: itemCount 100 and
						// pageIndex 1 gives 48 < 100, so page 1 is requested and pageIndex becomes
						// 2. Then 96 < 100 requests page 2, and at pageIndex 3, 144 is not below
						// 100, so loading stops.
						if((musicListAdapter.getPageIndex()*48)<musicListAdapter.getItemCount()){
							mapActivity.progressDialog(mapActivity.getResources()
									.getString(R.string.loading));
							mapActivity.qPlayController
							.readNextPageSongList(musicListAdapter.getId(), 2,musicListAdapter.getPageIndex());
							musicListAdapter.setPageIndex(musicListAdapter.getPageIndex()+1);
						}
					}
				}
				
				@Override
				public void scrollStateIdle() {
				}
			});
			musicMainMusicListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mapActivity.pageStauts = 19;
					SongItem si = mapActivity.musicListData.get(position);
					// Tapping the song that is already playing only opens the player. This
					// compares PlaySongID with the tapped song's ID.
					if (mapActivity.PlaySongID.equals(si.ID)) {
						musicPlayerLl.setVisibility(View.VISIBLE);
						musicMainMusicListLl.setVisibility(View.GONE);
					} else {
						// Both play lists are rebuilt from the list now on screen, so the next and
						// previous buttons follow this list from here on.
						mapActivity.musicPlayData.clear();
						mapActivity.randomPlayData.clear();
						mapActivity.musicPlayData.addAll(mapActivity.musicListData);
						mapActivity.randomPlayData.addAll(mapActivity.musicListData);
						Random rand = new Random();
						// Each of size passes removes an element whose index is drawn from 0 to
						// size−3 and appends it at the end. Example: with 5 songs, the key is 0, 1
						// or 2 each time. Lists of 2 or fewer are left in list order, since
						// nextInt needs a positive bound.
						if (mapActivity.musicListData.size() > 2) {
							for (int i = 0; i < mapActivity.musicListData.size(); i++) {
								int shuffle_key = rand.nextInt(
										mapActivity.musicListData.size() - 2);
								SongItem term = mapActivity.randomPlayData
										.get(shuffle_key);
								mapActivity.randomPlayData.remove(shuffle_key);
								mapActivity.randomPlayData.add(term);
							}
						}
						mapActivity.MusicType = si.Type;
						// In mode 1, PlayIndex is the tapped song's position in the shuffled list,
						// found by ID. The song is always present there, because both lists were
						// copied from the same source.
						if (mapActivity.playType == 1) {
							for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
								if (si.ID.equals(mapActivity.randomPlayData
										.get(i).ID)) {
									mapActivity.PlayIndex = i;
									break;
								}
							}
							mapActivity.qPlayController.PlaySong(1,
									mapActivity.randomPlayData
											.get(mapActivity.PlayIndex));
							musicPlayerLl.setVisibility(View.VISIBLE);
							musicMainMusicListLl.setVisibility(View.GONE);
						} else {
							// In the other modes, PlayIndex is the tapped position itself, because
							// musicPlayData keeps list order.
							mapActivity.PlayIndex = position;
							mapActivity.qPlayController.PlaySong(1,
									mapActivity.musicPlayData.get(position));
							musicPlayerLl.setVisibility(View.VISIBLE);
							musicMainMusicListLl.setVisibility(View.GONE);
						}
					}
				}
			});
			musicMainToPlayLl.setOnClickListener(this);
			musicMainBackLl.setOnClickListener(this);
			musicMainSearchTv.setOnClickListener(this);
			musicMainLocalMusicRl.setOnClickListener(this);
			musicMainMyFolderRl.setOnClickListener(this);
			musicMainRankRl.setOnClickListener(this);
			musicMainRadioRl.setOnClickListener(this);
			musicMainReturnClassifyLl.setOnClickListener(this);
	
			musicPlayPreIv.setOnClickListener(this);
			musicPlayPauseIv.setOnClickListener(this);
			musicPlayNextIv.setOnClickListener(this);
			
			naviMusicPreIv.setOnClickListener(this);
			naviMusicPauseIv.setOnClickListener(this);
			naviMusicNextIv.setOnClickListener(this);
			
			musicPlayReturnMainIv.setOnClickListener(this);
			musicPlayShuffleIv.setOnClickListener(this);
			
			musicReturnListIv.setOnClickListener(this);
		}else{
			// Presenter layout: the same controls under the "_pre" ids, plus arrows and
			// placeholders. Item taps are not wired here; each adapter is handed the presenter
			// instead.
			musicMainLl = (RelativeLayout) mainView.findViewById(R.id.music_main_ll_pre);
			musicMainBackLl = (LinearLayout) mainView.findViewById(R.id.music_main_back_ll_pre);
			musicMainToPlayLl = (LinearLayout) mainView.findViewById(R.id.music_main_to_play_ll_pre);
			musicMainPlayingIv = (ImageView) mainView.findViewById(R.id.music_main_playing_iv_pre);
			musicAnimation = (AnimationDrawable) musicMainPlayingIv.getDrawable();
			musicAnimation.setOneShot(false);
			musicAnimation.stop();
			musicMainLocalMusicRl = (LinearLayout) mainView.findViewById(R.id.music_main_local_music_rl_pre);
			musicMainLocalMusicIv = (ImageView) mainView.findViewById(R.id.music_main_local_music_iv_pre);
			musicMainLocalMusicTv = (TextView) mainView.findViewById(R.id.music_main_local_music_tv_pre);
			musicMainMyFolderRl = (LinearLayout) mainView.findViewById(R.id.music_main_my_folder_rl_pre);
			musicMainRankRl = (LinearLayout) mainView.findViewById(R.id.music_main_rank_rl_pre);
			musicMainRadioRl = (LinearLayout) mainView.findViewById(R.id.music_main_radio_rl_pre);
			musicMainSearchTv = (TextView) mainView.findViewById(R.id.music_main_search_tv_pre);
			musicMainMusicClassifyGv = (PullUpGridView) mainView.findViewById(R.id.music_main_music_classify_gv_pre);
			musicMainMusicClassifyGv.isPresenter(true);
			// When the presenter's isLexus() check is true, the lists cannot be scrolled by touch,
			// so only the arrow buttons move them. setDriverRestriction leaves this choice alone.
			if (mapPresenter.isLexus()) {
				musicMainMusicClassifyGv.setScrollable(false);
			} else {
				musicMainMusicClassifyGv.setScrollable(true);
			}
			musicMainMusicListLl = (LinearLayout) mainView.findViewById(R.id.music_main_music_list_ll_pre);
			musicMainReturnClassifyLl = (LinearLayout) mainView.findViewById(R.id.music_main_return_classify_ll_pre);
			musicMainReturnClassifyTv = (TextView) mainView.findViewById(R.id.music_main_return_classify_tv_pre);
			musicMainMusicListLv = (PullUpListView) mainView.findViewById(R.id.music_main_music_list_lv_pre);
			musicMainMusicListLv.isPresenter(true);
			if (mapPresenter.isLexus()) {
				musicMainMusicListLv.setScrollable(false);
			} else {
				musicMainMusicListLv.setScrollable(true);
			}
			musicMainMusicListLv.setPullUpListViewCallBack(new PullUpListView.PullUpListViewCallBack() {
	
				@Override
				public void scrollTopState() {
					// Arrow states and placeholders are only managed once the list holds more than
					// the 5 rows that fit, so a short list keeps its arrows as set elsewhere.
					if (musicListAdapter.getCount() > 5) {
						// Reaching the top also resets the scroll offset, then disables up,
						// enables down and re-registers the controls.
						musicMainMusicListLv.scrollTo(0, 0);
						musicListUp.setEnabled(false);
						musicListDown.setEnabled(true);
						updateExistMusicListLayoutToHU();
					}
				}
	
				@Override
				public void scrollBottomState() {
					if (musicListAdapter.getCount() > 5) {
						// At the bottom, the next page is requested while more songs remain (same
						// 48-per-page test as the activity branch). Once everything is loaded,
						// down is disabled and up enabled instead.
						if (mapActivity.isSearchMusic == false
								&& (musicListAdapter.getPageIndex() * 48) < musicListAdapter
										.getItemCount()) {
							mapPresenter
									.progressDialog(mapActivity
											.getResources().getString(
													R.string.loading));
							mapActivity.qPlayController
									.readNextPageSongList(musicListAdapter
											.getId(), 2, musicListAdapter
											.getPageIndex());
							musicListAdapter.setPageIndex(musicListAdapter
									.getPageIndex() + 1);
						} else {
							musicListUp.setEnabled(true);
							musicListDown.setEnabled(false);
							updateExistMusicListLayoutToHU();
						}
					}
				}
	
				@Override
				public void scrollStateIdle() {
					if (musicListAdapter.getCount() > 5) {
						musicListUp.setEnabled(true);
						musicListDown.setEnabled(true);
						updateExistMusicListLayoutToHU();
					}
				}
			});
			musicMainMusicClassifyGv.setPullUpListViewCallBack(new PullUpGridView.PullUpListViewCallBack() {
	
				@Override
				public void scrollTopState() {
					// The grid threshold is 8, twice the step of 4. Below it the arrows keep the
					// disabled state the type buttons gave them.
					if (musicClassifyAdapter.getCount() > 8) {
						musicMainClassifyUp.setEnabled(false);
						musicMainClassifyDown.setEnabled(true);
						updateMusicClassifyPlaceholdViewByListSize();
						updateExistMainLayoutToHU();
					}
				}
	
				@Override
				public void scrollBottomState() {
					if (musicClassifyAdapter.getCount() > 8) {
						if (musicClassifyAdapter.getCount() < musicClassifyAdapter.getItemCount()) {
							mapPresenter
									.progressDialog(mapActivity.getResources()
											.getString(R.string.loading));
							mapActivity.qPlayController.readNextPageSongList(
									musicClassifyAdapter.getId(), 2,
									musicClassifyAdapter.getPageIndex());
							musicClassifyAdapter
									.setPageIndex(musicClassifyAdapter
											.getPageIndex() + 1);
						} else {
							musicMainClassifyUp.setEnabled(true);
							musicMainClassifyDown.setEnabled(false);
							// At the real end of the grid, the placeholders are matched to the
							// partial last group rather than the first eight cells.
							updateMusicClassifyPlaceholdToBottom();
							updateExistMainLayoutToHU();
						}
					}
				}
	
				@Override
				public void scrollStateIdle() {
					if (musicClassifyAdapter.getCount() > 8) {
						musicMainClassifyUp.setEnabled(true);
						musicMainClassifyDown.setEnabled(true);
						updateMusicClassifyPlaceholdViewByListSize();
						updateExistMainLayoutToHU();
					}
				}
			});
			musicPlayerLl = (RelativeLayout) mainView.findViewById(R.id.music_player_ll_pre);
			musicPlayMusicNameTv = (MarqueeTextView) mainView.findViewById(R.id.music_play_music_name_tv_pre);
			musicPlaySingerTv = (TextView) mainView.findViewById(R.id.music_play_singer_tv_pre);
			musicPlayAlbumTv = (TextView) mainView.findViewById(R.id.music_play_album_tv_pre);
			musicPlayPicIv = (ImageView) mainView.findViewById(R.id.music_play_pic_iv_pre);
			musicPlayerBgIv = (ImageView) mainView.findViewById(R.id.music_player_ll_bg_pre);
			musicPlayReturnMainIv = (ImageView) mainView.findViewById(R.id.music_play_return_main_iv_pre);
			musicPlayPreIv = (ImageView) mainView.findViewById(R.id.music_play_pre_iv_pre);
			musicPlayPauseIv = (ImageView) mainView.findViewById(R.id.music_play_play_iv_pre);
			musicPlayNextIv = (ImageView) mainView.findViewById(R.id.music_play_next_iv_pre);
	
			musicPlayPlayingTime = (TextView) mainView.findViewById(R.id.music_play_play_time_pre);
			musicPlayTotalTime = (TextView) mainView.findViewById(R.id.music_play_total_time_pre);
			musicPlayProgressBar = (SeekBar) mainView.findViewById(R.id.music_play_progress_bar_pre);
	
			musicPlayShuffleIv = (ImageView) mainView.findViewById(R.id.music_play_shuffle_rb_pre);
			musicReturnListIv = (ImageView) mainView.findViewById(R.id.music_return_list_iv_pre);
			musicMainMyFolderIv = (ImageView) mainView.findViewById(R.id.music_main_my_folder_iv_pre);
			musicMainMyFolderTv = (TextView) mainView.findViewById(R.id.music_main_my_folder_tv_pre);
			musicMainRankIv = (ImageView) mainView.findViewById(R.id.music_main_rank_iv_pre);
			musicMainRankTv = (TextView) mainView.findViewById(R.id.music_main_rank_tv_pre);
			musicMainRadioIv = (ImageView) mainView.findViewById(R.id.music_main_radio_iv_pre);
			musicMainRadioTv = (TextView) mainView.findViewById(R.id.music_main_radio_tv_pre);
			
			musicMainClassifyUp = (ImageView) mainView.findViewById(R.id.music_main_classify_up_pre);
			musicMainClassifyDown = (ImageView) mainView.findViewById(R.id.music_main_classify_down_pre);
			musicListUp = (ImageView) mainView.findViewById(R.id.music_list_up_pre);
			musicListDown = (ImageView) mainView.findViewById(R.id.music_list_down_pre);
			
			musicClassifyItem1 = mainView.findViewById(R.id.music_classify_item1);
			musicClassifyItem2 = mainView.findViewById(R.id.music_classify_item2);
			musicClassifyItem3 = mainView.findViewById(R.id.music_classify_item3);
			musicClassifyItem4 = mainView.findViewById(R.id.music_classify_item4);
			musicClassifyItem5 = mainView.findViewById(R.id.music_classify_item5);
			musicClassifyItem6 = mainView.findViewById(R.id.music_classify_item6);
			musicClassifyItem7 = mainView.findViewById(R.id.music_classify_item7);
			musicClassifyItem8 = mainView.findViewById(R.id.music_classify_item8);
			musicListItem1 = mainView.findViewById(R.id.music_list_item1);
			musicListItem2 = mainView.findViewById(R.id.music_list_item2);
			musicListItem3 = mainView.findViewById(R.id.music_list_item3);
			musicListItem4 = mainView.findViewById(R.id.music_list_item4);
			musicListItem5 = mainView.findViewById(R.id.music_list_item5);
	
			naviMusicLl = (LinearLayout) mainView.findViewById(R.id.navi_music_ll_pre);
			naviMusicIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_pre);
			naviMusicNameTv = (TextView) mainView.findViewById(R.id.navi_music_tv_name_pre);
			naviMusicArtistTv = (TextView) mainView.findViewById(R.id.navi_music_tv_artist_pre);
			naviMusicPreIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_pre_pre);
			naviMusicPauseIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_play_pre);
			naviMusicNextIv = (ImageView) mainView.findViewById(R.id.navi_music_iv_next_pre);
			
			musicClassifyAdapter = new MusicClassifyAdapter(mapActivity);
			musicListAdapter = new MusicListAdapter(mapActivity);
			// The adapters receive the presenter; no item-click listener is set on either list in
			// this branch.
			musicClassifyAdapter.setMapPresenter(mapPresenter);
			musicMainMusicClassifyGv.setAdapter(musicClassifyAdapter);
			musicListAdapter.setMapPresenter(mapPresenter);
			musicMainMusicListLv.setAdapter(musicListAdapter);
			musicMainToPlayLl.setOnClickListener(this);
			musicMainBackLl.setOnClickListener(this);
			musicMainSearchTv.setOnClickListener(this);
			musicMainLocalMusicRl.setOnClickListener(this);
			musicMainMyFolderRl.setOnClickListener(this);
			musicMainRankRl.setOnClickListener(this);
			musicMainRadioRl.setOnClickListener(this);
			musicMainClassifyUp.setOnClickListener(this);
			musicMainClassifyDown.setOnClickListener(this);
			musicMainReturnClassifyLl.setOnClickListener(this);
			musicListUp.setOnClickListener(this);
			musicListDown.setOnClickListener(this);
	
			musicPlayPreIv.setOnClickListener(this);
			musicPlayPauseIv.setOnClickListener(this);
			musicPlayNextIv.setOnClickListener(this);
	
			musicPlayReturnMainIv.setOnClickListener(this);
			musicPlayShuffleIv.setOnClickListener(this);
	
			musicReturnListIv.setOnClickListener(this);
			
			naviMusicPreIv.setOnClickListener(this);
			naviMusicPauseIv.setOnClickListener(this);
			naviMusicNextIv.setOnClickListener(this);
		}
	}
	
	/**
	 * Only acts with a presenter. While restricted, search is disabled and shows the limit text.
	 * Unless the presenter's isLexus() check is true, the lists also stop scrolling, and both are
	 * restored when the restriction lifts.
	 */
	public void setDriverRestriction(boolean isLimit){
		if(mapPresenter!=null){
			if(isLimit){
				musicMainSearchTv.setEnabled(false);
				musicMainSearchTv.setText(mapActivity.getString(R.string.search_limit));
				musicMainSearchTv.setTextColor(mapActivity.getResources().getColor(R.color.bg_white));
				if(!mapPresenter.isLexus()){
					musicMainMusicClassifyGv.setScrollable(false);
					musicMainMusicListLv.setScrollable(false);
				}
			}else{
				musicMainSearchTv.setEnabled(true);
				musicMainSearchTv.setText(mapActivity.getString(R.string.music_search_keyword));
				musicMainSearchTv.setTextColor(mapActivity.getResources().getColor(R.color.search_txt));
				if(!mapPresenter.isLexus()){
					musicMainMusicClassifyGv.setScrollable(true);
					musicMainMusicListLv.setScrollable(true);
				}
			}
		}
	}
	
	/**
	 * Registers the three small-player buttons and then calls addUpdateLayout rather than
	 * clearUpdateLayout, unlike the page resets below.
	 */
	public void resetNaviMusicLayoutToHU(){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(false, naviMusicPreIv);
				mapPresenter.addUMAView(false, naviMusicPauseIv);
				mapPresenter.addUMAView(false, naviMusicNextIv);
				mapPresenter.addUpdateLayout(mainView);
			}
		}
	}

	/**
	 * Shows one placeholder per loaded category, up to 8. Example: 5 items show placeholders 1 to
	 * 5, and 20 items show all 8.
	 */
	public void updateMusicClassifyPlaceholdViewByListSize() {
		if (musicClassifyAdapter != null) {
			int listSize = musicClassifyAdapter.getCount();
			if (listSize >= 8) {
				updateMusicClassifyPlaceholdView(8);
			} else {
				updateMusicClassifyPlaceholdView(listSize);
			}
		}
	}
	
	/**
	 * Up to 8 items, this shows one placeholder per item. Beyond 8 it shows 4 plus the remainder
	 * modulo 4. Example: 10 items give a remainder of 2, so 6 placeholders; 12 items give a
	 * remainder of 0, so 8.
	 */
	private void updateMusicClassifyPlaceholdToBottom() {
		if (musicClassifyAdapter != null && musicMainMusicClassifyGv != null) {
			int listSize = musicClassifyAdapter.getCount();
			if (listSize <= 8) {
				updateMusicClassifyPlaceholdView(listSize);
			} else {
				int listMode = musicClassifyAdapter.getCount() % 4;
				if (listMode > 0 && listMode < 4) {
					updateMusicClassifyPlaceholdView(4 + listMode);
				} else {
					updateMusicClassifyPlaceholdView(8);
				}
			}
		}
	}
	
	/**
	 * All placeholders are hidden first, then the cases fall through with no break, so an index of
	 * n shows items n down to 1. An index of 0, below 0 or above 8 leaves all hidden.
	 */
	private void updateMusicClassifyPlaceholdView(int index) {
		if (musicClassifyItem1 != null) {
			hideAllMusicClassifyPlaceholdView();
			switch (index) {
			case 8:
				musicClassifyItem8.setVisibility(View.VISIBLE);
			case 7:
				musicClassifyItem7.setVisibility(View.VISIBLE);
			case 6:
				musicClassifyItem6.setVisibility(View.VISIBLE);
			case 5:
				musicClassifyItem5.setVisibility(View.VISIBLE);
			case 4:
				musicClassifyItem4.setVisibility(View.VISIBLE);
			case 3:
				musicClassifyItem3.setVisibility(View.VISIBLE);
			case 2:
				musicClassifyItem2.setVisibility(View.VISIBLE);
			case 1:
				musicClassifyItem1.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the placeholders keep their place in the layout.
	 */
	public void hideAllMusicClassifyPlaceholdView(){
		if (musicClassifyItem1 != null) {
			musicClassifyItem1.setVisibility(View.INVISIBLE);
			musicClassifyItem2.setVisibility(View.INVISIBLE);
			musicClassifyItem3.setVisibility(View.INVISIBLE);
			musicClassifyItem4.setVisibility(View.INVISIBLE);
			musicClassifyItem5.setVisibility(View.INVISIBLE);
			musicClassifyItem6.setVisibility(View.INVISIBLE);
			musicClassifyItem7.setVisibility(View.INVISIBLE);
			musicClassifyItem8.setVisibility(View.INVISIBLE);
		}
	}
	
	public void hideAllMusicListPlaceholdView(){
		if (musicListItem1 != null) {
			musicListItem1.setVisibility(View.INVISIBLE);
			musicListItem2.setVisibility(View.INVISIBLE);
			musicListItem3.setVisibility(View.INVISIBLE);
			musicListItem4.setVisibility(View.INVISIBLE);
			musicListItem5.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same fall-through scheme as the grid version, for up to 5 rows; any other index leaves all
	 * rows hidden.
	 */
	private void updateMusicListPlaceholdView(int index) {
		if (musicListItem1 != null) {
			hideAllMusicListPlaceholdView();
			switch (index) {
			case 5:
				musicListItem5.setVisibility(View.VISIBLE);
			case 4:
				musicListItem4.setVisibility(View.VISIBLE);
			case 3:
				musicListItem3.setVisibility(View.VISIBLE);
			case 2:
				musicListItem2.setVisibility(View.VISIBLE);
			case 1:
				musicListItem1.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * One placeholder per loaded song, capped at the 5 visible rows.
	 */
	public void updateMusicListPlaceholdViewByListSize() {
		if (musicListAdapter != null) {
			int listSize = musicListAdapter.getCount();
			if (listSize >= 5) {
				updateMusicListPlaceholdView(5);
			} else {
				updateMusicListPlaceholdView(listSize);
			}
		}
	}
	
	/**
	 * Registers the player page's controls, with true passed only for the return-to-main button.
	 * It then resets the presenter's toolbar, if present, and clears the update layout for the
	 * root.
	 */
	public void resetMusicPlayLayoutToHU(){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(true, musicPlayReturnMainIv);
				mapPresenter.addUMAView(false, musicPlayPreIv);
				mapPresenter.addUMAView(false, musicPlayPauseIv);
				mapPresenter.addUMAView(false, musicPlayNextIv);
				mapPresenter.addUMAView(false, musicPlayShuffleIv);
				mapPresenter.addUMAView(false, musicReturnListIv);
				if (mapPresenter.mainMapView != null) {
					mapPresenter.mainMapView.resetToolbarToHU();
				}
				mapPresenter.clearUpdateLayout(mainView);
			}
		}
	}
	
	/**
	 * Registers the home page's controls, with true passed only for the back control, then resets
	 * the toolbar and clears the root layout. It does nothing without a presenter or when the
	 * presenter's isLexus() check is false.
	 */
	public void resetMusicMainLayoutToHU(){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(true, musicMainBackLl);
				mapPresenter.addUMAView(false, musicClassifyItem1);
				mapPresenter.addUMAView(false, musicClassifyItem2);
				mapPresenter.addUMAView(false, musicClassifyItem3);
				mapPresenter.addUMAView(false, musicClassifyItem4);
				mapPresenter.addUMAView(false, musicClassifyItem5);
				mapPresenter.addUMAView(false, musicClassifyItem6);
				mapPresenter.addUMAView(false, musicClassifyItem7);
				mapPresenter.addUMAView(false, musicClassifyItem8);
				mapPresenter.addUMAView(false, musicMainToPlayLl);
				mapPresenter.addUMAView(false, musicMainSearchTv);
				mapPresenter.addUMAView(false, musicMainLocalMusicRl);
				mapPresenter.addUMAView(false, musicMainMyFolderRl);
				mapPresenter.addUMAView(false, musicMainRankRl);
				mapPresenter.addUMAView(false, musicMainRadioRl);
				mapPresenter.addUMAView(false, musicMainClassifyUp);
				mapPresenter.addUMAView(false, musicMainClassifyDown);
				if (mapPresenter.mainMapView != null) {
					mapPresenter.mainMapView.resetToolbarToHU();
				}
				mapPresenter.clearUpdateLayout(mainView);
			}
		}
	}
	
	/**
	 * Re-registers only the arrows, or the arrows, search box and eight placeholders when isAll is
	 * true. Unlike the page resets, it passes true and false to clearUpdateLayout and leaves the
	 * toolbar alone.
	 */
	public void updateExistMainLayoutToHU(boolean isAll){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(false, musicMainClassifyUp);
				mapPresenter.addUMAView(false, musicMainClassifyDown);
				if(isAll){
					mapPresenter.addUMAView(false, musicMainSearchTv);
					mapPresenter.addUMAView(false, musicClassifyItem1);
					mapPresenter.addUMAView(false, musicClassifyItem2);
					mapPresenter.addUMAView(false, musicClassifyItem3);
					mapPresenter.addUMAView(false, musicClassifyItem4);
					mapPresenter.addUMAView(false, musicClassifyItem5);
					mapPresenter.addUMAView(false, musicClassifyItem6);
					mapPresenter.addUMAView(false, musicClassifyItem7);
					mapPresenter.addUMAView(false, musicClassifyItem8);
				}
				mapPresenter.clearUpdateLayout(mainView, true, false);
			}
		}
	}
	
	/**
	 * Called from the scroll callbacks and the up arrow with the full set; the down arrow passes
	 * false when only the up arrow's state changed.
	 */
	public void updateExistMainLayoutToHU(){
		updateExistMainLayoutToHU(true);
	}
	
	public void updateExistMusicListLayoutToHU(){
		updateExistMusicListLayoutToHU(true);
	}
	
	/**
	 * List counterpart of updateExistMainLayoutToHU: the arrows, plus the five row placeholders
	 * when isAll is true.
	 */
	public void updateExistMusicListLayoutToHU(boolean isAll){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(false, musicListUp);
				mapPresenter.addUMAView(false, musicListDown);
				if(isAll){
					mapPresenter.addUMAView(false, musicListItem1);
					mapPresenter.addUMAView(false, musicListItem2);
					mapPresenter.addUMAView(false, musicListItem3);
					mapPresenter.addUMAView(false, musicListItem4);
					mapPresenter.addUMAView(false, musicListItem5);
				}
				mapPresenter.clearUpdateLayout(mainView, true, false);
			}
		}
	}

	/**
	 * Registers the song-list page, with true passed only for its return control, then resets the
	 * toolbar and clears the root layout.
	 */
	public void resetMusicListLayoutToHU(){
		if(mapPresenter!=null){
			if(mapPresenter.isLexus()){
				mapPresenter.addUMAView(true, musicMainReturnClassifyLl);
				mapPresenter.addUMAView(false, musicListItem1);
				mapPresenter.addUMAView(false, musicListItem2);
				mapPresenter.addUMAView(false, musicListItem3);
				mapPresenter.addUMAView(false, musicListItem4);
				mapPresenter.addUMAView(false, musicListItem5);
				mapPresenter.addUMAView(false, musicListUp);
				mapPresenter.addUMAView(false, musicListDown);
				if (mapPresenter.mainMapView != null) {
					mapPresenter.mainMapView.resetToolbarToHU();
				}
				mapPresenter.clearUpdateLayout(mainView);
			}
		}
	}
	
	/**
	 * Shows the home page and hides the player. It refreshes the cover and animation when needed,
	 * then simulates a tap on the rank button, so each showing reloads the rank categories.
	 */
	public void showView(){
		musicMainLl.setVisibility(View.VISIBLE);
		if(musicPlayerLl.getVisibility() == View.VISIBLE){
			musicPlayerLl.setVisibility(View.GONE);
		}
		// With nothing queued in either the song list or the radio queue, the playing icon loses
		// its picture, cannot be tapped and stops animating.
		if (mapActivity.musicPlayData.isEmpty() && mapActivity.RadioQueue.isEmpty()) {
			musicMainPlayingIv.setBackground(null);
			musicMainToPlayLl.setEnabled(false);
			musicAnimation.stop();
		}
		LogUtils.d("ldp", "isNeedRefreshPlay = " + mapActivity.isNeedRefreshPlay);
		// After a pending refresh while connected, the cached cover is reused if one exists;
		// otherwise the default image is applied to all three cover views.
		if(mapActivity.isNeedRefreshPlay&&mapActivity.isMusicConnected){
			if(mapActivity.PlaySongPic!=null){
				setMusicPic(mapActivity.PlaySongPic);
			}else{
				naviMusicIv.setImageResource(R.drawable.img_music_c_d_default);
				musicPlayPicIv.setImageResource(R.drawable.img_music_c_d_default);
				musicMainPlayingIv.setBackgroundResource(R.drawable.img_music_c_d_default);
			}
			musicMainToPlayLl.setEnabled(true);
			if(mapActivity.isPlaying){
				musicAnimation.start();
			}else{
				musicAnimation.stop();
			}
		}
		// performClick goes through onClick, which reloads the rank list and disables the type
		// buttons until loading finishes.
		musicMainRankRl.performClick();
		if(mapPresenter!=null){
			setDriverRestriction(mapPresenter.isDriverRestriction());
		}
		resetMusicMainLayoutToHU();
	}
	
	/**
	 * musicMainLl being null means initView never filled the fields, so nothing is hidden.
	 */
	public void hideView(){
		if(musicMainLl!=null){
			musicMainLl.setVisibility(View.GONE);
			musicPlayerLl.setVisibility(View.GONE);
			musicMainMusicListLl.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_main_to_play_ll:
		case R.id.music_main_to_play_ll_pre:
			// Tapping the playing icon does nothing while both the song list and the radio queue
			// are empty.
			if (mapActivity.musicPlayData.isEmpty() && mapActivity.RadioQueue.isEmpty())
				return;
			LogUtils.d("ldp", "isNeedRefreshPlay = " + mapActivity.isNeedRefreshPlay);
			// Song info is reloaded from PlaySongItem once, and the flag is then cleared so later
			// taps skip it.
			if(mapActivity.isNeedRefreshPlay){
				resetMusicInfo(mapActivity.PlaySongItem);
				mapActivity.isNeedRefreshPlay = false;
			}
			musicPlayerLl.setVisibility(View.VISIBLE);
			if(mapPresenter!=null){
				mapPresenter.pageStauts = 19;
				resetMusicPlayLayoutToHU();
			}else{
				mapActivity.pageStauts = 19;
			}
			break;
		case R.id.music_main_back_ll:
		case R.id.music_main_back_ll_pre:
			if(mapPresenter!=null){
				mapPresenter.hideAllViewExceptMapView();
				mapPresenter.pageStauts = 0;
				// Leaving the music pages resets the page status to 0 and restores the map's
				// toolbar icon, back-key handling and restriction state.
				mapPresenter.mainMapView.setToolMusicIcon(false);
				mapPresenter.setHUBackKeyCancelable(true);
				mapPresenter.mainMapView.setDriverRestriction(mapPresenter.isDriverRestriction());
				mapPresenter.mainMapView.resetLayoutToHU(true);
			}else{
				mapActivity.hideAllViewExceptMapView();
				mapActivity.pageStauts = 0;
				mapActivity.mainMapView.setToolMusicIcon(false);
			}
			break;
		case R.id.music_main_search_tv:
		case R.id.music_main_search_tv_pre:
			if (mapPresenter != null) {
				// The search box hands off to view code 31 on whichever host is active.
				mapPresenter.viewChange(31);
			} else {
				mapActivity.viewChange(31);
			}
			break;
		case R.id.music_main_rank_rl:
		case R.id.music_main_rank_rl_pre:
			// The rank, radio and folder buttons share one flow: mark the type, highlight its
			// button, lock the type buttons, clear the category data, point the grid adapter at a
			// fixed id starting from page 1, request the list and scroll to the top.
			mapActivity.musicButtonType = 1;
			changeMusicType(1);
			setMusicTypeButtonClickable(false);
			musicMainMusicClassifyGv.setVisibility(View.VISIBLE);
			mapActivity.classifyListData.clear();
			musicClassifyAdapter.setId("RANK");
			musicClassifyAdapter.setPageIndex(1);
			mapActivity.qPlayController.readSongList("RANK", 2);
			musicMainMusicClassifyGv.setSelection(0);
			if(mapPresenter!=null){
				mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
				mapPresenter.pageStauts = 17;
				musicMainClassifyUp.setEnabled(false);
				musicMainClassifyDown.setEnabled(false);
				updateMusicClassifyPlaceholdViewByListSize();
				resetMusicMainLayoutToHU();
			}else{
				// The activity path shows its own literal loading text, while the presenter path
				// uses the string resource.
				mapActivity.progressSearchDialog("加载中...");
				mapActivity.pageStauts = 17;
			}
			break;
		// Unlike rank and folder, the radio case neither refreshes placeholders nor re-registers
		// the page controls.
		case R.id.music_main_radio_rl:
		case R.id.music_main_radio_rl_pre:
			mapActivity.musicButtonType = 2;
			changeMusicType(2);
			setMusicTypeButtonClickable(false);
			musicMainMusicClassifyGv.setVisibility(View.VISIBLE);
			mapActivity.classifyListData.clear();
			musicClassifyAdapter.setId("ONLINE_RADIO");
			musicClassifyAdapter.setPageIndex(1);
			mapActivity.qPlayController.readSongList("ONLINE_RADIO", 2);
			musicMainMusicClassifyGv.setSelection(0);
			if(mapPresenter!=null){
				mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
				mapPresenter.pageStauts = 17;
				musicMainClassifyUp.setEnabled(false);
				musicMainClassifyDown.setEnabled(false);
			}else{
				mapActivity.progressSearchDialog("加载中...");
				mapActivity.pageStauts = 17;
			}
			break;
		case R.id.music_main_my_folder_rl:
		case R.id.music_main_my_folder_rl_pre:
			mapActivity.musicButtonType = 3;
			changeMusicType(3);
			setMusicTypeButtonClickable(false);
			musicMainMusicClassifyGv.setVisibility(View.VISIBLE);
			mapActivity.classifyListData.clear();
			musicClassifyAdapter.setId("MY_FOLDER");
			musicClassifyAdapter.setPageIndex(1);
			mapActivity.qPlayController.readSongList("MY_FOLDER", 2);
			musicMainMusicClassifyGv.setSelection(0);
			if(mapPresenter!=null){
				mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
				mapPresenter.pageStauts = 17;
				musicMainClassifyUp.setEnabled(false);
				musicMainClassifyDown.setEnabled(false);
				updateMusicClassifyPlaceholdViewByListSize();
				resetMusicMainLayoutToHU();
			}else{
				mapActivity.progressSearchDialog("加载中...");
				mapActivity.pageStauts = 17;
			}
			break;
		// The local button hides the grid instead of loading categories. It opens the song list
		// directly, or goes back to the player if local music is already playing.
		case R.id.music_main_local_music_rl:
		case R.id.music_main_local_music_rl_pre:
			mapActivity.musicButtonType = 4;
			changeMusicType(4);
			musicMainMusicClassifyGv.setVisibility(View.GONE);
			mapActivity.classifyListData.clear();
			setMusicTypeButtonClickable(false);
			if(mapPresenter!=null){
				musicMainClassifyUp.setEnabled(false);
				musicMainClassifyDown.setEnabled(false);
				updateMusicClassifyPlaceholdViewByListSize();
				resetMusicMainLayoutToHU();
				// When local music is not playing, the list id "LOCAL_MUSIC" is loaded, the title
				// is set to a fixed literal and status 18 is set. Otherwise the player opens and
				// the type buttons are unlocked at once, since nothing is being loaded.
				if (!mapActivity.isPlayingLocalMusic){
					mapPresenter.progressDialog(mapActivity.getString(R.string.loading));
					mapPresenter.pageStauts = 18;
					mapActivity.PlayName = "本地歌曲";
					mapActivity.qPlayController.readSongList("LOCAL_MUSIC", 2);
					musicMainMusicListLv.setSelection(0);
				}else{
					musicPlayerLl.setVisibility(View.VISIBLE);
					mapPresenter.pageStauts = 19;
					setMusicTypeButtonClickable(true);
					resetMusicPlayLayoutToHU();
				}
			}else {
				if (!mapActivity.isPlayingLocalMusic){
					mapActivity.progressSearchDialog("加载中...");
					mapActivity.pageStauts = 18;
					mapActivity.PlayName = "本地歌曲";
					mapActivity.qPlayController.readSongList("LOCAL_MUSIC", 2);
					musicMainMusicListLv.setSelection(0);
				}else{
					musicPlayerLl.setVisibility(View.VISIBLE);
					mapActivity.pageStauts = 19;
					setMusicTypeButtonClickable(true);
				}
			}
			break;
		case R.id.music_play_return_main_iv:
		case R.id.music_play_return_main_iv_pre:
			returnMusicMain();
			// Going back from the player places the grid placeholders for the bottom position,
			// even though the grid may not be scrolled to its end.
			updateMusicClassifyPlaceholdToBottom();
			if (mapPresenter != null) {
				setDriverRestriction(mapPresenter.isDriverRestriction());
				resetMusicMainLayoutToHU();
			}
			break;
		case R.id.music_play_pre_iv:
		case R.id.music_play_pre_iv_pre:
			// The double-click guard drops rapid repeats. In mode 2, isLoopNextOrPre is set before
			// the skip.
			if(!ButtonUtils.isFastDoubleClick()){
				if(mapActivity.playType == 2){
					mapActivity.isLoopNextOrPre = true;
				}
				mapActivity.qPlayController.PlayPre();
			}
			break;
		case R.id.music_play_play_iv:
		case R.id.music_play_play_iv_pre:
			mapActivity.qPlayController.PlayPause();
			break;
		case R.id.music_play_next_iv:
		case R.id.music_play_next_iv_pre:
			if(!ButtonUtils.isFastDoubleClick()){
				if(mapActivity.playType == 2){
					mapActivity.isLoopNextOrPre = true;
				}
				mapActivity.qPlayController.PlayNext();
			}
			break;
		case R.id.music_play_shuffle_rb:
		case R.id.music_play_shuffle_rb_pre:
			// The mode button cycles 1, 2, 3 and back to 1, changing the icon each time. The
			// switches out of and into mode 1 convert PlayIndex between the shuffled list and the
			// list order.
			switch (mapActivity.playType) {
			case 1:
				for (int i = 0; i < mapActivity.musicPlayData.size(); i++) {
					// Leaving mode 1: the song at PlayIndex in the shuffled list is found in
					// musicPlayData by Name, so two songs with the same name map to the first one.
					if (mapActivity.randomPlayData.get(mapActivity.PlayIndex).Name.equals(mapActivity.musicPlayData.get(i).Name)) {
						mapActivity.PlayIndex = i;
						break;
					}
				}
				musicListAdapter.notifyDataSetChanged();
				mapActivity.playType = 2;
				musicPlayShuffleIv.setImageResource(R.drawable.icon_loop);
				break;
			case 2:
				mapActivity.playType = 3;
				musicPlayShuffleIv.setImageResource(R.drawable.icon_retweet);
				break;
			case 3:
				mapActivity.playType = 1;
				for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
					// Here PlayIndex still indexes musicPlayData, because modes 2 and 3 use list
					// order. It is converted to the shuffled position.
					if (mapActivity.musicPlayData.get(mapActivity.PlayIndex).Name.equals(mapActivity.randomPlayData.get(i).Name)) {
						mapActivity.PlayIndex = i;
						break;
					}
				}
				musicListAdapter.notifyDataSetChanged();
				musicPlayShuffleIv.setImageResource(R.drawable.icon_shuffle);
				break;
			default:
				break;
			}
			break;
		case R.id.music_return_list_iv:
		case R.id.music_return_list_iv_pre:
			// Reopens the song list at its top. With a presenter, up is disabled and down is
			// enabled only when more than 5 songs are loaded.
			musicListAdapter.notifyDataSetChanged();
			musicMainMusicListLv.setSelection(0);
			musicMainMusicListLl.setVisibility(View.VISIBLE);
			if(mapPresenter!=null){
				mapPresenter.pageStauts = 18;
				musicListUp.setEnabled(false);
				if (musicListAdapter.getCount() <= 5) {
					musicListDown.setEnabled(false);
				} else {
					musicListDown.setEnabled(true);
				}
				updateMusicListPlaceholdViewByListSize();
				resetMusicListLayoutToHU();
			}else{
				mapActivity.pageStauts = 18;
			}
			break;
		case R.id.music_main_return_classify_ll:
		case R.id.music_main_return_classify_ll_pre:
			// returnMusicPlay hides the list and shows the grid, but it sets status 19, and the
			// player controls are then re-registered.
			returnMusicPlay();
			resetMusicPlayLayoutToHU();
			break;
		case R.id.music_main_classify_up_pre:
			// Moves back by 4 positions, stopping at 0. Example: first visible 9 gives selection
			// 5, with up still enabled; first visible 2 gives 0, which disables up.
			int classifyUpIndex = Math.max(musicMainMusicClassifyGv.getFirstVisiblePosition() - CLASSIFY_LIST_MAX_COUNT, 0);
			musicMainMusicClassifyGv.setSelection(classifyUpIndex);
			musicMainClassifyDown.setEnabled(true);
			musicMainClassifyUp.setEnabled(classifyUpIndex == 0 ? false:true);
			updateMusicClassifyPlaceholdViewByListSize();
			updateExistMainLayoutToHU();
			break;
		case R.id.music_main_classify_down_pre:
			// Scrolls so the last visible cell becomes the top one. Down is disabled once that
			// position reaches count − 4. Example: 12 categories with last visible 8 gives 8 ≥ 8,
			// so down is disabled.
			int classifyDownSelectionIndex = musicMainMusicClassifyGv.getLastVisiblePosition();
			musicMainMusicClassifyGv.smoothScrollToPositionFromTop(classifyDownSelectionIndex, 0, 0);
			if (!musicMainClassifyUp.isEnabled()) {
				musicMainClassifyUp.setEnabled(true);
				// Only the arrows are re-registered, and only when up changes from disabled to
				// enabled.
				updateExistMainLayoutToHU(false);
			}
			musicMainClassifyDown.setEnabled(classifyDownSelectionIndex >= (musicClassifyAdapter
					.getCount() - CLASSIFY_LIST_MAX_COUNT)?false:true);
			break;
		case R.id.music_list_up_pre:
			// Same scheme as the grid, with a step of 5. This case does not refresh placeholders
			// or re-register controls.
			int listUpIndex = Math.max(musicMainMusicListLv.getFirstVisiblePosition() - LIST_MAX_COUNT, 0);
			musicMainMusicListLv.smoothScrollToPositionFromTop(listUpIndex, 0);
			musicListDown.setEnabled(true);
			musicListUp.setEnabled(listUpIndex == 0 ? false:true);
			break;
		case R.id.music_list_down_pre:
			int listDownIndex = musicMainMusicListLv.getLastVisiblePosition();
			musicMainMusicListLv.smoothScrollToPositionFromTop(listDownIndex, 0);
			if (!musicListUp.isEnabled()) {
				musicListUp.setEnabled(true);
				updateExistMusicListLayoutToHU(false);
			}
			// Example: 20 songs with last visible 15 gives 15 ≥ 15, so down is disabled.
			musicListDown.setEnabled(listDownIndex >= (musicListAdapter
					.getCount() - LIST_MAX_COUNT)?false:true);
			break;
		case R.id.navi_music_iv_pre:
		case R.id.navi_music_iv_pre_pre:
			// Small-player buttons only act while music is connected, and each press restarts the
			// navigation view's countdown.
			if (mapActivity.isMusicConnected) {
				if(!ButtonUtils.isFastDoubleClick()){
					if(mapActivity.playType == 2){
						mapActivity.isLoopNextOrPre = true;
					}
					mapActivity.qPlayController.PlayPre();
					resetStartHideSetDownTimer();
				}
			}
			break;
		case R.id.navi_music_iv_play:
		case R.id.navi_music_iv_play_pre:
			if (mapActivity.isMusicConnected) {
				mapActivity.qPlayController.PlayPause();
				resetStartHideSetDownTimer();
			}
			break;
		case R.id.navi_music_iv_next:
		case R.id.navi_music_iv_next_pre:
			if (mapActivity.isMusicConnected) {
				if(!ButtonUtils.isFastDoubleClick()){
					if(mapActivity.playType == 2){
						mapActivity.isLoopNextOrPre = true;
					}
					mapActivity.qPlayController.PlayNext();
					resetStartHideSetDownTimer();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the presenter's navingView countdown when there is one, otherwise the activity's.
	 * If neither exists, nothing happens.
	 */
	public void resetStartHideSetDownTimer(){
		if (mapPresenter != null && mapPresenter.navingView != null) {
			mapPresenter.navingView.startDownTimer();
		} else {
			if (mapActivity.navingView != null) {
				mapActivity.navingView.startDownTimer();
			}
		}
	}
	
	/**
	 * The flag is a View visibility constant. It is ignored until initView has found the strip.
	 */
	public void setNaviMusicVisibility(int flag){
		if(naviMusicLl!=null){
			naviMusicLl.setVisibility(flag);
		}
	}
	
	/**
	 * Every type button is first set back to a white background, black text and its normal icon,
	 * then the selected one is highlighted. Types 1 to 4 map to rank, radio, folder and local; any
	 * other value leaves all four plain.
	 */
	public void changeMusicType(int type) {
		musicMainLocalMusicRl.setBackgroundColor(mapActivity.getResources()
				.getColor(R.color.white));
		musicMainLocalMusicIv
				.setBackgroundResource(R.drawable.icon_music_sel_nor);
		musicMainLocalMusicTv.setTextColor(mapActivity.getResources().getColor(
				R.color.black));
		musicMainMyFolderRl.setBackgroundColor(mapActivity.getResources()
				.getColor(R.color.white));
		musicMainMyFolderIv
				.setBackgroundResource(R.drawable.icon_menu_sel_nor);
		musicMainMyFolderTv.setTextColor(mapActivity.getResources().getColor(
				R.color.black));
		musicMainRankRl.setBackgroundColor(mapActivity.getResources().getColor(
				R.color.white));
		musicMainRankIv.setBackgroundResource(R.drawable.icon_crown_sel_nor);
		musicMainRankTv.setTextColor(mapActivity.getResources().getColor(
				R.color.black));
		musicMainRadioRl.setBackgroundColor(mapActivity.getResources()
				.getColor(R.color.white));
		musicMainRadioIv.setBackgroundResource(R.drawable.icon_radio_sel_nor);
		musicMainRadioTv.setTextColor(mapActivity.getResources().getColor(
				R.color.black));
		switch (type) {
		case 1:
			musicMainRankRl.setBackgroundResource(R.drawable.rank_bg);
			musicMainRankIv.setBackgroundResource(R.drawable.icon_crown_sel);
			musicMainRankTv.setTextColor(mapActivity.getResources().getColor(
					R.color.white));
			break;
		case 2:
			musicMainRadioRl.setBackgroundResource(R.drawable.radio_bg);
			musicMainRadioIv.setBackgroundResource(R.drawable.icon_radio_sel);
			musicMainRadioTv.setTextColor(mapActivity.getResources().getColor(
					R.color.white));
			break;
		case 3:
			musicMainMyFolderRl
					.setBackgroundResource(R.drawable.folder_bg);
			musicMainMyFolderIv
					.setBackgroundResource(R.drawable.icon_menu_sel);
			musicMainMyFolderTv.setTextColor(mapActivity.getResources()
					.getColor(R.color.white));
			break;
		case 4:
			musicMainLocalMusicRl.setBackgroundResource(R.drawable.local_bg);
			musicMainLocalMusicIv
					.setBackgroundResource(R.drawable.icon_music_sel_sel);
			musicMainLocalMusicTv.setTextColor(mapActivity.getResources()
					.getColor(R.color.white));
			break;
		default:
			break;
		}
	}

	/**
	 * All four buttons get the flag first, then the current type's button is forced off for types
	 * 1 to 3. For any other type, including 4, rank, radio and folder are forced clickable
	 * whatever the flag, so only the local button follows it.
	 */
	public void setMusicTypeButtonClickable(boolean flag){
		if(musicMainRankRl!=null){
			musicMainRankRl.setClickable(flag);
			musicMainRadioRl.setClickable(flag);
			musicMainMyFolderRl.setClickable(flag);
			musicMainLocalMusicRl.setClickable(flag);
			
			switch (mapActivity.musicButtonType) {
			case 1:
				musicMainRankRl.setClickable(false);
				break;
			case 2:
				musicMainRadioRl.setClickable(false);
				break;
			case 3:
				musicMainMyFolderRl.setClickable(false);
				break;
			default:
				musicMainRankRl.setClickable(true);
				musicMainRadioRl.setClickable(true);
				musicMainMyFolderRl.setClickable(true);
				break;
			}
		}
	}
	
	/**
	 * Applies one cover to the mini-player, home icon and player, then builds a blurred
	 * background. The presenter path scales to a width by width square and crops the window height
	 * from y = 200. So the window height plus 200 must not exceed that width, or createBitmap
	 * throws. The activity path scales to a square of the larger window side and crops the window width
	 * centred horizontally.
	 */
	public void setMusicPic(Bitmap bmp){
		if(naviMusicIv!=null){
			naviMusicIv.setImageBitmap(bmp);
			musicMainPlayingIv.setBackground(new BitmapDrawable(bmp));
			musicMainToPlayLl.setEnabled(true);
			musicPlayPicIv.setImageBitmap(bmp);
			if(mapPresenter!=null){
				Bitmap bmpBg = BitmapUtil.zoomImg(bmp, mapPresenter.getWindow().getDecorView().getRootView().getWidth(), mapPresenter.getWindow().getDecorView().getRootView().getWidth());
				bmpBg = Bitmap.createBitmap(bmpBg, 0, 200, mapPresenter.getWindow().getDecorView().getRootView().getWidth(), mapPresenter.getWindow().getDecorView().getRootView().getHeight());
				musicPlayerBgIv.setImageBitmap(BlurUtil.blur(bmpBg));
			}else {
				Bitmap bmpBg = BitmapUtil.zoomImg(bmp, Math.max(mapActivity.getWindow().getDecorView().getRootView().getWidth(), mapActivity.getWindow().getDecorView().getRootView().getHeight()), Math.max(mapActivity.getWindow().getDecorView().getRootView().getWidth(), mapActivity.getWindow().getDecorView().getRootView().getHeight()));
				// The horizontal offset is (side - windowWidth) / 2. The side is never smaller than
				// the window width or height, so the offset is never negative.
				bmpBg = Bitmap.createBitmap(bmpBg, (bmpBg.getWidth() - mapActivity.getWindow().getDecorView().getRootView().getWidth()) / 2, 0, mapActivity.getWindow().getDecorView().getRootView().getWidth(), mapActivity.getWindow().getDecorView().getRootView().getHeight());
				musicPlayerBgIv.setImageBitmap(BlurUtil.blur(bmpBg));
			}
			// The background is shown only once a cover has been blurred; playMusic hides it until
			// the next cover arrives.
			musicPlayerBgIv.setVisibility(View.VISIBLE);
		}
	}
	
	public void setListTitle() {
		// PlayName is set on the activity by category taps and the local button.
		musicMainReturnClassifyTv.setText(mapActivity.PlayName);
	}

	/**
	 * Points the song-list adapter at a new id and restarts its paging at 1, so the next bottom
	 * hit asks for page 1.
	 */
	public void resetListAdapter(String id) {
		if(musicListAdapter!=null){
			musicListAdapter.setId(id);
			musicListAdapter.setPageIndex(1);
			musicListAdapter.notifyDataSetChanged();
		}
	}

	public void showMusicPlayer() {
		if (mapPresenter != null) {
			mapPresenter.pageStauts = 19;
		} else {
			mapActivity.pageStauts = 19;
		}
		musicPlayerLl.setVisibility(View.VISIBLE);
		musicMainMusicListLl.setVisibility(View.GONE);
		// Page status 19 marks the player, and its controls are re-registered; this does nothing
		// without a presenter.
		resetMusicPlayLayoutToHU();
	}

	public void playStateChange(boolean isPlaying){
		// Only the pause images change here; playPause also starts or stops the animation.
		if(musicPlayPauseIv!=null){
			if(isPlaying){
				musicPlayPauseIv.setImageResource(R.drawable.btn_pause);
				naviMusicPauseIv.setImageResource(R.drawable.btn_pause);
			}else{
				musicPlayPauseIv.setImageResource(R.drawable.icon_play_big);
				naviMusicPauseIv.setImageResource(R.drawable.icon_play_big);
			}
		}
	}
	
	/**
	 * A count whose id matches the grid adapter's id sets the total category count. Any other id
	 * is taken as the song-list total that drives the 48-per-page test. It does nothing before
	 * initView.
	 */
	public void setListCount(String id, int count) {
		if (musicClassifyAdapter != null) {
			if (musicClassifyAdapter.getId().equals(id)) {
				musicClassifyAdapter.setItemCount(count);
			} else {
				musicListAdapter.setItemCount(count);
			}
		}
	}

	/**
	 * The seek bar maximum and the total-time label both come from GetTotalTimes, so the bar and
	 * the labels use the same unit.
	 */
	public void setProgress() {
		musicPlayProgressBar.setMax(mapActivity.Player.GetTotalTimes());
		musicPlayProgressBar.setProgress(mapActivity.Player.GetPlayPosition());
		musicPlayPlayingTime.setText(timeParse(mapActivity.Player.GetPlayPosition()));
		musicPlayTotalTime.setText(timeParse(mapActivity.Player.GetTotalTimes()));
	}
	
	/**
	 * Used between tracks: an empty bar on a scale of 100 and zero times.
	 */
	public void resetProgress(){
		musicPlayProgressBar.setMax(100);
		musicPlayProgressBar.setProgress(0);
		musicPlayPlayingTime.setText("00:00");
		musicPlayTotalTime.setText("00:00");
	}

	/**
	 * Treats duration as whole seconds and pads minutes and seconds to two digits. Example: 125
	 * gives 2 minutes and 5 seconds, so "02:05"; 6005 gives "100:05", since minutes are not
	 * wrapped into hours.
	 */
	public String timeParse(long duration) {
		String time = "";
		// 分钟
		long minute = duration / 60;
		// 秒
		long seconds = duration % 60;

		if (minute < 10) {
			time += "0";
		}
		time += minute + ":";
		if (seconds < 10) {
			time += "0";
		}
		time += seconds;
		return time;
	}

	/**
	 * Resets the covers to the default image while the new cover loads, starts the animation and
	 * writes the song's text labels.
	 */
	public void playMusic(SongItem si, int type) {
		musicAnimation.start();
		naviMusicIv.setImageResource(R.drawable.img_music_c_d_default);
		musicPlayPicIv.setImageResource(R.drawable.img_music_c_d_default);
		musicMainPlayingIv.setBackgroundResource(R.drawable.img_music_c_d_default);
		musicMainToPlayLl.setEnabled(true);
		musicPlayerBgIv.setVisibility(View.INVISIBLE);
		musicPlayPauseIv.setImageResource(R.drawable.btn_pause);
		musicPlayMusicNameTv.setText(si.Name);
		naviMusicNameTv.setText(si.Name);
		naviMusicArtistTv.setText(si.Artist);
		musicPlaySingerTv.setText("歌手:" + si.Artist);
		musicPlayAlbumTv.setText("专辑:" + si.Album);
		// For type 3, the previous, return-to-list and mode buttons are disabled; any other type
		// enables them and redraws the list.
		if (type == 3) {
			musicPlayPreIv.setEnabled(false);
			naviMusicPreIv.setEnabled(false);
			musicReturnListIv.setEnabled(false);
			musicPlayShuffleIv.setEnabled(false);
		} else {
			musicPlayPreIv.setEnabled(true);
			naviMusicPreIv.setEnabled(true);
			musicReturnListIv.setEnabled(true);
			musicPlayShuffleIv.setEnabled(true);
			musicListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds the player labels from the given item and uses the activity's MusicType for the
	 * same type-3 button rule as playMusic.
	 */
	public void resetMusicInfo(SongItem playSongItem) {
		musicPlayMusicNameTv.setText(playSongItem.Name);
		naviMusicNameTv.setText(playSongItem.Name);
		naviMusicArtistTv.setText(playSongItem.Artist);
		musicPlaySingerTv.setText("歌手:" + playSongItem.Artist);
		musicPlayAlbumTv.setText("专辑:" + playSongItem.Album);
		if (mapActivity.MusicType == 3) {
			musicPlayPreIv.setEnabled(false);
			naviMusicPreIv.setEnabled(false);
			musicReturnListIv.setEnabled(false);
			musicPlayShuffleIv.setEnabled(false);
		} else {
			musicPlayPreIv.setEnabled(true);
			naviMusicPreIv.setEnabled(true);
			musicReturnListIv.setEnabled(true);
			musicPlayShuffleIv.setEnabled(true);
		}
		playPause(mapActivity.isPlaying);
		// While paused, the bar shows the stored position once, since no playback updates will
		// arrive.
		if(!mapActivity.isPlaying){
			setProgress();
		}
		setListTitle();
	}
	
	/**
	 * Keeps the home animation and both pause images in step with the play state.
	 */
	public void playPause(boolean isPlaying){
		if(isPlaying){
			musicAnimation.start();
			musicPlayPauseIv.setImageResource(R.drawable.btn_pause);
			naviMusicPauseIv.setImageResource(R.drawable.btn_pause);
		}else{
			musicAnimation.stop();
			musicPlayPauseIv.setImageResource(R.drawable.icon_play_big);
			naviMusicPauseIv.setImageResource(R.drawable.icon_play_big);
		}
	}
	
	/**
	 * Hides the song list and shows the grid again, and sets page status 19.
	 */
	public void returnMusicPlay() {
		musicMainMusicListLl.setVisibility(View.GONE);
		musicMainMusicClassifyGv.setVisibility(View.VISIBLE);
		if(mapPresenter!=null){
			mapPresenter.pageStauts = 19;
		}else{
			mapActivity.pageStauts = 19;
		}
	}
	
	/**
	 * Both branches hide the player, redraw the list and set status 17. The search branch also
	 * clears isSearchMusic, which allows list paging again.
	 */
	public void returnMusicMain() {
		if (mapActivity.isSearchMusic) {
			musicPlayerLl.setVisibility(View.GONE);
			mapActivity.isSearchMusic = false;
			musicListAdapter.notifyDataSetChanged();
			if(mapPresenter!=null){
				mapPresenter.pageStauts = 17;
			}else{
				mapActivity.pageStauts = 17;
			}
		} else {
			musicPlayerLl.setVisibility(View.GONE);
			musicListAdapter.notifyDataSetChanged();
			if(mapPresenter!=null){
				mapPresenter.pageStauts = 17;
			}else{
				mapActivity.pageStauts = 17;
			}
		}
	}

	public void setMusicAnimation(boolean flag){
		// Null until initView, so calls made earlier do nothing.
		if(musicAnimation!=null){
			if(flag){
				musicAnimation.start();
			}else{
				musicAnimation.stop();
			}
		}
	}
	
	public void onBackPressed() {
		if (musicMainBackLl != null) {
			// Goes through onClick, so the back key behaves exactly like tapping the back control.
			musicMainBackLl.performClick();
		}
	}
	
	public void onBackMusicPlayPressed() {
		// Goes through onClick's return-to-main case, including the placeholder and restriction
		// refresh.
		if (musicPlayReturnMainIv != null) {
			musicPlayReturnMainIv.performClick();
		}
	}
}
