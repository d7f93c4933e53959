/*
 * Chat message row. The generated local_id is the primary key, so _id holds the server id as a
 * plain column. isMyMessage checks the sender against the signed-in user.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.velronex.shobla.ShoblaApplication;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "message")  
public class Message extends BaseModel {

	@DatabaseField(generatedId = true)
	public long local_id;
	
	@DatabaseField(columnName = FIELD_ID)
    public long id;

	@DatabaseField	
	public long dialog_id;

	@DatabaseField	
	public long from_id;
	
	@DatabaseField	
	public String from_name;

	@DatabaseField	
	public String from_photo;

	@DatabaseField	
	public String body;

	@DatabaseField	
	public String created_at;
	
	
	/**
	 * Returns false when no user is signed in.
	 */
	public final boolean isMyMessage() {
		final User myUser = ShoblaApplication.getInstance().getCurrentUser();
		return ((myUser != null) && (myUser.id == from_id));
	}
	
}
