package com.brarolix.mt.example.remoting;

import java.io.Serializable;
import java.util.Map;

/**
 * The example's remote service: reports the InvocationContext it sees on the server side.
 */
public interface ContextReportService {

    Map<String, Serializable> currentContext();

}
