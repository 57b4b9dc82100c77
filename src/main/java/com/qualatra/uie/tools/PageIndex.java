package com.qualatra.uie.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 页面索引记录
 */
public class PageIndex {

	// 页面id列表
	private List<Integer> pageLists;
	// 保存日志名称
	private String mLogName = "PageIndex";
	// 是否为从主界面回到当前页面
	private boolean isBackMainView = false;
	// 是否输出log日志
	private final static boolean outPutLog = false;

	// 构造函数。初始化页面id列表
	public PageIndex(String logName) {
		// Holds the page id stack, with the newest page at the end.
		pageLists = new ArrayList<Integer>();
		this.mLogName = logName;
		setBackMainView(false);
	}

	/**
	 * 删除所有缓存记录
	 */
	public void removeAll() {
		pageLists.clear();
		setBackMainView(false);
	}

	/**
	 * 是否是从主界面回到当前页面。
	 * 
	 * @param isBackMainView
	 *            true if isBackMainView(回到主界面)
	 */
	public void setBackMainView(boolean isBackMainView) {
		this.isBackMainView = isBackMainView;
	}

	public boolean isBackMainView() {
		return isBackMainView;
	}

	/**
	 * 判断是否有重复记录
	 * 
	 * @return true if reapt
	 */
	public boolean isRepeatRecord() {
		// This is true whenever more than one page is recorded, not only when ids are equal.
		return pageLists.size() > 1;
	}

	/**
	 * 页面id添加到列表尾部
	 * 
	 * @param value
	 *            页面id
	 */
	public void add(int value) {
		// A value equal to the current end is not added again, so adding 5 to [3,5] leaves it
		// unchanged. Use addRepeat to force a duplicate.
		if (pageLists.size() == 0 || (getEndValue() != value)) {
			pageLists.add(value);
		}
		printLog();
	}

	/**
	 * 添加一个重复的记录
	 * 
	 * @param value
	 *            页面id
	 */
	public void addRepeat(int value) {
		pageLists.add(value);
		printLog();
	}

	/**
	 * 页面id从列表尾部删除
	 */
	public void remove() {
		// On an empty list the index is 0, but the size check keeps remove from throwing.
		int max=getMaxIndex();
		if (pageLists.size() > 0) {
			pageLists.remove(max);
		}
		printLog();
	}

	/**
	 * 页面Id列表的首个元素
	 * 
	 * @return int id or 0
	 */
	public int getStartValue() {
		if (pageLists.size() > 0) {
			return pageLists.get(0);
		}
		// An empty list returns 0, so a real page id of 0 cannot be told apart from an empty list.
		return 0;
	}

	/**
	 * 页面Id列表的尾部元素
	 * 
	 * @return int id or 0
	 */
	public int getEndValue() {
		int result=0;
		if (pageLists.size() > 0) {
			int index=getMaxIndex();
			result= pageLists.get(index);
		}
		return result;
	}

	/**
	 * 页面Id是否早已经存在。
	 *
	 * @param id
	 *            页面id
	 * @return true if 存在
	 */
	public boolean isExistById(int id) {
		if (pageLists.size() > 0) {
			Iterator<Integer> it = pageLists.iterator();
			while (it.hasNext()) {
				Integer temp = it.next();
				if (temp == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 如果列表长度不为负数，尾部索引(length -1)
	 * 
	 * @return max
	 */
	private int getMaxIndex() {
		// This is clamped to 0 so an empty list does not give -1. Callers still need their own
		// size check.
		int result = pageLists.size() - 1;
		if (result <= 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * 设置尾部元素
	 * @param value id
     */
	public void setValue(int value){
		int index=getMaxIndex();
		// On an empty list this throws IndexOutOfBoundsException, because index 0 does not exist.
		pageLists.set(index, value);
	}

	/**
	 * 打印调试绑定数据
	 */
	public void printLog() {
		if (outPutLog) {
			Log.d(mLogName, "PageIndex------list-------Start--------------");
			Iterator<Integer> it = pageLists.iterator();
			while (it.hasNext()) {
				Log.d(mLogName, it.next().toString());
			}
			Log.d(mLogName, "PageIndex------list-------End--------------");
		}
	}

}
