package ru.velronex.shobla.device;

import android.location.Address;
import android.location.Geocoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's geocoding service, which Robolectric leaves empty: a point within 50 km
 * of one of a few large cities is that city (the nearest), any other point has no address. Like
 * the phone's, which asks a network service, it answers after a moment.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
  private static final Object[][] CITIES = {
    {"Moscow", 55.7558, 37.6173},
    {"Saint Petersburg", 59.9343, 30.3351},
    {"Novosibirsk", 55.0084, 82.9357},
    {"Yekaterinburg", 56.8389, 60.6057},
    {"Kazan", 55.7963, 49.1088},
    {"Nizhny Novgorod", 56.2965, 43.9361},
    {"Chelyabinsk", 55.1644, 61.4368},
    {"Samara", 53.1959, 50.1002},
    {"Omsk", 54.9885, 73.3242},
    {"Rostov-on-Don", 47.2357, 39.7015},
  };

  @Implementation
  protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
    Thread.sleep(200);
    Object[] nearest = null;
    double best = 50;
    for (Object[] c : CITIES) {
      double km = km(lat, lon, (Double) c[1], (Double) c[2]);
      if (km <= best) { best = km; nearest = c; }
    }
    if (nearest == null || max < 1) return Collections.emptyList();
    Address a = new Address(Locale.getDefault());
    a.setLocality((String) nearest[0]);
    a.setLatitude((Double) nearest[1]);
    a.setLongitude((Double) nearest[2]);
    return Collections.singletonList(a);
  }

  /** Great-circle distance. */
  private static double km(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
    return 2 * 6371 * Math.asin(Math.sqrt(h));
  }
}
