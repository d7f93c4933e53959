/*
 * The signed-in user: profile fields, access token and a linked photo, stored in the user table.
 * save replaces any stored user and photo with this one, restore reads the first stored row back,
 * and delete clears both tables.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.TextHelper;
import ru.velronex.shobla.utils.db.DbHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "user")  
public class User extends BaseModel {
	
	@DatabaseField(columnName = FIELD_ID, id = true)
    public long id;
	
	@DatabaseField	
	public String name;
	
	@DatabaseField	
	public String about;

	@DatabaseField	
	public String age;
	
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true) 
	public UserPhoto photo;
	
	@DatabaseField	
	public String access_token;

	/**
	 * New users default to male, and isMale also treats an empty gender as male.
	 */
	@DatabaseField	
	public String gender = MALE;
	
	public final boolean isMale() {
		return isUnknown() || MALE.equals(gender);
	}
	
	private final boolean isUnknown() {
		return TextHelper.isEmpty(gender);
	}
	
	/**
	 * Bracket-notation request parameter names, the access token name, and the two gender codes
	 * stored in gender.
	 */
	public static final String KEY_GENDER = "user[gender]";
	public static final String KEY_NAME = "user[name]";
	public static final String KEY_ABOUT = "user[about]";
	public static final String KEY_AGE = "user[age]";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String FEMALE = "f";
	public static final String MALE = "m";

	/**
	 * Clears every row of the user and photo tables, not only this user's. With no database,
	 * nothing happens.
	 */
	public void delete() {
		DbHelper db = ShoblaApplication.getInstance().getDb();
		if(db != null) {
			db.deleteAll(DbHelper.TABLE_USER);
			db.deleteAll(DbHelper.TABLE_USER_PHOTO);
		}
	}
	
	/**
	 * Needs a database. Deleting both tables first keeps at most one stored user. The photo is
	 * stored first: foreignAutoCreate skips it, as its id is already set.
	 */
	public void save() throws SQLException {
		DbHelper db = ShoblaApplication.getInstance().getDb();
		Dao<User, Integer> daoUser = db.getDao(User.class);
		if(daoUser != null) {
			// only one stored user is kept
			db.deleteAll(DbHelper.TABLE_USER);
			db.deleteAll(DbHelper.TABLE_USER_PHOTO);
			if(photo != null) db.getDao(UserPhoto.class).create(photo);
	        daoUser.create(this);
		}
	}
	
	/**
	 * Since save keeps one row, the first row is the stored user. Returns null when the table is
	 * empty or the DAO is missing.
	 */
	public static User restore() throws SQLException {
		DbHelper db = ShoblaApplication.getInstance().getDb();
		Dao<User, Integer> daoUser = db.getDao(User.class);
		if(daoUser != null) {
			List<User> users = daoUser.queryForAll();
			if((users != null) && (users.size() > 0)) {
				return users.get(0);
			}
		}
		return null;
	}
	
}
