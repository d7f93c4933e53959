/*
 * Requests a list of user photo items with GET and stores them in the local database. requestData
 * sends the url unchanged with the params attached to the ShoblaRequest. The Jackson listener then
 * forwards a new UserPhotoItemServerResponse, status code and error to the callback. The list
 * requestData runs on gets no items. saveData is called on the parsed list: it optionally clears
 * the photo table and then inserts every item unchanged.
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
import ru.velronex.shobla.model.UserPhotoListItem;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/** Ответ сервера с фотографиями пользователей
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPhotoItemServerResponse extends ArrayList<UserPhotoListItem> implements IRestModel {
    @Override
    public void requestData(String url, HashMap<String, String> params, final IResponseCallback c) {
        final ShoblaApplication app = ShoblaApplication.getInstance();
        // The request is queued asynchronously, so requestData returns before any response exists.
        ShoblaRequest<UserPhotoItemServerResponse> r = new ShoblaRequest<UserPhotoItemServerResponse>(Request.Method.GET, url, params, new JacksonRequestListener<UserPhotoItemServerResponse>() {
            @Override
            public void onResponse(UserPhotoItemServerResponse response, int responseCode, VolleyError error) {
                // A null callback silently drops the parsed photos.
                if(c!=null){
                    c.onResponse(response,responseCode,error);
                }
            }

            @Override
            public JavaType getReturnType() {
                // Jackson builds this ArrayList subclass with UserPhotoListItem elements.
                return CollectionType.construct(UserPhotoItemServerResponse.class, SimpleType.construct(UserPhotoListItem.class));
            }
        });
        app.addToRequestQueue(r);
    }

    @Override
    public void saveData(boolean clearDb) throws SQLException {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        Dao<UserPhotoListItem, Long> photosDao = db.getDao(UserPhotoListItem.class);

        if(clearDb){
            // Clears the whole table before inserting, so with clearDb true only this response's
            // photos remain.
            photosDao.delete(photosDao.deleteBuilder().prepare());
        }

        for(UserPhotoListItem photo : this){
            // Each item is a separate insert. A failure throws SQLException and leaves earlier
            // inserts in place.
            photosDao.create(photo);
        }
    }
}
