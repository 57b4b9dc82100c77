/*
 * Holds app-wide mutable settings as public static fields that any code reads and writes directly,
 * with no locking. These cover the app path and name, display scale, current city and location
 * state, position timing, and tables that turn engine codes into drawable resource IDs for turn
 * arrows, road warnings, speed limits, search categories and numbered POI markers. The maps are
 * filled once when the class loads. A code absent from a map yields null from get, so callers must
 * check before using the result as a resource ID.
 */
package com.qualatra.uie.base;

import android.graphics.Point;

import com.qualatra.uie.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is static, so a value set in one screen is seen by all others for the life of the
 * process.
 */
public class AppConfig {
	/** 软件運行路徑 */
	public static String mAppPath = null;
	/** 軟件包名為 */
	public static String mAppName = null;
	
	/** 设备像素密度 1.0(低分辨率) 2.0(高分辨率) */
	public static int mDensityDpi = 2;
	/**
	 * Float display scale with a default of 1, kept apart from mDensityDpi, which is an int
	 * defaulting to 2.
	 */
	public static float density = 1;
	
	/** 左联动距离屏幕的距离 */
	public static int left_move = 670;
	
	/** 是否定位成功 **/
	public static boolean locationSuccess = false;

	/** 周边详细图标索引 */
	public static int ANNOTATION_ICON_INDEX = 10000;
	
	/** 当前城市id  默认为北京*/
	public static String cityname = "北京市";
	/**
	 * The default city id 1 goes with cityname and cityPoint; change the three together so they
	 * describe the same city.
	 */
	public static int cityid = 1;
	/**
	 * Holds the same Point object as the constant, not a copy, so setting its x or y would also
	 * change AppConstant.SEARCH_DEFAULT_CITYPOINT; assign a new Point instead.
	 */
	public static Point cityPoint = AppConstant.SEARCH_DEFAULT_CITYPOINT;
	/** 周边搜索选中状态的图标 */
	public static int[] aroundImageSelected = {
		R.drawable.icon_cateagory_food_sel,
		R.drawable.icon_categroy_hotle_sel,
		R.drawable.icon_categroy_music_sel,
		R.drawable.icon_categroy_traffic_sel,
		R.drawable.icon_categroy_shopping_sel,
		R.drawable.icon_categroy_public_sel,
		R.drawable.icon_categroy_bank_sel,
		R.drawable.icon_categroy_car_sel,
		R.drawable.icon_categroy_travel_sel,
		R.drawable.icon_categroy_medical_sel,
		R.drawable.icon_categroy_education_sel,
		R.drawable.icon_categroy_phone_sel,
		R.drawable.icon_categroy_company_sel,
		R.drawable.icon_categroy_else_sel
	};
	/** 周边搜索未选中状态的图标 */
	public static int[] aroundImageUnselected = {
		R.drawable.icon_cateagory_food_sel,
		R.drawable.icon_categroy_hotle_sel,
		R.drawable.icon_categroy_music_sel,
		R.drawable.icon_categroy_traffic_sel,
		R.drawable.icon_categroy_shopping_sel,
		R.drawable.icon_categroy_public_sel,
		R.drawable.icon_categroy_bank_sel,
		R.drawable.icon_categroy_car_sel,
		R.drawable.icon_categroy_travel_sel,
		R.drawable.icon_categroy_medical_sel,
		R.drawable.icon_categroy_education_sel,
		R.drawable.icon_categroy_phone_sel,
		R.drawable.icon_categroy_company_sel,
		R.drawable.icon_categroy_else_sel
	};
	
	/** 红色的Poi */
	public static int[] poiRedImage = {
		R.drawable.icon_map_poi_red_1,
		R.drawable.icon_map_poi_red_2,
		R.drawable.icon_map_poi_red_3,
		R.drawable.icon_map_poi_red_4,
		R.drawable.icon_map_poi_red_5,
		R.drawable.icon_map_poi_red_6,
		R.drawable.icon_map_poi_red_7,
		R.drawable.icon_map_poi_red_8,
		R.drawable.icon_map_poi_red_9,
		R.drawable.icon_map_poi_red_10
	};
	
