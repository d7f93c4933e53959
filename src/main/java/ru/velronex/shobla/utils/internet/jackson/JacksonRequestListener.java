package ru.velronex.shobla.utils.internet.jackson;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;

/**
 * Listens for the response to a Jackson request
 *
 * @param <T>
 */
public abstract class JacksonRequestListener<T> {

  /**
   * Called when a response is received.
   */
  public abstract void onResponse(T data, int statusCode, VolleyError volleyError);

  /**
   * Get the return type of T for deserialization as JavaType
   * @return JavaType used to deserialize the type T
   */
  public abstract JavaType getReturnType();

  /**
   * Optionally modify the parsed JacksonRequest response
   * @param response response object
   * @return response object
   */
  public Response<T> onParseResponseComplete(Response<T> response) {
    // Default returns the response unchanged; override to adjust or replace it before delivery.
    return response;
  }
}
