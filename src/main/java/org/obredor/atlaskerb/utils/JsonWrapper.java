package org.obredor.atlaskerb.utils;

import org.springframework.stereotype.Component;

/**
 * The JSON helper handed to the host adapters. They take it through their constructors and call
 * none of its members, so it has none.
 */
@Component
public class JsonWrapper {
}
