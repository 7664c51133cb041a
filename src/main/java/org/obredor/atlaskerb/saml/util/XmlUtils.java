package org.obredor.atlaskerb.saml.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.w3c.dom.Node;

/**
 * Writing SAML messages as text and reading recorded ones back.
 */
public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * Indented, for reading on a page.
     */
    public static String formatXml(Node node) {
        return SerializeSupport.prettyPrintXML(node);
    }

    /**
     * Exactly as the DOM holds it, with no added whitespace, so a signature in it still verifies
     * when the text is read back.
     */
    public static String serializeXml(Node node) {
        return SerializeSupport.nodeToString(node);
    }

    public static AuthnRequest parseRequestFile(File file) {
        return (AuthnRequest) parse(file);
    }

    public static Response parseResponseFile(File file) {
        return (Response) parse(file);
    }

    private static XMLObject parse(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in);
        } catch (XMLParserException | UnmarshallingException | IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
    }
}
