/*
 * Persists map data in one SQLite database through greenDAO: favorite places, search history, a
 * single home and a single company place, search keywords, music keywords and download ids. init
 * opens the database and one whole-table cursor per table, and must run before any insert or
 * delete, since each of those ends by requerying its table's cursor. PoiFavorite values are copied
 * into table beans, favorites and history being keyed by name plus position, and the list reads
 * return null rather than an empty list when a table has no rows. The doFavorite methods toggle a
 * place in the favorites and refresh the star icons of the map views.
 */
package com.qualatra.uie.map.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellaza.mapdal.PoiFavorite;
import com.qualatra.uie.R;
import com.qualatra.uie.dao.Company;
import com.qualatra.uie.dao.CompanyDao;
import com.qualatra.uie.dao.DaoMaster;
import com.qualatra.uie.dao.DaoOpenHelper;
import com.qualatra.uie.dao.DaoSession;
import com.qualatra.uie.dao.Download;
import com.qualatra.uie.dao.DownloadDao;
import com.qualatra.uie.dao.Favorite;
import com.qualatra.uie.dao.FavoriteDao;
import com.qualatra.uie.dao.History;
import com.qualatra.uie.dao.HistoryDao;
import com.qualatra.uie.dao.Home;
import com.qualatra.uie.dao.HomeDao;
import com.qualatra.uie.dao.Keyword;
import com.qualatra.uie.dao.KeywordDao;
import com.qualatra.uie.dao.Musickeyword;
import com.qualatra.uie.dao.MusickeywordDao;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.query.Query;

/**
 * 收藏功能的控制类
 */
public class FavoriteController {

    private final static String TAG = "FavoriteController";
    /**
     * Created by setupDatabase; getNewDaoSession derives fresh sessions from it.
     */
    private DaoMaster daoMaster;
    /**
     * Shared session used by every insert, delete and existence check; the read methods use a new
     * session instead.
     */
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private DaoOpenHelper helper;

    /**
     * Cached beans: each converter except toHistoryBean creates its bean once and overwrites its
     * fields on later calls, so a returned bean holds its values only until the next conversion of
     * the same type.
     */
    private Favorite favoriteBean;
    private History history;
    private Home home;
    private Company company;
    private Keyword keyword;
    private Musickeyword musickeyword;
    private Download download;
    /**
     * Whole-table cursors opened in init; each write requeries the cursor of the table it touched,
     * and they stay null until init runs.
     */
    private Cursor cursor;
    private Cursor cursor_history;
    private Cursor cursor_home;
    private Cursor cursor_company;
    private Cursor cursor_keyword;
    private Cursor cursor_musickeyword;
    private Cursor downloadCursor;

    /**
     * Supplies mItems and markIndex for the marked place, and the views refreshed when no
     * presenter is set.
     */
    private MapActivity mapActivity;
    private MapPresenter mapPresenter;

    /**
     * Only stores the activity; setupDatabase or init must still be called before any data access.
     */
    public FavoriteController(MapActivity activity) {
        mapActivity = activity;
    }

