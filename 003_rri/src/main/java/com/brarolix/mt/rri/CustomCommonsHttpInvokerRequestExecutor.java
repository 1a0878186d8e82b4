/*
 * Adds request headers and optional gzip to the client side of Spring's HTTP invoker. Before each
 * POST, every non-blank MDC value whose key appears in CustomHeaders.KEYS is copied onto the
 * request under the header name mapped to that key. The configured application value is used for
 * the application header only when the MDC supplied none. The superclass then sends the request.
 * Request and response bodies are wrapped in gzip streams when the exporter's USE_GZIP flag is
 * set, and the exporter uses the same flag, so client and server settings have to agree.
 */
package com.brarolix.mt.rri;

import com.brarolix.mt.commons.webapp.filter.CustomHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;

/**
 * 1) Copies the custom headers found in the MDC onto each request
 * 2) Added Application as an explicit attribute
 * 3) Gzips the I/O streams when httpInvoker.use_gzip is set
 */
public class CustomCommonsHttpInvokerRequestExecutor extends CommonsHttpInvokerRequestExecutor {

    /**
     * Fallback for the application header, sent only when the MDC holds no non-blank application
     * entry.
     */
    private String application;

    public CustomCommonsHttpInvokerRequestExecutor() {
        super();
    }

    public CustomCommonsHttpInvokerRequestExecutor(HttpClient httpClient) {
        super(httpClient);
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    protected void executePostMethod(HttpInvokerClientConfiguration config, HttpClient httpClient, PostMethod postMethod) throws IOException {
        // Records whether the MDC already supplied the application header, so the explicit field
        // never overwrites it.
        boolean applicationAlreadySet = false;
        for (Map.Entry<String, String> header : CustomHeaders.KEYS.entrySet()) {
            // ObjectUtils.toString with a null default turns a missing MDC key into null, and
            // isBlank then skips null, empty and whitespace-only values alike.
            String val = ObjectUtils.toString(MDC.get(header.getKey()), null);
            if (!StringUtils.isBlank(val)) {
                postMethod.setRequestHeader(header.getValue(), val);
                if (CustomHeaders.APPLICATION.equals(header.getKey())) {
                    applicationAlreadySet = true;
                }
            }
        }
        // For example, with no application in the MDC and the field set, the header is sent with
        // the field's value; with both null, no application header is sent.
        if (!applicationAlreadySet && application != null) {
            postMethod.setRequestHeader(CustomHeaders.KEYS.get(CustomHeaders.APPLICATION), application);
        }
        // Headers must be set before this call, because the superclass sends the request.
        super.executePostMethod(config, httpClient, postMethod);
    }

    protected InputStream decorateInputStream(InputStream is) throws IOException {
        // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
        // gzip fails here with an IOException.
        return CustomHttpInvokerServiceExporter.USE_GZIP ? new GZIPInputStream(is) : is;
    }

    protected OutputStream decorateOutputStream(OutputStream os) throws IOException {
        return CustomHttpInvokerServiceExporter.USE_GZIP ? new GZIPOutputStream(os) : os;
    }
    
}
