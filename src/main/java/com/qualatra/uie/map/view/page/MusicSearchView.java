/*
 * Builds and drives a music search page with a keyword box, a list of past keywords and a list of
 * song results. It runs in one of two modes, chosen in initView by whether mapPresenter is null.
 * Without a presenter it uses the plain layout IDs and the soft keyboard, and plays a tapped
 * result. With a presenter it uses the "_pre" layout IDs, five placeholder rows per list, up/down
 * paging buttons and a driver-restriction state, and it re-registers its views through
 * resetLayoutToHU after each change. initView must run before showView, onClick or
 * resetMusicSearchAdapter, because those methods use the views it looks up without null checks.
 */
package com.qualatra.uie.map.view.page;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.map.ui.MusicSearchHistoryAdapter;
import com.qualatra.uie.map.ui.MusicSearchResultAdapter;
import com.qualatra.uie.map.view.preseter.BaseListView;
import com.qualatra.uie.search.view.ScrollDisabledListView;
import com.tencent.qplayauto.device.SongItem;

import java.util.Random;

/**
 * One OnClickListener serves every button; onClick tells them apart by view ID, and each case
 * lists both layouts' IDs where the view exists in both modes.
 */
public class MusicSearchView implements View.OnClickListener {
	/**
	 * Rows per visible page; the result and history placeholder counts are capped at these values,
	 * while the scroll callbacks, showView and the paging handlers compare against a literal 5
	 * with the same meaning.
	 */
	public static final int RESULT_LIST_MAX_COUNT = 5;
	public static final int PAGE_LIST_MAX_COUNT = 5;
	private MapActivity mapActivity;
	private LinearLayout mainView;
	/**
	 * Trimmed keyword of the last search; written by the editor action, a history tap, the search
	 * button and setMusicSearchKeyWord.
	 */
	public String musicSearchKeyWord = "";
	/**
	 * Created on the thread that constructs this view and used only for the 400 ms delayed hide in
	 * onClick.
	 */
	private Handler handler = new Handler();
	private InputMethodManager inputMethodManager;
	private LinearLayout returnMusicSearchLl;
	private MusicSearchHistoryAdapter musicSearchHistoryAdapter;
	public MusicSearchResultAdapter musicSearchResultAdapter;
	private EditText musicSearchMainKeywordEt;
	private TextView musicSearchTv;
	private ScrollDisabledListView musicSearchHistoryLv;
	private ScrollDisabledListView musicSearchResultLv;
	private RelativeLayout searchHistoryListEmptyView;
	/**
	 * Makes initView run once; setInited(false) clears it so the next initView builds everything
	 * again.
	 */
	private boolean isInited = false;
	private ImageView musicSearchHistoryLvUpIv;
	private ImageView musicSearchHistoryLvDownIv;
	/**
	 * The five history placeholder rows and the five result placeholder rows below are looked up
	 * only in presenter mode, so they stay null otherwise; the null checks in the hide and update
	 * methods rely on this.
	 */
	private View musicSearchHistoryItem1;
	private View musicSearchHistoryItem2;
	private View musicSearchHistoryItem3;
	private View musicSearchHistoryItem4;
	private View musicSearchHistoryItem5;
	private ImageView musicSearchResultLvUpIv;
	private ImageView musicSearchResultLvDownIv;
	private View musicResultHistoryItem1;
	private View musicResultHistoryItem2;
	private View musicResultHistoryItem3;
	private View musicResultHistoryItem4;
	private View musicResultHistoryItem5;
	/**
	 * Wanted enabled states of the history up/down buttons, kept apart from the buttons so
	 * updateUpDownButtonDRStatus can reapply them once driver restriction is lifted.
	 */
	private boolean musicSrchHistoryUpSelStus = false;
	private boolean musicSrchHistoryDownSelStus = false;

	private MapPresenter mapPresenter;
	private LinearLayout musicSearchHistoryLl;
	private LinearLayout musicSearchResultLl;
	private LinearLayout musicSearchHistoryPagePre;
	private RelativeLayout musicSearchMainKeywordRl;
	private TextView musicSearchHintTv;

	/**
	 * Only stores references and clears the init flag; no view is looked up until initView.
	 */
	public MusicSearchView(MapActivity mapActivity, MapPresenter mapPresenter,
			LinearLayout mainView) {
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		this.mainView = mainView;
		setInited(false);
	}

	private void setMusicSrchHistoryUpDownSelStus(
			boolean musicSrchHistoryUpSelStus,
			boolean musicSrchHistoryDownSelStus) {
		this.musicSrchHistoryUpSelStus = musicSrchHistoryUpSelStus;
		this.musicSrchHistoryDownSelStus = musicSrchHistoryDownSelStus;
	}

	private boolean getMusicSrchHistoryUpSelStus() {
		return musicSrchHistoryUpSelStus;
	}

	private boolean getMusicSrchHistoryDownSelStus() {
		return musicSrchHistoryDownSelStus;
	}

