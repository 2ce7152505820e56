/*
 * Holds one empty DOM document made at construction. addElement creates elements from it and
 * appends them under a given parent, and the static write serializes any element's subtree to a
 * file with indenting. addElement needs an Element parent, so the top element has to be made and
 * attached through getDocument().
 */
package com.fenvetra.ee.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.util.Map;

/** Builds an XML document and writes it to a file. */
public class XmlWriter {

    private final Document document;

    public XmlWriter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /** Appends a child element with the given attributes. */
    public Element addElement(Element parent, String tagName, Map<String, String> attributes) {
        // The parent must belong to this writer's document as well, or appendChild throws a
        // DOMException.
        Element element = document.createElement(tagName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            element.setAttribute(attribute.getKey(), attribute.getValue());
        }
        parent.appendChild(element);
        return element;
    }

    public static void write(Element root, File file) throws XmlException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Writes only the given element and its descendants, not the rest of its document.
            transformer.transform(new DOMSource(root), new StreamResult(file));
        } catch (Exception e) {
            // Any failure, whether in configuration or I/O, reaches the caller as XmlException
            // with the cause kept.
            throw new XmlException(e);
        }
    }
}
