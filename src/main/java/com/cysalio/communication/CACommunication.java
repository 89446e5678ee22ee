/*
 * Sends HTTP requests to a remote agent at the base URI that SystemInfoDto.getURI builds from its
 * address. It reads text from paths such as /version, /mac and /serial, and posts JSON or raw text
 * to /oids, /credentials and /command. Every request goes through get or post and then answered,
 * which records per address whether the latest call returned a body. getRAReachableFlag therefore
 * reports only the outcome of the most recent request to that address.
 */
package com.cysalio.communication;

import com.elnoto.config.ConfigService;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CACommunication {

    @Inject
    @SecureContext.Agent
    private WebUtils webUtils;

    @Inject
    private ConfigService configService;

    @Inject
    private CredentialService credentialService;

    /**
     * Holds the latest outcome per address: true when the last request returned a non-null body,
     * false otherwise, and absent for an address never contacted; the concurrent map lets several
     * threads record results at once.
     */
    private final Map<InetAddress, Boolean> reachableFlags = new ConcurrentHashMap<>();

    public String getRaVersionFromRA(InetAddress ip) {
	return get(ip, "/version");
    }

    @SuppressWarnings("rawtypes")
    public void sendOidsToRA(InetAddress ip) {
	Map params = configService.getCustomAgentParamsAsMap();
	// With no custom params, toJson receives null instead of an oids value, so an empty request is
	// never sent.
	post(ip, "/oids", GsonUtils.getBasicGson().toJson(params == null ? null : params.get("oids")));
    }

    public void sendCredentialsResetToRA(InetAddress ip) {
	post(ip, "/credentials", GsonUtils.getBasicGson().toJson(credentialService.getCredentials()));
    }

    public MacAddress getSystemMac(InetAddress ip) {
	String mac = get(ip, "/mac");
	// A missing answer gives null rather than a MacAddress wrapping null.
	return mac == null ? null : new MacAddress(mac);
    }

    public String getV2SerialNum(InetAddress ip) {
	return get(ip, "/serial");
    }

    public void sendCommandToRA(InetAddress ip, String command) {
	post(ip, "/command", command);
    }

    public String getRaLog(InetAddress ip, String name) {
	return get(ip, "/log?name=" + name);
    }

    public Boolean getRAReachableFlag(InetAddress ip) {
	// Returns null for an address never contacted, so callers see three states: true, false or
	// null.
	return reachableFlags.get(ip);
    }

    private String get(InetAddress ip, String path) {
	return answered(ip, webUtils.httpGet(SystemInfoDto.getURI(ip) + path));
    }

    private String post(InetAddress ip, String path, String body) {
	return answered(ip, webUtils.httpPost(SystemInfoDto.getURI(ip) + path, body, null));
    }

    private String answered(InetAddress ip, String answer) {
	// Runs for failed calls too; a null answer from WebUtils covers both transport errors and
	// non-200 statuses.
	reachableFlags.put(ip, answer != null);
	return answer;
    }
}
