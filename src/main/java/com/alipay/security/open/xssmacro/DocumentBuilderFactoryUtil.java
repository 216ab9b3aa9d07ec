/*
 * Builds a new DOM parser factory that refuses any DOCTYPE and turns off external general and
 * parameter entities, external DTD loading, XInclude and entity-reference expansion.
 */
package com.alipay.security.open.xssmacro;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * 创建防XXE的DocumentBuilderFactory
 */
public class DocumentBuilderFactoryUtil {

    /**
     * 拒绝DOCTYPE声明，不加载外部实体和外部DTD
     */
    public static DocumentBuilderFactory createXXESafetyDocumentBuilderFactory()
                                                                              throws ParserConfigurationException {
        // Each setFeature call throws ParserConfigurationException when the underlying parser
        // lacks that feature, so the method fails rather than return a partly configured factory.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Any document with a DOCTYPE, and so any inline entity declaration, makes parsing fail.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The standard JAXP access attributes for external DTDs and schemas are set in addition to
        // the parser-specific features above.
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        return dbf;
    }
}
