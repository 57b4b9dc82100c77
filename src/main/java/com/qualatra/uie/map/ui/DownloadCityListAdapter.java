/*
 * Lists the offline map entries that can be fetched and gives each row one action button. Each
 * row's status code is stored on its DownloadDataEntity, and -300 means not yet decided. On first
 * bind, setDefaultStatus derives 0 (download), 2, 4 or 5 (update) from the entity's update,
 * local-data and version fields and writes it back. setBtnStatus turns a code into the button's
 * look, its enabled state and the size text. Clicks queue the entry on mapActivity.downloadView
 * and start it through OfflineDataManager, and updateView maps manager callbacks to codes 1, 2, 6
 * or 0 and rebinds the list.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellaza.mapdal.NaviDataEntity;
import com.qualatra.uie.R;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.offline.bean.DownloadInfo;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.offline.utils.DownUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadCityListAdapter extends BaseAdapter {
	private MapActivity mapActivity;
	private LayoutInflater layoutInflater;
	/**
	 * Holder of the row being bound. getView sets it just before initData, and initData and
	 * setBtnStatus both read it (setBtnStatus writes sizeTv through this field, not its argument),
	 * so a row must always be bound through getView.
	 */
	private ViewHolder viewHolder = null;
	private List<DownloadDataEntity> list = new ArrayList<DownloadDataEntity>();
	private ListView mListView;

	private class ViewHolder {
		public TextView nameTv;
		public TextView sizeTv;
		public TextView descriptionTv;
		public Button btn;

		public void initView(View convertView) {
			nameTv = (TextView) convertView.findViewById(R.id.navi_data_entity_name_tv);
			sizeTv = (TextView) convertView.findViewById(R.id.navi_data_entity_size_tv);
			descriptionTv = (TextView) convertView.findViewById(R.id.navi_data_entity_description_tv);
			btn = (Button) convertView.findViewById(R.id.navi_data_entity_btn);
		}
	}

	/**
	 * Keeps the caller's list itself, so status codes written here are seen by every other holder
	 * of that list.
	 */
	public DownloadCityListAdapter(MapActivity mapActivity, List<DownloadDataEntity> list, ListView mListView) {
		this.mapActivity = mapActivity;
		this.list = list;
		this.mListView = mListView;
		layoutInflater = LayoutInflater.from(mapActivity);
	}

	@Override
	public int getCount() {
		return list.isEmpty() ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.download_complete_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.initView(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		initData(position);

		return convertView;
	}

	/**
	 * The click listener is replaced on every bind and reads the entry's status when clicked, not
	 * when bound.
	 */
	public void initData(final int position) {
		viewHolder.nameTv.setText(list.get(position).getEntity().name);
		viewHolder.descriptionTv.setText(list.get(position).getEntity().newDescription);

		// -300 表示尚未设置状态
		if (list.get(position).getStatus() == -300) {
			setDefaultStatus(position);
		} else {
			setBtnStatus(viewHolder, list.get(position).getStatus(), position);
		}

		viewHolder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (list.get(position).getStatus()) {
				// Status 0 fetches the base and CMR entries first if needed, then queues and
				// starts this one and switches to the management tab by clicking its radio button.
				case 0:
					checkBaseData(position);
					mapActivity.downloadView.addDownloadList(list.get(position));
					OfflineDataManager.getInstance().start(list.get(position).getEntity());
					mapActivity.downloadView.downloadManagementRb.performClick();
					break;
				// Status 5 (update) drops the local files, moves the entry from the complete list
				// to the download list and starts it again.
				case 5:
					OfflineDataManager.getInstance().deleteLocalFile(list.get(position).getEntity());
					mapActivity.downloadView.addDownloadList(list.get(position));
					mapActivity.downloadView.removeCompleteList(list.get(position));
					OfflineDataManager.getInstance().start(list.get(position).getEntity());
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Trace: hasUpdate false gives 4; hasUpdate true with no local data gives 0. With local data,
	 * version equal to newVersion gives 2 when favoriteController already has the dataId and 5
	 * otherwise, and a different version gives 5. Once stored, the code is no longer -300, so
	 * later binds skip this method.
	 */
	private void setDefaultStatus(int position) {
		if (list.get(position).getEntity().hasUpdate) {
			if (list.get(position).getEntity().hasLocalData) {
				if (list.get(position).getEntity().version == (list.get(position).getEntity().newVersion)) {
					if (mapActivity.favoriteController.isDownloadIdExist(list.get(position).getEntity().dataId)) {
						list.get(position).setStatus(2);
						setBtnStatus(viewHolder, 2, position);
					} else {
						list.get(position).setStatus(5);
						setBtnStatus(viewHolder, 5, position);
					}
				} else {
					list.get(position).setStatus(5);
					setBtnStatus(viewHolder, 5, position);
				}
			} else {
				list.get(position).setStatus(0);
				setBtnStatus(viewHolder, 0, position);
			}
		} else {
			list.get(position).setStatus(4);
			setBtnStatus(viewHolder, 4, position);
		}
	}

	/**
	 * Every code starts from the download look with size 0; an unknown code keeps that look and
	 * leaves the button's enabled state as the recycled row had it.
	 */
	private void setBtnStatus(ViewHolder view, int status, int position) {
		long size = 0;
		int resid = R.drawable.download_btn_init_bg;
		int color = mapActivity.getResources().getColor(R.color.bg_gray);
		CharSequence text = mapActivity.getText(R.string.download);

		switch (status) {
		case 0:
			resid = R.drawable.download_btn_init_bg;
			color = mapActivity.getResources().getColor(R.color.bg_gray);
			text = mapActivity.getText(R.string.download);
			size = list.get(position).getEntity().downloadSize;
			view.btn.setEnabled(true);
			break;
		case 2:
			resid = R.drawable.download_btn_loading_bg;
			color = mapActivity.getResources().getColor(R.color.search_history_txt);
			text = mapActivity.getText(R.string.paused);
			// Codes 2, 1 and 6 show the sum of the part sizes, e.g. parts of 100 and 250 give 350
			// before downSizeFormat; codes 4 and 5 show entity.size and code 0 shows downloadSize.
			for (int i = 0; i < list.get(position).getEntity().downloads.length; i++) {
				size += list.get(position).getEntity().downloads[i].size;
			}
			view.btn.setEnabled(false);
			break;
		case 5:
			resid = R.drawable.download_btn_init_bg;
			color = mapActivity.getResources().getColor(R.color.bg_gray);
			text = mapActivity.getText(R.string.update);
			size = list.get(position).getEntity().size;
			view.btn.setEnabled(true);
			break;
		case 1:
			resid = R.drawable.download_btn_loading_bg;
			color = mapActivity.getResources().getColor(R.color.search_history_txt);
			text = mapActivity.getText(R.string.downloading);
			for (int i = 0; i < list.get(position).getEntity().downloads.length; i++) {
				size += list.get(position).getEntity().downloads[i].size;
			}
			view.btn.setEnabled(false);
			break;
		case 4:
			resid = R.drawable.download_btn_loading_bg;
			color = mapActivity.getResources().getColor(R.color.search_history_txt);
			text = mapActivity.getText(R.string.downloaded);
			size = list.get(position).getEntity().size;
			view.btn.setEnabled(false);
			break;
		case 6:
			resid = R.drawable.download_btn_loading_bg;
			color = mapActivity.getResources().getColor(R.color.search_history_txt);
			text = mapActivity.getText(R.string.downloaded);
			for (int i = 0; i < list.get(position).getEntity().downloads.length; i++) {
				size += list.get(position).getEntity().downloads[i].size;
			}
			view.btn.setEnabled(false);
			break;
		default:
			break;
		}

		view.btn.setBackgroundResource(resid);
		view.btn.setTextColor(color);
		view.btn.setText(text);
		viewHolder.sizeTv.setText(DownUtils.downSizeFormat(size));
	}

	/**
	 * Returns the status of the first part that is not fully on disk, or COMPLETED when every part
	 * is; it returns 0 when no entry has this dataId or the entry has no parts.
	 */
	private int getEntityDefaultStatus(String dataId) {
		DownloadDataEntity item = null;
		for (DownloadDataEntity data : list) {
			if (data.getEntity().dataId.equals(dataId)) {
				item = data;
				break;
			}
		}

		int status = 0;
		if (item != null) {
			for (int i = 0; i < item.getEntity().downloads.length; i++) {
				status = getDefaultStatus(item.getEntity().downloads[i]);
				if (status != Constants.Status.COMPLETED) {
					break;
				}
			}
		}

		return status;
	}

	/**
	 * Judges a part only by the file named after its URL under DOWNLOADPATH. Example: with size
	 * 1000, no file gives INIT, 400 bytes gives PAUSE, 1000 bytes gives COMPLETED and a larger
	 * file gives FAIL.
	 */
	private int getDefaultStatus(NaviDataEntity.NaviDataDownload info) {
		String path = Constants.DOWNLOADPATH + DownUtils.getFileName(info.url);
		int total = info.size;
		File f = new File(path);

		int status = Constants.Status.INIT;
		if (!f.exists()) { // 不存在
			status = Constants.Status.INIT;
		} else {
			long progress = f.length();
			if (total == progress) { // 已下载完成
				status = Constants.Status.COMPLETED;
			} else if (total > progress) { // 已下载一部分
				status = Constants.Status.PAUSE;
			} else {
				status = Constants.Status.FAIL;
			}
		}

		return status;
	}

	/**
	 * Acts on the first entry with the same dataId and rebinds the whole list. START maps to 1,
	 * PAUSE to 2 and REMOVE to 0. COMPLETED maps to 6 only once every part checks complete on
	 * disk, and only then is the entry added to the complete list.
	 */
	public synchronized void updateView(DownloadInfo info) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getEntity().dataId.equals(info.getDataId())) {
				if (info.getStatus() == Constants.Status.START) { // 进度回调给
												// downloading
					list.get(i).setStatus(1);
					notifyDataSetChanged();
				} else if (info.getStatus() == Constants.Status.PAUSE) { // 暂停
														// paused
					list.get(i).setStatus(2);
					notifyDataSetChanged();
				} else if (info.getStatus() == Constants.Status.COMPLETED) { // 完成
														// complete
					if (Constants.Status.COMPLETED == getEntityDefaultStatus(info.getDataId())) {
						list.get(i).setStatus(6);
						notifyDataSetChanged();
						mapActivity.downloadView.addCompleteList(list.get(i));
					}
				} else if (info.getStatus() == Constants.Status.REMOVE) {
					list.get(i).setStatus(0);
					notifyDataSetChanged();
				}

				break;
			}
		}

	}

	/**
	 * Before a city download starts, the base entry in row 0 and the CMR entry in row 1 are queued
	 * too if they still show status 0 and are not the clicked row. The row 1 check runs whenever
	 * the clicked row is not row 1, so the list must hold at least two entries.
	 */
	private void checkBaseData(int position) {
		// 如果基础数据没有下载先下基础数据
		if (position != 0 && list.get(0).getStatus() == 0 && Constants.BASE_DATA_ID.equals(list.get(0).getEntity().dataId)) {
			mapActivity.downloadView.addDownloadList(list.get(0));
			OfflineDataManager.getInstance().start(list.get(0).getEntity());
		}

		if (position != 1 && list.get(1).getStatus() == 0 && Constants.CMR_DATA_ID.equals(list.get(1).getEntity().dataId)) {
			mapActivity.downloadView.addDownloadList(list.get(1));
			OfflineDataManager.getInstance().start(list.get(1).getEntity());
		}
	}
}
