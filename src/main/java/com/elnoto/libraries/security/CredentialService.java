/*
 * Takes the credentials entry out of the custom agent parameters as whatever Gson parsed; the
 * result is null when the parameters are missing or lack that key.
 */
package com.elnoto.libraries.security;

import com.elnoto.config.ConfigService;

import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CredentialService {

    @Inject
    private ConfigService configService;

    @SuppressWarnings("rawtypes")
    public Object getCredentials() {
	Map params = configService.getCustomAgentParamsAsMap();
	return params == null ? null : params.get("credentials");
    }
}
