/*
 * WebUtils variant picked by the Agent qualifier, which CACommunication injects for its agent
 * requests.
 */
package com.elnoto.libraries.utils;

import com.elnoto.security.SecureContext;

import javax.enterprise.context.ApplicationScoped;

@SecureContext.Agent
@ApplicationScoped
public class AgentWebUtils extends WebUtils {
}
