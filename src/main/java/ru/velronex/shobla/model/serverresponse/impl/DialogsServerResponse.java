/*
 * Downloads the dialog list with a GET request and stores it in the local database. requestData
 * queues a ShoblaRequest whose Jackson listener parses the JSON array into a new
 * DialogsServerResponse and passes it, with the status code and error, to the caller's callback.
 * It never fills the list it is called on, so saveData is meant to be called on the parsed list.
 */
package ru.velronex.shobla.model.serverresponse.impl;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.j256.ormlite.dao.Dao;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * Ответ сервера со списком диалогов
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DialogsServerResponse extends ArrayList<Dialog> implements IRestModel{

    @Override
    public void requestData(String url, HashMap<String, String> params, final IResponseCallback c) {
        final ShoblaApplication app = ShoblaApplication.getInstance();
        // The url is used unchanged here; the params go only to the request object.
        ShoblaRequest<DialogsServerResponse> r = new ShoblaRequest<DialogsServerResponse>(Request.Method.GET, url, params, new JacksonRequestListener<DialogsServerResponse>() {
            @Override
            public void onResponse(DialogsServerResponse response, int responseCode, VolleyError error) {
                if(c!=null){
                    c.onResponse(response,responseCode,error);
                }
            }

            @Override
            public JavaType getReturnType() {
                // Makes Jackson build this ArrayList subclass with Dialog elements, so the
                // callback gets a typed list rather than generic maps.
                return CollectionType.construct(DialogsServerResponse.class, SimpleType.construct(Dialog.class));
            }
        });
        app.addToRequestQueue(r);
    }

    @Override
    public void saveData(boolean clearDb) throws SQLException {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        Dao<Dialog, Long> dialogsDao = db.getDao(Dialog.class);

        if(clearDb){
            // Clearing runs before any insert, so with clearDb true the table ends up holding only
            // this response's dialogs.
            dialogsDao.delete(dialogsDao.deleteBuilder().prepare());
        }

        for(Dialog dialog : this){
            // Bodies arrive URL-encoded, for example "hi%20there" or "hi+there" becomes "hi
            // there". The decoded text replaces the field in place, so calling saveData twice
            // decodes it twice.
            dialog.body = URLDecoder.decode(dialog.body);
            dialogsDao.create(dialog);
        }
    }
}
