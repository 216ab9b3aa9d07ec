/*
 * Stand-in for the maker's logging library, which is not taken here: only the member that
 * SecurityLoggerFactory calls. slf4j has no log spaces, so the logger is slf4j's logger of that
 * name, configured by whatever slf4j binding the application brings.
 */
package com.alipay.sofa.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerSpaceManager {

    public static Logger getLoggerBySpace(String name, String space) {
        return LoggerFactory.getLogger(name);
    }
}
