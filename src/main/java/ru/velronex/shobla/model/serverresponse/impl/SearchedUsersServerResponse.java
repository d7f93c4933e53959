/*
 * Searches users on the server and keeps the found companions in the local database. requestData
 * builds a GET url by appending the params with applyParams and queues a ShoblaRequest. Its
 * listener passes the parsed SearchedUsersServerResponse, status code and error to the callback.
 * The list requestData is called on is never filled. saveData on the parsed list can clear both
 * the companion and companion-photo tables, then inserts each companion. The photo DAO is used
 * only for that clearing.
 */
package ru.velronex.shobla.model.serverresponse.impl;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.CompanionPhoto;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/** Ответ сервера с найденными юзерами
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchedUsersServerResponse extends ArrayList<Companion> implements IRestModel{
    @Override
    public void requestData(String url, HashMap<String, String> params, final IResponseCallback c) {
        final ShoblaApplication app = ShoblaApplication.getInstance();

        // The params appear twice: once in the url built by applyParams, and once as the map
        // passed to the request.
        ShoblaRequest<SearchedUsersServerResponse> r = new ShoblaRequest<SearchedUsersServerResponse>(Request.Method.GET, applyParams(url, params), params, new JacksonRequestListener<SearchedUsersServerResponse>() {
            @Override
            public void onResponse(SearchedUsersServerResponse response, int responseCode, VolleyError error) {
                // The callback is optional, and a null one means the result is discarded.
                if(c!=null){
                    c.onResponse(response,responseCode,error);
                }
            }

            @Override
            public JavaType getReturnType() {
                // Tells Jackson to build this ArrayList subclass with Companion elements.
                return CollectionType.construct(SearchedUsersServerResponse.class, SimpleType.construct(Companion.class));
            }
        });
        app.addToRequestQueue(r);
    }

    /** Добавляет к урлу параметры*/
    private final String applyParams(String url, HashMap<String, String> params){
        // Adds "&key=value" per entry to url, for example "/search?q=x" with {age=20} becomes
        // "/search?q=x&age=20". Values are not encoded. A null or empty map leaves url as it is.
        String uri = url;
        if(params != null && params.size() > 0){
            for(String key : params.keySet()){
                uri = uri + "&" + key + "=" + params.get(key);
            }
        }
        return uri;
    }

    @Override
    public void saveData(boolean clearDb) throws SQLException {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        Dao<Companion, Long> usersDao = db.getDao(Companion.class);
        Dao<CompanionPhoto, Long> usersPhotoDao = db.getDao(CompanionPhoto.class);

        if(clearDb){
            // Companions are deleted first, then their photos. Both deletes happen only when
            // clearDb is true.
            usersDao.delete(usersDao.deleteBuilder().prepare());
            // Photo rows are cleared together with companions; creating each companion below also
            // inserts its photo through foreignAutoCreate.
            usersPhotoDao.delete(usersPhotoDao.deleteBuilder().prepare());
        }

        for(Companion companion : this){
            // Inserted one at a time without a transaction. An SQLException ends the loop and
            // keeps the companions already created.
            usersDao.create(companion);
        }
    }
}
