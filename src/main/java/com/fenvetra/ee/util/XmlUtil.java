package com.fenvetra.ee.util;

import com.fenvetra.ee.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the agent's XML configuration files with the JDK's DOM parser. */
public class XmlUtil {

    public static Document parse(File file) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    public static List<Element> getChildElements(Node parent) {
        return getChildElements(parent, null);
    }

    /** The child elements of the node with the given tag name, or all of them when the name is null. */
    public static List<Element> getChildElements(Node parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && (tagName == null || tagName.equals(getTagName((Element) child)))) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    public static Element getChildElement(Node parent, String tagName) {
        List<Element> elements = getChildElements(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** The trimmed text of the first child element with the given tag name, or null. */
    public static String getChildText(Node parent, String tagName) {
        Element child = parent == null ? null : getChildElement(parent, tagName);
        return child == null ? null : child.getTextContent().trim();
    }

    public static String getTagName(Element element) {
        return element.getTagName();
    }

    public static Map<String, String> getAttributes(Element element) {
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        return attributes;
    }

    /**
     * The entries kept as child elements with the given tag name, one an element: the value of its first attribute
     * is the key, that of its second the value (attributes in the order the DOM keeps them, by name).
     */
    public static Map<String, String> readChildMap(Element parent, String tagName) {
        Map<String, String> map = new HashMap<String, String>();
        for (Element child : getChildElements(parent, tagName)) {
            NamedNodeMap attributes = child.getAttributes();
            if (attributes.getLength() > 1) {
                map.put(attributes.item(0).getNodeValue(), attributes.item(1).getNodeValue());
            }
        }
        return map;
    }

    /** The attribute as an int, or the default when it is absent or not a number. */
    public static int getIntValue(Element element, String attribute, int defaultValue) {
        return element.hasAttribute(attribute) ? StringUtils.toIntOrDefault(element.getAttribute(attribute), defaultValue) : defaultValue;
    }
}
