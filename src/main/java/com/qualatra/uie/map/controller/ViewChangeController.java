/*
 * Tracks how the user reached each map, search, route, navigation and settings screen, so that
 * back and forward steps can choose where to go next. Each source is an int field that starts at
 * -1 for "not set", except the around-search and result-list sources, which are PageIndex objects
 * built in init. A caller sets or appends a source when a screen opens, then asks with an isSame
 * check when leaving it. The add methods derive the city-list, result-list and history sources
 * from goSearchFrom, so setGoSearchFrom must be called before them. The reset methods clear all
 * sources or only one group.
 */
package com.qualatra.uie.map.controller;

import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.PageIndex;

public class ViewChangeController {
	
	private static final String TAG = "ViewChangeController";
	
	/**
	 * Page status codes are distinct from one another but not in order, so compare against the
	 * constants rather than by range.
	 */
	public static final int PAGESTAUTS_MAPVIEW_MAIN = 0;	//地图主界面
	public static final int PAGESTAUTS_SEARCH_MAIN = 1;	//地图搜索主界面
	public static final int PAGESTAUTS_SEARCH_RESULT_LIST_FROM_SRCH = 2;	//地图搜索结果界面--搜索进入
	public static final int PAGESTAUTS_SEARCH_RESULT_MAP = 3;	//地图地图搜索结果地图界面
	public static final int PAGESTAUTS_POI_DETAIL = 4;	//地图POI详情主界面
	public static final int PAGESTAUTS_CITY_SELECT_MAIN = 5;	//地图城市选择主界面
	public static final int PAGESTAUTS_AROUND_MAIN = 6;	//地图周边搜索主界面
	public static final int PAGESTAUTS_SEARCH_RESULT_LIST_FROM_NAVI = 10;	//地图搜索结果界面--导航进入
	public static final int PAGESTAUTS_SEARCH_MAIN_HIDE_ICON = 9;		//地图搜索主界面--隐藏图标
	public static final int PAGESTAUTS_MAP_PICK_POINT_FROM_HOME_COMPANY = 12;	//拾取点界面--家、公司距入
	public static final int PAGESTAUTS_MAP_PICK_POINT_FROM_ROUTE = 13;	//拾取点界面--路线距入
	public static final int PAGESTAUTS_MYFAVORITE = 14;	//我的收藏界面
	public static final int PAGESTAUTS_SETTING_MAIN = 15;	//设置界面
	public static final int PAGESTAUTS_NAVING = 11;	//导航中
	public static final int PAGESTAUTS_MUSIC_MAIN_MY_FOLDER = 17;	// 我的文件夹
	public static final int PAGESTAUTS_MUSIC_MAIN_LOCAL_MUSIC = 18;	// 本地音乐
	public static final int PAGESTAUTS_MUSIC_MAIN_TO_PLAY = 19;	// 本地音乐准备播放
	public static final int PAGESTAUTS_MUSIC_SEARCH = 20;	//	音乐搜索界面
	public static final int PAGESTAUTS_ROUTE_SCHEME = 21;	//	路线规划界面
	public static final int PAGESTAUTS_ROUTE_DETAIL = 22;	//	路线详情界面
	public static final int PAGESTAUTS_NAVI_ROUTE_MAIN = 23;  //离线路线规划界面
	public static final int PAGESTAUTS_NAVI_DOWNLOAD_MAIN = 24;  //离线地图下载
	public static final int PAGESTAUTS_ABOUT_MAIN = 25;  //关于
	public static final int PAGESTAUTS_DISCLAIMER_MAIN = 26;  //免责声明
	
