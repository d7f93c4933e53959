/*
 * Fetches a list of messages over GET and persists it locally. requestData hands a ShoblaRequest
 * to the application's request queue. When the request finishes, the Jackson listener forwards the
 * freshly parsed MessagesServerResponse, status code and error to the given callback. The object
 * requestData runs on stays empty. saveData works on the parsed list: it optionally empties the
 * message table and then inserts the messages one by one.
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
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * Ответ сервера с сообщениями
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesServerResponse extends ArrayList<Message> implements IRestModel{
    @Override
    public void requestData(String url, HashMap<String, String> params, final IResponseCallback c) {
        final ShoblaApplication app = ShoblaApplication.getInstance();
        // The params are passed to the request, and the url is not changed.
        ShoblaRequest<MessagesServerResponse> r = new ShoblaRequest<MessagesServerResponse>(Request.Method.GET, url, params, new JacksonRequestListener<MessagesServerResponse>() {
            @Override
            public void onResponse(MessagesServerResponse response, int responseCode, VolleyError error) {
                // With a null callback the parsed result is simply dropped.
                if(c!=null){
                    c.onResponse(response,responseCode,error);
                }
            }

            @Override
            public JavaType getReturnType() {
                // Deserialization target is this ArrayList subclass with Message elements.
                return CollectionType.construct(MessagesServerResponse.class, SimpleType.construct(Message.class));
            }
        });
        app.addToRequestQueue(r);
    }

    @Override
    public void saveData(boolean clearDb) throws SQLException {
        DbHelper db = ShoblaApplication.getInstance().getDb();
        Dao<Message, Long> messagesDao = db.getDao(Message.class);

        if(clearDb){
            messagesDao.delete(messagesDao.deleteBuilder().prepare());
        }

        for(Message message : this){
            // Decodes the URL-encoded body before storing, so "a%2Bb" is saved as "a+b". A null
            // body would make decode throw before the row is created.
            message.body = URLDecoder.decode(message.body);
            // Each create is a separate insert with no transaction around the loop. If one throws,
            // the SQLException propagates and the rows already inserted stay.
            messagesDao.create(message);
        }
    }
}