	/** 黄色的Poi */
	public static int[] poiYellowImage = {
		R.drawable.icon_map_poi_yellow_1,
		R.drawable.icon_map_poi_yellow_2,
		R.drawable.icon_map_poi_yellow_3,
		R.drawable.icon_map_poi_yellow_4,
		R.drawable.icon_map_poi_yellow_5,
		R.drawable.icon_map_poi_yellow_6,
		R.drawable.icon_map_poi_yellow_7,
		R.drawable.icon_map_poi_yellow_8,
		R.drawable.icon_map_poi_yellow_9,
		R.drawable.icon_map_poi_yellow_10
	};
	
	/** 默认周边搜索小类的顶级类型 */
	public static int around_type_rootid = 146;

	/** 直辖市 */
	public static String[] zhixia = {"北京市", "上海市", "天津市", "重庆市", "香港特别行政区", "澳门特别行政区"};
	
	/** 自车符显示时间间隔 */
	public static long gpsExpire = 1500;
	/**
	 * 15 * 1000 = 15000, in the same units as gpsExpire's 1500; read as milliseconds, that is 15
	 * seconds.
	 */
	public static long gps_interval = 15 * 1000;
	/**
	 * The same 15000 as gps_interval, held in its own field so the two can be tuned separately.
	 */
	public static long cell_interval = 15 * 1000;
	
	/** 转向图标 */
	public static Map<Integer, Integer> turnIconMap = new HashMap<Integer, Integer>(){{
		// Double-brace initialization: an anonymous HashMap subclass whose instance initializer
		// runs these puts once, when AppConfig loads. Keys 1 to 52 are contiguous, so get(n) for
		// any n in that range returns turn_iconsN.
		put(1, R.drawable.turn_icons1); 
		put(2, R.drawable.turn_icons2);
		put(3, R.drawable.turn_icons3);
		put(4, R.drawable.turn_icons4);
		put(5, R.drawable.turn_icons5);
		put(6, R.drawable.turn_icons6);
		put(7, R.drawable.turn_icons7);
		put(8, R.drawable.turn_icons8);
		put(9, R.drawable.turn_icons9);
		put(10, R.drawable.turn_icons10);
		put(11, R.drawable.turn_icons11);
		put(12, R.drawable.turn_icons12);
		put(13, R.drawable.turn_icons13);
		put(14, R.drawable.turn_icons14);
		put(15, R.drawable.turn_icons15);
		put(16, R.drawable.turn_icons16);
		put(17, R.drawable.turn_icons17);
		put(18, R.drawable.turn_icons18);
		put(19, R.drawable.turn_icons19);
		put(20, R.drawable.turn_icons20);
		put(21, R.drawable.turn_icons21);
		put(22, R.drawable.turn_icons22);
		put(23, R.drawable.turn_icons23);
		put(24, R.drawable.turn_icons24);
		put(25, R.drawable.turn_icons25);
		put(26, R.drawable.turn_icons26);
		put(27, R.drawable.turn_icons27);
		put(28, R.drawable.turn_icons28);
		put(29, R.drawable.turn_icons29);
		put(30, R.drawable.turn_icons30);
		put(31, R.drawable.turn_icons31);
		put(32, R.drawable.turn_icons32);
		put(33, R.drawable.turn_icons33);
		put(34, R.drawable.turn_icons34);
		put(35, R.drawable.turn_icons35);
		put(36, R.drawable.turn_icons36);
		put(37, R.drawable.turn_icons37);
		put(38, R.drawable.turn_icons38);
		put(39, R.drawable.turn_icons39);
		put(40, R.drawable.turn_icons40);
		put(41, R.drawable.turn_icons41);
		put(42, R.drawable.turn_icons42);
		put(43, R.drawable.turn_icons43);
		put(44, R.drawable.turn_icons44);
		put(45, R.drawable.turn_icons45);
		put(46, R.drawable.turn_icons46);
		put(47, R.drawable.turn_icons47);
		put(48, R.drawable.turn_icons48);
		put(49, R.drawable.turn_icons49);
		put(50, R.drawable.turn_icons50);
		put(51, R.drawable.turn_icons51);
		put(52, R.drawable.turn_icons52);
		// Above 52 only these codes exist: 1002, 1004, 1007 and 1012 to 1020, so get(53) or
		// get(1003), for example, returns null.
		put(1002, R.drawable.turn_icons1002);
		put(1004, R.drawable.turn_icons1004);
		put(1007, R.drawable.turn_icons1007);
		put(1012, R.drawable.turn_icons1012);
		put(1013, R.drawable.turn_icons1013);
		put(1014, R.drawable.turn_icons1014);
		put(1015, R.drawable.turn_icons1015);
		put(1016, R.drawable.turn_icons1016);
		put(1017, R.drawable.turn_icons1017);
		put(1018, R.drawable.turn_icons1018);
		put(1019, R.drawable.turn_icons1019);
		// 1020 is the highest turn code. Each turn map holds 52 + 3 + 9 = 64 entries.
		put(1020, R.drawable.turn_icons1020);
	}};
	
