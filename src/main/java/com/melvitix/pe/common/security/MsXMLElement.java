/*
 * Wraps a DOM element. parse turns an XML string into its document root, elements walks the direct
 * child elements as new wrappers, and the getters read the tag name, the text and boolean
 * attributes. On an instance made with the no-argument constructor, element stays null until parse
 * runs, so every getter throws NullPointerException before that.
 */
package com.melvitix.pe.common.security;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML element; parse makes it the root element of a document.
 */
public class MsXMLElement {

    private Element element;

    public MsXMLElement() {
    }

    private MsXMLElement(Element element) {
        this.element = element;
    }

    public void parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * The child elements, each as an MsXMLElement.
     */
    public Enumeration elements() {
        Vector children = new Vector();
        NodeList nodes = element.getChildNodes();
        // Only element nodes are kept; text, whitespace and comment children are skipped.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(new MsXMLElement((Element) nodes.item(i)));
            }
        }
        return children.elements();
    }

    public String getName() {
        return element.getTagName();
    }

    public String getText() {
        // getTextContent joins the text of all descendants, not only the direct text.
        return element.getTextContent();
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        if (!element.hasAttribute(name)) {
            return defaultValue;
        }
        // Boolean.valueOf is true only for "true" in any case, so any other value that is present,
        // such as "yes" or "1", gives false rather than the default.
        return Boolean.valueOf(element.getAttribute(name)).booleanValue();
    }
}
