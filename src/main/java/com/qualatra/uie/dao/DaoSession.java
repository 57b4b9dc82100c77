/*
 * greenDAO session that builds one DAO for each of seven entity types from a shared config map and
 * registers each under its entity class. Each config is cloned from the map before its identity
 * scope is initialized. This gives the session its own entity cache, separate from the map's
 * template and from other sessions built from the same map. clear() empties all seven caches, and
 * the getters return the DAOs made in the constructor.
 */
package com.qualatra.uie.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig historyDaoConfig;
    private final DaoConfig homeDaoConfig;

    private final DaoConfig companyDaoConfig;
    private final DaoConfig keywordDaoConfig;
    private final DaoConfig musickeywordDaoConfig;
    private final DaoConfig downloadDaoConfig;

    private final FavoriteDao favoriteDao;
    private final HistoryDao historyDao;
    private final HomeDao homeDao;

    private final CompanyDao companyDao;
    private final KeywordDao keywordDao;
    private final MusickeywordDao musickeywordDao;
    private final DownloadDao downloadDao;

    /**
     * The map must hold an entry for each of the seven DAO classes; a missing one makes get return
     * null and the clone call throw NullPointerException. The IdentityScopeType passed in is
     * applied to every cloned config.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        historyDaoConfig = daoConfigMap.get(HistoryDao.class).clone();
        historyDaoConfig.initIdentityScope(type);

        homeDaoConfig = daoConfigMap.get(HomeDao.class).clone();
        homeDaoConfig.initIdentityScope(type);

        companyDaoConfig = daoConfigMap.get(CompanyDao.class).clone();
        companyDaoConfig.initIdentityScope(type);

        keywordDaoConfig = daoConfigMap.get(KeywordDao.class).clone();
        keywordDaoConfig.initIdentityScope(type);

        musickeywordDaoConfig = daoConfigMap.get(MusickeywordDao.class).clone();
        musickeywordDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        historyDao = new HistoryDao(historyDaoConfig, this);
        homeDao = new HomeDao(homeDaoConfig, this);

        companyDao = new CompanyDao(companyDaoConfig, this);
        keywordDao = new KeywordDao(keywordDaoConfig, this);
        musickeywordDao = new MusickeywordDao(musickeywordDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);

        // registerDao maps each entity class to its DAO, so the session's generic insert, load and
        // delete calls can route an entity to the right DAO.
        registerDao(Favorite.class, favoriteDao);
        registerDao(History.class, historyDao);
        registerDao(Home.class, homeDao);

        registerDao(Company.class, companyDao);
        registerDao(Keyword.class, keywordDao);
        registerDao(Musickeyword.class, musickeywordDao);
        registerDao(Download.class, downloadDao);
    }
    
    /**
     * Drops cached entities from every identity scope without touching the database, so later
     * loads read rows again.
     */
    public void clear() {
        favoriteDaoConfig.clearIdentityScope();
        historyDaoConfig.clearIdentityScope();
        homeDaoConfig.clearIdentityScope();
        companyDaoConfig.clearIdentityScope();

        keywordDaoConfig.clearIdentityScope();
        musickeywordDaoConfig.clearIdentityScope();
        downloadDaoConfig.clearIdentityScope();
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public HistoryDao getHistoryDao() {
        return historyDao;
    }

    public HomeDao getHomeDao() {
        return homeDao;
    }

    public CompanyDao getCompanyDao() {
        return companyDao;
    }

    public KeywordDao getKeywordDao() {
        return keywordDao;
    }

    public MusickeywordDao getMusickeywordDao() {
        return musickeywordDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

}
