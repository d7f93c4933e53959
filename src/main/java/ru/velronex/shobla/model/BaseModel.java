/*
 * Base for serializable models that can be packed into an Android Bundle under their runtime class
 * name and read back only by passing that same class.
 */
package ru.velronex.shobla.model;

import android.os.Bundle;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {

	public static final String FIELD_ID = "_id";

	public Bundle toBundle() {
		final Bundle result = new Bundle();
		result.putSerializable(this.getClass().getName(), this);
		return result;
	}

	public static final BaseModel fromBundle(final Bundle bundle, final Class<?> clazz) {
		if ((bundle != null) && bundle.containsKey(clazz.getName())) {
			return (BaseModel) bundle.getSerializable(clazz.getName());
		}
		return null;
	}
	
}
