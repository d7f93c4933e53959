/*
 * Feed post, with its author's id, name, gender and age copied in, stored under the id it is
 * given. The PARAM constants name the bracket-notation form fields for a post's body, photo id and
 * coordinates.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.ShoblaApplication;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "post")  
public class Post extends BaseModel {

	@DatabaseField(columnName = FIELD_ID, id = true)
    public long id;

	@DatabaseField	
	public String body;
	
	@DatabaseField	
	public String photo_list;	
	
	@DatabaseField	
	public long user_id;
	
	@DatabaseField	
	public String user_name;
	
	@DatabaseField	
	public String user_gender;
	
	@DatabaseField	
	public String user_age;
	
	@DatabaseField	
	public String created_at;
	
	@DatabaseField
	public double latitude;
	
	@DatabaseField
	public double longitude;
	
	public static final String PARAM_BODY = "post[body]";
	public static final String PARAM_PHOTO_ID = "post[photo_id]";
	public static final String PARAM_LAT = "post[latitude]";
	public static final String PARAM_LNG = "post[longitude]";
	
	/**
	 * True only when the signed-in user's id equals user_id.
	 */
	public final boolean isMyPost() {
		final User myUser = ShoblaApplication.getInstance().getCurrentUser();
		return (myUser.id == user_id);
	}
	
}
