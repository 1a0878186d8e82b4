package com.brarolix.mt.commons.webapp.view.json;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.springframework.web.servlet.View;

/**
 * View implementation for Spring which renders the map stored in the model as a JSON object.
 */
public class JsonResponseView implements View
{
    public static final String VIEW_NAME = "jsonResponseView";
    public static final String MODEL_KEY = "jsonObject";
    
    /**
     * One config per view instance, shared by every render that supplies none in the model.
     * Initializers change it only at construction.
     */
    private final JsonConfig defaultJsonConfig = new JsonConfig();
    
    /**
     * Instantiates a new json response view.
     */
    public JsonResponseView()
    {
    }

    /**
     * Initializers run in list order. A null list behaves like the no-argument constructor.
     */
    public JsonResponseView(List<JsonResponseViewInitializer> initializers)
    {
    	this();
    	if(null != initializers) {
    		for(JsonResponseViewInitializer initializer : initializers) {
    			initializer.initializeJsonConfig(defaultJsonConfig);
    		}
    	}
    }
    private static final String JSON_CONTENT_TYPE = "application/json";
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.View#getContentType()
     */
    @Override
    public String getContentType()
    {
        return JSON_CONTENT_TYPE;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.View#render(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings("unchecked")
	@Override
    public void render(@SuppressWarnings("rawtypes") final Map model, final HttpServletRequest request, final HttpServletResponse response)
        throws Exception
    {
    	// Set before the output stream is obtained, so the header is in place before the body
    	// commits the response.
    	response.setContentType(JSON_CONTENT_TYPE);

    	final JsonConfig jsonConfig = getJsonConfig(model, request, response);
    	
        // The model entry must be a Map, since a non-object result fails the JSONObject cast. A
        // missing entry renders {}.
        final Map<?, ?> objectMap = (Map<?, ?>)model.get(MODEL_KEY);
        final JSONObject jsonObject;
        
        if (objectMap != null)
        {
            jsonObject = (JSONObject)JSONSerializer.toJSON(objectMap, jsonConfig);
        }else
        {
            jsonObject = new JSONObject();
        }
        
        // Encodes with the response's character encoding, unlike JsonResponseUtils.toJson.
        final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), response.getCharacterEncoding()));
        
        bw.write(jsonObject.toString());
        bw.flush();
        bw.close();
    }

    /**
     * By default, grab the json configuration out of the model.  If it is not configured, use the instance-based
     * configuration instead.
     * @param model the model passed into the render method.
     * @param request the http request.
     * @param response the http response.
     * @return the JsonConfig to use.
     */
    protected JsonConfig getJsonConfig(final Map<?, ?> model, HttpServletRequest request, final HttpServletResponse response) 
    {
        // A "jsonConfig" model entry replaces the default entirely for this render. Initializers
        // are not applied to it.
        final JsonConfig jsonConfig = (JsonConfig)model.get("jsonConfig");
        
        return null == jsonConfig ? defaultJsonConfig : jsonConfig;
    }
}
