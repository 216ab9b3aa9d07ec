/*
 * Pins the verdict of the redirect-target check for each kind of input, including which enum value
 * comes back and that isSafe follows it. Changes to the static scheme list and host patterns are
 * undone in finally blocks so no setting leaks into other tests.
 */
package com.alipay.security.open.redirect;

import static com.alipay.security.open.redirect.RedirectCheckResultEnum.AllowedSchemeRedirectLocation;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.CRLFERROR;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.DifferentAuthorityAndHost;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.EmptyRedirectLocation;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.InnerRedirectBypass;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.NotValidPropotal;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.NotValidRedirectLocation;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.NotValidURI;
import static com.alipay.security.open.redirect.RedirectCheckResultEnum.ValidRedirectLocation;
import static com.alipay.security.open.redirect.RedirectLocationCheckUtil.doCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class RedirectLocationCheckUtilTest {

    @Test
    public void listedHostPassesAndOthersAreBlocked() {
        // A listed host passes even with a port and a space in the query.
        assertEquals(ValidRedirectLocation, doCheck("https://login.taobao.com:8443/a?next=/b c"));
        assertTrue(doCheck("https://login.taobao.com/").isSafe());
        assertEquals(NotValidRedirectLocation, doCheck("http://evil.com/"));
        assertFalse(doCheck("http://evil.com/").isSafe());
    }

    @Test
    public void malformedLocationsAreBlocked() {
        // Blank input gives EmptyRedirectLocation, while CR, LF or a NUL character gives
        // CRLFERROR.
        assertEquals(EmptyRedirectLocation, doCheck(" "));
        assertEquals(CRLFERROR, doCheck("http://www.taobao.com/\r\nSet-Cookie:a=b"));
        assertEquals(CRLFERROR, doCheck("http://www.taobao.com/\0"));
        // A space in the path, or a scheme without //, fails URI parsing.
        assertEquals(NotValidURI, doCheck("http://www.taobao.com/a b"));
        assertEquals(NotValidURI, doCheck("http:www.taobao.com"));
        // User info before @ makes the authority differ from the host, which is refused even
        // though the host itself is listed.
        assertEquals(DifferentAuthorityAndHost, doCheck("http://www.evil.com@www.taobao.com/"));
    }

    @Test
    public void relativePathPassesButNetworkPathIsBlocked() {
        // A relative path passes even with // inside its query, but a location that starts with //
        // is refused as InnerRedirectBypass.
        assertEquals(ValidRedirectLocation, doCheck("/home/index.htm?a=//evil.com"));
        assertEquals(InnerRedirectBypass, doCheck("//evil.com/"));
    }

    @Test
    public void otherSchemesPassOnlyWhenListed() {
        assertEquals(NotValidPropotal, doCheck("alipays://platformapi/startapp"));
        // setSchemeList sets the extra schemes: the listed scheme then gives
        // AllowedSchemeRedirectLocation, while ftp is still refused.
        RedirectLocationCheckUtil.setSchemeList(Arrays.asList("alipays"));
        try {
            assertEquals(AllowedSchemeRedirectLocation, doCheck("alipays://platformapi/startapp"));
            assertEquals(NotValidPropotal, doCheck("ftp://www.taobao.com/"));
        } finally {
            // An empty list brings back the state the first assertion saw.
            RedirectLocationCheckUtil.setSchemeList(new ArrayList<String>());
        }
    }

    @Test
    public void whiteHostListReplacesTheBuiltInPatterns() throws Exception {
        Field field = RedirectLocationCheckUtil.class.getDeclaredField("allowHostUrl");
        field.setAccessible(true);
        Object builtIn = field.get(null);
        try {
            // The padded regex is trimmed and replaces the built-in patterns, so a host that
            // passed before is refused until the saved list is written back by reflection.
            RedirectLocationCheckUtil.setWhiteHostList(Arrays.asList(" ^https://partner\\.example(/.*)?$ "));
            assertEquals(ValidRedirectLocation, doCheck("https://partner.example/back"));
            assertEquals(NotValidRedirectLocation, doCheck("https://www.taobao.com/"));
        } finally {
            field.set(null, builtIn);
        }
    }
}
