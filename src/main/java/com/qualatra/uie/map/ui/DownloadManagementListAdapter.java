/*
 * Shows entries that are queued, running or paused, each with a progress bar, size texts and a
 * pause/resume button. Each row's stored status starts as DEFAULT and is derived on first bind
 * from the manager's task list and the part files on disk. Clicks call OfflineDataManager pause or
 * start. updateView takes DownloadInfo callbacks and edits only the row views on screen instead of
 * rebinding them. The overridden notifyDataSetChanged pushes header state and paused/running flags
 * to mapActivity.downloadView after each full rebind.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviDataEntity;
import com.qualatra.uie.R;
import com.qualatra.uie.map.view.NumberProgressBar;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.offline.bean.DownloadInfo;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.offline.utils.DownUtils;
import com.qualatra.uie.search.view.ListViewForScrollView;
import com.qualatra.uie.tools.ButtonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagementListAdapter extends BaseAdapter {

	private MapActivity mapActivity;
	private LayoutInflater layoutInflater;
	private ViewHolder viewHolder = null;
	private ListViewForScrollView mListView;
	private List<DownloadDataEntity> downloadingList = new ArrayList<DownloadDataEntity>();

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public DownloadManagementListAdapter(MapActivity mapActivity, List<DownloadDataEntity> downloadingList, ListViewForScrollView mListView) {
		this.mapActivity = mapActivity;
		this.downloadingList = downloadingList;
		this.mListView = mListView;
		layoutInflater = LayoutInflater.from(mapActivity);

	}

	@Override
	public int getCount() {
		return downloadingList.isEmpty() ? 0 : downloadingList.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.download_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.init(position, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The size text is the entity's total downloadSize; bytes fetched so far go to
		// currentProgressTv in setDownloadProgress.
		viewHolder.nameTv.setText(downloadingList.get(position).getEntity().name);
		viewHolder.downloadSizeTv.setText(DownUtils.downSizeFormat(downloadingList.get(position).getEntity().downloadSize));
		setDefaultDownloadStatus(viewHolder, position);

		// Acts on the stored status when clicked: INIT or LOADING pauses, PAUSE resumes and any
		// other code does nothing. When ButtonUtils.isFastDoubleClick returns true, the click is
		// dropped.
		viewHolder.statusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ButtonUtils.isFastDoubleClick()) {
					switch (downloadingList.get(position).getStatus()) {
					case Constants.Status.INIT:
					case Constants.Status.LOADING:
						OfflineDataManager.getInstance().pause(downloadingList.get(position).getEntity());
						notifyDataSetChanged();
						break;
					case Constants.Status.PAUSE:
						OfflineDataManager.getInstance().start(downloadingList.get(position).getEntity());
						notifyDataSetChanged();
						break;
					default:
						break;
					}
				}

			}
		});

		return convertView;
	}

	/**
	 * After the normal rebind, every entry is scanned: pause turns false once any entry is PAUSE,
	 * and tag turns true once any entry is not. Example: [PAUSE, LOADING] passes true to both
	 * checks, while an empty list passes false to both and false for non-empty to resetListHeader.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		mapActivity.downloadView.resetListHeader(true, !downloadingList.isEmpty());
		boolean tag = false;
		boolean pause = true;
		for (DownloadDataEntity entity : downloadingList) {
			if (entity.getStatus() == Constants.Status.PAUSE) {
				pause = false;
			} else {
				tag = true;
			}
		}

		mapActivity.downloadView.checkExistPause(!pause);
		mapActivity.downloadView.checkExistDownloading(tag);

	}

	private class ViewHolder {
		public LinearLayout mainLl;
		public TextView nameTv;
		public TextView statusTv;
		public TextView currentProgressTv;
		public TextView downloadSizeTv;
		public Button statusBtn;
		public NumberProgressBar progressBar;

		/**
		 * Returning false leaves the long press unconsumed.
		 */
		public void init(final int position, View convertView) {
			mainLl = (LinearLayout) convertView.findViewById(R.id.download_list_item);

			nameTv = (TextView) convertView.findViewById(R.id.download_list_item_name_tv);
			statusTv = (TextView) convertView.findViewById(R.id.download_list_item_status_tv);
			currentProgressTv = (TextView) convertView.findViewById(R.id.download_list_item_current_progress_tv);
			downloadSizeTv = (TextView) convertView.findViewById(R.id.download_list_item_download_size_tv);
			progressBar = (NumberProgressBar) convertView.findViewById(R.id.download_list_item_progress_bar);
			statusBtn = (Button) convertView.findViewById(R.id.download_list_item_status_btn);

			mainLl.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
	}

	/**
	 * Progress is drawn before the status check, and a derived status is stored so later binds
	 * reuse it.
	 */
	private void setDefaultDownloadStatus(ViewHolder viewHolder, int position) {
		setDownloadProgress(viewHolder, downloadingList.get(position).getEntity().dataId);
		// -200 表示尚未设置状态
		if (downloadingList.get(position).getStatus() == Constants.Status.DEFAULT) {
			downloadingList.get(position).setStatus(getEntityDefaultStatus(downloadingList.get(position).getEntity().dataId));
		}
		refreshView(viewHolder, position, downloadingList.get(position).getStatus());
	}

	/**
	 * Only INIT, LOADING and PAUSE change the row; any other code leaves the texts and button as
	 * they were, possibly from a recycled row.
	 */
	private void refreshView(ViewHolder view, int position, int status) {
		if (status == Constants.Status.INIT) {
			view.statusTv.setText(mapActivity.getText(R.string.waiting));
			view.statusTv.setTextColor(mapActivity.getResources().getColor(R.color.gray_txt));

			view.statusBtn.setBackgroundResource(R.drawable.download_btn_init_bg);
			view.statusBtn.setText(mapActivity.getText(R.string.pause));
			view.statusBtn.setTextColor(mapActivity.getResources().getColor(R.color.black));

		} else if (status == Constants.Status.LOADING) {
			view.statusTv.setText(mapActivity.getText(R.string.downloading));
			view.statusTv.setTextColor(mapActivity.getResources().getColor(R.color.blue_txt));

			view.statusBtn.setBackgroundResource(R.drawable.download_btn_init_bg);
			view.statusBtn.setText(mapActivity.getText(R.string.pause));
			view.statusBtn.setTextColor(mapActivity.getResources().getColor(R.color.black));
		} else if (status == Constants.Status.PAUSE) {
			view.statusTv.setText(mapActivity.getText(R.string.paused));
			view.statusTv.setTextColor(mapActivity.getResources().getColor(R.color.red));

			view.statusBtn.setBackgroundResource(R.drawable.btn_bk);
			view.statusBtn.setText(mapActivity.getText(R.string.resume));
			view.statusBtn.setTextColor(mapActivity.getResources().getColor(R.color.white));
		}
	}

	/**
	 * Returns the first incomplete part's status, or COMPLETED when every part is complete; it
	 * returns 0 when the dataId is not found or the entry has no parts.
	 */
	private int getEntityDefaultStatus(String dataId) {
		DownloadDataEntity item = null;
		for (DownloadDataEntity data : downloadingList) {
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
	 * While the manager holds a task for the URL, the part counts as INIT unless its file already
	 * has the full size. With no task, a missing file gives INIT, an equal length COMPLETED, a
	 * shorter one PAUSE and a longer one FAIL; e.g. size 1000 with a 400-byte file gives PAUSE.
	 */
	private int getDefaultStatus(NaviDataEntity.NaviDataDownload info) {
		String path = Constants.DOWNLOADPATH + DownUtils.getFileName(info.url);
		int total = info.size;
		File f = new File(path);

		int status = Constants.Status.INIT;
		if (OfflineDataManager.getInstance().containTask(info.url)) {
			status = Constants.Status.INIT;
			if (f.exists()) {
				long progress = f.length();
				if (total == progress) {
					status = Constants.Status.COMPLETED;
				}
			}
		} else {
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
		}

		return status;
	}

	/**
	 * 进度条
	 */
	private void setDownloadProgress(ViewHolder view, String dataId) {
		DownloadDataEntity item = null;
		for (DownloadDataEntity data : downloadingList) {
			if (data.getEntity().dataId.equals(dataId)) {
				item = data;
				break;
			}
		}

		if (item != null) {
			// A downloadSize of 0 leaves no percentage to form, so the bar is emptied and
			// currentProgressTv keeps its old text.
			if (item.getEntity().downloadSize == 0) {
				view.progressBar.setMax(0);
				view.progressBar.setProgress(0);
			} else {
				double currentProgress = 0;
				for (int i = 0; i < item.getEntity().downloads.length; i++) {
					// Bytes fetched so far are summed over all parts through
					// DownUtils.getCurrentProgress.
					currentProgress += DownUtils.getCurrentProgress(item.getEntity().downloads[i].url);
				}
				view.currentProgressTv.setText(DownUtils.downSizeFormat((long) currentProgress));

				// The division is floating point and the int cast truncates: 300 of 1200 gives 25,
				// and 599 of 1200 gives 49.
				double percent = (currentProgress / item.getEntity().downloadSize) * 100;
				view.progressBar.setMax(100);
				view.progressBar.setProgress((int) percent);
			}
		}
	}

	/**
	 * Child index i is used as the list index, which only holds while the first visible row is row
	 * 0. Rows that are not on screen are never updated here. Until the next layout the list keeps
	 * the rows of removed entries, so the loop stops at the end of the data.
	 */
	public synchronized void updateView(DownloadInfo info) {
		// Header flags are not recomputed here, since this method does not call
		// notifyDataSetChanged.
		int currentPos = Math.min(mListView.getChildCount(), downloadingList.size());
		for (int i = 0; i < currentPos; i++) {
			Object tag = mListView.getChildAt(i).getTag();
			if (tag instanceof ViewHolder) {
				ViewHolder view = (ViewHolder) tag;
				if (downloadingList.get(i).getEntity().dataId.equals(info.getDataId())) {
					// LOADING updates the stored status, the labels and the progress bar in place.
					if (info.getStatus() == Constants.Status.LOADING) { // 进度回调给downloading
						downloadingList.get(i).setStatus(Constants.Status.LOADING);
						refreshView(view, i, Constants.Status.LOADING);
						setDownloadProgress(view, info.getDataId());
						break;
					} else if (info.getStatus() == Constants.Status.PAUSE) { // 暂停
						downloadingList.get(i).setStatus(Constants.Status.PAUSE);
						refreshView(view, i, Constants.Status.PAUSE);
						break;
					} else if (info.getStatus() == Constants.Status.COMPLETED) { // 完成
						// COMPLETED leaves the stored status alone and asks downloadView to drop
						// the entry only once every part checks complete on disk.
						if (Constants.Status.COMPLETED == getEntityDefaultStatus(info.getDataId())) {
							mapActivity.downloadView.removeDownloadList(downloadingList.get(i));
						}
						break;
					} else if (info.getStatus() == Constants.Status.START) {
						// START shows the row as waiting; with no break, the loop goes on checking
						// later rows.
						downloadingList.get(i).setStatus(Constants.Status.INIT);
						refreshView(view, i, Constants.Status.INIT);
					}
				}
			}
		}
	}

}
