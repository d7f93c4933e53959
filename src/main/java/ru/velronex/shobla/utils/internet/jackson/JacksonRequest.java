package ru.velronex.shobla.utils.internet.jackson;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Volley request whose answer is read by Jackson into the listener's return type. The listener
 * gets the HTTP status code both for answers and for errors.
 *
 * @param <T>
 */
public class JacksonRequest<T> extends Request<T> {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JacksonRequestListener<T> mListener;
  private final Map<String, String> mParams;
  private final List<Integer> mAcceptedStatusCodes = new ArrayList<Integer>();
  private int mStatusCode;

  public JacksonRequest(final int method, final String url, final JacksonRequestListener<T> listener) {
    this(method, url, null, listener);
  }

  public JacksonRequest(final int timeOutSecs, final int method, final String url, final JacksonRequestListener<T> listener) {
    this(timeOutSecs, method, url, null, listener);
  }

  public JacksonRequest(final int method, final String serverAddress, final String uri, final Map<String, String> params, final JacksonRequestListener<T> listener) {
    this(method, serverAddress + uri, params, listener);
  }

  public JacksonRequest(final int timeOutSecs, final int method, final String serverAddress, final String uri, final Map<String, String> params, final JacksonRequestListener<T> listener) {
    this(timeOutSecs, method, serverAddress + uri, params, listener);
  }

  /**
   * The params go into the form body of POST and PUT requests.
   */
  public JacksonRequest(final int method, final String url, final Map<String, String> params, final JacksonRequestListener<T> listener) {
    super(method, url, null);
    mListener = listener;
    mParams = params;
    mAcceptedStatusCodes.add(200);
    mAcceptedStatusCodes.add(201);
    mAcceptedStatusCodes.add(204);
  }

  public JacksonRequest(final int timeOutSecs, final int method, final String url, final Map<String, String> params, final JacksonRequestListener<T> listener) {
    this(method, url, params, listener);
    setRetryPolicy(new DefaultRetryPolicy(timeOutSecs * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  @Override public Map<String, String> getParams() {
    return mParams;
  }

  /**
   * A new mutable map, so subclasses can add their headers.
   */
  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    return new HashMap<String, String>();
  }

  /**
   * Status codes the network hands back as answers instead of errors. The list is mutable.
   */
  public List<Integer> getAcceptedStatusCodes() {
    return mAcceptedStatusCodes;
  }

  @Override protected Response<T> parseNetworkResponse(final NetworkResponse response) {
    mStatusCode = response.statusCode;
    try {
      T data = null;
      // An empty body (e.g. 204 No Content) gives null.
      if (response.data != null && response.data.length > 0) {
        data = MAPPER.readValue(response.data, mListener.getReturnType());
      }
      // Answers are not put into the cache.
      return mListener.onParseResponseComplete(Response.success(data, null));
    } catch (final IOException e) {
      return Response.error(new ParseError(e));
    }
  }

  @Override protected void deliverResponse(final T response) {
    mListener.onResponse(response, mStatusCode, null);
  }

  /**
   * The status comes from the error's network response; without one it is the status of a
   * response that failed to parse, or 0 when nothing came back.
   */
  @Override public void deliverError(final VolleyError error) {
    final int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : mStatusCode;
    mListener.onResponse(null, statusCode, error);
  }
}