	/**
	 * View-change codes are a separate set of ids, and their values overlap with the page status
	 * codes, so the two kinds must not be mixed.
	 */
	public static final int VIEWCHANGE_SRCH_MAIN = 1;	//搜索主界面
	public static final int VIEWCHANGE_SRCH_RESULT_MAIN = 2;	//搜索结果界面
	public static final int VIEWCHANGE_SRCHRESULT_TO_MAP_POIS = 3;	//搜索结果点击查看POI
	public static final int VIEWCHANGE_SRCHMAP_BACK = 4;		//返回上一级
	public static final int VIEWCHANGE_POI_DETAIL = 5;			//POI详情
	public static final int VIEWCHANGE_POI_DETAIL_TO_MAP = 6;	//POI点击进入地图
	public static final int VIEWCHANGE_CITY_MAIN = 7;		//城市选择界面
	public static final int VIEWCHANGE_CITYSELECT_BACK = 8;		//城市选择界面返回
	public static final int VIEWCHANGE_SRCH_RESULT_LIST_BACK = 9;	//搜索结果列表返回
	public static final int VIEWCHANGE_SRCHMAIN_BACK = 12;		//返回上一级
	public static final int VIEWCHANGE_POIDETAIL_BACK_SRCHRESULT = 13;	//POI详情返回列表
	public static final int VIEWCHANGE_POIDETAIL_BACK_SRCHMAP = 14;	//POI详情返回地图
	public static final int VIEWCHANGE_ROUTEDIALOG_TO_MYFAVORITE = 26;		//路线对话框进入我的收藏界面
	
	// 点击路线按钮	
	public static final int VIEWCHANGE_ROUTE_MAIN_BACK_LASTPAGE = 21;  //路线规划--后退上个界面
	public static final int VIEWCHANGE_NAVIMAIN = 16;  //进入导航主界面
	public static final int VIEWCHANGE_AROUNDMAIN_BACK = 11;  //周边搜索点击返回
	public static final int VIEWCHANGE_AROUND_MAIN = 10;  //周边搜索主界面
	public static final int VIEWCHANGE_ROUTE_MAIN_TO_SEARCH_MAIN = 20;  //从路线规划进入搜索主界面
	public static final int VIEWCHANGE_SEARCHRESULT_TO_ROUTE_MAIN = 22;  //从搜索结果列表进入路线规划
	
	// 导航主界面
	public static final int VIEWCHANGE_START_NAVI = 19;   // 开始导航 / 开始模拟导航
	public static final int VIEWCHANGE_END_NAVI = 23;    // 结束导航 / 结束模拟导航
	
	// 设置界面
	public static final int VIEWCHANGE_SETTING_MAIN = 28;   // 设置主界面
	
	// 设置拾取点界面
	public static final int VIEWCHANGE_PICK_POINT_MAIN = 24; // 设置拾取点界面
	public static final int VIEWCHANGE_PICK_POINTMAIN_BACK = 25; // 从设置拾取点界面返回
	
	// POI详情界面
	public static final int VIEWCHANGE_POIDETAIL_TO_AROUND = 27;  // POI详情进入周边搜索
	public static final int VIEWCHANGE_POIDETAIL_TO_ROUTE = 29;  // POI详情进入路线规划
	
	// 音乐界面
	public static final int VIEWCHANGE_MUSIC_MAIN = 30;   // 音乐主界面
	public static final int VIEWCHANGE_MUSIC_SEARCH = 31;	// 音乐搜索
	
	// 路线界面
	public static final int VIEWCHANGE_ROUTE_SCHEME = 34;	// 路线规划
	public static final int VIEWCHANGE_ROUTE_DETAIL = 35;	// 路线详情
	public static final int VIEWCHANGE_NAVI_ROUTE_MAIN = 36;	// 离线路线规划
	public static final int VIEWCHANGE_NAVI_DOWNLOAD = 37;	// 离线地图下载
	
	// 关于
	public static final int VIEWCHANGE_ABOUT = 38;	// 关于
	
	// 免责声明
	public static final int VIEWCHANGE_DISCLAIMER = 39;	// 免责声明
	
	// 点击导航进入导航搜索主界面
	public static final int GO_SEARCH_FROM_NAVI_MAIN = 1;  //点击导航进入导航搜索主界面
	
