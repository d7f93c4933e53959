/*
 * Photo links of the signed-in user in three sizes, keyed by the main link.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.utils.TextHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "user_photo")  
public class UserPhoto {
	
	@DatabaseField(id = true)	
	public String main;
	
	@DatabaseField 
	public String square;
	
	@DatabaseField
	public String list;

	/**
	 * Picks the first non-empty of square and list, else main as it is. For example, an empty
	 * square and a set list gives list.
	 */
	public final String getSquarePhoto() {
		return !TextHelper.isEmpty(square) ? square :
		   !TextHelper.isEmpty(list) ? list :
		   main; 
	}

}
