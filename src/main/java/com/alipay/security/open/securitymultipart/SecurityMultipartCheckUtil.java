/*
 * Decides whether an uploaded file described by a SecurityMultipartFile may pass. It uses a suffix
 * list and a size limit held in static fields. The two setters fill those fields, and every later
 * doCheck call shares them. doCheck tests for missing file data first, then size, then suffix.
 */
package com.alipay.security.open.securitymultipart;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.util.List;

import org.slf4j.Logger;

public class SecurityMultipartCheckUtil {

    private static List<String> safeSuffixList = null;
    private static long        maxFileSize    = 0;
    private static final Logger logger        = SecurityLoggerFactory
                                                  .getLogger(SecurityMultipartCheckUtil.class);

    public static boolean doCheck(SecurityMultipartFile securityMultipartFile) {
        // A blank file name or check URI, or a size below 1, returns true before any limit is
        // consulted.
        if (StringUtil.isBlank(securityMultipartFile.getFileName())
            || StringUtil.isBlank(securityMultipartFile.getCheckUri())
            || securityMultipartFile.getFileSize() < 1) {
            LoggerUtil.formatInfo(logger, "SecurityMultipartCheckUtil", "doCheck",
                "fileMessageError", "pass=true##uri=" + securityMultipartFile.getCheckUri(),
                "要检测的目标文件信息异常，进行放行！");
            return true;
        }

        // A size equal to the limit continues: with maxFileSize 1024, size 1024 goes on to the
        // suffix test and 1025 returns false. Until setMaxFileSize runs the limit is 0, so every
        // file reaching here is refused.
        if (securityMultipartFile.getFileSize() > maxFileSize) {
            LoggerUtil.formatError(logger, "SecurityMultipartCheckUtil", "doCheck",
                "fileMessageError", "pass=true##uri=" + securityMultipartFile.getCheckUri(),
                "当前请求命中不需要进行检测的白名单配置，进行放行！");
            return false;
        }

        if (!isSuffixSafe(securityMultipartFile.getFileName())) {
            return false;
        }

        return true;
    }

    /**
     * 判断文件后缀名，是否在配置的安全后缀名列表中
     * @param fileName
     * @return
     */
    private static boolean isSuffixSafe(String fileName) {
        // safeSuffixList must be set before a file reaches this loop. Entries are checked in
        // order, and the first match returns true.
        for (String suffix : safeSuffixList) {
            // A "*" entry accepts any name, wherever it sits in the list.
            if (StringUtil.equals(suffix, "*")) {
                return true;
            }
            // Matching is a case-sensitive endsWith, so ".jpg" accepts "a.jpg" but not "a.JPG". An
            // empty list returns false.
            if (fileName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置安全后缀名列表
     * @param safeSuffixList the safeSuffixList to set
     */
    public static void setSafeSuffixList(List<String> safeSuffixList) {
        // The list is stored by reference, so later changes the caller makes to it change what
        // doCheck accepts.
        SecurityMultipartCheckUtil.safeSuffixList = safeSuffixList;
    }

    /**
     * 设置允许上传的最大文件大小
     * @param maxFileSize the maxFileSize to set
     */
    public static void setMaxFileSize(long maxFileSize) {
        SecurityMultipartCheckUtil.maxFileSize = maxFileSize;
    }
}