    /**
     * Once set, the no-argument doFavorite refreshes the presenter's views instead of the
     * activity's.
     */
    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    public void setupDatabase() {
        // Opens the database named "UIE" for writing; the DaoMaster and its first session both
        // wrap this one connection.
        helper = new DaoOpenHelper(mapActivity, "UIE", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Each call gives a session with its own entity cache, so reads through it load rows from the
     * database instead of reusing objects held by the shared session.
     */
    public DaoSession getNewDaoSession() {
        return daoMaster.newSession();
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void init() {
        // Opens the database first, since every query below needs db and daoSession.
        setupDatabase();
        // Each query selects all columns of one table with no filter, ordering or limit; the
        // cursors are kept only so that writes can requery them.
        cursor = getDb().query(getDaoSession().getFavoriteDao().getTablename(), getDaoSession().getFavoriteDao().getAllColumns(), null, null, null, null, null);
        cursor_history = getDb().query(getDaoSession().getHistoryDao().getTablename(), getDaoSession().getHistoryDao().getAllColumns(), null, null, null, null, null);
        cursor_home = getDb().query(getDaoSession().getHomeDao().getTablename(), getDaoSession().getHomeDao().getAllColumns(), null, null, null, null, null);
        cursor_company = getDb().query(getDaoSession().getCompanyDao().getTablename(), getDaoSession().getCompanyDao().getAllColumns(), null, null, null, null, null);
        cursor_keyword = getDb().query(getDaoSession().getKeywordDao().getTablename(), getDaoSession().getKeywordDao().getAllColumns(), null, null, null, null, null);
        cursor_musickeyword = getDb().query(getDaoSession().getMusickeywordDao().getTablename(), getDaoSession().getMusickeywordDao().getAllColumns(), null, null, null, null, null);
        downloadCursor = getDb().query(getDaoSession().getDownloadDao().getTablename(), getDaoSession().getDownloadDao().getAllColumns(), null, null, null, null, null);
    }

    private void insert(PoiFavorite poiFavorite) {
        // insertOrReplace replaces a row with the same primary key instead of failing on a
        // duplicate.
        getDaoSession().getFavoriteDao().insertOrReplace(toFavoriteBean(poiFavorite));
        // Refreshes the favorites cursor; this throws if init has not run, because cursor is then
        // null.
        cursor.requery();
    }

    /**
     * 插入新纪录
     **/
    private void insert_history(PoiFavorite poiFavorite) {
        LogUtils.d(TAG, poiFavorite.toString());
        // History beans are built fresh, so each insert passes a new object.
        getDaoSession().getHistoryDao().insertOrReplace(toHistoryBean(poiFavorite));
        cursor_history.requery();
    }

    /**
     * 插入家
     **/
    private void insert_Home(PoiFavorite poiFavorite) {
        // insertHome clears the table before this, so the home table holds at most one row.
        getDaoSession().getHomeDao().insertOrReplace(toHomeBean(poiFavorite));
        cursor_home.requery();
    }

    /**
     * 插入公司
     **/
    private void insert_Company(PoiFavorite poiFavorite) {
        // insertCompany clears the table before this, so at most one company row exists.
        getDaoSession().getCompanyDao().insertOrReplace(toCompanyBean(poiFavorite));
        cursor_company.requery();
    }

    /**
     * 插入关键字
     */
    private void insert_Keyword(String keyword) {
        // insertKeyword filters blank strings before this; the cached Keyword bean is overwritten
        // with the new text.
        getDaoSession().getKeywordDao().insertOrReplace(toKeywordBean(keyword));
        cursor_keyword.requery();
    }

    /**
     * 插入关键字
     */
    private void insert_MusicKeyword(String keyword) {
        // No blank check is made on this path; insertMusicKeyword passes any string through.
        getDaoSession().getMusickeywordDao().insertOrReplace(toMusicKeywordBean(keyword));
        cursor_musickeyword.requery();
    }
    /**
     * download data
     * @param id
     */
    private void insertDownload(String id){
        // The cached Download bean takes the new id, and insertOrReplace keeps one row per primary
        // key.
        getDaoSession().getDownloadDao().insertOrReplace(toDownloadBean(id));
        downloadCursor.requery();
    }
    /**
     * 将数据解析成Bean
     *
     * @param poiFavorite
     * @return
     */
    private Favorite toFavoriteBean(PoiFavorite poiFavorite) {
        if (favoriteBean == null) {
            favoriteBean = new Favorite();
        }
        // Key is name, x and y concatenated as strings with no separator, e.g. "Park" with x "12"
        // and y "34" gives "Park1234"; delete, isExist and both doFavorite methods rebuild the
        // same string to find the row.
        favoriteBean.setKey(poiFavorite.name + poiFavorite.pos.x + poiFavorite.pos.y);
        favoriteBean.setAddress(poiFavorite.address);
        favoriteBean.setDisplayPosX(poiFavorite.displayPos.x);
        favoriteBean.setDisplayPosY(poiFavorite.displayPos.y);
        favoriteBean.setPoiId(poiFavorite.poiId);
        favoriteBean.setName(poiFavorite.name);
        favoriteBean.setPosX(poiFavorite.pos.x);
        favoriteBean.setPosY(poiFavorite.pos.y);
        return favoriteBean;
    }

    /**
     * 将数据解析成Bean
     *
     * @param poiFavorite
     * @return
     */
    private History toHistoryBean(PoiFavorite poiFavorite) {
        // A new History per call, unlike the other converters, so the returned object is not
        // changed by a later conversion.
        history = new History();
        // Same name-plus-position key as favorites.
        history.setKey(poiFavorite.name + poiFavorite.pos.x + poiFavorite.pos.y);
        history.setAddress(poiFavorite.address);
        history.setDisplayPosX(poiFavorite.displayPos.x);
        history.setDisplayPosY(poiFavorite.displayPos.y);
        history.setPoiId(poiFavorite.poiId);
        history.setName(poiFavorite.name);
        history.setPosX(poiFavorite.pos.x);
        history.setPosY(poiFavorite.pos.y);
        return history;
    }

    /**
     * 将数据解析成Bean
     *
     * @param poiFavorite
     * @return
     */
    private Home toHomeBean(PoiFavorite poiFavorite) {
        if (home == null) {
            home = new Home();
        }
        home.setAddress(poiFavorite.address);
        home.setDisplayPosX(poiFavorite.displayPos.x);
        home.setDisplayPosY(poiFavorite.displayPos.y);
        // Home has no key string; poiId becomes its id, which isExist_home queries.
        home.setId(poiFavorite.poiId);
        home.setName(poiFavorite.name);
        home.setPosX(poiFavorite.pos.x);
        home.setPosY(poiFavorite.pos.y);
        return home;
    }

    /**
     * 将数据解析成Bean
     *
     * @param poiFavorite
     * @return
     */
    private Company toCompanyBean(PoiFavorite poiFavorite) {
        if (company == null) {
            company = new Company();
        }
        company.setAddress(poiFavorite.address);
        company.setDisplayPosX(poiFavorite.displayPos.x);
        company.setDisplayPosY(poiFavorite.displayPos.y);
        // poiId becomes the company id, which isExist_company queries.
        company.setId(poiFavorite.poiId);
        company.setName(poiFavorite.name);
        company.setPosX(poiFavorite.pos.x);
        company.setPosY(poiFavorite.pos.y);
        return company;
    }

    /**
     * 将字符串转成对象
     *
     * @param text
     * @return
     */
    private Keyword toKeywordBean(String text) {
        if (keyword == null) {
            keyword = new Keyword();
        }
        keyword.setKeyword(text);
        return keyword;
    }

    private Musickeyword toMusicKeywordBean(String keyword) {
        if (musickeyword == null) {
            musickeyword = new Musickeyword();
        }
        musickeyword.setMusickeyword(keyword);
        return musickeyword;
    }

    private Download toDownloadBean(String id) {
        if (download == null) {
            download = new Download();
        }
        // Overwrites the cached bean's id, so the bean returned earlier now carries this id too.
        download.setId(id);
        return download;
    }

    /**
     * 删除所选
     *
     * @param name
     */
    public void delete(String name) {
        // Deletes by primary key, so the argument must be the name-plus-position key built as in
        // toFavoriteBean, not a bare place name.
        getDaoSession().getFavoriteDao().deleteByKey(name);
        cursor.requery();
    }

    /**
     * 删除全部数据
     */
    public void delete_all() {
        getDaoSession().getFavoriteDao().deleteAll();
        cursor.requery();
    }

    /**
     * 删除所有历史数据
     */
    public void deleteAllHistroty() {
        getDaoSession().getHistoryDao().deleteAll();
        cursor_history.requery();
    }

    private void delete_history(PoiFavorite poiFavorite) {
        // Builds a fresh History bean from the place and deletes the row greenDAO matches to that
        // bean.
        getDaoSession().getHistoryDao().delete(toHistoryBean(poiFavorite));
        cursor_history.requery();
    }

    /**
     * 删除家数据
     */
    public void delete_home() {
        // Clears every home row; insertHome relies on this to keep just one.
        getDaoSession().getHomeDao().deleteAll();
        cursor_home.requery();
    }

    /**
     * 删除公司数据
     */
    public void delete_company() {
        getDaoSession().getCompanyDao().deleteAll();
        cursor_company.requery();
    }

    /**
     * 删除关键字数据
     *
     * @param keyword
     */
    public void delete_keyword(String keyword) {
        // Reuses the cached Keyword bean with the given text, then deletes the row greenDAO
        // matches to it.
        getDaoSession().getKeywordDao().delete(toKeywordBean(keyword));
        cursor_keyword.requery();
    }

    /**
     * 删除全部关键字数据
     */
    public void delete_all_keyword() {
        getDaoSession().getKeywordDao().deleteAll();
        cursor_keyword.requery();
    }

    /**
     * 删除音乐关键字数据
     * @param keyword
     */
    public void delete_musickeyword(String keyword) {
        // Reuses the cached Musickeyword bean with the given text before deleting.
        getDaoSession().getMusickeywordDao().delete(toMusicKeywordBean(keyword));
        cursor_musickeyword.requery();
    }

    /**
     * 删除下载关键字数据
     * @param id
     */
    public void deleteDownload(String id){
        // Reuses the cached Download bean with the given id before deleting.
        getDaoSession().getDownloadDao().delete(toDownloadBean(id));
        downloadCursor.requery();
    }

    /**
     * 删除全部音乐关键字数据
     */
    public void delete_all_musickeyword() {
        getDaoSession().getMusickeywordDao().deleteAll();
        cursor_musickeyword.requery();
    }

    /**
     * 验证是否存在
     *
     * @param name
     * @return
     */
    public boolean isExist(String name) {
        boolean result = false;
        // Matches on the Key column, so name must be the concatenated name-plus-position key.
        Query<Favorite> query = getDaoSession().getFavoriteDao().queryBuilder().where(FavoriteDao.Properties.Key.eq(name)).build();
        List<Favorite> favoriteList = query.list();
        // Any number of matching rows gives true.
        if (favoriteList.size() > 0) {
            result = true;
        }
        return result;
    }
    /**
     * 读取数据
     *
     * @return
     */
    public List<Favorite> read_favorite() {
        // Stays null when the table is empty, so callers must check for null rather than for an
        // empty list.
        List<Favorite> result = null;
        // A new session so rows written since the shared session cached them are read fresh.
        Query<Favorite> query = getNewDaoSession().getFavoriteDao().queryBuilder().build();
        List<Favorite> favoriteList = query.list();
        // Reverses the query's row order in place before it is returned.
        Collections.reverse(favoriteList);
        if (favoriteList.size() > 0) {
            result = favoriteList;
        }
        return result;
    }

    /**
     * 验证是否存在
     *
     * @param name
     * @return
     */
    public boolean isExist_history(String name) {
        boolean result = false;
        // Unlike isExist, this matches on the plain Name column, so places with the same name at
        // different positions all count.
        Query<History> query = getDaoSession().getHistoryDao().queryBuilder().where(HistoryDao.Properties.Name.eq(name)).build();
        List<History> favoriteList = query.list();
        if (favoriteList.size() > 0) {
            result = true;
        }
        return result;
    }
    /**
     * 读取数据
     *
     * @return
     */
    public List<History> read_history() {
        List<History> result = null;
        // Highest ids first and at most ten rows; older history stays in the table but is never
        // returned here.
        Query<History> query = getNewDaoSession().getHistoryDao().queryBuilder().orderDesc(HistoryDao.Properties.Id).limit(10).build();
        List<History> historyList = query.list();
        if (historyList.size() > 0) {
            result = historyList;
        }
        return result;
    }

    /**
     * 验证是否存在
     *
     * @param poiID
     * @return
     */
    public boolean isExist_home(Long poiID) {
        boolean result = false;
        // Matches the id that toHomeBean copies from poiId.
        Query<Home> query = getDaoSession().getHomeDao().queryBuilder().where(HomeDao.Properties.Id.eq(poiID)).build();
        List<Home> favoriteList = query.list();
        if (favoriteList.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 验证是否存在
     *
     * @param poiID
     * @return
     */
    public boolean isExist_company(Long poiID) {
        boolean result = false;
        Query<Company> query = getDaoSession().getCompanyDao().queryBuilder().where(CompanyDao.Properties.Id.eq(poiID)).build();
        List<Company> favoriteList = query.list();
        if (favoriteList.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 读取数据
     *
     * @return
     */
    public Home read_home() {
        Home result = null;
        Query<Home> query = getNewDaoSession().getHomeDao().queryBuilder().build();
        List<Home> favoriteList = query.list();
        if (favoriteList.size() > 0) {
            // Takes the first row; insertHome keeps at most one.
            result = favoriteList.get(0);
        }
        return result;
    }

    /**
     * 读取数据
     *
     * @return
     */
    public Company read_company() {
        Company result = null;
        Query<Company> query = getNewDaoSession().getCompanyDao().queryBuilder().build();
        List<Company> favoriteList = query.list();
        if (favoriteList.size() > 0) {
            // Takes the first row; insertCompany keeps at most one.
            result = favoriteList.get(0);
        }
        return result;
    }

    /**
     * 验证是否已存在
     *
     * @param keyword
     * @return
     */
    public boolean isExist_keyword(String keyword) {
        boolean result = false;
        // Matches the exact stored text, so keywords differing only in surrounding spaces are
        // separate rows.
        Query<Keyword> query = getDaoSession().getKeywordDao().queryBuilder().where(KeywordDao.Properties.Keyword.eq(keyword)).build();
        List<Keyword> keywordList = query.list();
        if (keywordList.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 读取数据
     *
     * @return
     */
    public List<Keyword> read_keyword() {
        List<Keyword> result = null;
        Query<Keyword> query = getNewDaoSession().getKeywordDao().queryBuilder().build();
        List<Keyword> keywordList = query.list();
        // Reverses the query's row order in place, as read_favorite does.
        Collections.reverse(keywordList);
        if (keywordList.size() > 0) {
            result = keywordList;
        }
        return result;
    }

    /**
     * 验证是否已存在
     *
     * @param keyword
     * @return
     */
    public boolean isExist_musickeyword(String keyword) {
        boolean result = false;
        // Exact-text match on the music keyword column.
        Query<Musickeyword> query = getDaoSession().getMusickeywordDao().queryBuilder().where(MusickeywordDao.Properties.Musickeyword.eq(keyword)).build();
        List<Musickeyword> musickeywords = query.list();
        if (musickeywords.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 验证是否已存在
     * @param id
     * @return
     */
    public boolean isDownloadIdExist(String id) {
        boolean result = false;
        // Matches the download id column exactly.
        Query<Download> query = getDaoSession().getDownloadDao().queryBuilder().where(DownloadDao.Properties.Id.eq(id)).build();
        List<Download> downloads = query.list();
        if (downloads.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 读取数据
     *
     * @return
     */
    public List<Musickeyword> read_musickeyword() {
        List<Musickeyword> result = null;
        Query<Musickeyword> query = getNewDaoSession().getMusickeywordDao().queryBuilder().build();
        List<Musickeyword> musickeywords = query.list();
        // Reverses the query's row order in place, as the other keyword list does.
        Collections.reverse(musickeywords);
        if (musickeywords.size() > 0) {
            result = musickeywords;
        }
        return result;
    }

    /**
     * 读取下载任务数据
     * @return
     */
    public List<Download> readDownloadId(){
        List<Download> result = null;
        Query<Download> query = getNewDaoSession().getDownloadDao().queryBuilder().build();
        // Returned in query order, with no reversal.
        List<Download> downloads = query.list();
        if (downloads.size() > 0) {
            result = downloads;
        }
        return result;
    }

    public boolean getFavoriteStatus() {
        boolean favSelected = false;
        // When the marked entry is null the method reports the place as not favorited.
        if (mapActivity.mItems.get(mapActivity.markIndex) != null) {
            // Builds the same name-plus-position key as toFavoriteBean to look the place up.
            String name = mapActivity.mItems.get(mapActivity.markIndex).fav.name
                    + mapActivity.mItems.get(mapActivity.markIndex).fav.pos.x
                    + mapActivity.mItems.get(mapActivity.markIndex).fav.pos.y;
            if (isExist(name)) {
                favSelected = true;
            }
        }
        return favSelected;
    }

    public void doFavorite(PoiFavorite poiFavorite, ImageView favoriteIv, TextView favoriteTv) {
        // Does nothing when the place or the icon view is null.
        if(poiFavorite != null && favoriteIv != null) {
            String name = poiFavorite.name + poiFavorite.pos.x
                    + poiFavorite.pos.y;
            LogUtils.d(TAG, name);
            boolean favSelected = false;
            // Toggles: an existing favorite is removed, otherwise the place is inserted and marked
            // selected.
            if (isExist(name)) {
                delete(poiFavorite.name + poiFavorite.pos.x
                        + poiFavorite.pos.y);
            } else {
                insert(poiFavorite);
                favSelected = true;
            }
            // Icon and label reflect the state after the toggle.
            if(favSelected) {
                favoriteIv.setBackgroundResource(R.drawable.icon_poi_star_sel);
                favoriteTv.setText(R.string.message_favorite);
            } else {
                favoriteIv.setBackgroundResource(R.drawable.icon_poi_star_nor);
                favoriteTv.setText(R.string.favorite);
            }
        }
    }

    public void doFavorite() {
        // Works on the item at markIndex in the activity's list, then performs the same toggle as
        // the three-argument version.
        String name = mapActivity.mItems.get(mapActivity.markIndex).fav.name
                + mapActivity.mItems.get(mapActivity.markIndex).fav.pos.x
                + mapActivity.mItems.get(mapActivity.markIndex).fav.pos.y;
        LogUtils.d(TAG, name);
        boolean favSelected = false;
        if (isExist(name)) {
            delete(name);
        } else {
            insert(mapActivity.mItems.get(mapActivity.markIndex).fav);
            favSelected = true;
        }
        // Prefers the presenter's views when a presenter is set; each view is updated only if it
        // exists.
        if (mapPresenter != null) {
            if (mapPresenter.poiDetailView != null) {
                mapPresenter.poiDetailView.setFavoriteIconSelected(favSelected);
            }
            if (mapPresenter.searchMapView != null) {
                mapPresenter.searchMapView.setMapFavoriteIconSelected(favSelected);
            }
        } else {
            // Without a presenter, the activity's own views are refreshed.
            if (mapActivity.searchMapView != null) {
                mapActivity.searchMapView.setMapFavoriteIconSelected(favSelected);
            }
            if (mapActivity.poiDetailView != null) {
                mapActivity.poiDetailView.setFavoriteIconSelected(favSelected);
            }
        }
    }

    public void deleteKeyword(String keyword) {
        // Deletes only after an existence check, so a missing keyword leads to no delete call.
        if (isExist_keyword(keyword)) {
            delete_keyword(keyword);
        }
    }

    public void deleteMusicKeyword(String keyword) {
        // Deletes only when the music keyword is already stored.
        if (isExist_musickeyword(keyword)) {
            delete_musickeyword(keyword);
        }
    }

    public void deleteDownloadId(String id){
        // Deletes only when the download id is already stored.
        if(isDownloadIdExist(id)){
            deleteDownload(id);
        }
    }

    public void insertHistory(PoiFavorite poiFavorite){
        insert_history(poiFavorite);
    }

    public void insertHome(PoiFavorite poiFavorite){
        // Clearing first keeps a single home row, whatever id the new place has.
        delete_home();
        insert_Home(poiFavorite);
    }

    public void insertCompany(PoiFavorite poiFavorite){
        // Clearing first keeps a single company row.
        delete_company();
        insert_Company(poiFavorite);
    }

    public void insertKeyword(String keyword){
        // Blank or whitespace-only text is skipped, yet the untrimmed text is stored; keyword must
        // be non-null because trim is called on it.
        if(!TextUtils.isEmpty(keyword.trim())){
            insert_Keyword(keyword);
        }
    }

    public void insertMusicKeyword(String keyword){
        // Any string is stored, blank ones included.
        insert_MusicKeyword(keyword);
    }

    public void insertDownloadId(String id){
        insertDownload(id);
    }
}
