/*
 * Writes one log line per call in the fixed form [class][method][code][detail]message at error,
 * warn or info level. Each public method tests its level first and only then builds the line
 * through the shared format method.
 */
package com.alipay.security.open.common.log;

import org.slf4j.Logger;

/**
 * 统一格式的日志工具类，每次调用输出一行：[类名][方法名][编码][详情]说明
 */
public class LoggerUtil {

    public static void formatError(Logger logger, String className, String methodName,
                                   String code, String detail, String message) {
        // Testing the level first skips the string building when error output is off.
        if (logger.isErrorEnabled()) {
            logger.error(format(className, methodName, code, detail, message));
        }
    }

    public static void formatWarn(Logger logger, String className, String methodName,
                                  String code, String detail, String message) {
        if (logger.isWarnEnabled()) {
            logger.warn(format(className, methodName, code, detail, message));
        }
    }

    public static void formatInfo(Logger logger, String className, String methodName,
                                  String code, String detail, String message) {
        if (logger.isInfoEnabled()) {
            logger.info(format(className, methodName, code, detail, message));
        }
    }

    private static String format(String className, String methodName, String code,
                                 String detail, String message) {
        // Plain concatenation, so a null part prints as "null". For example, class A, method m,
        // code E1, detail d and message x give [A][m][E1][d]x.
        return "[" + className + "][" + methodName + "][" + code + "][" + detail + "]" + message;
    }
}
