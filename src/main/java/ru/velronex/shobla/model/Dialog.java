/*
 * Conversation summary row for the dialog table: a flat copy of the companion's name, photo, age,
 * about text and location, plus the body and the flags.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "dialog")  
public class Dialog extends BaseModel {

	/**
	 * The key is taken as given rather than generated, so it must be set before the row is
	 * created.
	 */
	@DatabaseField(columnName = FIELD_ID, id = true)
    public long id;
	
	@DatabaseField	
	public long companion_id;
	
	@DatabaseField
	public String companion_name;
	
	@DatabaseField
	public String companion_photo;
	
	@DatabaseField
	public String companion_about;
	
	@DatabaseField	
	public String companion_age;
	
	@DatabaseField	
	public boolean is_sender;
	
	@DatabaseField	
	public boolean is_hidden;
	
	@DatabaseField	
	public boolean is_new;
	
	@DatabaseField	
	public String body;	

	@DatabaseField	
	public double companion_latitude;	

	@DatabaseField	
	public double companion_longitude;		
	
}