	/**
	 * Each GO_ group restarts at 0 and overlaps with the other groups, so a value only has meaning
	 * next to the field it is stored in.
	 */
	public static final int GO_ROUTE_SCHEME_FROM_ROUTE_MAIN = 0;		//路线规划--进入路线规划
	public static final int GO_ROUTE_SCHEME_FROM_SEARCH_RESULT_LIST = 1;		//搜索结果--进入路线规划
	public static final int GO_ROUTE_SCHEME_FROM_POI_SEARCH_MAP = 2;		//查看详情--查看路线
	public static final int GO_ROUTE_SCHEME_FROM_POI_POPUP_RIGHT = 3;		//地图浏览--点击POI爆泡右侧--查看路线
	
	public static final int GO_SRCH_RESULT_LIST_FROM_SRCH_MAIN = 0;  //点击搜索按钮
	public static final int GO_SRCH_RESULT_LIST_FROM_NAVI_MAIN = 1;  //导航搜索主界面--点击搜索按钮
	public static final int GO_SRCH_RESULT_LIST_FROM_ROUTE_MAIN = 2;  //路线规划主界面--点击搜索按钮
	public static final int GO_SRCH_RESULT_LIST_FROM_NAVI_DIALOG = 3;  //点击导航--点击对话框搜索框
	public static final int GO_SRCH_RESULT_LIST_FROM_AROUND_MAIN = 4;  //周边搜索点击搜索按钮
	
	
	public static final int GO_NAVI_FROM_ROUTE_MAIN = 0; //路线规划主界面--点击导航按钮
	public static final int GO_NAVI_FROM_NAVI_MAIN = 1;  //导航主界面--点击模拟导航
	public static final int GO_NAVI_FROM_ROUTE_SCHEME = 2;  //路线规划界面--点击模拟导航
	public static final int GO_NAVI_FROM_ROUTE_DETAIL = 3;  //路线详情界面--点击模拟导航
	public static final int GO_NAVI_FROM_NAVI_SEARCH_RESULT = 4;  //导航搜索结果--进入导航
	
	//点击搜索按钮
	public static final int GO_SEARCH_FROM_MAP_MAIN = 0;  //点击搜索按钮
	public static final int GO_SEARCH_FROM_HOME_OR_COMPANY_SET = 3;  //设置----家/公司---点击设置
	public static final int GO_SEARCH_FROM_ROUTE_START_AND_END = 2;  //路线规划主界面---起点/终点---搜索按钮
	
	// 城市选择界面
	public static final int GO_CITY_LIST_FROM_INPUT_SEARCH_MAIN = 0;  //INPUT----搜索 ---选择城市 ---城市切换
	public static final int GO_CITY_LIST_FROM_INPUT_NAVI_MAIN = 1;  //INPUT----导航 ---选择城市 ---
	public static final int GO_CITY_LIST_FROM_INPUT_ROUTE_MAIN = 2;  //INPUT----路线规划 ---选择城市 ---
	public static final int GO_CITY_LIST_FROM_INPUT_NAVI_DIALOG_HOME_OR_COMPANY = 3;  //input----导航 ---家---点击设置---选择城市 ---
	
	
	//地图搜索结果界面
	public static final int GO_MAP_SRCH_RESULT_FROM_SRCH_LIST = 0;  //地图搜索结果--列表距入
	public static final int GO_MAP_SRCH_RESULT_FROM_POI_DETAIL = 1;  //POI详情--返回地图搜索结果
	
	//POI详情主界面
	public static final int GO_POI_DETAIL_FROM_SRCH_RESULT_LIST = 0;  //查看POI详情-从搜索结果列表
	public static final int GO_POI_DETAIL_FROM_POI_POPUP_CENTER = 1;  //POI详情--地图浏览--点击POI泡泡中间--主界面
	
	//路线规划主界面
	public static final int GO_ROUTE_MAIN_FROM_MAP_MAIN = 0;  //地图-进入路线规划
	public static final int GO_ROUTE_MAIN_FROM_POI_DETAIL = 1;  //POI详情-进入路线规划
	
