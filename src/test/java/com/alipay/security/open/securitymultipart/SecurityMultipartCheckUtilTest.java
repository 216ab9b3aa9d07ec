/*
 * Checks upload suffix and size limits against the static settings of SecurityMultipartCheckUtil,
 * which are reset after each test.
 */
package com.alipay.security.open.securitymultipart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SecurityMultipartCheckUtilTest {

    private static boolean check(String fileName, long fileSize) {
        SecurityMultipartFile file = new SecurityMultipartFile();
        file.setFileName(fileName);
        file.setCheckUri("/upload.htm");
        file.setFileSize(fileSize);
        return SecurityMultipartCheckUtil.doCheck(file);
    }

    @After
    public void restore() {
        SecurityMultipartCheckUtil.setSafeSuffixList(null);
        SecurityMultipartCheckUtil.setMaxFileSize(0);
    }

    @Test
    public void suffixAndSizeAreChecked() {
        SecurityMultipartCheckUtil.setSafeSuffixList(Arrays.asList(".jpg", ".png"));
        SecurityMultipartCheckUtil.setMaxFileSize(1024);
        // A size equal to the limit passes. photo.jpg.jsp fails because its final suffix .jsp is
        // not listed, and 1025 bytes is one over the limit.
        assertTrue(check("photo.png", 1024));
        assertFalse(check("photo.jpg.jsp", 100));
        assertFalse(check("photo.jpg", 1025));
    }

    @Test
    public void missingFileDataPassesAndStarAllowsAnySuffix() {
        // With nothing configured, a null name and a zero size both pass; "*" then allows any
        // suffix.
        assertTrue(check(null, 100));
        assertTrue(check("photo.jsp", 0));
        SecurityMultipartCheckUtil.setSafeSuffixList(Arrays.asList("*"));
        SecurityMultipartCheckUtil.setMaxFileSize(1024);
        assertTrue(check("photo.jsp", 100));
    }
}
