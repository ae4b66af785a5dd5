/*
 * Collects timing marks per thread, each one the current epoch milliseconds, a space and its
 * label. The marks accumulate until markAndOutput is called on the same thread; it then adds a
 * final mark, logs the list if debug logging is on, and drops the list so the next mark starts a
 * new one.
 */
package com.telnevio.common.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timing marks kept per thread; markAndOutput logs them at debug level and clears them.
 */
public final class Tracer {

    private static final Logger LOG = LoggerFactory.getLogger(Tracer.class);

    private static final ThreadLocal<List<String>> MARKS = ThreadLocal.withInitial(ArrayList::new);

    private Tracer() {
    }

    public static void mark(String label) {
        MARKS.get().add(String.format("%d %s", System.currentTimeMillis(), label));
    }

    public static void markAndOutput(String label) {
        mark(label);
        if (LOG.isDebugEnabled()) {
            LOG.debug("trace: {}", MARKS.get());
        }
        // The list is removed even when nothing is logged.
        MARKS.remove();
    }
}
