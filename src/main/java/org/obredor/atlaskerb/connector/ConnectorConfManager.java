/*
 * Saves connector directories as XML files and rebuilds Directory objects from them. saveOrEdit
 * turns a directory into a DOM: this class writes the common attributes and the filters, the
 * directory's ConnectorType writes the settings element, and the result goes to a file named after
 * the id. getDirectories lists and parses every file on each call. getDirectory,
 * findMatchingConnectors and asJson all build on that listing. Saves are synchronized with each
 * other; reads take no lock.
 */
package org.obredor.atlaskerb.connector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.obredor.atlaskerb.connector.azure.AzureAdConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the connector directories, one XML file each, as {@code <home>/connectors/<id>.xml}:
 * <pre>
 * &lt;directory id="..." kind="AZURE_AD" objectTypeFilter="..." usernameTransformation="..."
 *            userTypeSelectionFilter="..." securityGroupFilter="..."&gt;   (securityGroupFilter only when set)
 *   &lt;userMembershipFilter mode="..."&gt;&lt;included&gt;group&lt;/included&gt;&lt;excluded&gt;group&lt;/excluded&gt;&lt;/userMembershipFilter&gt;
 *   &lt;groupFilter mode="..."&gt;...&lt;/groupFilter&gt;                      (only when set)
 *   &lt;settings .../&gt;                                                (the type's persist/parse)
 * &lt;/directory&gt;
 * </pre>
 * The files are the only state: every lookup reads them, so a directory handed out may be changed
 * freely and counts only once saved. A file that cannot be read is logged and left out.
 */
@Component
public class ConnectorConfManager {

    private static final Logger log = LoggerFactory.getLogger(ConnectorConfManager.class);

    private static final String DIRECTORY = "directory";
    private static final String ID = "id";
    private static final String KIND = "kind";
    private static final String OBJECT_TYPE_FILTER = "objectTypeFilter";
    private static final String USERNAME_TRANSFORMATION = "usernameTransformation";
    private static final String USER_TYPE_SELECTION_FILTER = "userTypeSelectionFilter";
    private static final String SECURITY_GROUP_FILTER = "securityGroupFilter";
    private static final String USER_MEMBERSHIP_FILTER = "userMembershipFilter";
    private static final String GROUP_FILTER = "groupFilter";
    private static final String MODE = "mode";
    private static final String INCLUDED = "included";
    private static final String EXCLUDED = "excluded";
    private static final String SETTINGS = "settings";
    private static final String XML_SUFFIX = ".xml";

    private final HostApp hostApp;
    /**
     * A single-entry map holding the Azure AD type under its key. Both save and parse look up a
     * directory's kind here and reject any kind not found.
     */
    private final Map<String, ConnectorType> connectorTypes;

    @Inject
    public ConnectorConfManager(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
        ConnectorType azureAd = new AzureAdConnectorType();
        // singletonMap cannot be changed later, so the set of types is fixed when the constructor
        // runs.
        this.connectorTypes = Collections.singletonMap(azureAd.getKey(), azureAd);
    }

    /**
     * The known connector types by key, which is also the kind of their directories.
     */
    public Map<String, ConnectorType> getConnectorTypes() {
        return connectorTypes;
    }

    /**
     * All stored directories, by display name.
     */
    public List<Directory> getDirectories() {
        // listFiles returns null when the connectors folder does not exist yet or cannot be
        // listed.
        File[] files = getConnectorsDirectory().listFiles(file -> file.isFile() && file.getName().endsWith(XML_SUFFIX));
        if (files == null) {
            return Collections.emptyList();
        }
        List<Directory> directories = new ArrayList<>();
        for (File file : files) {
            try {
                directories.add(parseDirectory(file));
            } catch (Exception e) {
                log.error("Exception parsing connector directory file: " + file.getAbsolutePath(), e);
            }
        }
        // listFiles gives no set order; sorting makes the listing and asJson's ids stable.
        directories.sort(Comparator.comparing(Directory::getDisplayName));
        return directories;
    }

    /**
     * The stored directory with this id, or null (also for a null id).
     */
    public Directory getDirectory(String id) {
        if (id == null) {
            return null;
        }
        // Parses every file on each call; the first directory whose id matches is returned.
        return getDirectories().stream().filter(directory -> id.equals(directory.getId())).findFirst().orElse(null);
    }

    /**
     * Stores a new directory (one without id gets a new id) or replaces the stored one with the
     * same id.
     */
    public synchronized void saveOrEdit(Directory directory) {
        // An empty id counts as new too. The fresh UUID is set on the passed object, so the caller
        // can read it afterwards (EditConnectorAction redirects with it).
        if (directory.getId() == null || directory.getId().isEmpty()) {
            directory.getCommon().setId(UUID.randomUUID().toString());
        }
        ConnectorType type = connectorTypes.get(directory.getKind());
        // Checked before anything is written, so an unknown kind leaves no file behind.
        if (type == null) {
            throw new IllegalArgumentException("Unknown connector type: " + directory.getKind());
        }
        try {
            Document document = XmlSecurity.secureDocumentBuilder().newDocument();
            Element element = document.createElement(DIRECTORY);
            element.setAttribute(ID, directory.getId());
            element.setAttribute(KIND, directory.getKind());
            // Enum names are stored and read back with valueOf. A renamed constant makes older
            // files fail to parse, and they are then left out of the listing.
            element.setAttribute(OBJECT_TYPE_FILTER, directory.getObjectTypeFilter().name());
            element.setAttribute(USERNAME_TRANSFORMATION, directory.getUsernameTransformation().name());
            element.setAttribute(USER_TYPE_SELECTION_FILTER, directory.getUserTypeSelectionFilter().getMode().name());
            // Omitted when null; parseDirectory turns the resulting empty attribute back into
            // null.
            if (directory.getSecurityGroupFilter() != null) {
                element.setAttribute(SECURITY_GROUP_FILTER, directory.getSecurityGroupFilter().name());
            }
            // Always written, because parseDirectory reads this element without a null check; a
            // file lacking it fails to parse.
            element.appendChild(filterElement(document, USER_MEMBERSHIP_FILTER, directory.getUserMembershipFilter()));
            if (directory.getGroupFilter() != null) {
                element.appendChild(filterElement(document, GROUP_FILTER, directory.getGroupFilter()));
            }
            Element settings = document.createElement(SETTINGS);
            // The type adds its own attributes or children to the empty settings element.
            type.persist(directory, settings);
            element.appendChild(settings);
            document.appendChild(element);

            File connectorsDirectory = getConnectorsDirectory();
            // Creates the connectors folder on the first save.
            Files.createDirectories(connectorsDirectory.toPath());
            // Named after the id, so saving an existing id truncates and overwrites its file.
            try (OutputStream out = Files.newOutputStream(new File(connectorsDirectory, directory.getId() + XML_SUFFIX).toPath())) {
                XmlSecurity.secureTransformer().transform(new DOMSource(document), new StreamResult(out));
            }
        } catch (IOException | ParserConfigurationException | TransformerException e) {
            // Checked failures leave as an unchecked exception naming the id.
            throw new RuntimeException("Could not save connector directory " + directory.getId(), e);
        }
    }

    /**
     * The stored directories whose type serves this kind of identity provider.
     */
    public List<Directory> findMatchingConnectors(IdpConfiguration.Kind kind) {
        // Keeps the display-name order of getDirectories.
        return getDirectories().stream()
                .filter(directory -> {
                    ConnectorType type = connectorTypes.get(directory.getKind());
                    return type != null && type.getIdentityProviderKind() == kind;
                })
                .collect(Collectors.toList());
    }

    /**
     * The connector type that serves this kind of identity provider, or null if none does.
     */
    public ConnectorType findMatchingConnectorType(IdpConfiguration.Kind kind) {
        // Only one type is registered, so at most one can match.
        return connectorTypes.values().stream().filter(type -> type.getIdentityProviderKind() == kind).findFirst().orElse(null);
    }

    /**
     * A summary holding the folder path, each type's key and display name, and the ids of the
     * readable directories in display-name order.
     */
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("connectorsDirectory", getConnectorsDirectory().getAbsolutePath());
        JSONObject types = new JSONObject();
        connectorTypes.values().forEach(type -> types.put(type.getKey(), type.getDisplayName()));
        json.put("connectorTypes", types);
        json.put("directoryIds", getDirectories().stream().map(Directory::getId).collect(Collectors.toList()));
        return json;
    }

    private File getConnectorsDirectory() {
        // Recomputed on each call from the host application's home directory.
        return new File(hostApp.getHomeDirectory(), "connectors");
    }

    private Directory parseDirectory(File file) throws Exception {
        // Uses the same secured builder that saveOrEdit writes with.
        Element element = XmlSecurity.secureDocumentBuilder().parse(file).getDocumentElement();
        String kind = element.getAttribute(KIND);
        ConnectorType type = connectorTypes.get(kind);
        if (type == null) {
            throw new IllegalArgumentException("Unknown connector type: " + kind);
        }
        Directory.Common common = new Directory.Common(element.getAttribute(ID), kind);
        // The type builds the Directory from its settings; childElement passes null when the
        // element is missing.
        Directory directory = type.parse(childElement(element, SETTINGS), common);
        directory.setObjectTypeFilter(ObjectTypeFilter.valueOf(element.getAttribute(OBJECT_TYPE_FILTER)));
        directory.setUsernameTransformation(UserLookupTransform.valueOf(element.getAttribute(USERNAME_TRANSFORMATION)));
        // getAttribute gives "" for a missing attribute, and valueOf("") throws, so a missing
        // required attribute makes the file fail to parse.
        directory.setUserTypeFilter(new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(element.getAttribute(USER_TYPE_SELECTION_FILTER))));
        String securityGroupFilter = element.getAttribute(SECURITY_GROUP_FILTER);
        directory.setSecurityGroupFilter(securityGroupFilter.isEmpty() ? null : SecurityGroupFilter.valueOf(securityGroupFilter));
        Element userMembershipFilter = childElement(element, USER_MEMBERSHIP_FILTER);
        // Required element; a null here fails in mode() and the file is left out.
        directory.setUserMembershipFilter(new UserMembershipFilter(mode(userMembershipFilter), names(userMembershipFilter, INCLUDED), names(userMembershipFilter, EXCLUDED)));
        Element groupFilter = childElement(element, GROUP_FILTER);
        // Optional, matching saveOrEdit, which writes it only when set.
        if (groupFilter != null) {
            directory.setGroupFilter(new GroupFilter(mode(groupFilter), names(groupFilter, INCLUDED), names(groupFilter, EXCLUDED)));
        }
        return directory;
    }

    private static Element filterElement(Document document, String name, ConnectorFilter filter) {
        Element element = document.createElement(name);
        element.setAttribute(MODE, filter.getMode().name());
        // One text element per group, all included groups before the excluded ones.
        filter.getIncludedGroups().forEach(group -> element.appendChild(textElement(document, INCLUDED, group)));
        filter.getExcludedGroups().forEach(group -> element.appendChild(textElement(document, EXCLUDED, group)));
        return element;
    }

    private static Element textElement(Document document, String name, String text) {
        Element element = document.createElement(name);
        element.setTextContent(text);
        return element;
    }

    private static ConnectorFilter.SelectionMode mode(Element filter) {
        return ConnectorFilter.SelectionMode.valueOf(filter.getAttribute(MODE));
    }

    private static Set<String> names(Element filter, String name) {
        Set<String> names = new LinkedHashSet<>();
        // getElementsByTagName searches all descendants, not only direct children; the
        // LinkedHashSet keeps file order and drops duplicates.
        NodeList nodes = filter.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            names.add(nodes.item(i).getTextContent());
        }
        return names;
    }

    private static Element childElement(Element parent, String name) {
        // Looks only at direct children and returns the first match, or null when there is none.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
