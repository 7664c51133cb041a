/*
 * Factory methods return hardened JAXP objects. Each call builds its own factory and configures it
 * before creating the parser or transformer, so the returned object is already restricted.
 */
package org.obredor.atlaskerb.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML parsers that refuse any DTD (so no entities, external or not) and transformers that load
 * no external DTDs or stylesheets.
 */
public final class XmlSecurity {
    private XmlSecurity() {
    }

    public static DocumentBuilder secureDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, a document holding any DOCTYPE declaration fails to parse, so no
        // entity is ever expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    public static Transformer secureTransformer() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // An empty string here allows no access protocol, so a reference to an external DTD or
        // stylesheet fails instead of being fetched.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory.newTransformer();
    }
}
