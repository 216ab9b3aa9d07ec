/*
 * Exercises the referer check with its static switches, URI and host whitelists, the
 * annotation-driven entry points and the all-URI filter. Switches changed by a test are set back
 * in finally blocks.
 */
package com.alipay.security.open.referer;

import static com.alipay.security.open.referer.RefererCheckUtil.annotationRefererCheck;
import static com.alipay.security.open.referer.RefererCheckUtil.suffixRefererCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RefererCheckTest {

    /**
     * GOOD is on the built-in list; EVIL is not.
     */
    private static final String GOOD = "https://www.alipay.com/index.htm";
    private static final String EVIL = "http://evil.com/";

    @Test
    public void refererMustMatchTheBuiltInList() {
        assertTrue(suffixRefererCheck(GOOD, "/api/data.json"));
        assertFalse(suffixRefererCheck(EVIL, "/api/data.json"));
        // A missing referer fails for a real URI but passes when the URI is empty.
        assertFalse(suffixRefererCheck(null, "/api/data.json"));
        assertTrue(suffixRefererCheck(null, ""));
        // The map form is given the header under the lower-case key "referer".
        assertTrue(RefererCheckUtil.doCheck(Collections.singletonMap("referer", GOOD), "/api"));
        assertFalse(RefererCheckUtil.doCheck(Collections.singletonMap("referer", EVIL), "/api"));
    }

    @Test
    public void switchesTurnTheCheckOffOrOnlyLog() {
        // Turning the check off, or turning off denial, lets an unlisted referer through both
        // entry points.
        RefererCheckUtil.setIsEnalbe(false);
        try {
            assertTrue(suffixRefererCheck(EVIL, "/api"));
            assertTrue(annotationRefererCheck(EVIL, "/api", false, true));
        } finally {
            RefererCheckUtil.setIsEnalbe(true);
        }
        RefererCheckUtil.setIsDeny(false);
        try {
            assertTrue(suffixRefererCheck(EVIL, "/api"));
            assertTrue(annotationRefererCheck(EVIL, "/api", false, true));
        } finally {
            RefererCheckUtil.setIsDeny(true);
        }
    }

    @Test
    public void checkSuffixLimitsTheCheckToJsonUris() {
        // With checkSuffix on, only .json URIs are checked, so the .htm request passes with an
        // unlisted referer.
        RefererCheckUtil.setCheckSuffix(true);
        try {
            assertTrue(suffixRefererCheck(EVIL, "/api/page.htm"));
            assertFalse(suffixRefererCheck(EVIL, "/api/data.json"));
        } finally {
            RefererCheckUtil.setCheckSuffix(false);
        }
    }

    @Test
    public void whiteListsSkipUrisAndAddHosts() {
        // Entries are trimmed, and the blank entry does not exempt every URI; a URI containing
        // /open/ skips the check.
        RefererCheckUtil.setUrlWhiteList(Arrays.asList(" /open/ ", " "));
        assertTrue(suffixRefererCheck(EVIL, "/home/open/data.json"));
        assertFalse(suffixRefererCheck(EVIL, "/api/data.json"));

        // The padded host admits its subdomains with a port, the dot matches only a dot, and the
        // built-in list still applies.
        RefererCheckUtil.setRefererHostWhiteList(Arrays.asList(" partner.example "));
        assertTrue(suffixRefererCheck("https://a.partner.example:8443/x", "/api"));
        assertFalse(suffixRefererCheck("https://partnerXexample/", "/api"));
        assertTrue(suffixRefererCheck(GOOD, "/api"));
    }

    @Test
    public void annotationChecksByAutoCheckAndSwitch() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
        request.addHeader("Referer", EVIL);
        // With an unlisted referer, annotationCheck passes with (true, true) and refuses with
        // (true, false). annotationRefererCheck refuses with (false, true) and passes with (false,
        // false). A listed referer passes either way.
        assertTrue(RefererCheckUtil.annotationCheck(request, "/api", true, true));
        assertFalse(RefererCheckUtil.annotationCheck(request, "/api", true, false));
        assertFalse(annotationRefererCheck(EVIL, "/api", false, true));
        assertTrue(annotationRefererCheck(EVIL, "/api", false, false));
        assertTrue(annotationRefererCheck(GOOD, "/api", true, false));
        assertTrue(annotationRefererCheck(GOOD, "/api", false, true));
    }

    @Test
    public void filterPassesGoodRefererAndBlocksMissingOne() throws Exception {
        RefererAllUriCheckFilter filter = new RefererAllUriCheckFilter();
        filter.setCharset("UTF-8");

        MockHttpServletRequest good = new MockHttpServletRequest("POST", "/api/pay.json");
        good.addHeader("Referer", GOOD);
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(good, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());

        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        // A POST with no Referer header is stopped: the chain is never reached and the JSON
        // failure body is written.
        filter.doFilter(new MockHttpServletRequest("POST", "/api/pay.json"), response, chain);
        assertNull(chain.getRequest());
        assertEquals("{\"stat\":\"fail\",\"msg\":\"RefererCheckFailed\"}", response.getContentAsString());
    }
}