	//周边搜索界面
	public static final int GO_AROUND_FROM_SEARCH_MAIN = 0;  //搜索主界面--进入周边搜索
	public static final int GO_AROUND_FROM_POI_DETAIL = 1;  //POI详情--进入周边搜索
	public static final int GO_AROUND_FROM_POI_SEARCH_MAP = 2;  //搜索结果地图--进入周边搜索
	public static final int GO_AROUND_FROM_POI_POPUP_LEFT = 3;  //地图浏览--点击POI爆泡左侧--周边搜索
	
	//历史与收藏界面
	public static final int GO_HISTORY_AND_FAV_FROM_ROUTE_DIALOG = 0;  //路线对话框进入
	public static final int GO_HISTORY_AND_FAV_FROM_SETTING_MAIN = 1;  //设置主界面进入
	public static final int GO_HISTORY_AND_FAV_FROM_HOME_COMPANY = 2;  //家/公司设置进入
	
	/**
	 * Holds a series of entry points instead of one int, read from either its start or its end
	 * value; null until init runs.
	 */
	private PageIndex goAroundFrom;
	private PageIndex goSrchResultListFrom;
	
	/**
	 * -1 means no source has been recorded yet; every reset method puts the int sources back to
	 * -1.
	 */
	private int goSearchFrom = -1;
	private int goCityListFrom = -1;
	private int goMapSrchResultFrom = -1;
	private int goPoiDetailFrom = -1;
	private int goHistoryAndFavFrom = -1;
	private int goRouteMainFrom = -1;
	private int goRouteSchemeFrom = -1;
	private int goNaviFrom = -1;
	
	/**
	 * Kept from the constructor; the presenter can be swapped later through setMapPresenter.
	 */
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	
	public ViewChangeController(MapActivity mapActivity,MapPresenter mapPresenter){
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
	}
	
	/**
	 * Must run before any method that touches goAroundFrom or goSrchResultListFrom, resetAllFrom
	 * included, or those calls throw NullPointerException.
	 */
	public void init(){
		goAroundFrom = new PageIndex("goAroundFrom");
		goSrchResultListFrom = new PageIndex("goSrchResultListFrom");
	}
	
	public boolean isInitGoSearchFrom(){
		// True only for a source other than the map main screen and other than unset; for example
		// 2 (route start or end) gives true, while 0 or -1 gives false.
		return (goSearchFrom != 0&&goSearchFrom != -1)?true:false;
	}
	public int getGoSearchFrom(){
		return goSearchFrom;
	}
	
	public void setGoSearchFrom(int searchFrom){
		goSearchFrom = searchFrom;
	}
	public boolean isSameGoSearchFrom(int searchFrom){
		return goSearchFrom == searchFrom;
	}
	
	public boolean isSameGoCityListFrom(int searchFrom){
		return goCityListFrom == searchFrom;
	}
	public void setGoCityListFrom(int cityListFrom){
		goCityListFrom = cityListFrom;
	}
	
	//是否是从导航、路线、家/公司设置三个界面进入的城市选择
	public boolean isSameCityListFroms( ){
		// Entry from the search main screen (0) or no entry at all (-1) gives false.
		return goCityListFrom == GO_CITY_LIST_FROM_INPUT_NAVI_MAIN||
				goCityListFrom == GO_CITY_LIST_FROM_INPUT_ROUTE_MAIN||
				goCityListFrom == GO_CITY_LIST_FROM_INPUT_NAVI_DIALOG_HOME_OR_COMPANY;
	}
	
	// 添加GoCitylistFrom
	public void addGoCityListFrom(){
		// Maps the search source to the matching city-list source: 0 to 0, 1 to 1, 2 to 2, 3 to 3.
		// With no match, such as -1, the previous goCityListFrom is left as it was.
		if(goSearchFrom == GO_SEARCH_FROM_MAP_MAIN){
			goCityListFrom = GO_CITY_LIST_FROM_INPUT_SEARCH_MAIN;
		}else if(goSearchFrom == GO_SEARCH_FROM_NAVI_MAIN){
			goCityListFrom = GO_CITY_LIST_FROM_INPUT_NAVI_MAIN;
		}else if(goSearchFrom == GO_SEARCH_FROM_ROUTE_START_AND_END){
			goCityListFrom = GO_CITY_LIST_FROM_INPUT_ROUTE_MAIN;
		}else if(goSearchFrom == GO_SEARCH_FROM_HOME_OR_COMPANY_SET){
			goCityListFrom = GO_CITY_LIST_FROM_INPUT_NAVI_DIALOG_HOME_OR_COMPANY;
		}
	}
	
