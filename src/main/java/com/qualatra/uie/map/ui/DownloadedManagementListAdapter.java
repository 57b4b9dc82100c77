/*
 * Feeds a list view with finished offline downloads held in a caller-supplied list of
 * DownloadDataEntity, showing name, description, size and one action button per row. getView binds
 * each row, and for entries still at status -300 it derives status 4 or 5 from the entity's update
 * flags before setBtnStatus styles the button. A click on a status-5 row deletes the local data,
 * moves the entry from the complete list to the download list of mapActivity.downloadView and
 * starts the download again through OfflineDataManager. notifyDataSetChanged also refreshes that
 * view's list header and its update marker from the same list.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.offline.utils.DownUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载路书列表
 */
public class DownloadedManagementListAdapter extends BaseAdapter {

    /**
     * Supplies the inflater context, colours and strings, and the downloadView that the click
     * handler and notifyDataSetChanged update.
     */
    private MapActivity mapActivity;
    private LayoutInflater layoutInflater;
    /**
     * Holder of the row being bound; setDefaultStatus reads this field instead of taking it as a
     * parameter, so getView must assign it before calling setDefaultStatus.
     */
    private ViewHolder viewHolder = null;// 已完成下载项
    private List<DownloadDataEntity> downloadedList = new ArrayList<DownloadDataEntity>();// 已完成下载列表

    private class ViewHolder {
        public LinearLayout downloadCompleteLl;
        public TextView nameTv;
        public TextView sizeTv;
        public TextView descriptionTv;
        public Button btn;
    }

    /**
     * Keeps the passed list reference itself, so later changes the caller makes to it show up on
     * the next notifyDataSetChanged.
     */
    public DownloadedManagementListAdapter(MapActivity mapActivity, List<DownloadDataEntity> downloadedList) {
        this.mapActivity = mapActivity;
        this.downloadedList = downloadedList;
        this.layoutInflater = LayoutInflater.from(this.mapActivity);
    }

    /**
     * Swaps the backing list without refreshing; call notifyDataSetChanged afterwards so the rows,
     * header and update marker follow the new list.
     */
    public void setDownloadedList(List<DownloadDataEntity> downloadedList) {
        this.downloadedList = downloadedList;
    }

    @Override
    public int getCount() {
        return downloadedList.isEmpty() ? 0 : downloadedList.size();
    }

    @Override
    public Object getItem(int position) {
        return downloadedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever entries are added or removed
        // before a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // A null convertView means no recycled row is available: inflate one and cache its child
        // views in the tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.download_complete_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.downloadCompleteLl = (LinearLayout) convertView.findViewById(R.id.download_complete_list_item);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.navi_data_entity_name_tv);
            viewHolder.sizeTv = (TextView) convertView.findViewById(R.id.navi_data_entity_size_tv);
            viewHolder.descriptionTv = (TextView) convertView.findViewById(R.id.navi_data_entity_description_tv);
            viewHolder.btn = (Button) convertView.findViewById(R.id.navi_data_entity_btn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 设置路书列表项
        viewHolder.nameTv.setText(downloadedList.get(pos).getEntity().name);
        viewHolder.descriptionTv.setText(downloadedList.get(pos).getEntity().description);

        // Entries at -300 get a status derived in setDefaultStatus and written back into the
        // entity, so later binds of that row go straight to setBtnStatus.
        if (downloadedList.get(pos).getStatus() == -300) {
            setDefaultStatus(pos);
        } else {
            setBtnStatus(viewHolder, downloadedList.get(pos).getStatus(), pos);
        }

        // 点击按钮相应事件
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The status is read when the click happens, not when the row was bound; only
                // status 5 triggers the delete, the move between lists and the restart, in that
                // order.
                if (downloadedList.get(pos).getStatus() == 5) {
                    DownloadDataEntity mDownloadEntity = downloadedList.get(pos);
                    OfflineDataManager.getInstance().deleteLocalFile(mDownloadEntity.getEntity());
                    mapActivity.downloadView.addDownloadList(mDownloadEntity);
                    mapActivity.downloadView.removeCompleteList(mDownloadEntity);
                    OfflineDataManager.getInstance().start(mDownloadEntity.getEntity());
                }
            }
        });

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base call makes the list view rebind; the header is then reset with whether any
        // downloaded entry remains.
        super.notifyDataSetChanged();
        mapActivity.downloadView.resetListHeader(false, !downloadedList.isEmpty());

        // 检查可升级包标记
        boolean hasUpdate = false;
        // Stops at the first status-5 entry; an empty list leaves hasUpdate false.
        for (DownloadDataEntity data : downloadedList) {
            if (data.getStatus() == 5) {
                hasUpdate = true;
                break;
            }
        }
        mapActivity.downloadView.checkExistUpdate(hasUpdate);
    }

    private void setDefaultStatus(int pos) {
        // Status 5 is set only when an update is flagged, local data exists and version differs
        // from newVersion: version 2 with newVersion 3 gives 5 and an enabled update button.
        // Without the update flag the entry becomes 4.
        if (downloadedList.get(pos).getEntity().hasUpdate) {
            if (downloadedList.get(pos).getEntity().hasLocalData
                    && downloadedList.get(pos).getEntity().version != downloadedList.get(pos).getEntity().newVersion) {
                downloadedList.get(pos).setStatus(5);
                setBtnStatus(viewHolder, 5, pos);
            }
        } else {
            // 已下载状态
            downloadedList.get(pos).setStatus(4);
            setBtnStatus(viewHolder, 4, pos);
        }
    }

    // 显示已下载设置按钮状态
    public void setBtnStatus(ViewHolder view, int status, int pos) {
        // These defaults remain for any status outside the cases below: init background, gray
        // text, an empty label and size 0 passed to DownUtils.downSizeFormat.
        int btnBg = R.drawable.download_btn_init_bg;
        int btnTextColor = mapActivity.getResources().getColor(R.color.bg_gray);
        CharSequence btnText = "";
        long size = 0;

        switch (status) {
            case -300:
            // -300 is styled exactly like 4: a disabled "downloaded" button with the entity's own
            // size.
            case 4:
                btnBg = R.drawable.download_btn_loading_bg;
                btnTextColor = mapActivity.getResources().getColor(R.color.search_history_txt);
                btnText = mapActivity.getText(R.string.downloaded);
                size = downloadedList.get(pos).getEntity().size;
                view.btn.setEnabled(false);
                break;
            case 5:
                btnBg = R.drawable.download_btn_init_bg;
                btnTextColor = mapActivity.getResources().getColor(R.color.bg_gray);
                btnText = mapActivity.getText(R.string.update);
                size = downloadedList.get(pos).getEntity().size;
                view.btn.setEnabled(true);
                break;
            case 6:
                btnBg = R.drawable.download_btn_loading_bg;
                btnTextColor = mapActivity.getResources().getColor(R.color.search_history_txt);
                btnText = mapActivity.getText(R.string.downloaded);
                // Status 6 shows the sum of the sizes in the entity's downloads array instead of
                // the entity size; downloads of 10 and 15 give downSizeFormat(25).
                for (int i = 0; i < downloadedList.get(pos).getEntity().downloads.length; i++) {
                    size += downloadedList.get(pos).getEntity().downloads[i].size;
                }
                view.btn.setEnabled(false);
                break;
        }

        view.btn.setBackgroundResource(btnBg);
        view.btn.setTextColor(btnTextColor);
        view.btn.setText(btnText);
        view.sizeTv.setText(DownUtils.downSizeFormat(size));
    }
}
