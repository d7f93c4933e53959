package ru.velronex.shobla.utils.db.orm;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO that runs a prepared query as a raw Android cursor, for cursor loaders and adapters.
 */
public abstract class AndroidBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {

    public AndroidBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getCursor(PreparedQuery<T> query) throws SQLException {
        AndroidCompiledStatement statement = (AndroidCompiledStatement) query.compile(
                connectionSource.getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
        return statement.getCursor();
    }
}
