/*
 * Posts payloads to the upload endpoint at the given base address through the Cloud-qualified
 * WebUtils. It returns the reply body on status 200 and null otherwise. The compressed variant
 * adds the query flag compressed=true.
 */
package com.elnoto.libraries.utils;

import com.elnoto.security.SecureContext;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class VnnContact {

    private static final String UPLOAD_PATH = "/rest/systemconfig/upload";

    @Inject
    @SecureContext.Cloud
    private WebUtils webUtils;

    public String sendCompressedDataToVnn(String compressedData, String vnnIp) {
	return webUtils.httpPost(vnnIp + UPLOAD_PATH + "?compressed=true", compressedData, null);
    }

    public String sendToVNN(String json, String vnnIp) {
	return webUtils.httpPost(vnnIp + UPLOAD_PATH, json, null);
    }
}
