/*
 * Resolves a classpath resource to a URL through the calling thread's context class loader.
 */
package com.telnevio.common.util;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceLoader.class);

    private ResourceLoader() {

    }

    public static URL loadAsURL(String uri) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL resource = classLoader.getResource(uri);
        // An absent resource is logged and thrown as a RuntimeException, so callers never get
        // null.
        if (resource == null) {
            String failedToFindMsg = "Couldn't find " + uri + "!  Ensure it's located on your classpath.";
            LOG.error(failedToFindMsg);
            throw new RuntimeException(failedToFindMsg);
        }

        return resource;
    }
}