	/** 小箭头 */
	public static Map<Integer, Integer> turnSmallIconMap = new HashMap<Integer, Integer>(){{
		// Uses the same 64 keys as turnIconMap, so one maneuver code looks up both a large and a
		// small arrow.
		put(1, R.drawable.turn_small_icons1); 
		put(2, R.drawable.turn_small_icons2);
		put(3, R.drawable.turn_small_icons3);
		put(4, R.drawable.turn_small_icons4);
		put(5, R.drawable.turn_small_icons5);
		put(6, R.drawable.turn_small_icons6);
		put(7, R.drawable.turn_small_icons7);
		put(8, R.drawable.turn_small_icons8);
		put(9, R.drawable.turn_small_icons9);
		put(10, R.drawable.turn_small_icons10);
		
		// Blank lines group the entries by tens for reading only; they have no effect on the map.
		put(11, R.drawable.turn_small_icons11);
		put(12, R.drawable.turn_small_icons12);
		put(13, R.drawable.turn_small_icons13);
		put(14, R.drawable.turn_small_icons14);
		put(15, R.drawable.turn_small_icons15);
		put(16, R.drawable.turn_small_icons16);
		put(17, R.drawable.turn_small_icons17);
		put(18, R.drawable.turn_small_icons18);
		put(19, R.drawable.turn_small_icons19);
		put(20, R.drawable.turn_small_icons20);
		
		put(21, R.drawable.turn_small_icons21);
		put(22, R.drawable.turn_small_icons22);
		put(23, R.drawable.turn_small_icons23);
		put(24, R.drawable.turn_small_icons24);
		put(25, R.drawable.turn_small_icons25);
		put(26, R.drawable.turn_small_icons26);
		put(27, R.drawable.turn_small_icons27);
		put(28, R.drawable.turn_small_icons28);
		put(29, R.drawable.turn_small_icons29);
		put(30, R.drawable.turn_small_icons30);
		
		put(31, R.drawable.turn_icons31);
		put(32, R.drawable.turn_small_icons32);
		put(33, R.drawable.turn_small_icons33);
		put(34, R.drawable.turn_small_icons34);
		put(35, R.drawable.turn_small_icons35);
		put(36, R.drawable.turn_small_icons36);
		put(37, R.drawable.turn_small_icons37);
		put(38, R.drawable.turn_small_icons38);
		put(39, R.drawable.turn_small_icons39);
		put(40, R.drawable.turn_small_icons40);
		
		put(41, R.drawable.turn_icons41);
		put(42, R.drawable.turn_icons42);
		put(43, R.drawable.turn_small_icons43);
		put(44, R.drawable.turn_small_icons44);
		put(45, R.drawable.turn_small_icons45);
		put(46, R.drawable.turn_small_icons46);
		put(47, R.drawable.turn_small_icons47);
		put(48, R.drawable.turn_small_icons48);
		put(49, R.drawable.turn_small_icons49);
		put(50, R.drawable.turn_small_icons50);
		
		put(51, R.drawable.turn_small_icons51);
		put(52, R.drawable.turn_small_icons52);
		// The high codes match turnIconMap's list exactly, and missing codes again give null.
		put(1002, R.drawable.turn_small_icons1002);
		put(1004, R.drawable.turn_small_icons1004);
		put(1007, R.drawable.turn_small_icons1007);
		put(1012, R.drawable.turn_small_icons1012);
		put(1013, R.drawable.turn_small_icons1013);
		put(1014, R.drawable.turn_small_icons1014);
		put(1015, R.drawable.turn_small_icons1015);
		put(1016, R.drawable.turn_small_icons1016);
		put(1017, R.drawable.turn_small_icons1017);
		put(1018, R.drawable.turn_small_icons1018);
		put(1019, R.drawable.turn_small_icons1019);
		put(1020, R.drawable.turn_small_icons1020);
	}};
	
