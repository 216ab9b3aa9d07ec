/*
 * Pins the output of the HTML, JavaScript and URL escapers. It also checks that the URL protocol
 * policy can be swapped from an XML stream, and that a policy with a DOCTYPE is refused and leaves
 * the previous one in place.
 */
package com.alipay.security.open.xssmacro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class XssProcessUtilTest {

    /**
     * Wraps policy XML as a UTF-8 byte stream for setCustomUrlPolicy.
     */
    private static InputStream policy(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void htmlAndJavascriptAreEscaped() {
        assertEquals("&lt;a title=&quot;x&quot;&gt;&amp;&lt;/a&gt;", XssProcessUtil.htmlEscape("<a title=\"x\">&</a>"));
        // Quote, double quote and backslash each get a backslash, and / becomes \/, which breaks
        // up </script>.
        assertEquals("\\'\\\"\\\\<\\/script>", XssProcessUtil.javascriptEscape("'\"\\</script>"));
    }

    @Test
    public void urlIsEscapedUnderTheDefaultPolicy() {
        // Scheme case is kept, < > " ' are percent-encoded and the tab becomes &nbsp;. A
        // disallowed scheme, a URL with no host, colons only or null all give an empty string.
        assertEquals("HTTP://a.example/?q=%3Cx%3E%22%27&nbsp;", XssProcessUtil.urlEscape("HTTP://a.example/?q=<x>\"'\t"));
        assertEquals("", XssProcessUtil.urlEscape("javascript:alert(1)"));
        assertEquals("", XssProcessUtil.urlEscape("http:/"));
        assertEquals("", XssProcessUtil.urlEscape("::::::::"));
        assertEquals("", XssProcessUtil.urlEscape(null));
    }

    @Test
    public void customPolicyChangesTheAllowedProtocols() throws Exception {
        try {
            // The custom policy lists only mailto, so https is then refused.
            URLRebuilder.setCustomUrlPolicy(policy("<policy><portocals><portocal>mailto</portocal></portocals></policy>"));
            assertEquals("mailto:a@a.example", XssProcessUtil.urlEscape("mailto:a@a.example"));
            assertEquals("", XssProcessUtil.urlEscape("https://a.example/"));
            try {
                URLRebuilder.setCustomUrlPolicy(policy("<!DOCTYPE p [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>"
                                                       + "<policy><portocals><portocal>&x;</portocal></portocals></policy>"));
                fail("a policy with a DOCTYPE must be refused");
            } catch (Exception expected) {
                // The refused DOCTYPE policy did not replace the mailto-only one.
                assertEquals("mailto:a@a.example", XssProcessUtil.urlEscape("mailto:a@a.example"));
            }
        } finally {
            // The default policy is reloaded from the classpath so later tests see it.
            URLRebuilder.setCustomUrlPolicy(UrlPolicy.class.getClassLoader().getResourceAsStream(
                UrlPolicy.DEFAULT_URL_POLICY_URI));
        }
    }
}
