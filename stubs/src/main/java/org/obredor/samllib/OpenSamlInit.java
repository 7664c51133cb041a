// Stand-in for the maker's SAML library, written from its callers: OpenSAML initialisation.
package org.obredor.samllib;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

public final class OpenSamlInit {
    private static boolean initialized;

    private OpenSamlInit() {
    }

    /**
     * Initialises OpenSAML (object providers, parser pool, security defaults) once per class
     * loader; later calls do nothing.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        try {
            InitializationService.initialize();
            initialized = true;
        } catch (InitializationException e) {
            throw new IllegalStateException("OpenSAML initialisation failed", e);
        }
    }
}
