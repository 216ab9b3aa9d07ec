/*
 * Checks that CR/LF removal drops every carriage return and line feed, returns the same instance
 * when there are none and passes null through, and that loggers take their class name.
 */
package com.alipay.security.open.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.processor.CrlfProcessUtil;

public class CommonTest {

    @Test
    public void crlfIsStrippedAndCleanTextIsReturnedAsIs() {
        assertEquals("abc", CrlfProcessUtil.doProcess("\ra\r\nb\n\nc\n"));
        String clean = "no breaks";
        // This uses assertSame, not assertEquals: text without breaks must come back as the same
        // object, not a copy.
        assertSame(clean, CrlfProcessUtil.doProcess(clean));
        assertNull(CrlfProcessUtil.doProcess(null));
    }

    @Test
    public void loggerIsNamedAfterItsClass() {
        assertEquals(CommonTest.class.getName(), SecurityLoggerFactory.getLogger(CommonTest.class)
            .getName());
    }
}
