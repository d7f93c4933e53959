/*
 * Loads posts with a GET request and saves them to the local database. Unlike the dialog and
 * message responses, requestData first appends every param to the url through applyParams. It
 * still passes the same map to ShoblaRequest. The listener delivers a newly parsed
 * PostsServerResponse with status code and error to the callback. saveData, called on that parsed
 * list, can wipe the post table before inserting every post as received.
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
import ru.velronex.shobla.model.Post;
import ru.velronex.shobla.model.serverresponse.IResponseCallback;
import ru.velronex.shobla.model.serverresponse.IRestModel;
import ru.velronex.shobla.utils.db.DbHelper;
import ru.velronex.shobla.utils.internet.ShoblaRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

/**
 * Ответ сервера с постами
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostsServerResponse extends ArrayList<Post> implements IRestModel{

    @Override
    public void requestData(String url, HashMap<String, String> params, final IResponseCallback c) {
        final ShoblaApplication app = ShoblaApplication.getInstance();

        // Params are both appended to the url and handed to the request object.
        ShoblaRequest<PostsServerResponse> r = new ShoblaRequest<PostsServerResponse>(Request.Method.GET, applyParams(url, params), params, new JacksonRequestListener<PostsServerResponse>() {
            @Override
            public void onResponse(PostsServerResponse response, int responseCode, VolleyError error) {
                if(c!=null){
                    c.onResponse(response,responseCode,error);
                }
            }

            @Override
            public JavaType getReturnType() {
                // Jackson builds this ArrayList subclass with Post elements.
                return CollectionType.construct(PostsServerResponse.class, SimpleType.construct(Post.class));
            }
        });
        app.addToRequestQueue(r);
    }

    /** Добавляет к урлу параметры*/
    private final String applyParams(String url, HashMap<String, String> params){
        // Starting from url, each entry adds "&key=value". For example, "/posts?page=2" with
        // {limit=10} gives "/posts?page=2&limit=10". Keys and values are added as they are,
        // without encoding. With several keys, their order follows HashMap iteration and is not
        // fixed. A null or empty map returns url unchanged.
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
        Dao<Post, Long> postsDao = db.getDao(Post.class);

        if(clearDb){
            // Runs before the loop so that, with clearDb true, only this response's posts remain.
            postsDao.delete(postsDao.deleteBuilder().prepare());
        }

        for(Post post : this){
            // Posts are stored exactly as parsed, with no body decoding.
            postsDao.create(post);
        }
    }
}
