/*
 * Runs a prepared query through AndroidBaseDaoImpl.getCursor on the loader thread and holds the
 * last result in mCursor. deliverResult swaps in each new cursor and closes the one it replaces;
 * onStartLoading hands back the held cursor and reloads only on a content change or when nothing
 * is held; cancels and resets close whatever would be left undelivered.
 */
package ru.velronex.shobla.utils.db.orm;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

/**
 * Loads the cursor of a prepared query in the background. A restart of the loader runs the query
 * again; cursors that are replaced or no longer delivered are closed.
 */
public class OrmliteCursorLoader<T, ID> extends AsyncTaskLoader<Cursor> {

    private final AndroidBaseDaoImpl<T, ID> mDao;
    private final PreparedQuery<T> mQuery;
    private Cursor mCursor;

    public OrmliteCursorLoader(Context context, AndroidBaseDaoImpl<T, ID> dao, PreparedQuery<T> query) {
        super(context);
        mDao = dao;
        mQuery = query;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = mDao.getCursor(mQuery);
            // Fills the cursor window here, off the UI thread.
            cursor.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null after an SQL failure, and deliverResult passes that null on.
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A reset loader closes results that arrive late instead of keeping them.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, and not when
        // onStartLoading redelivers the same held cursor.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the held cursor for the next start.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels first so no load finishes after the held cursor is closed and cleared.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
