package ru.velronex.shobla.model.serverresponse.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Базовый класс ответа сервера
 * Unknown JSON fields are ignored, so extra server keys don't break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseServerResponse {
    /** Статус ответа*/
    public boolean success;
    /** Если была ошибка, то там она и будет*/
    public String error;

    public String status;
}
