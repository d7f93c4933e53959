/*
 * One photo in a user's photo list, keyed by the id it is given, with three link sizes and an
 * is_current flag.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.utils.TextHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "user_photo_list_item")  
public class UserPhotoListItem extends BaseModel {

	@DatabaseField(columnName = FIELD_ID, id = true)
    public long id;
	
	@DatabaseField	
	public String main;
	
	@DatabaseField	
	public String list;
	   
	@DatabaseField	
	public String square;
	 
	@DatabaseField	
	public boolean is_current;
	
	/**
	 * Same fallback as UserPhoto: square, then list, then main, even if main is empty.
	 */
	public final String getSquarePhoto() {
		return !TextHelper.isEmpty(square) ? square :
		   !TextHelper.isEmpty(list) ? list :
		   main; 
	}
	
}
