/*
 * Wraps one shared Apache HTTP client with a 10 s connect and 60 s read timeout for GET, POST and
 * a JSON call to the new API. httpGet and httpPost return the body only on status 200 and null for
 * any other status or error, which CACommunication records as unreachable. getStatusCode returns
 * the raw status, or -1 on error. The class carries the Cloud and Public qualifiers, and
 * AgentWebUtils supplies the Agent one.
 */
package com.elnoto.libraries.utils;

import com.elnoto.api.json.CollectionRequest;
import com.elnoto.api.json.CollectionResponse;
import com.elnoto.api.json.ElnotoJson;
import com.elnoto.security.SecureContext;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@SecureContext.Cloud
@SecureContext.Public
@ApplicationScoped
public class WebUtils {

    private static final int TIMEOUT_MS = 10000;

    @Inject
    private Logger log;

    /**
     * One client serves all calls for the bean's lifetime; the socket timeout is 6 × 10000 = 60000
     * ms without data while reading.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
	    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(6 * TIMEOUT_MS).build())
	    .build();

    public int getStatusCode(String url) {
	// try-with-resources closes the response even though its body is never read here.
	try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
	    return response.getStatusLine().getStatusCode();
	} catch (Exception e) {
	    log.debug("No answer from " + url + ": " + e);
	    return -1;
	}
    }

    public String httpGet(String url) {
	return execute(new HttpGet(url));
    }

    public String httpPost(String url, String body, RequestConfig config) {
	HttpPost post = new HttpPost(url);
	// A null config keeps the client defaults set above; a non-null one replaces them for this
	// request only.
	post.setConfig(config);
	// Precondition: body must not be null, since StringEntity rejects null with
	// IllegalArgumentException before any request is sent and outside execute's catch.
	post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
	return execute(post);
    }

    public ElnotoJson httpPostForNewApi(URI uri, String controller, String action, CollectionRequest request, RequestConfig config) {
	String answer = httpPost(uri + "/api/" + controller + "/" + action, GsonUtils.getBasicGson().toJson(request), config);
	// The declared return type is ElnotoJson, so callers cast to CollectionResponse to read its
	// fields.
	return GsonUtils.getBasicGson().fromJson(answer, CollectionResponse.class);
    }

    private String execute(HttpUriRequest request) {
	try (CloseableHttpResponse response = httpClient.execute(request)) {
	    String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	    // The body is read even for non-200 replies and then dropped.
	    return response.getStatusLine().getStatusCode() == 200 ? body : null;
	} catch (Exception e) {
	    // Failures are logged only at debug level; callers see just the null.
	    log.debug("No answer from " + request.getURI() + ": " + e);
	    return null;
	}
    }
}
