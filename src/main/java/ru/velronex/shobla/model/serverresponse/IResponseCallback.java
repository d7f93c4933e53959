package ru.velronex.shobla.model.serverresponse;

import com.android.volley.VolleyError;

/** Интерфейс, описывающий действия после ответа от сервера
 */
public interface IResponseCallback {
    /**
     * Receives the parsed model, HTTP status code and Volley error.
     */
    void onResponse(IRestModel restModel, int statusCode, VolleyError volleyError);
}
