package com.brarolix.mt.rri;

import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.filter.CustomHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

/**
 * 1) Moves the custom HTTP headers and the caller's IP into the invocation context and the MDC
 * 2) Uses gzip to compress Input and Output streams for content when httpInvoker.use_gzip is set
 * 3) Wraps the I/O streams through the decorate hooks
 */
public class CustomHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

    static final boolean USE_GZIP = Boolean.getBoolean("httpInvoker.use_gzip");


    static final String REQUEST_IP = "REQUEST_IP";

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Set<String> usedKeys = CustomHeaders.extractHeadersAndSetInvocationContext(request);
        InvocationContext.getLocalContext().put(REQUEST_IP, request.getRemoteAddr());
        usedKeys.add(REQUEST_IP);
        InvocationContext.getLocalContext().putInMDC();
        try {
            super.handleRequest(request, response);
        } finally {
            CustomHeaders.clearMDC(usedKeys);
            InvocationContext.clearLocalContext();
        }
    }

    protected InputStream decorateInputStream(HttpServletRequest request, InputStream is) throws IOException {
        return USE_GZIP ? new GZIPInputStream(is) : is;
    }

    protected OutputStream decorateOutputStream(HttpServletRequest request, HttpServletResponse response, OutputStream os) throws IOException {
        return USE_GZIP ? new GZIPOutputStream(os) : os;
    }
    
}
