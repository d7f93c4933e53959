/*
 * Photo links for a searched user, stored in their own table under a database-generated key and
 * copied field by field.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.utils.TextHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "searched_user_photo")  
public class CompanionPhoto extends BaseModel {

	@DatabaseField(columnName = FIELD_ID, generatedId = true)
    public long id;
	
	@DatabaseField	
	public String list;
	
	@DatabaseField	
	public String main;

	@DatabaseField
	public String square;
	
	public CompanionPhoto() {
		
	}
	
	/**
	 * A null source yields an empty photo, and empty strings are left null rather than copied.
	 */
	public CompanionPhoto(final CompanionPhoto src) {
		if(src != null) {
			id = src.id;
			if(!TextHelper.isEmpty(src.list)) list = new String(src.list);
			if(!TextHelper.isEmpty(src.main)) main = new String(src.main);
			if(!TextHelper.isEmpty(src.square)) square = new String(src.square);
		}
	}
	
}
