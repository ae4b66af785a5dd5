/*
 * Contract for objects that expose a DLocation and accept a collection of long box values.
 */
package com.telnevio.common.gaesupport.datastore.geo;

import java.util.Collection;

public interface GeoModel {
  
  DLocation getLocation();

  void setGeoboxes(Collection<Long> boxes); 

}
