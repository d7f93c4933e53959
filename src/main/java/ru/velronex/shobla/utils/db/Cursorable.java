/*
 * Supplies an ORMLite prepared query over a model type from string parameters.
 */
package ru.velronex.shobla.utils.db;

import com.j256.ormlite.stmt.PreparedQuery;

import ru.velronex.shobla.model.BaseModel;

public interface Cursorable<T extends BaseModel> {
	public PreparedQuery<T> getQuery(String... param);
}
