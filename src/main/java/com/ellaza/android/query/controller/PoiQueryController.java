/*
 * Singleton that reads the map data managers and builds search lookups: the nearby-search type
 * tree, a city list grouped by initial letter with a name-to-id map, the country's top-level
 * regions, and keyword city matches. Three of the lists are built once, lazily, under a lock on
 * the instance, with a null test before and after taking the lock. Keyword matches and
 * child-region lists are built fresh on each call. getCityMap and getCityCodeForName depend on the
 * alphabetical build, because only that build fills cityMap. Callers receive the shared cached
 * lists, so changing a returned list changes what later callers see.
 */
package com.ellaza.android.query.controller;

import com.ellaza.android.query.bean.NearbyTypeObj;
import com.ellaza.android.query.bean.PoiCityObj;
import com.ellaza.mapdal.DistrictInfo;
import com.ellaza.mapdal.WmrObject;
import com.ellaza.mapdal.WorldManager;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.PoiType;
import com.ellaza.poiquery.PoiTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 提供poi查询
 */
public class PoiQueryController {
    /**
     * Starts empty and is replaced as a whole by queryAlphabetCityList, never filled in place.
     * Being volatile, it lets other threads see the new map.
     */
    private volatile Map<String, Integer> cityMap = new HashMap<String, Integer>();
    
    private PoiQueryController(){};
    
    private static final class InstanceHolder {
		private static final PoiQueryController INSTANCE = new PoiQueryController();
	}
    
    public static PoiQueryController getInstance() {
		return InstanceHolder.INSTANCE;
	}
    
    public Map<String, Integer> getCityMap(){
    	// An empty map triggers the alphabetical list build, which sets cityMap when it finishes.
    	if(cityMap.isEmpty()){
    		alphabetCityList=queryAlphabetCityList();
    	}
    	return cityMap;
    }
    /**
     * Needs an exact name match against the names loaded by the alphabetical build and returns -1
     * for an unknown name. The first call may trigger that whole build.
     */
    public int getCityCodeForName(String provinceName){
    	if(getCityMap().containsKey(provinceName))
    		return cityMap.get(provinceName);
    	else
    		return -1;
    }
    private volatile List<NearbyTypeObj> typeList;

    /**
     * 获取周边搜类型
     * @return
     */
    public List<NearbyTypeObj> queryNearbyTypeList(){
    	// The list is built in a local variable and published only once it is complete, so a
    	// reader on the unlocked fast path never sees a partial tree.
    	if(this.typeList == null){
    		synchronized (this) {
    			if(this.typeList == null){
    	    		List<NearbyTypeObj> typeList=new ArrayList<NearbyTypeObj>();
    	            PoiTypeManager ptm = PoiTypeManager.getInstance();
    	        	// Walks the first-level children by sibling links. The result holds only
    	        	// second-level types, each carrying its own third-level children.
    	        	int id1=ptm.getFirstChild(ptm.getRoot());
    	        	while (id1!=0xffff){
    	        		PoiType pt1=ptm.getObjectById(id1);
    	        		// A final first-level type adds nothing. A non-final one adds its
    	        		// children, not itself.
    	        		if(!pt1.isFinal){
    	        			int id2=ptm.getFirstChild(id1);
    	    	        	while (id2!=0xffff){
    	    	        		PoiType pt2=ptm.getObjectById(id2);
    	    	        		NearbyTypeObj ctObj1=new NearbyTypeObj();
    	    	        		ctObj1.setId(pt2.id);
    	    	        		ctObj1.setName(pt2.name);
    	    	        		ctObj1.setExpandFlag(pt2.isFinal);
    	    	        		// A final second-level type still gets an empty child list, never
    	    	        		// null.
    	    	        		List<NearbyTypeObj> childList=new ArrayList<NearbyTypeObj>();
    	    	        		if(!pt2.isFinal){
    	    	        			int id3=ptm.getFirstChild(id2);
    	    	            		while (id3!=0xffff){
    	    	            			PoiType pt3=ptm.getObjectById(id3);
    	    	            			NearbyTypeObj ctObj2=new NearbyTypeObj();
    	    	            			ctObj2.setId(pt3.id);
    	    	            			ctObj2.setName(pt3.name);
    	    	            			ctObj2.setExpandFlag(pt3.isFinal);
    	    	    	        		childList.add(ctObj2);
    	    	            			id3=ptm.getNextSibling(id3);
    	    	            		}
    	    	        		}
    	    	    			ctObj1.setChildTypeList(childList);
    	    	    			typeList.add(ctObj1);
    	    	        		id2=ptm.getNextSibling(id2);
    	    	        	}
    	        		}
    	        		id1 =ptm.getNextSibling(id1);
    	        	}
    	        	this.typeList=typeList;
    			}
    		}
    	}
		return this.typeList;
    }
    
