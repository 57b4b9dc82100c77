package com.qualatra.uie.base.map;

import android.graphics.Point;

/**
 * 地图全局配置
 */
public class MapConfig {
	/** 是否允许在线：为true时有网络就走在线的地图数据和POI查询 */
	public static boolean online = true;
	/** 地图初始中心点（默认北京），启动时由AppConstant.readShareGPSLocation设为上次的GPS位置 */
	public static Point centerPoint = new Point(11639750, 3990800);
}
