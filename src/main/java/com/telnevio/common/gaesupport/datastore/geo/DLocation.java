/*
 * An immutable latitude and longitude pair; no range is checked, so any double, NaN included, is
 * kept as given.
 */
package com.telnevio.common.gaesupport.datastore.geo;

/**
 * The location of a GeoModel.
 */
public class DLocation {

  private final double latitude;
  private final double longitude;

  public DLocation(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

}
