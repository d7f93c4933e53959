/*
 * Profile of another user as found by search, stored with a linked photo row that ORMLite creates
 * and loads along with it. The copy constructor builds a separate copy, and isMyProfile compares
 * the id with the signed-in user's.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.TextHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "searched_user")  
public class Companion extends BaseModel {

	@DatabaseField(columnName = FIELD_ID, id = true)
    public long id;

	@DatabaseField	
	public String name;
	
	@DatabaseField	
	public String about;
	
	@DatabaseField
	public String age;
	
	@DatabaseField
	public String gender;
	
	@DatabaseField
	public double latitude;
	
	@DatabaseField
	public double longitude;

	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true) 
	public CompanionPhoto photo;

	public Companion() {
		
	}
	
	/**
	 * A null source leaves every field at its default. Text fields that TextHelper finds empty
	 * stay null. photo is always a new object, even when the source has none.
	 */
	public Companion(final Companion src) {
		if(src != null) {
			id = src.id;
			if(!TextHelper.isEmpty(src.name)) name = new String(src.name);
			if(!TextHelper.isEmpty(src.about)) about = new String(src.about);
			if(!TextHelper.isEmpty(src.age)) age = new String(src.age);
			if(!TextHelper.isEmpty(src.gender)) gender = new String(src.gender);
			latitude = src.latitude;
			longitude = src.longitude;
			photo = new CompanionPhoto(src.photo);
		}
	}

	public final boolean isMyProfile() {
		final User user = ShoblaApplication.getInstance().getCurrentUser();
		return (user != null) && (user.id == id);
	}
	
}
