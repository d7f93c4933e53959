/*
 * ORMLite open helper that owns the app's SQLite database: it creates one table per model class on
 * first open, hands out DAOs and wipes a table by name. Table names are public constants for
 * callers building raw deletes. DAOs come from DaoManager, so repeated getDao calls for a class
 * reuse its cached DAO.
 */
package ru.velronex.shobla.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.CompanionPhoto;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.model.Order;
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhoto;
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.utils.Logger;

public class DbHelper extends OrmLiteSqliteOpenHelper {

    /**
     * With version 1, onCreate runs only when this database file does not exist yet.
     */
    private static final String DATABASE_NAME = "shobla_db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_USER = "user";
    public static final String TABLE_SEARCHED_USER = "searched_user";
    public static final String TABLE_USER_PHOTO = "user_photo";
    public static final String TABLE_SEARCHED_USER_PHOTO = "searched_user_photo";
    public static final String TABLE_USER_PHOTO_LIST_ITEM = "user_photo_list_item";
    public static final String TABLE_ORDER = "order";
    public static final String TABLE_DIALOG = "dialog";
    public static final String TABLE_MESSAGE = "message";
    public static final String TABLE_POST = "post";

    /**
     * Weak-reference object cache handed out through getCache; entries can vanish once nothing
     * else refers to them.
     */
    private final ObjectCache mCache = new ReferenceObjectCache(true);

    public DbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // createTableIfNotExists leaves an existing table alone; the first failure skips the
        // remaining tables and is only logged, so the helper still opens.
        try {
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, UserPhoto.class);
            TableUtils.createTableIfNotExists(connectionSource, Companion.class);
            TableUtils.createTableIfNotExists(connectionSource, CompanionPhoto.class);
            TableUtils.createTableIfNotExists(connectionSource, UserPhotoListItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Post.class);
            TableUtils.createTableIfNotExists(connectionSource, Dialog.class);
            TableUtils.createTableIfNotExists(connectionSource, Message.class);
            TableUtils.createTableIfNotExists(connectionSource, Order.class);
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.e("error creating DB " + DATABASE_NAME);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        D dao = null;
        try {
            // Returns null if the DAO cannot be created, so callers must check;
            // setObjectCache(true) turns on ORMLite's default object cache, so repeated id lookups
            // return the same instance.
            dao = (D) DaoManager.createDao(getConnectionSource(), clazz);
            dao.setObjectCache(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    public final ObjectCache getCache() {
        return mCache;
    }

    public final void clearCache() {
        // Drops DaoManager's cached DAOs, so the next getDao call builds fresh ones.
        DaoManager.clearCache();
    }


    /**
     * The table name is quoted, as TABLE_ORDER is an SQL keyword, so pass one of the TABLE_
     * constants. A null where clause deletes every row.
     */
    public void deleteAll(String table) {
        getWritableDatabase().delete("\"" + table + "\"", null, null);
    }

}
