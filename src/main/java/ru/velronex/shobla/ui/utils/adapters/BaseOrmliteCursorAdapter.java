package ru.velronex.shobla.ui.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

/**
 * Cursor adapter over the rows of an ORMLite query. Each row is mapped to its model object before
 * binding. The cursor is managed by a loader, so the adapter does not requery it.
 */
public abstract class BaseOrmliteCursorAdapter<T> extends CursorAdapter {

    protected PreparedQuery<T> mQuery;
    /**
     * Object cache used when mapping rows; null maps without a cache.
     */
    protected ObjectCache mCache;

    public BaseOrmliteCursorAdapter(Context context, Cursor c, PreparedQuery<T> query) {
        super(context, c, 0);
        mQuery = query;
    }

    public void setCacheType(ObjectCache cache) {
        mCache = cache;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            bindView(view, context, mQuery.mapRow(new AndroidDatabaseResults(cursor, mCache)));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public abstract void bindView(View view, Context context, T item);
}
