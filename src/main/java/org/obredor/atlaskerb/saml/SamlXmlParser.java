/*
 * Static helpers that convert between DOM XML and the value types used by the provider settings:
 * tuple lists, regex transformation results, username attribute priorities, managed groups and
 * comma-separated sets. listOfTuplesToXml writes pairs as tuple elements with left and right
 * children, and parseRegexTuples and parseUsernameAttributePriority read that same shape back
 * through getStringFromXMLTag. parseTransformationResults, parseRegexTuples and
 * parseUsernameAttributePriority skip non-element nodes and treat a null NodeList as empty,
 * whereas parseGroups needs a non-null list. parseProviderDocument loads a file into a Document
 * through XmlSecurity's builder.
 */
package org.obredor.atlaskerb.saml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.userlookup.regextranformation.RegexTransformationResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SamlXmlParser {
    /**
     * Builds one tuple child per pair, keyed by its index. For the pairs (a,b) and (c,d) that
     * gives tuple key 0 with left a and right b, then tuple key 1 with left c and right d. A null
     * list yields the parent element alone. The element is created by the document but not
     * attached, so the caller must append it.
     */
    public static Element listOfTuplesToXml(Document document, String nodeName, List<Pair<String, String>> tuples) {
        Element parentTupleElement = document.createElement(nodeName);
        if (tuples!=null) {
            for (int i = 0; i < tuples.size(); i++) {
                Pair<String, String> tuple = tuples.get(i);
                Element tupleElement = document.createElement("tuple");
                tupleElement.setAttribute("key", Integer.toString(i));
                Element left = document.createElement("left");
                Element right = document.createElement("right");
                left.appendChild(document.createTextNode(tuple.getLeft()));
                right.appendChild(document.createTextNode(tuple.getRight()));
                tupleElement.appendChild(left);
                tupleElement.appendChild(right);
                parentTupleElement.appendChild(tupleElement);
            }
        }
        return parentTupleElement;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, so the first
     * matching element at any depth wins. A missing tag, or one with no child nodes such as
     * <left/>, gives null.
     */
    public static String getStringFromXMLTag(Element xmlElement, String tagname) {
        if (xmlElement == null) {return null;}
        Node childNode = xmlElement.getElementsByTagName(tagname).item(0);
        if (childNode != null && childNode.hasChildNodes()) {
            return childNode.getTextContent();
        } else {
            return null;
        }
    }

    public static List<RegexTransformationResult> parseTransformationResults(NodeList resultElements) {
        List<RegexTransformationResult> regexTransformationResults = new ArrayList<>();
        if (resultElements!=null) {
            for (int i=0; i < resultElements.getLength(); i++) {
                Node item = resultElements.item(i);
                // Whitespace text and comments between elements are skipped, and any missing tag
                // leaves that field null.
                if(item.getNodeType() == Node.ELEMENT_NODE){
                    Element resultElement = (Element)item;
                    String textInput = getStringFromXMLTag(resultElement, "textInput");
                    String result = getStringFromXMLTag(resultElement, "result");
                    String errorMessage = getStringFromXMLTag(resultElement, "errorMessage");
                    String regexPattern = getStringFromXMLTag(resultElement, "regexPattern");
                    String regexReplacement = getStringFromXMLTag(resultElement, "regexReplacement");
                    regexTransformationResults.add(new RegexTransformationResult(textInput, result, errorMessage, regexPattern, regexReplacement));
                }
            }
        }
        return regexTransformationResults;
    }
    /**
     * The key attribute written by listOfTuplesToXml is ignored here; the pairs follow the order
     * of the given nodes.
     */
    public static List<Pair<String,String>> parseRegexTuples(NodeList tupleElements) {
        List<Pair<String,String>> regexTuples = new ArrayList<>();
        if (tupleElements!=null) {
            for (int i=0; i< tupleElements.getLength(); i++) {
                Node item = tupleElements.item(i);
                if(item.getNodeType() == Node.ELEMENT_NODE){
                    Element tupleElement = (Element)item;
                    String left = getStringFromXMLTag(tupleElement, "left");
                    String right = getStringFromXMLTag(tupleElement, "right");
                    regexTuples.add(Pair.of(left, right));
                }
            }
        }
        return regexTuples;
    }

    public static List<Pair<UsernameAttribute,String>> parseUsernameAttributePriority(NodeList elements) {
        List<Pair<UsernameAttribute,String>> tuples = new ArrayList<>();
        if (elements!=null) {
            for (int i=0; i< elements.getLength(); i++) {
                Node item = elements.item(i);
                if(item.getNodeType() == Node.ELEMENT_NODE){
                    Element tupleElement = (Element)item;
                    String left = getStringFromXMLTag(tupleElement, "left");
                    String right = getStringFromXMLTag(tupleElement, "right");
                    // valueOf needs an exact constant name. An unknown name throws
                    // IllegalArgumentException, and a missing left tag, read as null, throws
                    // NullPointerException; either one aborts the whole parse.
                    tuples.add(Pair.of(UsernameAttribute.valueOf(left), right));
                }
            }
        }
        return tuples;
    }

    public static Map<String, ManagedGroup> parseGroups(NodeList elements) {
        // The TreeMap keeps the groups sorted by name, and a repeated name keeps only the last
        // element's group. The loop reads elements without a null check, so a null list is not
        // accepted here.
        Map<String, ManagedGroup> groups = new TreeMap<>();
        for (int i = 0; i< elements.getLength(); i++) {
            Node item = elements.item(i);
            if(item instanceof Element){
                Element element = (Element)item;
                String name = element.getAttribute("name");
                groups.put(name, new ManagedGroup(name));
            }
        }
        return groups;
    }


    public static Document parseProviderDocument(File providerFile) {

        try {
            // Checked parser and I/O errors are rethrown wrapped in a RuntimeException, so callers
            // need no throws clause.
            return XmlSecurity.secureDocumentBuilder().parse(providerFile);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits on commas, trims each part, drops blank parts and removes repeats while keeping the
     * first-seen order, so " a, b,,a " gives [a, b]. A null input yields a new empty set that the
     * caller may modify.
     */
    public static LinkedHashSet<String> parseSet(String attribute) {
        if (attribute==null) {
            return new LinkedHashSet<>();
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String part : attribute.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) {
                values.add(part);
            }
        }
        return values;
    }

    /**
     * Splits the same way as parseSet, but each part must parse as a long or NumberFormatException
     * is thrown, so "3, 1,3" gives [3, 1]. A null input returns Collections.emptySet(), which is
     * immutable, unlike the LinkedHashSet returned otherwise.
     */
    public static Set<Long> parseLongSet(String attribute) {
        if (attribute==null) {
            return Collections.emptySet();
        }
        Set<Long> longs = new LinkedHashSet<>();
        for (String part : attribute.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) {
                longs.add(Long.parseLong(part));
            }
        }
        return longs;
    }

}
