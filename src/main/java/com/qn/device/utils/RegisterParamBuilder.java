package com.qn.device.utils;

/**
 * Requests to the vendor's config and registration server.
 */
public class RegisterParamBuilder {

    public static String buildRequest(String appId) throws Exception {
        // TODO issue 2
        return null;
    }

    public static String requestRegister(String appId, String mac, String modelId) throws Exception {
        // TODO issue 2
        return null;
    }
}
