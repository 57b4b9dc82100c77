/*
 * Backs a grid of music categories read from mapActivity.classifyListData, showing a cover image,
 * a shortened name and a radio marker per cell. Covers are loaded by the Universal Image Loader
 * from a local file path built from each item's ID, with one of 24 bundled backgrounds chosen by
 * position as the empty and failure image. Whether a presenter was injected through
 * setMapPresenter selects the cell layout and whether cells react to clicks. A click stores the
 * play name and then either reopens the player or asks qPlayController to read that category's
 * song list.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.tools.FileUtil;
import com.qualatra.uie.tools.log.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.qplayauto.device.SongParentItem;

public class MusicClassifyAdapter extends BaseAdapter {

    /**
     * Owns classifyListData, which the adapter reads directly instead of keeping a copy, and also
     * PlayName and qPlayController used on click.
     */
    private MapActivity mapActivity;
    /**
     * Null until setMapPresenter is called; set it before the grid first binds, since it picks the
     * layout of each newly inflated cell and decides whether click listeners are attached.
     */
    private MapPresenter mapPresenter;
    /**
     * Holder of the cell being bound, reassigned on every getView call.
     */
    private Holder holder;
    private String id = "";
    private int itemCount = 0;
    private int pageIndex = 1;
    /**
     * Rebuilt for every bound cell because the fallback images depend on the position.
     */
    private DisplayImageOptions options;
    private String path = "file://" + FileUtil.MUSIC_PIC_PATH;

    public MusicClassifyAdapter(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    private class Holder {
        public ImageView music_classify_item_rl;
        public TextView music_classify_item_tv;
        public ImageView music_classify_item_radio_iv;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public int getCount() {
        // Reads the activity's shared list on every call, so changes to it reach the grid once
        // notifyDataSetChanged runs.
        return mapActivity.classifyListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mapActivity.classifyListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The presenter's context is used for inflation when one is set, otherwise the activity;
        // the cached Holder lets recycled cells skip the view lookups.
        if (convertView == null) {
            holder = new Holder();
            if (mapPresenter != null) {
                convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(
                        R.layout.music_classify_gv_item_pre, null);
            } else {
                convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_classify_gv_item, null);
            }
            holder.music_classify_item_rl = (ImageView) convertView.findViewById(R.id.music_classify_item_rl);
            holder.music_classify_item_tv = (TextView) convertView.findViewById(R.id.music_classify_item_tv);
            holder.music_classify_item_radio_iv = (ImageView) convertView
                    .findViewById(R.id.music_classify_item_radio_iv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Positions beyond the current list size leave the cell as inflated or recycled, without
        // rebinding or a listener.
        if (position < getCount()) {
            // position % 24 cycles through the 24 backgrounds: position 25 gives index 1, so
            // music_bg_2 shows when the URI is empty or loading fails.
            options = new DisplayImageOptions.Builder().showImageOnLoading(null)// 加载过程中显示的图片
                    .showImageForEmptyUri(getImage(position % 24))// url为空时显示的图片
                    .showImageOnFail(getImage(position % 24))// 加载失败显示的图片
                    .build();
            ImageLoader.getInstance().displayImage(path + mapActivity.classifyListData.get(position).ID,
                    holder.music_classify_item_rl, options);

            // Type 3 items show the radio marker; every other type hides it, which also clears it
            // on a recycled cell.
            if (3 == mapActivity.classifyListData.get(position).Type) {// 电台
                holder.music_classify_item_radio_iv.setVisibility(View.VISIBLE);
            } else {
                holder.music_classify_item_radio_iv.setVisibility(View.GONE);
            }
            // Names with three or more "·" parts keep the first and third, so "A·B·C·D" shows
            // "A·C"; names with fewer parts are shown whole.
            String[] text = mapActivity.classifyListData.get(position).Name.split("·");
            if (text.length >= 3) {
                holder.music_classify_item_tv.setText(text[0] + "·" + text[2]);
            } else {
                holder.music_classify_item_tv.setText(mapActivity.classifyListData.get(position).Name);
            }
            if (mapPresenter != null) {
                // The listener sits on the image view, not the whole cell, and is replaced on
                // every bind so it always uses the current position.
                holder.music_classify_item_rl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogUtils.d("QPlayAutoJNI", "music_main_music_classify_gv click");

                        // A fixed prefix is stripped from the name before it is stored as the play
                        // name.
                        mapActivity.PlayName = mapActivity.classifyListData.get(position).Name.replace("示例品牌·", "");
                        SongParentItem si = mapActivity.classifyListData.get(position);
                        mapPresenter.pageStauts = 18;
                        // A type 2 item whose ID equals the id held by the music list adapter
                        // reopens the player without reloading; any other type 2 item shows a
                        // loading dialog and requests its songs.
                        if (si.Type == 2) {
                            if (si.ID.equals(mapPresenter.musicMainView.musicListAdapter.getId())) {
                                mapPresenter.musicMainView.showMusicPlayer();
                            } else {
                                mapPresenter.progressDialog(mapPresenter.getResources().getString(R.string.loading));
                                mapActivity.qPlayController.readSongList(si.ID, si.Type);
                            }

                        } else {
                            mapPresenter.progressDialog(mapPresenter.getResources().getString(R.string.loading));
                            // For all other types the music list is reset with an empty string
                            // before the song list is requested, so the type 2 id match above
                            // cannot reuse it.
                            mapPresenter.musicMainView.resetListAdapter("");
                            mapActivity.qPlayController.readSongList(si.ID, si.Type);
                        }
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Maps 0 to 23 onto music_bg_1 through music_bg_24; any other index falls back to music_bg_1.
     * getView passes position % 24, which stays within 0 to 23 for list positions.
     */
    private int getImage(int index) {
        int image = R.drawable.music_bg_1;
        switch (index) {
            case 0:
                image = R.drawable.music_bg_1;
                break;
            case 1:
                image = R.drawable.music_bg_2;
                break;
            case 2:
                image = R.drawable.music_bg_3;
                break;
            case 3:
                image = R.drawable.music_bg_4;
                break;
            case 4:
                image = R.drawable.music_bg_5;
                break;
            case 5:
                image = R.drawable.music_bg_6;
                break;
            case 6:
                image = R.drawable.music_bg_7;
                break;
            case 7:
                image = R.drawable.music_bg_8;
                break;
            case 8:
                image = R.drawable.music_bg_9;
                break;
            case 9:
                image = R.drawable.music_bg_10;
                break;
            case 10:
                image = R.drawable.music_bg_11;
                break;
            case 11:
                image = R.drawable.music_bg_12;
                break;
            case 12:
                image = R.drawable.music_bg_13;
                break;
            case 13:
                image = R.drawable.music_bg_14;
                break;
            case 14:
                image = R.drawable.music_bg_15;
                break;
            case 15:
                image = R.drawable.music_bg_16;
                break;
            case 16:
                image = R.drawable.music_bg_17;
                break;
            case 17:
                image = R.drawable.music_bg_18;
                break;
            case 18:
                image = R.drawable.music_bg_19;
                break;
            case 19:
                image = R.drawable.music_bg_20;
                break;
            case 20:
                image = R.drawable.music_bg_21;
                break;
            case 21:
                image = R.drawable.music_bg_22;
                break;
            case 22:
                image = R.drawable.music_bg_23;
                break;
            case 23:
                image = R.drawable.music_bg_24;
                break;

            default:
                break;
        }

        return image;
    }

}
