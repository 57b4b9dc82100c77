/*
 * Shows songs from mapActivity.musicListData with name, artist, album and a marker on the song now
 * playing. The playing state, play mode and play queues all live on mapActivity, which the adapter
 * reads and writes directly. When a presenter is injected, tapping a row either reopens the player
 * for the current song or rebuilds the ordered queue musicPlayData and a shuffled copy
 * randomPlayData from the shown list. It then picks the start index for the current play mode and
 * hands that song to qPlayController; without a presenter, rows are display only.
 */
package com.qualatra.uie.map.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.tools.log.LogUtils;
import com.tencent.qplayauto.device.SongItem;

import java.util.Random;

public class MusicListAdapter extends BaseAdapter {

    private MapActivity mapActivity;
    /**
     * Null until setMapPresenter is called; it selects the layout for new rows and turns on click
     * handling, so set it before rows bind.
     */
    private MapPresenter mapPresenter = null;
    /**
     * Holder of the row being bound, reassigned on every getView call.
     */
    private Holder holder;
    private String id = "";
    private int itemCount = 0;
    private int pageIndex = 1;

    public MusicListAdapter(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    private class Holder {

        public TextView music_list_item_music_name_tv;
        public TextView music_list_item_singer_tv;
        public TextView music_list_item_album_tv;
        public LinearLayout music_list_item_rl;
        public ImageView music_list_item_playing_iv;
        public View music_list_item_divide_line;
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
        // Size of the activity's shared list, read on every call.
        return mapActivity.musicListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mapActivity.musicListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means a fresh row: inflate with the presenter's context when set,
        // else the activity, and cache the child views in the tag.
        if (convertView == null) {
            holder = new Holder();
            if (mapPresenter != null) {
                convertView = LayoutInflater.from(mapPresenter.getContext()).inflate(R.layout.music_list_item_pre, null);
            } else {
                convertView = LayoutInflater.from(mapActivity).inflate(R.layout.music_list_item, null);
            }
            holder.music_list_item_music_name_tv = (TextView) convertView
                    .findViewById(R.id.music_list_item_music_name_tv);
            holder.music_list_item_singer_tv = (TextView) convertView.findViewById(R.id.music_list_item_singer_tv);
            holder.music_list_item_album_tv = (TextView) convertView.findViewById(R.id.music_list_item_album_tv);
            holder.music_list_item_rl = (LinearLayout) convertView.findViewById(R.id.music_list_item_rl);
            holder.music_list_item_playing_iv = (ImageView) convertView.findViewById(R.id.music_list_item_playing_iv);
            holder.music_list_item_divide_line = (View) convertView.findViewById(R.id.music_list_item_divide_line);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.music_list_item_music_name_tv.setText(mapActivity.musicListData.get(position).Name);
        holder.music_list_item_singer_tv.setText(mapActivity.musicListData.get(position).Artist);
        holder.music_list_item_album_tv.setText(mapActivity.musicListData.get(position).Album);
        // Hidden first so a recycled row that showed the marker is cleared; it reappears only
        // while playing with MusicType 1 and a row ID equal to PlaySongID.
        holder.music_list_item_playing_iv.setVisibility(View.GONE);
        if (mapActivity.playType == 1) {
            if (mapActivity.isPlaying && mapActivity.MusicType == 1) {
                if (mapActivity.musicListData.get(position).ID.equals(mapActivity.PlaySongID))
                    holder.music_list_item_playing_iv.setVisibility(View.VISIBLE);
            }

        } else {

            if (mapActivity.isPlaying && mapActivity.MusicType == 1) {
                if (mapActivity.musicListData.get(position).ID.equals(mapActivity.PlaySongID))
                    holder.music_list_item_playing_iv.setVisibility(View.VISIBLE);
            }
        }

        if (mapPresenter != null) {
            holder.music_list_item_rl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LogUtils.d("QPlayAutoJNI", "music_main_music_list_lv click");
                    SongItem si = mapActivity.musicListData.get(position);
                    // Tapping the song already set as PlaySongID only reopens the player; playback
                    // is not restarted.
                    if (mapActivity.PlaySongID.equals(si.ID)) {
                        mapPresenter.musicMainView.showMusicPlayer();
                    } else {
                        // Both queues are cleared and refilled from the shown list, so playback
                        // follows the list that was on screen at the tap.
                        mapActivity.musicPlayData.clear();
                        mapActivity.randomPlayData.clear();
                        mapActivity.musicPlayData.addAll(mapActivity.musicListData);
                        mapActivity.randomPlayData.addAll(mapActivity.musicListData);
                        Random rand = new Random();
                        // 获取随机的歌曲列表
                        if (mapActivity.musicListData.size() > 2) { // 多于2首：随机混淆歌曲列表
                            for (int i = 0; i < mapActivity.musicListData.size(); i++) {
                                int shuffle_key = rand.nextInt(mapActivity.musicListData.size() - 2);
                                SongItem term = mapActivity.randomPlayData.get(shuffle_key);
                                mapActivity.randomPlayData.remove(shuffle_key);
                                mapActivity.randomPlayData.add(term);
                            }
                        }
                        // MusicType comes from the tapped song, and getView compares it with 1 to
                        // decide the playing marker.
                        mapActivity.MusicType = si.Type;

                        if (mapActivity.playType == 1) {// 乱序
                            // In shuffle mode PlayIndex is the tapped song's position in
                            // randomPlayData, found by ID, so the song passed to PlaySong is the
                            // tapped one.
                            for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
                                if (si.ID.equals(mapActivity.randomPlayData.get(i).ID)) {
                                    mapActivity.PlayIndex = i;
                                    break;
                                }
                            }

                            mapActivity.qPlayController.PlaySong(1,
                                    mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                            mapPresenter.musicMainView.showMusicPlayer();

                        } else {
                            // In ordered mode the row position also indexes musicPlayData, because
                            // that list was just copied from musicListData in the same order.
                            mapActivity.PlayIndex = position;
                            mapActivity.qPlayController.PlaySong(1,
                                    mapActivity.musicPlayData.get(position));
                            mapPresenter.musicMainView.showMusicPlayer();
                        }
                    }

                }
            });
        }
        return convertView;
    }

}
