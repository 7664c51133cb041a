package org.obredor.atlaskerb;

import org.json.JSONObject;

/**
 * A part of the plug-in that can describe its state for the support debug info page.
 */
public interface DebugInfo {
    JSONObject asJson();
}