	public boolean isSameGoMapSrchResultFrom(int mapSrchResultFrom){
		return goMapSrchResultFrom == mapSrchResultFrom;
	}
	public void setGoMapSrchResultFrom(int mapSrchResultFrom){
		goMapSrchResultFrom = mapSrchResultFrom;
	}
	
	public boolean isSameGoPoiDetailFrom(int poiDetailFrom){
		return goPoiDetailFrom == poiDetailFrom;
	}
	public void setGoPoiDetailFrom(int poiDetailFrom){
		goPoiDetailFrom = poiDetailFrom;
	}
	
	public boolean isSameGoHistoryAndFavFrom(int historyAndFavFrom){
		return goHistoryAndFavFrom == historyAndFavFrom;
	}
	
	public void setGoHistoryAndFavFrom(int historyAndFavFrom){
		goHistoryAndFavFrom = historyAndFavFrom;
	}
	
	public boolean isSameGoRouteMainFrom(int routeManFrom){
		return goRouteMainFrom == routeManFrom;
	}
	
	public void setGoRouteMainFrom(int routeMainFrom){
		goRouteMainFrom = routeMainFrom;
	}
	
	public boolean isSameGoRouteSchemeFrom(int routeSchemeFrom){
		return goRouteSchemeFrom == routeSchemeFrom;
	}
	
	public void setGoRouteSchemeFrom(int routeSchemeFrom){
		goRouteSchemeFrom = routeSchemeFrom;
	}
	
	public boolean isSameGoNaviFrom(int naviFrom){
		return goNaviFrom == naviFrom;
	}
	
	public void setGoNaviFrom(int naviFrom){
		goNaviFrom = naviFrom;		
	}
	
	public void addRepeatGoSrchResultListFrom(int searchType){
		// Passes the search type through to the result-list PageIndex, whose repeat records later
		// decide setGoAroundFromBackMainView.
		goSrchResultListFrom.addRepeat(searchType);
	}
	
	public boolean isSameGoSrchResultListFrom(int listFrom){
		// Compares only the most recent entry, so an older entry with the same value does not
		// count.
		return goSrchResultListFrom.getEndValue() == listFrom;
	}

	public void removeGoSrchResultListFrom(){
		goSrchResultListFrom.remove();
	}
	
	//添加结果列表来源，根据搜索来源添加列表来源
	public void addGoSrchResultListFrom(){
		// When the latest entry already came from around search (4), nothing is appended, so that
		// entry stays last. Otherwise, for example, goSearchFrom 3 (home or company setting)
		// appends 3 (navigation dialog); an unset goSearchFrom appends nothing.
		if(goSrchResultListFrom.getEndValue()!=GO_SRCH_RESULT_LIST_FROM_AROUND_MAIN){
			if(goSearchFrom == GO_SEARCH_FROM_MAP_MAIN){
				goSrchResultListFrom.add(GO_SRCH_RESULT_LIST_FROM_SRCH_MAIN);
			}else if(goSearchFrom == GO_SEARCH_FROM_NAVI_MAIN){
				goSrchResultListFrom.add(GO_SRCH_RESULT_LIST_FROM_NAVI_MAIN);
			}else if(goSearchFrom == GO_SEARCH_FROM_ROUTE_START_AND_END){
				goSrchResultListFrom.add(GO_SRCH_RESULT_LIST_FROM_ROUTE_MAIN);
			}else if(goSearchFrom == GO_SEARCH_FROM_HOME_OR_COMPANY_SET){
				goSrchResultListFrom.add(GO_SRCH_RESULT_LIST_FROM_NAVI_DIALOG);
			}
		}
	}
	
