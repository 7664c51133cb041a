/*
 * Picks and caches the adapter for the product the plug-in runs in. The constructor only stores
 * the injected product services; getInstance builds the Jira adapter first and, if it does not
 * accept the product's display name, the Confluence adapter, handing each the same ten
 * dependencies. The chosen adapter is kept in instance and returned on later calls, and a display
 * name that neither adapter accepts ends in an IllegalStateException.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Creates the one host adapter of the running product (the product's display name decides, through
 * isProductMatch) on first use; everyone shares that instance.
 */
@Component
public class HostAppFactory {
    private static final Logger log = LoggerFactory.getLogger(HostAppFactory.class);

    private final TransactionTemplate transactionTemplate;
    private final ApplicationProperties applicationProperties;
    private final AuthenticationListener authenticationListener;
    private final EventPublisher eventPublisher;
    private final AuthenticationController authenticationController;
    private final CrowdDirectoryService crowdDirectoryService;
    private final CrowdService crowdService;
    private final SafeRedirect safeRedirect;
    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;
    /**
     * Null until the first successful getInstance call; it is only read and written inside that
     * synchronized method, so the object's own monitor guards it.
     */
    private HostApp instance;

    @Inject
    public HostAppFactory(@ComponentImport TransactionTemplate transactionTemplate,
                          @ComponentImport ApplicationProperties applicationProperties,
                          @ComponentImport AuthenticationListener authenticationListener,
                          @ComponentImport EventPublisher eventPublisher,
                          @ComponentImport AuthenticationController authenticationController,
                          @ComponentImport CrowdDirectoryService crowdDirectoryService,
                          @ComponentImport CrowdService crowdService,
                          SafeRedirect safeRedirect,
                          KerbConfManager kerbConfManager,
                          JsonWrapper jsonWrapper) {
        this.transactionTemplate = transactionTemplate;
        this.applicationProperties = applicationProperties;
        this.authenticationListener = authenticationListener;
        this.eventPublisher = eventPublisher;
        this.authenticationController = authenticationController;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        this.safeRedirect = safeRedirect;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Being synchronized keeps two threads that both see null from building and publishing two
     * different adapters. A failed selection leaves instance null, so every later call repeats the
     * whole check rather than caching the failure.
     */
    public synchronized HostApp getInstance() {
        if (instance == null) {
            String product = applicationProperties.getDisplayName();
            // Jira is tried first, so a display name that both adapters would accept ends up with
            // the Jira adapter. The Confluence adapter is only built when this check fails.
            HostApp jira = new JiraHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                    authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
            if (jira.isProductMatch(product)) {
                instance = jira;
            } else {
                HostApp confluence = new ConfluenceHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                        authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
                if (!confluence.isProductMatch(product)) {
                    // For example, a display name matched by neither adapter makes this exception
                    // reach every caller of getInstance, each call building both adapters again
                    // before throwing.
                    throw new IllegalStateException("No host adapter for the product " + product);
                }
                instance = confluence;
            }
            // Logged once per successful selection, since later calls skip this block.
            log.info("Using {} for {}", instance.getClass().getSimpleName(), product);
        }
        return instance;
    }
}
