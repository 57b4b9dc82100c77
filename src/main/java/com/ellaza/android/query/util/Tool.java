/*
 * Static helpers used across query code. They cover URL-style escaping, distance and direction
 * text, a letter code for eight-digit coordinates, a position-cycled XOR of a string, the feedback
 * JSON body, and conversion of a favorite record into a PoiObj. None of the methods keeps state
 * between calls; only the lookup tables and formatters are shared.
 */
package com.ellaza.android.query.util;

import com.ellaza.android.query.bean.PoiObj;
import com.ellaza.mapdal.PoiFavorite;
import com.ellaza.mapdal.WorldManager;
import com.ellaza.poiquery.PoiFavoriteInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Tool {

	/** 根据两个经纬度坐标点，获取其方向值 **/
	public static final String[] HEADINGS = new String[] { "北", "东北", "东", "东南",
			"南", "西南", "西", "西北", "北" };

	/**
	 * Keeps chars up to 0xFF unchanged, except space and %. Every other char is written as its
	 * UTF-8 bytes in %XX form, e.g. "中" becomes "%E4%B8%AD" and a space becomes "%20". The buffer
	 * allows 9 output chars per input char, which is 3 bytes at 3 chars each.
	 */
	public static String encodeUTF8(String str) {
		if(str == null || str == "")
			return "";
		StringBuffer sb = new StringBuffer(str.length() * 9);
		try {
			for(int i = 0;i < str.length();i++) {
				char c = str.charAt(i);
				if(c <= 0xFF && c != ' ' && c != '%') {
					sb.append(c);
				} else {
					byte[] bs = String.valueOf(c).getBytes("utf-8");
					for(int j = 0;j < bs.length;j++)
						sb.append('%').append(
								Integer.toHexString(bs[j]&0xFF).toUpperCase());
				}
			}
			return sb.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only when the UTF-8 encoding step throws.
		return null;
	}

	/**
	 * Below 1000 the distance is shown in metres, e.g. "850m". Otherwise it is rounded to tenths
	 * of a km: 1234 gives 12.34, rounded to 12, shown as "1.2km"; 2000 gives 20, shown as "2km".
	 * Beyond 9999 tenths only whole km are shown, so 1234567 gives "1234km".
	 */
	public static String formatKM(int dis) {
		String str = "";
		if(dis < 1000)
			str = dis + "m";
		else {
			double d = dis * 10.0 / 1000.0;
			int m = (int) Math.round(d);
			if(m > 9999)
				str = (m / 10) + "km";
			else
				str = m % 10 == 0 ? (m / 10) + "km" : (m / 10.0) + "km";
		}
		return str;
	}

	public static boolean isNumeric(String str) {
		// Because of the *, an empty string counts as numeric. Signs and decimal points make the
		// result false.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if(!isNum.matches())
			return false;
		else
			return true;
	}

	public static String characterFilter(String str) {
		if(str == null)
			return null;

		// Runs first, so the escapes below are not escaped again.
		if(str.indexOf("%") != -1) {
			str = str.replaceAll("%", "%25");
		}
		// Plus, question mark and asterisk must be escaped because replaceAll treats its first
		// argument as a regex. For example, "a+b=c" becomes "a%2Bb%3Dc".
		if(str.indexOf("+") != -1) {
			str = str.replaceAll("\\+", "%2B");
		}
		if(str.indexOf("/") != -1) {
			str = str.replaceAll("/", "%2F");
		}
		if(str.indexOf("?") != -1) {
			str = str.replaceAll("\\?", "%3F");
		}
		if(str.indexOf("#") != -1) {
			str = str.replaceAll("#", "%23");
		}
		if(str.indexOf("&") != -1) {
			str = str.replaceAll("&", "%26");
		}
		if(str.indexOf("=") != -1) {
			str = str.replaceAll("=", "%3D");
		}
		if(str.indexOf("*") != -1) {
			str = str.replaceAll("\\*", "%2a");
		}
		return str;
	}

	/**
	 * The two tables are inverses of each other and are used only by getLocationNum and
	 * getEncryptNum.
	 */
	private static Hashtable<String, String> locationKey = new Hashtable<String, String>();
	private static Hashtable<String, String> decryptionKey = new Hashtable<String, String>();
	static {
		locationKey.put("a", "0");
		locationKey.put("b", "1");
		locationKey.put("e", "2");
		locationKey.put("f", "3");
		locationKey.put("n", "4");
		locationKey.put("m", "5");
		locationKey.put("k", "6");
		locationKey.put("l", "7");
		locationKey.put("g", "8");
		locationKey.put("h", "9");
		locationKey.put("-", "-");
		decryptionKey.put("0", "a");
		decryptionKey.put("1", "b");
		decryptionKey.put("2", "e");
		decryptionKey.put("3", "f");
		decryptionKey.put("4", "n");
		decryptionKey.put("5", "m");
		decryptionKey.put("6", "k");
		decryptionKey.put("7", "l");
		decryptionKey.put("8", "g");
		decryptionKey.put("9", "h");
		decryptionKey.put("-", "-");
	}

	/**
	 * 将一个八位的字母组成的经纬度转化为integer型
	 * 
	 * @param str
	 * @return
	 */
	public static int getLocationNum(String str) {
		// Each char is mapped through locationKey and the digits are then parsed. Leading "a"
		// chars become zeros that parseInt drops, so "aaabefnm" gives "00012345" and then 12345. A
		// char missing from the table makes parsing fail, and -1 is returned.
		try {
			StringBuffer appKeyBuffer = new StringBuffer();
			for(int i = 0; i < str.length(); i++) {
				appKeyBuffer.append(locationKey.get(str.charAt(i) + ""));
			}
			return Integer.parseInt(appKeyBuffer.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 将经纬度的整型转化为8位字符串
	 * 
	 * @param num
	 * @return
	 */
	public static String getEncryptNum(int num) {
		StringBuffer reservationString = new StringBuffer();
		String numStr = String.valueOf(num);

		// Pads on the left with "a", which stands for 0, up to eight chars, so 12345 becomes
		// "aaabefnm". Longer numbers are not cut.
		if(numStr.length() < 8) {
			int different = 8 - numStr.length();
			for(int j = 0; j < different; j++) {
				reservationString.append("a");
			}
		}
		for(int i = 0; i < numStr.length(); i++) {
			reservationString.append(decryptionKey.get(numStr.charAt(i) + ""));
		}
		return reservationString.toString();
	}

	/**
	 * 对字符串逐字符按位异或，掩码按位置循环（周期为5）
	 */
	public static String d(String sourceString) {
		char[] keystr = sourceString.toCharArray();
		int len = keystr.length;
		for(int i = 0; i < len; i++) {
			// Index positions 0 to 3 in each cycle of five use the switch masks, and position 4
			// keeps 29. Applying the method twice restores the input, because XOR with the same
			// mask cancels.
			int mask = 29;
			switch(i % 5) {
			case 0:
				mask = 0xb;
				break;
			case 1:
				mask = 0x60;
				break;
			case 2:
				mask = 8;
				break;
			case 3:
				mask = 0x6a;
				break;
			}
			keystr[i] ^= mask;
		}
		return new String(keystr);
	}

	public static String stringToJson(String type, String system,
			String mobel, String version, String uid, String mobleName,
			String softwareVersion, String dataVersion, String feedbackType,
			String Result, String cityCode, String address, String tel,
			String Comment, String location, String img, String requestType) {
		// Nests three objects under one top-level "type" key: phone_info, software_info and
		// feedback_info. Every null or "null" argument becomes "". If a put throws, whatever was
		// added so far is still returned.
		JSONObject objectType = new JSONObject();
		JSONObject objectPhone = new JSONObject();
		JSONObject objectSoftware = new JSONObject();
		JSONObject objectFeedback = new JSONObject();
		try {
			objectFeedback.put("type", getNoNull(feedbackType));
			objectFeedback.put("name", getNoNull(Result));
			objectFeedback.put("city", getNoNull(cityCode));
			objectFeedback.put("address", getNoNull(address));
			objectFeedback.put("contact", getNoNull(tel));
			objectFeedback.put("content", getNoNull(Comment));
			objectFeedback.put("location", getNoNull(location));
			objectFeedback.put("image", getNoNull(img));
			objectFeedback.put("requestType", getNoNull(requestType));
			
			objectSoftware.put("software", getNoNull(softwareVersion));
			objectSoftware.put("data", getNoNull(dataVersion));
			objectPhone.put("os", getNoNull(system));
			objectPhone.put("model", getNoNull(mobel));
			objectPhone.put("version", getNoNull(version));
			objectPhone.put("uid", getNoNull(uid));
			objectPhone.put("name", getNoNull(mobleName));
			
			objectType.put("type", getNoNull(type));
			objectType.put("phone_info", objectPhone);
			objectType.put("software_info", objectSoftware);
			objectType.put("feedback_info", objectFeedback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objectType.toString();
	}

	public static String getNoNull(String str) {
		// Also treats the literal text "null" as missing.
		if (str == null || str.equals("null")) {
			return "";
		}
		return str;
	}

	public static List<String> getStringTOList(String str) {
		List<String> list = new ArrayList<String>();
		// String.split drops trailing empty parts, so "a;;b;" gives [a, "", b].
		String[] strs = str.split(";");
		int len = strs.length;
		for (int i = 0; i < len; i++) {
			list.add(strs[i].toString());
		}
		return list;
	}
	
	public static String getDirection(int latA, int lngA, int latB, int lngB) {
		// x is the north component and y the east component, so atan2(x, y) measures the angle
		// counter-clockwise from east.
		int x = latB - latA, y = lngB - lngA;
		String direction = null;
		try {
			int headingAngle = toHeadingAngle(x, y);
			direction = HEADINGS[toHeadingType(headingAngle)];
		} catch (Exception e) {
			// ignore
		}
		// Null when the heading lookup throws.
		return direction;
	}

	public static int toHeadingAngle(int x, int y) {
		// The negation turns counter-clockwise into clockwise. Adding 90 (or taking away 270)
		// moves zero to north. For example, due north gives atan2=90°, then -90, then 270, then
		// 360; due east gives 0, then 90; north-east gives -45, then 315, then 45.
		int angle = -(int) ((Math.atan2(x, y) / Math.PI) * 180);
		angle = ((angle % 360) + 360) % 360; // 取模目的：区别正负
		if (angle <= 270) {
			// 计算角度后换算90度（因为0度在正东向）
			angle += 90;
		} else {
			angle -= 270;
		}
		return angle;
	}
	
	public static int toHeadingType(int angle) {
		// 偏移22度后按45度划分方向
		return (angle + 22 + 360) % 360 / 45;
	}
	
	private static double EARTH_RADIUS = 6378.137;

	private static final DecimalFormat df = new DecimalFormat("#.0");

	/**
	 * 把角度转为弧度
	 * 
	 * @param d
	 * @return
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
	
	/**
	 * 传递两个点的经纬度，计算两个点的距离
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static String getDistance(double lat1, double lng1, double lat2,
			double lng2) throws Exception {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine central angle in radians from degree inputs. Multiplying by EARTH_RADIUS gives
		// kilometres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// The "#.0" pattern keeps one decimal and no leading zero, so 0.46 km is shown as ".5".
		return df.format(s);
	}

	private static DecimalFormat myFormat = new DecimalFormat("0.00");
	
	/**
	 * @param data
	 * @return: PoiObj
	 */
	public static PoiObj data2PoiObj(PoiFavoriteInfo data) {
		PoiObj poiobj = new PoiObj();
		PoiFavorite pf = data.fav;
		poiobj.setNid(data.nid);
		poiobj.setDiscription(data.detail);
		poiobj.setName(pf.name);
		poiobj.setTypeName(pf.typeName);
		poiobj.setDistance(data.distance);
		String phone = pf.phoneNumber;
		poiobj.setPhone(phone);
		String phoneNumber = pf.phoneNumber;
		poiobj.setPhone(phoneNumber);
		String addr = pf.address;
		poiobj.setAddress(addr);
		// The shown location comes from displayPos, while the navigation location and the city
		// lookup both use pos.
		poiobj.setLocation(getStrLocation(pf.displayPos.y, pf.displayPos.x));
		poiobj.setNaviLocation(getStrLocation(pf.pos.y, pf.pos.x));
		poiobj.setTypeCode(pf.type + "");
		poiobj.setUrl(data.more);
		poiobj.setHit(data.rateCount);
		String city = WorldManager.getInstance().getRegionNameByPosition(pf.pos, 8);
		poiobj.setCity(city);
		poiobj.setDirect(data.orientation);
		return poiobj;
	}

	/**
	 * 以“,”分割经度和纬度,例如：121.664000,31.191900
	 * 
	 * @param y
	 * @param x
	 * @return
	 */
	public static String getStrLocation(int y, int x) {
		// Positions are stored in units of 1/100000 degree. getStrLocation(3119190, 12166400)
		// returns "121.664,31.1919": x comes first even though y is the first parameter.
		double dx = x / 100000.0;
		double dy = y / 100000.0;
		return dx + "," + dy;
	}
}