	/**
	 * Returns at once if there is no mainView or initView already ran; otherwise fills every view
	 * field for the mode that mapPresenter selects.
	 */
	public void initView() {
		if ((mainView == null) || (isInited == true)) {
			return;
		}
		// The flag is set before any view work, so a second call returns at the guard even if this
		// pass throws partway.
		setInited(true);
		if (null == mapPresenter) {
			// Inflated without a parent, then added beside the history list so setEmptyView has an
			// attached view to show while the keyword list is empty.
			this.searchHistoryListEmptyView = (RelativeLayout) LayoutInflater
					.from(mapActivity).inflate(
							R.layout.search_history_list_empty_view, null);

			returnMusicSearchLl = (LinearLayout) mainView
					.findViewById(R.id.return_music_search_ll);
			musicSearchMainKeywordEt = (EditText) mainView
					.findViewById(R.id.music_search_main_keyword_et);
			inputMethodManager = (InputMethodManager) musicSearchMainKeywordEt
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			musicSearchMainKeywordEt
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							boolean result = false;
							// Only the search action is handled. result stays false after a real
							// search and becomes true only for an empty keyword, which reports
							// that action as consumed.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								musicSearchKeyWord = musicSearchMainKeywordEt
										.getText().toString().trim();
								if (!TextUtils.isEmpty(musicSearchKeyWord)) {
									mapActivity
											.progressDialog(mapActivity
													.getString(R.string.search_wait));
									mapActivity.qPlayController.searchSong(
											musicSearchKeyWord, 0);
									// 记录搜索记录
									mapActivity.favoriteController
											.insertMusicKeyword(musicSearchKeyWord);
									// The history is re-read after the insert so the new keyword
									// shows at once.
									musicSearchHistoryAdapter
											.setKeywordList(mapActivity.favoriteController
													.read_musickeyword());
									musicSearchHistoryAdapter
											.notifyDataSetChanged();
									inputMethodManager
											.hideSoftInputFromWindow(
													musicSearchMainKeywordEt
															.getWindowToken(),
													0);
								} else {
									// trim turns whitespace-only input such as "   " into an empty
									// keyword, and the box is cleared so those spaces do not stay.
									musicSearchMainKeywordEt.setText("");
									mapActivity
											.showToast(R.string.search_keyword_empty);
									result = true;
								}
							}
							return result;
						}
					});
			musicSearchTv = (TextView) mainView
					.findViewById(R.id.music_search_tv);

			musicSearchHistoryLv = (ScrollDisabledListView) mainView
					.findViewById(R.id.music_search_history_lv);
			musicSearchHistoryLv.setScrollable(true);
			musicSearchResultLv = (ScrollDisabledListView) mainView
					.findViewById(R.id.music_search_result_lv);
			musicSearchResultLv.setScrollable(true);
			ViewGroup parent = (ViewGroup) musicSearchHistoryLv.getParent();
			parent.addView(this.searchHistoryListEmptyView);
			musicSearchHistoryLv
					.setEmptyView(this.searchHistoryListEmptyView);
			musicSearchHistoryAdapter = new MusicSearchHistoryAdapter(
					mapActivity);
			musicSearchHistoryLv.setAdapter(musicSearchHistoryAdapter);
			musicSearchHistoryLv
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							inputMethodManager.hideSoftInputFromWindow(
									musicSearchMainKeywordEt.getWindowToken(),
									0);
							mapActivity.progressDialog(mapActivity
									.getString(R.string.search_wait));
							// position indexes the adapter's current keyword list; unlike the
							// search button, a history tap does not store the keyword again.
							musicSearchKeyWord = musicSearchHistoryAdapter
									.getKeywordList().get(position)
									.getMusickeyword();
							mapActivity.qPlayController.searchSong(
									musicSearchKeyWord, 0);
						}
					});
			musicSearchResultAdapter = new MusicSearchResultAdapter(mapActivity,
					mapPresenter);
			musicSearchResultLv.setAdapter(musicSearchResultAdapter);
			musicSearchResultLv
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							inputMethodManager.hideSoftInputFromWindow(
									musicSearchMainKeywordEt.getWindowToken(),
									0);
							mapActivity.progressDialog(mapActivity
									.getString(R.string.loading));
							// PlayName and the list title change before the type check, so they
							// change even when the result does not play.
							mapActivity.PlayName = "搜索结果";
							mapActivity.musicMainView.setListTitle();
							SongItem si = musicSearchResultAdapter
									.getSearchListData().get(position);
							// Only results with Type 1 start playback. Any other type only
							// takes the progress dialog down again, with PlayName set.
							if (si.Type == 1) {
								// All three play lists are replaced by the same search results;
								// musicListData and musicPlayData keep the result order and only
								// randomPlayData is shuffled.
								mapActivity.musicListData.clear();
								mapActivity.musicPlayData.clear();
								mapActivity.randomPlayData.clear();
								mapActivity.musicListData
										.addAll(musicSearchResultAdapter
												.getSearchListData());
								mapActivity.musicPlayData
										.addAll(musicSearchResultAdapter
												.getSearchListData());
								mapActivity.randomPlayData
										.addAll(musicSearchResultAdapter
												.getSearchListData());
								// The shuffle runs once per item, each time moving an entry chosen
								// from the first size-2 positions to the end. With 4 results,
								// nextInt(2) picks index 0 or 1 on each of four passes. Lists of 2
								// or fewer keep their order.
								Random rand = new Random();
								if (mapActivity.musicListData.size() > 2) {
									for (int i = 0; i < mapActivity.musicListData
											.size(); i++) {
										int shuffle_key = rand
												.nextInt(mapActivity.musicListData
														.size() - 2);
										SongItem term = mapActivity.randomPlayData
												.get(shuffle_key);
										mapActivity.randomPlayData
												.remove(shuffle_key);
										mapActivity.randomPlayData.add(term);
									}
								}
								mapActivity.musicMainView
										.resetListAdapter("");
								mapActivity.MusicType = si.Type;
								// When playType is 1 the start index is found by matching the
								// tapped song's ID in the shuffled list; otherwise position can be
								// used directly, because musicPlayData keeps the adapter's order.
								if (mapActivity.playType == 1) {
									for (int i = 0; i < mapActivity.randomPlayData
											.size(); i++) {
										if (si.ID.equals(mapActivity.randomPlayData
												.get(i).ID)) {
											mapActivity.PlayIndex = i;
											break;
										}
									}
									mapActivity.isLocalMusic = false;
									mapActivity.isSearchMusic = true;
									mapActivity.qPlayController.PlaySong(1,
											mapActivity.randomPlayData
													.get(mapActivity.PlayIndex));
									// The search page is hidden before the player view is shown.
									mainView.setVisibility(View.GONE);
									mapActivity.musicMainView
											.showMusicPlayer();
								} else {
									mapActivity.PlayIndex = position;
									mapActivity.isLocalMusic = false;
									mapActivity.isSearchMusic = true;
									mapActivity.qPlayController
											.PlaySong(
													1,
													mapActivity.musicPlayData
															.get(position));
									mainView.setVisibility(View.GONE);
									mapActivity.musicMainView
											.showMusicPlayer();
								}
							} else {
								mapActivity.mDialog.dismiss();
							}
						}
					});
			returnMusicSearchLl.setOnClickListener(this);
			musicSearchTv.setOnClickListener(this);
		} else {
			// Presenter mode: every view comes from the "_pre" IDs, and the empty view is inflated
			// with the presenter's context.
			this.searchHistoryListEmptyView = (RelativeLayout) LayoutInflater
					.from(mapPresenter.getContext()).inflate(
							R.layout.search_history_list_empty_view_pre,
							null);

			returnMusicSearchLl = (LinearLayout) mainView
					.findViewById(R.id.return_music_search_ll_pre);
			musicSearchMainKeywordEt = (EditText) mainView
					.findViewById(R.id.music_search_main_keyword_et_pre);
			musicSearchMainKeywordRl = (RelativeLayout) mainView
					.findViewById(R.id.music_search_main_keyword_rl_pre);
			musicSearchHintTv = (TextView) mainView
					.findViewById(R.id.music_search_hint_tv_pre);

			musicSearchTv = (TextView) mainView
					.findViewById(R.id.music_search_tv_pre);

			musicSearchHistoryLv = (ScrollDisabledListView) mainView
					.findViewById(R.id.music_search_history_lv_pre);
			// Scrolling is switched off or on by the presenter's isLexus check;
			// setDriverRestriction later toggles scrolling only when that check is false.
			if (mapPresenter.isLexus()) {
				musicSearchHistoryLv.setScrollable(false);
			} else {
				musicSearchHistoryLv.setScrollable(true);
			}
			// Each callback acts only when the history holds more than 5 keywords, i.e. more than
			// one page. At the top it snaps to (0,0) with up off and down on, at the bottom it
			// turns up on and down off, and when idle between ends both go on. The flags then pass
			// through updateUpDownButtonDRStatus, so driver restriction still wins.
			musicSearchHistoryLv
					.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {

						@Override
						public void onScrollTop() {
							if (musicSearchHistoryAdapter.getCount() > 5) {
								musicSearchHistoryLv.scrollTo(0, 0);
								setMusicSrchHistoryUpDownSelStus(false,
										true);
								updateUpDownButtonDRStatus();
								resetLayoutToHU(false);
							}
						}

						@Override
						public void onScrollBottom() {
							if (musicSearchHistoryAdapter.getCount() > 5) {
								setMusicSrchHistoryUpDownSelStus(true,
										false);
								updateUpDownButtonDRStatus();
								resetLayoutToHU(false);
							}
						}

						@Override
						public void onScrollIdle() {
							if (musicSearchHistoryAdapter.getCount() > 5) {
								setMusicSrchHistoryUpDownSelStus(true,
										true);
								updateUpDownButtonDRStatus();
								resetLayoutToHU(false);
							}
						}
					});
			musicSearchResultLv = (ScrollDisabledListView) mainView
					.findViewById(R.id.music_search_result_lv_pre);
			if (mapPresenter.isLexus()) {
				musicSearchResultLv.setScrollable(false);
			} else {
				musicSearchResultLv.setScrollable(true);
			}
			// Same page rule as the history list, but the result buttons are enabled directly with
			// no stored flags and no driver-restriction check.
			musicSearchResultLv
					.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {

						@Override
						public void onScrollTop() {
							if (musicSearchResultAdapter.getCount() > 5) {
								musicSearchResultLv.scrollTo(0, 0);
								musicSearchResultLvUpIv
										.setEnabled(false);
								musicSearchResultLvDownIv
										.setEnabled(true);
								resetLayoutToHU(false);
							}
						}

						@Override
						public void onScrollBottom() {
							if (musicSearchResultAdapter.getCount() > 5) {
								musicSearchResultLvUpIv
										.setEnabled(true);
								musicSearchResultLvDownIv
										.setEnabled(false);
								resetLayoutToHU(false);
							}
						}

						@Override
						public void onScrollIdle() {
							if (musicSearchResultAdapter.getCount() > 5) {
								musicSearchResultLvUpIv
										.setEnabled(true);
								musicSearchResultLvDownIv.setEnabled(true);
								resetLayoutToHU(false);
							}
						}
					});
			musicSearchHistoryLl = (LinearLayout) mainView
					.findViewById(R.id.music_search_history_ll_pre);
			musicSearchHistoryPagePre = (LinearLayout) mainView
					.findViewById(R.id.music_search_history_page_pre);
			musicSearchHistoryLvUpIv = (ImageView) mainView
					.findViewById(R.id.music_search_history_lv_up_iv);
			musicSearchHistoryLvDownIv = (ImageView) mainView
					.findViewById(R.id.music_search_history_lv_down_iv);
			musicSearchResultLl = (LinearLayout) mainView
					.findViewById(R.id.music_search_result_ll_pre);
			musicSearchResultLvUpIv = (ImageView) mainView
					.findViewById(R.id.music_search_result_lv_up_iv);
			musicSearchResultLvDownIv = (ImageView) mainView
					.findViewById(R.id.music_search_result_lv_down_iv);
			musicSearchHistoryItem1 = mainView
					.findViewById(R.id.music_search_history_item1);
			musicSearchHistoryItem2 = mainView
					.findViewById(R.id.music_search_history_item2);
			musicSearchHistoryItem3 = mainView
					.findViewById(R.id.music_search_history_item3);
			musicSearchHistoryItem4 = mainView
					.findViewById(R.id.music_search_history_item4);
			musicSearchHistoryItem5 = mainView
					.findViewById(R.id.music_search_history_item5);
			musicResultHistoryItem1 = mainView
					.findViewById(R.id.music_search_result_item1);
			musicResultHistoryItem2 = mainView
					.findViewById(R.id.music_search_result_item2);
			musicResultHistoryItem3 = mainView
					.findViewById(R.id.music_search_result_item3);
			musicResultHistoryItem4 = mainView
					.findViewById(R.id.music_search_result_item4);
			musicResultHistoryItem5 = mainView
					.findViewById(R.id.music_search_result_item5);
			// Same empty-view setup as in the other mode: the view is attached to the list's
			// parent first, then set as its empty view.
			ViewGroup parent = (ViewGroup) musicSearchHistoryLv.getParent();
			parent.addView(this.searchHistoryListEmptyView);
			musicSearchHistoryLv
					.setEmptyView(this.searchHistoryListEmptyView);
			// In this branch neither list gets an OnItemClickListener.
			musicSearchHistoryAdapter = new MusicSearchHistoryAdapter(
					mapActivity, mapPresenter);
			musicSearchHistoryLv.setAdapter(musicSearchHistoryAdapter);

			musicSearchResultAdapter = new MusicSearchResultAdapter(
					mapActivity, mapPresenter);
			musicSearchResultAdapter.setMapPresenter(mapPresenter);
			musicSearchResultLv.setAdapter(musicSearchResultAdapter);
			returnMusicSearchLl.setOnClickListener(this);
			musicSearchTv.setOnClickListener(this);
			// The four paging buttons exist only in this layout, so only this branch wires them.
			musicSearchHistoryLvUpIv.setOnClickListener(this);
			musicSearchHistoryLvDownIv.setOnClickListener(this);
			musicSearchResultLvUpIv.setOnClickListener(this);
			musicSearchResultLvDownIv.setOnClickListener(this);
		}
	}

	/**
	 * Does nothing without a presenter. It registers the return button with true and every other
	 * control with false through addUMAView, picks the five history rows and history buttons or
	 * the five result rows and result buttons by which panel is showing, then calls
	 * clearUpdateLayout on mainView. showView and resetMusicSearchAdapter pass isClear true;
	 * scroll and paging updates pass false.
	 */
	public void resetLayoutToHU(boolean isClear) {
		if (null != mapPresenter) {
			mapPresenter.addUMAView(true, returnMusicSearchLl);
			if (this.isShowSrchHistory()) {
				mapPresenter.addUMAView(false, musicSearchHistoryItem1);
				mapPresenter.addUMAView(false, musicSearchHistoryItem2);
				mapPresenter.addUMAView(false, musicSearchHistoryItem3);
				mapPresenter.addUMAView(false, musicSearchHistoryItem4);
				mapPresenter.addUMAView(false, musicSearchHistoryItem5);
				mapPresenter.addUMAView(false, musicSearchHistoryLvUpIv);
				mapPresenter.addUMAView(false, musicSearchHistoryLvDownIv);
			} else {
				mapPresenter.addUMAView(false, musicResultHistoryItem1);
				mapPresenter.addUMAView(false, musicResultHistoryItem2);
				mapPresenter.addUMAView(false, musicResultHistoryItem3);
				mapPresenter.addUMAView(false, musicResultHistoryItem4);
				mapPresenter.addUMAView(false, musicResultHistoryItem5);
				mapPresenter.addUMAView(false, musicSearchResultLvUpIv);
				mapPresenter.addUMAView(false, musicSearchResultLvDownIv);
			}
			mapPresenter.addUMAView(false, musicSearchTv);
			mapPresenter.addUMAView(false, musicSearchMainKeywordEt);
			mapPresenter.clearUpdateLayout(mainView, true, isClear);
		}
	}

	/**
	 * The null check on the first row stands for all five, since they are either all looked up
	 * (presenter mode) or none are.
	 */
	public void hideAllMusicSrchHistoryPlaceholdView() {
		if (null != musicSearchHistoryItem1) {
			musicSearchHistoryItem1.setVisibility(View.INVISIBLE);
			musicSearchHistoryItem2.setVisibility(View.INVISIBLE);
			musicSearchHistoryItem3.setVisibility(View.INVISIBLE);
			musicSearchHistoryItem4.setVisibility(View.INVISIBLE);
			musicSearchHistoryItem5.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The switch falls through on purpose: index n shows rows n down to 1. For index 3, rows 3, 2
	 * and 1 are shown and rows 4 and 5 stay hidden. Index 0 or anything above 5 leaves all five
	 * hidden.
	 */
	private void updateMusicSrchHistoryPlaceholdView(int index) {
		if (null != musicSearchHistoryItem1) {
			hideAllMusicSrchHistoryPlaceholdView();
			switch (index) {
			case 5:
				musicSearchHistoryItem5.setVisibility(View.VISIBLE);
			case 4:
				musicSearchHistoryItem4.setVisibility(View.VISIBLE);
			case 3:
				musicSearchHistoryItem3.setVisibility(View.VISIBLE);
			case 2:
				musicSearchHistoryItem2.setVisibility(View.VISIBLE);
			case 1:
				musicSearchHistoryItem1.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	public void hideAllMusicResultHistoryPlaceholdView() {
		if (null != musicResultHistoryItem1) {
			musicResultHistoryItem1.setVisibility(View.INVISIBLE);
			musicResultHistoryItem2.setVisibility(View.INVISIBLE);
			musicResultHistoryItem3.setVisibility(View.INVISIBLE);
			musicResultHistoryItem4.setVisibility(View.INVISIBLE);
			musicResultHistoryItem5.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Caps the shown placeholders at one page: 8 results show 5 rows, 2 results show 2, and 0
	 * shows none.
	 */
	public void updateMusicResultHistoryPlaceholdViewByListSize() {
		if ((null != musicSearchResultAdapter)) {
			int listSize = musicSearchResultAdapter.getCount();
			if (listSize >= RESULT_LIST_MAX_COUNT) {
				updateMusicResultHistoryPlaceholdView(RESULT_LIST_MAX_COUNT);
			} else {
				updateMusicResultHistoryPlaceholdView(listSize);
			}
		}
	}

	private void updateMusicResultHistoryPlaceholdView(int index) {
		if (null != musicResultHistoryItem1) {
			hideAllMusicResultHistoryPlaceholdView();
			switch (index) {
			case 5:
				musicResultHistoryItem5.setVisibility(View.VISIBLE);
			case 4:
				musicResultHistoryItem4.setVisibility(View.VISIBLE);
			case 3:
				musicResultHistoryItem3.setVisibility(View.VISIBLE);
			case 2:
				musicResultHistoryItem2.setVisibility(View.VISIBLE);
			case 1:
				musicResultHistoryItem1.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same capping for the history list, using PAGE_LIST_MAX_COUNT.
	 */
	public void updateMusicSrchHistoryPlaceholdViewByListSize() {
		if (null != musicSearchHistoryAdapter) {
			int listSize = musicSearchHistoryAdapter.getCount();
			if (listSize >= PAGE_LIST_MAX_COUNT) {
				updateMusicSrchHistoryPlaceholdView(PAGE_LIST_MAX_COUNT);
			} else {
				updateMusicSrchHistoryPlaceholdView(listSize);
			}
		}
	}

	/**
	 * Without a presenter musicSearchHistoryLl is never looked up, so this is false in that mode.
	 */
	public boolean isShowSrchHistory() {
		return (null != musicSearchHistoryLl) && (musicSearchHistoryLl.getVisibility() == View.VISIBLE);
	}

	/**
	 * Reloads the keyword history and scrolls to the top each time the page opens, then prepares
	 * input for the active mode.
	 */
	public void showView() {
		mainView.setVisibility(View.VISIBLE);
		musicSearchMainKeywordEt.setText(null);
		// 重置历史记录
		musicSearchHistoryAdapter.setKeywordList(mapActivity.favoriteController
				.read_musickeyword());
		musicSearchHistoryAdapter.notifyDataSetChanged();
		musicSearchHistoryLv.setSelection(0);
		if (mapPresenter == null) {
			musicSearchHistoryLv.setVisibility(View.VISIBLE);
			musicSearchResultLv.setVisibility(View.GONE);
			musicSearchMainKeywordEt.setFocusable(true);
			musicSearchMainKeywordEt.setFocusableInTouchMode(true);
			musicSearchMainKeywordEt.requestFocus();
			musicSearchMainKeywordEt.requestFocusFromTouch();
			// Focus is requested first so the toggled soft keyboard has a focused field to type
			// into.
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			// Restriction is applied first; it clears the text and resets the hint, and the rest
			// of this branch then sets the paging state on top of it.
			setDriverRestriction(mapPresenter.isDriverRestriction());
			musicSearchHistoryLl.setVisibility(View.VISIBLE);
			musicSearchResultLl.setVisibility(View.GONE);
			musicSearchHistoryLv.setAdapter(musicSearchHistoryAdapter);
			musicSearchHistoryLv.setSelection(0);
			// The list starts at the top, so up is off; down is on only when there is more than
			// one page (more than 5 keywords).
			if (musicSearchHistoryAdapter.getCount() <= 5) {
				setMusicSrchHistoryUpDownSelStus(false, false);
			} else {
				setMusicSrchHistoryUpDownSelStus(false, true);
			}
			updateUpDownButtonDRStatus();
			musicSearchMainKeywordEt.setText(null);
			mapPresenter.initSrchHintStauts(musicSearchMainKeywordEt,
					musicSearchHintTv);
			// Long-press and suggestions are turned off, leaving the presenter's keyboard, opened
			// from the touch listener below, as the way to enter text.
			musicSearchMainKeywordEt.setLongClickable(false);
			musicSearchMainKeywordEt
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Returning false leaves the touch to the EditText's own handling; ACTION_DOWN also
			// asks the presenter to show its keyboard. Each showView sets a new listener in place
			// of the previous one.
			musicSearchMainKeywordEt
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getActionMasked()) {
							case MotionEvent.ACTION_DOWN:
								mapPresenter.showKeyboard(musicSearchTv,
										musicSearchMainKeywordEt,
										musicSearchHintTv);
								break;
							}
							return false;
						}
					});
			// Placeholders are sized before registration so resetLayoutToHU sees the current rows;
			// isClear is true because the page is opening.
			this.updateMusicSrchHistoryPlaceholdViewByListSize();
			this.resetLayoutToHU(true);
		}
	}

	/**
	 * Clearing both flags as well as the buttons keeps them disabled when
	 * updateUpDownButtonDRStatus runs later; the buttons exist only in presenter mode.
	 */
	public void clearAllHistory() {
		if ((null != musicSearchHistoryLvUpIv)
				&& (null != musicSearchHistoryLvDownIv)) {
			musicSearchHistoryLvUpIv.setEnabled(false);
			musicSearchHistoryLvDownIv.setEnabled(false);
			setMusicSrchHistoryUpDownSelStus(false, false);
		}
	}

	/**
	 * Under driver restriction both history buttons are disabled whatever the flags say; the flags
	 * are left alone so the buttons come back once the restriction lifts.
	 */
	public void updateUpDownButtonDRStatus() {
		if ((null != mapPresenter) && (null != musicSearchHistoryLvUpIv)
				&& (null != musicSearchHistoryLvDownIv)) {
			if (mapPresenter.isDriverRestriction()) {
				musicSearchHistoryLvUpIv.setEnabled(false);
				musicSearchHistoryLvDownIv.setEnabled(false);
			} else {
				musicSearchHistoryLvUpIv
						.setEnabled(getMusicSrchHistoryUpSelStus());
				musicSearchHistoryLvDownIv
						.setEnabled(getMusicSrchHistoryDownSelStus());
			}
		}
	}

	/**
	 * Presenter mode only. It switches the keyword box, hint, search button, history rows and both
	 * adapters between a locked and a usable look and state. The five history rows are used
	 * without null checks, so initView must have run in presenter mode first.
	 */
	public void setDriverRestriction(boolean isLimit) {
		if (null != mapPresenter) {
			if (isLimit) {
				musicSearchMainKeywordRl
						.setBackgroundResource(R.drawable.search_enable);
				musicSearchMainKeywordEt.setEnabled(false);
				musicSearchMainKeywordEt.setTextColor(mapActivity.getResources().getColor(R.color.bg_white));
				musicSearchMainKeywordEt.setText(null);
				mapPresenter.initSrchHintStauts(musicSearchMainKeywordEt,
						musicSearchHintTv);
				musicSearchHintTv.setText(mapActivity
						.getString(R.string.search_limit));
				musicSearchHintTv.setTextColor(mapActivity.getResources().getColor(R.color.bg_white));
				musicSearchTv.setEnabled(false);
				musicSearchTv.setAlpha(0.5F);
				musicSearchHistoryItem1.setEnabled(false);
				musicSearchHistoryItem2.setEnabled(false);
				musicSearchHistoryItem3.setEnabled(false);
				musicSearchHistoryItem4.setEnabled(false);
				musicSearchHistoryItem5.setEnabled(false);
				musicSearchHistoryAdapter.setEnable(false);
				if (!mapPresenter.isLexus()) {
					// When isLexus is true, scrolling stays off from initView, so only the other
					// presenters toggle it here.
					musicSearchHistoryLv.setScrollable(false);
					musicSearchResultLv.setScrollable(false);
				}
				if (null != musicSearchResultAdapter) {
					musicSearchResultAdapter.setEnable(false);
				}
			} else {
				musicSearchMainKeywordRl
						.setBackgroundResource(R.drawable.search);
				musicSearchMainKeywordEt.setEnabled(true);
				musicSearchMainKeywordEt.setTextColor(mapActivity.getResources().getColor(R.color.black_txt));
				musicSearchMainKeywordEt.setText(null);
				mapPresenter.initSrchHintStauts(musicSearchMainKeywordEt,
						musicSearchHintTv);
				musicSearchHintTv.setText(mapActivity
						.getString(R.string.music_search_keyword));
				musicSearchHintTv.setTextColor(mapActivity.getResources().getColor(R.color.srch_gray));
				musicSearchTv.setEnabled(true);
				musicSearchTv.setAlpha(1.0F);
				musicSearchHistoryItem1.setEnabled(true);
				musicSearchHistoryItem2.setEnabled(true);
				musicSearchHistoryItem3.setEnabled(true);
				musicSearchHistoryItem4.setEnabled(true);
				musicSearchHistoryItem5.setEnabled(true);
				musicSearchHistoryAdapter.setEnable(true);
				if (!mapPresenter.isLexus()) {
					musicSearchHistoryLv.setScrollable(true);
					musicSearchResultLv.setScrollable(true);
				}
				if (null != musicSearchResultAdapter) {
					musicSearchResultAdapter.setEnable(true);
				}
			}
			// Only the history buttons are refreshed, and only while the history panel is showing;
			// the result buttons keep their state.
			if (isShowSrchHistory()) {
				updateUpDownButtonDRStatus();
			}
		}
	}

	/**
	 * Safe to call before initView, as it checks only mainView.
	 */
	public void hideView() {
		if (null != mainView) {
			mainView.setVisibility(View.GONE);
		}
	}

	/**
	 * Passing false lets the next initView call look up the views and set the listeners again.
	 */
	public void setInited(boolean isInited) {
		this.isInited = isInited;
	}

	public void setMusicSearchKeyWord(String musicSearchKeyWord) {
		this.musicSearchKeyWord = musicSearchKeyWord;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.return_music_search_ll:
		case R.id.return_music_search_ll_pre:
			// Presenter mode leaves at once: it hides the page, re-applies restriction to the
			// music main view, re-registers that view's layout and sets the presenter's page
			// status to 17.
			if (null != mapPresenter) {
				mainView.setVisibility(View.GONE);
				mapPresenter.musicMainView
						.setDriverRestriction(mapPresenter
								.isDriverRestriction());
				mapPresenter.musicMainView
						.resetMusicMainLayoutToHU();
				mapPresenter.pageStauts = 17;
			} else {
				// Without a presenter the return button, search button and both lists are blocked
				// while the keyboard closes, and the page is hidden and unblocked 400 ms later, so
				// taps during the delay are ignored. pageStauts is set right away, before the view
				// goes.
				returnMusicSearchLl.setClickable(false);
				musicSearchTv.setClickable(false);
				musicSearchHistoryLv.setEnabled(false);
				musicSearchResultLv.setEnabled(false);
				inputMethodManager.hideSoftInputFromWindow(
						musicSearchMainKeywordEt.getWindowToken(), 0);
				handler.postDelayed(new Runnable() {
					public void run() {
						mainView.setVisibility(View.GONE);
						returnMusicSearchLl.setClickable(true);
						musicSearchTv.setClickable(true);
						musicSearchHistoryLv.setEnabled(true);
						musicSearchResultLv.setEnabled(true);
					}
				}, 400);
				mapActivity.pageStauts = 17;
			}
			break;
		case R.id.music_search_tv:
		case R.id.music_search_tv_pre:
			// The keyword is trimmed here too, so whitespace-only input counts as empty below.
			musicSearchKeyWord = musicSearchMainKeywordEt.getText().toString()
					.trim();
			if (null != mapPresenter) {
				// The history panel is shown while the search runs; resetMusicSearchAdapter is the
				// method that switches to the results panel.
				musicSearchHistoryLl.setVisibility(View.VISIBLE);
				musicSearchResultLl.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(musicSearchKeyWord)) {
					mapPresenter.progressDialog(mapActivity
							.getString(R.string.search_wait));
					mapActivity.qPlayController.searchSong(musicSearchKeyWord,
							0);
					// 记录搜索记录
					mapActivity.favoriteController
							.insertMusicKeyword(musicSearchKeyWord);
					musicSearchHistoryAdapter
							.setKeywordList(mapActivity.favoriteController
									.read_musickeyword());
					// The adapter is set again instead of calling notifyDataSetChanged, and the
					// list returns to the top so the paging flags below start from the first page.
					musicSearchHistoryLv.setAdapter(musicSearchHistoryAdapter);
					musicSearchHistoryLv.setSelection(0);
					if (musicSearchHistoryAdapter.getCount() <= 5) {
						setMusicSrchHistoryUpDownSelStus(false, false);
					} else {
						setMusicSrchHistoryUpDownSelStus(false, true);
					}
					updateUpDownButtonDRStatus();
					updateMusicSrchHistoryPlaceholdViewByListSize();
				} else {
					musicSearchMainKeywordEt.setText("");
					// The hint is shown again because the box was just emptied.
					musicSearchHintTv.setVisibility(View.VISIBLE);
					mapPresenter.showToastDialog(mapActivity
							.getResources().getString(
									R.string.search_keyword_empty));
				}
				// Registration runs whether or not the keyword was empty, since the panels and
				// buttons may have changed either way.
				resetLayoutToHU(false);
			} else {
				musicSearchHistoryLv.setVisibility(View.VISIBLE);
				musicSearchResultLv.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(musicSearchKeyWord)) {
					mapActivity.progressDialog(mapActivity
							.getString(R.string.search_wait));
					mapActivity.qPlayController.searchSong(musicSearchKeyWord,
							0);
					// 记录搜索记录
					mapActivity.favoriteController
							.insertMusicKeyword(musicSearchKeyWord);
					musicSearchHistoryAdapter
							.setKeywordList(mapActivity.favoriteController
									.read_musickeyword());
					musicSearchHistoryAdapter.notifyDataSetChanged();
					musicSearchHistoryLv.setSelection(0);
					inputMethodManager.hideSoftInputFromWindow(
							musicSearchMainKeywordEt.getWindowToken(), 0);
				} else {
					musicSearchMainKeywordEt.setText("");
					mapActivity.showToast(R.string.search_keyword_empty);
				}
			}

			break;

		case R.id.music_search_history_lv_up_iv:
			// Moves back one page of 5 from the first visible row, clamped at 0. First visible 7
			// goes to 2 with up still enabled; first visible 3 goes to 0 and up turns off. Down is
			// always enabled after moving up.
			int selectionIndex = Math.max(
					musicSearchHistoryLv.getFirstVisiblePosition() - 5, 0);
			musicSearchHistoryLv.setSelection(selectionIndex);
			setMusicSrchHistoryUpDownSelStus(selectionIndex != 0, true);
			updateUpDownButtonDRStatus();
			resetLayoutToHU(false);
			break;
		case R.id.music_search_history_lv_down_iv:
			// The last visible row becomes the new top. Down stays enabled while that index is
			// below count-5. With 12 keywords, last visible 4 gives 4 < 7, so down stays on; a
			// later last visible 8 gives 8 < 7 false, so down turns off.
			int bottomIndex = musicSearchHistoryLv.getLastVisiblePosition();
			musicSearchHistoryLv.setSelection(bottomIndex);
			setMusicSrchHistoryUpDownSelStus(true, bottomIndex < musicSearchHistoryAdapter.getCount() - 5);
			updateUpDownButtonDRStatus();
			resetLayoutToHU(false);
			break;
		case R.id.music_search_result_lv_up_iv:
			int resultSelectionIndex = Math.max(
					musicSearchResultLv.getFirstVisiblePosition() - 5, 0);
			// Same paging as the history up button, but it sets the result buttons directly rather
			// than through stored flags.
			musicSearchResultLv.setSelection(resultSelectionIndex);
			musicSearchResultLvDownIv.setEnabled(true);
			musicSearchResultLvUpIv.setEnabled(resultSelectionIndex == 0 ? false
					: true);
			resetLayoutToHU(false);
			break;
		case R.id.music_search_result_lv_down_iv:
			int resultBottomIndex = musicSearchResultLv
					.getLastVisiblePosition();
			// Down turns off once the new top is at or past count-5. With 9 results, 4 >= 4
			// disables it.
			musicSearchResultLv.setSelection(resultBottomIndex);
			musicSearchResultLvUpIv.setEnabled(true);
			musicSearchResultLvDownIv
					.setEnabled(resultBottomIndex >= musicSearchResultAdapter
							.getCount()
							- (RESULT_LIST_MAX_COUNT) ? false : true);
			resetLayoutToHU(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads mapActivity.searchListData into the result adapter and goes to its top. In presenter
	 * mode it then swaps to the results panel with up off, and down on only when there are more
	 * than 5 results. It uses the list views without null checks, so initView must have run.
	 */
	public void resetMusicSearchAdapter() {
		musicSearchResultAdapter.setSearchListData(mapActivity.searchListData);
		musicSearchResultAdapter.notifyDataSetChanged();
		musicSearchResultLv.setSelection(0);

		if (null != mapPresenter) {
			musicSearchHistoryLl.setVisibility(View.GONE);
			musicSearchResultLl.setVisibility(View.VISIBLE);
			musicSearchResultLvUpIv.setEnabled(false);
			if (musicSearchResultAdapter.getCount() <= 5) {
				musicSearchResultLvDownIv.setEnabled(false);
			} else {
				musicSearchResultLvDownIv.setEnabled(true);
			}
			this.updateMusicResultHistoryPlaceholdViewByListSize();
			this.resetLayoutToHU(true);
		} else {
			musicSearchHistoryLv.setVisibility(View.GONE);
			musicSearchResultLv.setVisibility(View.VISIBLE);
		}
	}

	public void setMusicSearchHistoryVisibility(int visibility) {
		// Only presenter mode looks up this layout, so the call does nothing in the other mode.
		if (null != musicSearchHistoryPagePre) {
			musicSearchHistoryPagePre.setVisibility(visibility);
		}
	}

	/**
	 * Runs the return button's click, so back follows the same mode-specific exit as tapping it;
	 * it does nothing before initView.
	 */
	public void onBackPressed(){
		if(null != returnMusicSearchLl){
			returnMusicSearchLl.performClick();
		}
	}
}
