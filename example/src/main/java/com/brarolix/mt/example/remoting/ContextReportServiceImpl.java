/*
 * Server side of the example: returns a plain HashMap copy of the InvocationContext of the thread
 * serving the call.
 */
package com.brarolix.mt.example.remoting;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ContextReportServiceImpl implements ContextReportService {

    public Map<String, Serializable> currentContext() {
        return new HashMap<String, Serializable>(InvocationContext.getLocalContext());
    }

}
