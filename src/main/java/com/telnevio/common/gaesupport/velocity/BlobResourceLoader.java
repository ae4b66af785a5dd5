/*
 * Velocity resource loader that reads templates from the App Engine Blobstore. Each lookup asks
 * BlobManager for the latest blob stored under the template name and opens a stream on its key.
 * Blobs report no modification tracking, so Velocity never sees a template as changed.
 */
package com.telnevio.common.gaesupport.velocity;

import com.google.appengine.api.blobstore.BlobInfo;
import com.google.appengine.api.blobstore.BlobstoreInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobResourceLoader extends ResourceLoader {

  static final Logger LOG = LoggerFactory.getLogger(BlobResourceLoader.class);

  @Override
  public boolean isSourceModified(Resource resource) {
    return false;
  }

  @Override
  public long getLastModified(Resource resource) {
    // Zero goes with isSourceModified returning false, since no blob modification time is tracked.
    return 0;
  }

  @Override
  public void init(ExtendedProperties configuration) {
    // don't need to do anything
  }

  @Override
  public InputStream getResourceStream(String source)
      throws ResourceNotFoundException {
    BlobInfo blob = BlobManager.getLatestBlobResource(source);
    if (blob != null) {
      try {
        return new BlobstoreInputStream(blob.getBlobKey());
      } catch (IOException e) {
        LOG.error(e.getMessage());
      }
    }
    // Velocity gets null both when BlobManager finds no blob and when opening the stream fails;
    // the IOException is only logged.
    return null;
  }   

}