	/**
	 * 显示摄像头类型
	 * 动态关联
	 */
	public static Map<Integer, Integer> cameraMap = new HashMap<Integer, Integer>(){{
		// Insertion order here is not lookup or iteration order, since HashMap ignores it. The
		// keys are 2, 12, 51 to 53, and 101 to 147 except 137 and 143, so get(137) returns null.
		put(51, R.drawable.servicearea);
		put(52, R.drawable.toll);
		put(135, R.drawable.audiblewarning);
		put(53, R.drawable.tunnel);
		put(113, R.drawable.cattlecrossing);
		put(112, R.drawable.childrencrossing);
		put(138, R.drawable.confluencefromleft);
		put(139, R.drawable.confluencefromright);
		put(136, R.drawable.continuousdecent);
		put(145, R.drawable.convexroad);
		put(116, R.drawable.crosswinds);
		put(132, R.drawable.dangerahead);
		put(142, R.drawable.decelerationtogiveway);
		put(121, R.drawable.embankmentontheleft);
		put(120, R.drawable.embankmentontheright);
		put(114, R.drawable.fallingrocksontheleft);
		put(115, R.drawable.fallingrocksontheright);
		put(126, R.drawable.guardedrailroadcrossing);
		put(128, R.drawable.highaccidentarea);
		put(118, R.drawable.hillsontheleft);
		put(119, R.drawable.hillsontheright);
		put(146, R.drawable.hollowroad);
		put(123, R.drawable.humpbackbridge);
		put(141, R.drawable.jointogiveway);
		// 2 and 12 are the only keys below 51 in this map.
		put(2, R.drawable.light);
		put(12, R.drawable.monitor);
		put(110, R.drawable.narrowbridge);
		put(133, R.drawable.noovertaking);
		put(134, R.drawable.overtakingallowed);
		put(130, R.drawable.passleftofobstacle);
		put(129, R.drawable.passleftorrightofobstacle);
		put(131, R.drawable.passrightofobstacle);
		put(103, R.drawable.reversecurve);
		put(147, R.drawable.reversecurveright);
		put(125, R.drawable.roadfloods);
		put(107, R.drawable.roadnarrowsfrombothsides);
		put(109, R.drawable.roadnarrowsfromtheleft);
		put(108, R.drawable.roadnarrowsfromtheright);
		put(101, R.drawable.sharpleftcurve);
		put(102, R.drawable.sharprightcurve);
		put(117, R.drawable.slipperyroad);
		put(105, R.drawable.steepascent);
		put(106, R.drawable.steepdecent);
		put(140, R.drawable.stoptogiveway);
		put(144, R.drawable.tideroad);
		put(111, R.drawable.twowaytraffic);
		put(124, R.drawable.unevenroadsurface);
		put(127, R.drawable.unguardedrailroadcrossing);
		put(122, R.drawable.village);
		// Last of 50 entries: 2 low keys, 3 in the 51 to 53 range, and 45 from 101 to 147.
		put(104, R.drawable.windingroad);
	}};
	
	/**
	 * 显示限速类型
	 * 动态关联
	 */
	public static Map<Integer, Integer> limitMap = new HashMap<Integer, Integer>(){
		{
		// Keys run in steps of 5 from 10 to 90, so get(65) gives limit65, but values such as 95 or
		// 62 are absent and return null.
		put(10, R.drawable.limit10);
		put(15, R.drawable.limit15);
		put(20, R.drawable.limit20);
		put(25, R.drawable.limit25);
		put(30, R.drawable.limit30);
		put(35, R.drawable.limit35);
		put(40, R.drawable.limit40);
		put(45, R.drawable.limit45);
		put(50, R.drawable.limit50);
		put(55, R.drawable.limit55);
		put(60, R.drawable.limit60);
		put(65, R.drawable.limit65);
		put(70, R.drawable.limit70);
		put(75, R.drawable.limit75);
		put(80, R.drawable.limit80);
		put(85, R.drawable.limit85);
		put(90, R.drawable.limit90);
		// From 100 the step becomes 10, up to 150; get(105) returns null, and so does any key
		// above 150.
		put(100, R.drawable.limit100);
		put(110, R.drawable.limit110);
		put(120, R.drawable.limit120);
		put(130, R.drawable.limit130);
		put(140, R.drawable.limit140);
		// Last of 23 entries: 17 keys from 10 to 90 and 6 from 100 to 150.
		put(150, R.drawable.limit150);
	}};
}
