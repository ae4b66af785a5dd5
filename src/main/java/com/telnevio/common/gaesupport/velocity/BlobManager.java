/*
 * Reads the datastore's blob info records directly: it queries every record of the blob kind with
 * the given file name and keeps the one with the latest creation time.
 */
package com.telnevio.common.gaesupport.velocity;

import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobInfoFactory;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.FilterPredicate;

/**
 * Finds blobs by their file name.
 */
public final class BlobManager {

  private BlobManager() {
  }

  /**
   * The newest blob whose file name is name, null when there is none.
   */
  public static BlobInfo getLatestBlobResource(String name) {
    Query query = new Query(BlobInfoFactory.KIND)
        .setFilter(new FilterPredicate(BlobInfoFactory.FILENAME, FilterOperator.EQUAL, name));
    BlobInfoFactory factory = new BlobInfoFactory();
    BlobInfo latest = null;
    // The query has no sort, so every match is scanned to find the newest one.
    for (Entity entity : DatastoreServiceFactory.getDatastoreService().prepare(query).asIterable()) {
      BlobInfo info = factory.createBlobInfo(entity);
      // A strict after keeps the first one seen when creation times are equal.
      if (latest == null || info.getCreation().after(latest.getCreation())) {
        latest = info;
      }
    }
    return latest;
  }

}
