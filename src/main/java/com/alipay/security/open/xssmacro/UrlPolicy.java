/*
 * Loads the list of allowed URL schemes from an XML policy. The policy is read from a classpath
 * resource (the default or the custom name) or from a stream the caller supplies. Each factory
 * builds an instance through the private constructor, which parses at once. So an instance holds
 * the parsed list, or construction fails with an Exception.
 */
package com.alipay.security.open.xssmacro;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UrlPolicy {

    public static final String   DEFAULT_URL_POLICY_URI = "open-config/xss/surl-policy.xml";
    public static final String   CUSTOM_URL_POLICY_URI  = "custom-surl-policy.xml";

    private List<String>         allowedPortocalList    = new ArrayList<String>();

    /**
     * Parser configuration, I/O and SAX errors are wrapped in a plain Exception. The null-stream
     * Exception from parsePolicy passes through unwrapped.
     */
    private UrlPolicy(InputStream is) throws Exception {
        try {
            parsePolicy(is);
        } catch (ParserConfigurationException e) {
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        } catch (SAXException e) {
            throw new Exception(e);
        }
    }

    /**
     * 获取默认的UrlPolicy
     * @return
     * @throws Exception
     */
    public static UrlPolicy getDefaultUrlPolicyInstance() throws Exception {
        // A missing resource yields a null stream, which parsePolicy rejects. Try-with-resources
        // closes the stream after parsing and skips the close when the stream is null.
        try (InputStream is = UrlPolicy.class.getClassLoader().getResourceAsStream(DEFAULT_URL_POLICY_URI)) {
            return new UrlPolicy(is);
        }
    }

    /**
     * 获取默认的自定义UrlPolicy
     * @return
     * @throws Exception
     */
    public static UrlPolicy getCustomUrlPolicyInstance() throws Exception {
        try (InputStream is = UrlPolicy.class.getClassLoader().getResourceAsStream(CUSTOM_URL_POLICY_URI)) {
            return new UrlPolicy(is);
        }
    }

    /**
     * 从传入的输入流获取自定义UrlPolicy
     * @param is
     * @return
     * @throws Exception
     */
    public static UrlPolicy getCustomUrlPolicyInstance(InputStream is) throws Exception {
        // The stream is read but not closed here; closing is left to the caller.
        return new UrlPolicy(is);
    }

    /**
     * 解析传入的xml文件
     * @param is
     * @throws Exception
     */
    private void parsePolicy(InputStream is) throws Exception {

        if (is == null) {
            throw new Exception("gived InputStream is null");
        }
        // 获取DOM工场
        DocumentBuilderFactory dbf = DocumentBuilderFactoryUtil
            .createXXESafetyDocumentBuilderFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        //解析传入的xml文件
        Document dom = db.parse(is);
        //获取文档的根节点
        Element root = dom.getDocumentElement();
        // Only the first "portocals" element is used. If there is none, item(0) is null and the
        // list ends up empty.
        Element protocals = (Element) root.getElementsByTagName("portocals").item(0);
        this.allowedPortocalList = parseAllowedPortocalList(protocals);
    }

    /**
     * 解析出所有的protocal
     * @param root
     * @return
     */
    private List<String> parseAllowedPortocalList(Element root) {
        List<String> allowedPortocalList = new ArrayList<String>();
        if (null == root) {
            return allowedPortocalList;
        }
        // getElementsByTagName matches "portocal" elements at any depth below root, in document
        // order.
        NodeList portocalList = root.getElementsByTagName("portocal");
        if (null == portocalList || portocalList.getLength() == 0) {
            return allowedPortocalList;
        }
        for (int i = 0; i < portocalList.getLength(); i++) {
            Element portocal = (Element) portocalList.item(i);
            // Text is added as is, without trimming or lowercasing. Whitespace inside a tag stays
            // in the entry and prevents an exact match in URLRebuilder.
            String portocalStr = portocal.getTextContent();
            allowedPortocalList.add(portocalStr);
        }
        return allowedPortocalList;
    }

    /**
    * 解析出所有的允许的域名
    * @param root
    * @return
    */
    private List<String> parseAllowedDomainList(Element root) {
        // Collects the text of every "host" element below root in the same way; a null root or no
        // host elements gives an empty list.
        List<String> allowedHostList = new ArrayList<String>();
        if (null == root) {
            return allowedHostList;
        }
        NodeList hostNodeList = root.getElementsByTagName("host");
        if (null == hostNodeList || hostNodeList.getLength() == 0) {
            return allowedHostList;
        }
        for (int i = 0; i < hostNodeList.getLength(); i++) {
            Element hostNode = (Element) hostNodeList.item(i);
            String hostStr = hostNode.getTextContent();
            allowedHostList.add(hostStr);
        }
        return allowedHostList;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this policy.
     */
    public List<String> getAllowedPortocalList() {
        return allowedPortocalList;
    }

}
