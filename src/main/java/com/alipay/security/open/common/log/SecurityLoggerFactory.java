package com.alipay.security.open.common.log;

import com.alipay.sofa.common.log.LoggerSpaceManager;

import org.slf4j.Logger;

public class SecurityLoggerFactory {

    /**
     * Log space of mvc-security
     */
    private static final String MVC_LOG_SPACE = "com.alipay.security.open";

    /**
     * Get logger by class name
     */
    public static Logger getLogger(String name) {
        // All loggers come from one shared log space, so every class here logs under the same
        // configuration.
        return LoggerSpaceManager.getLoggerBySpace(name, MVC_LOG_SPACE);
    }

    /**
     * Get logger by class
     */
    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
