/*
 * Source of the agent's custom parameters as an untyped map; CAConfigService reads them from the
 * database.
 */
package com.elnoto.config;

import java.util.Map;

public interface ConfigService {

    @SuppressWarnings("rawtypes")
    Map getCustomAgentParamsAsMap();
}
