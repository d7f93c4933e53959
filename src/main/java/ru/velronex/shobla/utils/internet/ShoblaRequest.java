/*
 * Base request for the app's server calls, built on JacksonRequest. The constructors forward
 * unchanged to the parent. Each request gets a fixed retry policy, the current user's access token
 * among its parameters, and a User-Agent header with the app version. It also adds 401 and 422 to
 * the status codes the parent accepts. A static helper reports whether mobile data or Wi-Fi is
 * connected.
 */
package ru.velronex.shobla.utils.internet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequest;
import ru.velronex.shobla.utils.internet.jackson.JacksonRequestListener;

public class ShoblaRequest<T> extends JacksonRequest<T> {
  private final static String HEADER_USER_AGENT = "User-Agent";

  public ShoblaRequest(final int method, final String url, final JacksonRequestListener<T> responseListener) {
    super(method, url, responseListener);
  }

  public ShoblaRequest(final int timeOutSecs, final int method, final String url, final JacksonRequestListener<T> responseListener) {
    super(timeOutSecs, method, url, responseListener);
  }

  public ShoblaRequest(final int method, final String serverAddress, final String uri, final Map<String, String> postParams, final JacksonRequestListener<T> responseListener) {
    super(method, serverAddress, uri, postParams, responseListener);
  }

  public ShoblaRequest(final int timeOutSecs, final int method, final String serverAddress, final String uri, final Map<String, String> postParams, final JacksonRequestListener<T> responseListener) {
    super(timeOutSecs, method, serverAddress, uri, postParams, responseListener);
  }

  public ShoblaRequest(final int method, final String url, final Map<String, String> postParams, final JacksonRequestListener<T> responseListener) {
    super(method, url, postParams, responseListener);
  }

  public ShoblaRequest(final int timeOutSecs, final int method, final String url, final Map<String, String> postParams, final JacksonRequestListener<T> responseListener) {
    super(timeOutSecs, method, url, postParams, responseListener);
  }

  @Override public Request<?> setRetryPolicy(final RetryPolicy retryPolicy) {
    // The policy passed in is ignored: every request gets a 30-second timeout, zero retries and
    // the default backoff multiplier.
    return super.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  @Override public Map<String, String> getParams() {
    // The parent may return null, in which case a new map is used, so the result is never null.
    Map<String, String> params = super.getParams();
    if (params == null) {
      params = new HashMap<String, String>();
    }
    final User user = ShoblaApplication.getInstance().getCurrentUser();
    if (user != null) {
      // When a user is logged in, access_token is added and overwrites any caller value under that
      // key. With no user, the parameters go out unchanged.
      params.put("access_token", user.access_token);
    }
    return params;
  }

  @Override public Map<String, String> getHeaders() throws AuthFailureError {
    final Map<String, String> headers = super.getHeaders();
    // The header is written into the map the parent returns, so that map must be mutable. Example:
    // version name 2.3 gives Android/app_version_2.3.
    headers.put(HEADER_USER_AGENT, "Android/app_version_" + getAppVersion());
    return headers;
  }

  private final String getAppVersion() {
    // Falls back to 1.0 if the package lookup throws.
    String appVer = "1.0";
    try {
      final PackageInfo pInfo = ShoblaApplication.getInstance().getPackageManager().getPackageInfo(ShoblaApplication.getInstance().getPackageName(), 0);
      appVer = pInfo.versionName;
    } catch (final Throwable e) {
      e.printStackTrace();
    }
    return appVer;
  }

  @Override public List<Integer> getAcceptedStatusCodes() {
    // The parent's list is changed in place and must be mutable; 422 is the HTTP Unprocessable
    // Entity status.
    List<Integer> list = super.getAcceptedStatusCodes();
    list.add(HttpURLConnection.HTTP_UNAUTHORIZED);
    list.add(422);
    return list;
  }

  /**
   * True only when the mobile or Wi-Fi network is in the CONNECTED state. Other network types, a
   * state such as CONNECTING, or any exception give false.
   */
  public final static boolean isNetworkAvailable(Context c) {
    boolean result = false;
    try {
      final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (gprs != null && gprs.getState() == NetworkInfo.State.CONNECTED) {
        result = true;
      } else {
        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
          result = true;
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return result;
  }
}