	public void addGoHistoryAndFavFrom(){
		// Only two search sources lead to the history and favourites screen: 3 maps to 2 (home or
		// company) and 2 maps to 0 (route dialog). Any other value leaves goHistoryAndFavFrom
		// unchanged.
		if(goSearchFrom == GO_SEARCH_FROM_HOME_OR_COMPANY_SET){
			goHistoryAndFavFrom = GO_HISTORY_AND_FAV_FROM_HOME_COMPANY;
		}else if(goSearchFrom == GO_SEARCH_FROM_ROUTE_START_AND_END){
			goHistoryAndFavFrom = GO_HISTORY_AND_FAV_FROM_ROUTE_DIALOG;
		}
	}
	
	public void addGoAroundFrom(int aroundFrom){
		goAroundFrom.add(aroundFrom);
	}
	
	/**
	 * isEnd picks which end of the series to test. true checks the latest entry, and false checks
	 * the first, which shows where the whole around-search chain began.
	 */
	public boolean isSameGoAroundFrom(int aroundFrom,boolean isEnd){
		if(isEnd){
			return goAroundFrom.getEndValue() == aroundFrom?true:false;
		}else{
			return goAroundFrom.getStartValue() == aroundFrom?true:false;
		}
	}
	
	/**
	 * Passes the index straight to the PageIndex lookup; what the index refers to is decided
	 * there.
	 */
	public boolean isExistGoAroundFromByIndex(int index){
		return goAroundFrom.isExistById(index);
	}
	
	public boolean isGoAroundFromBackMainView(){
		return goAroundFrom.isBackMainView();
	}
	
	public void removeGoAroundFrom(){
		goAroundFrom.remove();
	}
	/**
	 * 设置周边搜索后退是否回主界面：搜索结果列表来源有重复记录时回主界面
	 */
	public void setGoAroundFromBackMainView(){
		// Sets the back-to-main flag from the repeat state of the other series, so this must run
		// after the result-list entries for the current search are in place.
		if(goSrchResultListFrom.isRepeatRecord()){
			goAroundFrom.setBackMainView(true);
		}else{
			goAroundFrom.setBackMainView(false);
		}
	}
	
	//恢复初始状态
	public void resetAllFrom(){
		// Clears every source, both int fields and PageIndex series, and leaves no other state.
		goNaviFrom = -1;
		goRouteSchemeFrom = -1;
		goSearchFrom = -1;
		goAroundFrom.removeAll();
		goSrchResultListFrom.removeAll();
		goRouteMainFrom = -1;
		goHistoryAndFavFrom = -1;
		goPoiDetailFrom = -1;
		goMapSrchResultFrom = -1;
		goCityListFrom = -1;
	}
	
	//重置搜索相关的来源
	public void resetSearchFrom(){
		// Clears only the search chain; goSearchFrom, goCityListFrom, goHistoryAndFavFrom and the
		// route and navigation sources are kept, so the next search still knows where it was
		// opened from.
		goAroundFrom.removeAll();
		goSrchResultListFrom.removeAll();
		goMapSrchResultFrom = -1;
		goPoiDetailFrom = -1;
		
	}
	
	//重置导航和路线规划的来源
	public void resetNaviFrom(){
		// goRouteMainFrom is not cleared here, so the route main screen keeps its entry source
		// after navigation ends.
		goNaviFrom = -1;
		
		goRouteSchemeFrom = -1;
	}
	
	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter;
	}
	
	//能否进入音乐主界面，已在音乐主界面时不能
	public boolean isCanEnterMusicMain(int pageStatus){
		// Returns false for the three music main states (17, 18, 19), so a second music main
		// screen is not opened on top of one already shown; every other status, including unknown
		// values, gives true.
		if(pageStatus == this.PAGESTAUTS_MUSIC_MAIN_MY_FOLDER
				||pageStatus == this.PAGESTAUTS_MUSIC_MAIN_LOCAL_MUSIC
				||pageStatus == this.PAGESTAUTS_MUSIC_MAIN_TO_PLAY){
			return false;
		}else{
			return true;
		}
	}
}
