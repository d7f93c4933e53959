package ru.velronex.shobla.utils.internet.jackson;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Network that hands back a response whose status is among the Jackson request's accepted codes
 * (e.g. 401 or 422) instead of failing the request.
 */
public class JacksonNetwork extends BasicNetwork {
  private static final String CACHE_DIR = "volley";

  public JacksonNetwork() {
    super(new HurlStack());
  }

  /**
   * A started queue with a disk cache in the app's cache dir.
   */
  public static RequestQueue newRequestQueue(final Context context) {
    final RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIR)), new JacksonNetwork());
    queue.start();
    return queue;
  }

  @Override public NetworkResponse performRequest(final Request<?> request) throws VolleyError {
    try {
      return super.performRequest(request);
    } catch (final VolleyError e) {
      if (e.networkResponse != null && request instanceof JacksonRequest
          && ((JacksonRequest<?>) request).getAcceptedStatusCodes().contains(e.networkResponse.statusCode)) {
        return e.networkResponse;
      }
      throw e;
    }
  }
}