    private volatile List<PoiCityObj> alphabetCityList;
    private static String[] letterArr = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    /**
     * 获取按照首字母排序的城市列表
     */
    public List<PoiCityObj> queryAlphabetCityList(){
    	if(alphabetCityList == null){
    		synchronized (this) {
    			if(alphabetCityList == null){
    		    	// These locals hide the fields of the same name, so nothing becomes visible to
    		    	// other threads until both fields are assigned at the end.
    		    	List<PoiCityObj> alphabetCityList=new ArrayList<PoiCityObj>();
    		    	Map<String, Integer> cityMap=new HashMap<String, Integer>();
    		    	
    		    	WorldManager wmr=WorldManager.getInstance();
    		    	DistrictInfo disInfo = wmr.getPedObjArray(wmr.getRoot());
    		    	int[] cityIdArr = disInfo.ids;//城市ID数组
    				int[] indexArr = disInfo.index;//索引数组
    				String[] cityArr = disInfo.cityNames.split(",");//城市名字数组
    				
    				// indexArr holds, for each letter, the end offset (exclusive) into cityArr,
    				// with each letter starting where the previous one ended. For example, {3,0,5}
    				// gives A the cities 0..2, skips B, and gives C the cities 3..4.
    				int indexArrBegin = 0;
    				for(int i=0;i<indexArr.length;i++){
    					int indexArrEnd = indexArr[i];
    					if(indexArrEnd<=0){//指针<=0时防止数组越界,防止生成索引下标为 0 的城市列表
    						continue;
    					}
    					String initial = letterArr[i];
    					for(int j=indexArrBegin;j<indexArrEnd;j++){
    						PoiCityObj cityObj = new PoiCityObj();
    						cityObj.setName(cityArr[j]);
    						cityObj.setId(cityIdArr[j]);
    						cityObj.setInitial(initial);
    						cityMap.put(cityArr[j], cityIdArr[j]);
    						alphabetCityList.add(cityObj);
    					}
    					indexArrBegin = indexArrEnd;
    				}
    				// The map is assigned before the list. A thread that sees the non-null
    				// volatile list on the fast path therefore also sees the new map.
    				this.cityMap=cityMap;
    				this.alphabetCityList=alphabetCityList;
    			}
    		}
    	}
    	return this.alphabetCityList;
    }
    /**
     * 按关键字或拼音查询城市列表
     * @param keyWord
     * @return 查询结果列表，无结果时为空列表
     */
    public List<PoiCityObj> queryCityIdList(String keyWord)
    {
    	// Not cached: each call queries again, and the list is empty when nothing matches.
    	List<PoiCityObj> cityObjList = new ArrayList<PoiCityObj>();
    	WorldManager wmr=WorldManager.getInstance();
        int[] idArr = wmr.queryByKeywordOrPY(0,keyWord,100,8);

        for(int i=0;i<idArr.length;i++){
    		WmrObject wmrObj = new WmrObject(idArr[i]);
    		PoiCityObj cityObj = new PoiCityObj();
    		cityObj.setId(wmrObj.getId());
    		cityObj.setName(wmrObj.chsName);
    		cityObj.setPoint(wmrObj.pos);
    		cityObj.setSpecialAdmin(wmrObj.specialAdmin);
    		cityObjList.add(cityObj);
    	}
    	return cityObjList;
    }
    private List<PoiCityObj> cityList;
    /**
     * 获取全国所有城市
     * @return
     */
    public List<PoiCityObj> queryCityList(){
    	//获取全国所有的省
    	if(cityList==null){
    		synchronized (this) {
    			if(cityList==null){
    				WorldManager wmr = WorldManager.getInstance();
    	    		// The top-level list is the set of direct children of the world root.
    	    		cityList = queryCityList(wmr.getRoot());
    			}
    		}
    	}
		return cityList;
    }
    /**
     * 获取指定行政区下的所有直接子级区域
     * @param cityID
     * @return
     */
    public List<PoiCityObj> queryCityList(int cityID){
    	List<PoiCityObj> provinceList = new ArrayList<PoiCityObj>();
    	// An id of -1 gives an empty list. Otherwise the loop follows first-child and next-sibling
    	// ids until it reaches -1.
    	if(cityID != -1 ){
    		WmrObject wmrObj = new WmrObject(cityID);
    		int id1 = wmrObj.getFirstChildId();
    		while(id1 != -1){
    			wmrObj = new WmrObject(id1);
    			PoiCityObj cityObj = new PoiCityObj();
    	    	cityObj.setId(wmrObj.getId());
    	    	cityObj.setName(wmrObj.chsName);
    	    	cityObj.setPoint(wmrObj.pos);
    	    	cityObj.setSpecialAdmin(wmrObj.specialAdmin);
    	    	cityObj.setCityList(this.cityList);
    	    	provinceList.add(cityObj);
    	    	id1 = wmrObj.getNextSiblingId();
    		}
    	}
    	return provinceList;
    }
    /**获取Poi在线查询url地址*/
	public String getQueryUrl(){
		PoiQuery pq = PoiQuery.getInstance();
		String url = null;
		url = pq.getHostUrl(1);
		return url;
	}
}
