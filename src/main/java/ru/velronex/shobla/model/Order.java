/*
 * Order row in the order table, with a generated key and one key string, plus two named string
 * constants, signature and data, for callers.
 */
package ru.velronex.shobla.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "order")  
public class Order extends BaseModel {

	@DatabaseField(columnName = FIELD_ID, generatedId = true)
    public long id;

	@DatabaseField	
	public String key;
	
	public static final String KEY_SIGNATURE = "signature";	
	public static final String KEY_DATA = "data";		
	
}
