// Stand-in for Mojang's logging: hands out SLF4J loggers.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    public static final String FATAL_MARKER_ID = "FATAL";
    private LogUtils() {}

    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
        return LoggerFactory.getLogger(caller);
    }

    public static Logger getLogger(Class<?> type) { return LoggerFactory.getLogger(type); }
    public static Logger getLogger(String name) { return LoggerFactory.getLogger(name); }
}
