/*
 * Contract for a list-shaped server response that loads asynchronously through a callback and then
 * stores its rows.
 */
package ru.velronex.shobla.model.serverresponse;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Интерфейс, описывающий любой ответ от сервера
 */
public interface IRestModel {
    void requestData(String url, HashMap<String,String> params, IResponseCallback c);
    void saveData(boolean clearDb) throws SQLException;
}
