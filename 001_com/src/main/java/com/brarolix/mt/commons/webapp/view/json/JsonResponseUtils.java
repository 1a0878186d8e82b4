package com.brarolix.mt.commons.webapp.view.json;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * Utility class for assisting controllers in creating JSON responses for asynchronous AJAX requests.
 */

public class JsonResponseUtils
{
    /**
     * Prefill the resultMap with default values for hasErrors, globalErrors, and fieldErrors based upon the passed-in Errors object.
     * 
     * @param errors the Errors object.
     * @param messageSource the MessageSource
     * @param resultMap the results map into which the default values are placed.
     * @return true if hasErrors is true, false if hasErrors is false.
     */
    public static boolean populateErrors(final Errors errors, final MessageSource messageSource, final Map<String, Object> resultMap)
    {
        // Always resolves messages in Locale.US, whatever the request locale.
        return populateErrors(errors, messageSource, resultMap, Locale.US);
    }
    
    /**
     * Prefill the resultMap with default values for hasErrors, globalErrors, and fieldErrors based upon the passed in Errors object.
     * 
     * @param errors the Errors object.
     * @param messageSource the MessageSource
     * @param resultMap the results map into which the default values are placed.
     * @param locale the locale used to resolve the error messages.
     * @return true if hasErrors is true, false if hasErrors is false.
     */
    public static boolean populateErrors(final Errors errors, final MessageSource messageSource, final Map<String, Object> resultMap, final Locale locale)
    {
        // On null or error-free input, only hasErrors=false is written. Existing fieldErrors or
        // globalErrors keys in the map are left as they are.
        if (null != errors && errors.hasErrors())
        {
            // setup the basic objects.
            resultMap.put("hasErrors", true);
            
            if (errors.hasFieldErrors())
            {
                // Insertion order keeps fields in the order of their first error. Several errors
                // on one field collect in that field's single list.
                final LinkedHashMap<String, List<String>> fieldErrors = new LinkedHashMap<String, List<String>>();
                List<String> fieldErrorMessages;
                
                for (final FieldError fieldError : errors.getFieldErrors())
                {
                    fieldErrorMessages = fieldErrors.get(fieldError.getField());
                    if (null == fieldErrorMessages)
                    {
                        fieldErrorMessages = new ArrayList<String>();
                        fieldErrors.put(fieldError.getField(), fieldErrorMessages);
                    }
                    
                    // Messages for one field keep the order the Errors object reports them in.
                    fieldErrorMessages.add(resolveMessage(messageSource, fieldError, locale));
                }
                
                resultMap.put("fieldErrors", fieldErrors);
            }
            
            if (errors.hasGlobalErrors())
            {
                final List<String> globalErrors = new ArrayList<String>();
                
                for (final ObjectError objectError : errors.getGlobalErrors())
                {
                    globalErrors.add(resolveMessage(messageSource, objectError, locale));
                }
                
                resultMap.put("globalErrors", globalErrors);
            }
            
            // True only when at least one error exists. This matches the hasErrors value just
            // stored.
            return true;
        }else
        {
            resultMap.put("hasErrors", false);
        }
        
        return false;
    }
    
    /**
     * Falls back in order: MessageSource, then the default message formatted with the error's
     * arguments, then a fixed text. The result is never blank.
     */
    private static String resolveMessage(final MessageSource ms, final ObjectError error, final Locale locale)
    {
        String errorMessage = null;

        if (ms != null) {
        	errorMessage = ms.getMessage(error, locale);
        }

        if (errorMessage == null) {
	        // MessageFormat treats single quotes as quoting, so an apostrophe in a default message
	        // is dropped unless doubled.
	        errorMessage = MessageFormat.format(error.getDefaultMessage(), error.getArguments());
        }
        
    	// Whitespace-only messages count as empty, so the client always gets readable text.
    	if(!StringUtils.hasText(errorMessage)){
    		errorMessage = "No information has been found about the error.";
    	}
        return errorMessage;
    }
    /**
     * Add a global error message to the resultsMap.
     * 
     * @param errorMessage the global error message.
     * @param resultMap the results map into which the global errors are placed.
     */
    @SuppressWarnings("unchecked")
    public static void addGlobalError(final String errorMessage, final Map<String, Object> resultMap)
    {
        // Sets hasErrors true even if populateErrors stored false earlier. Both methods can be
        // mixed on one map, in either order.
        resultMap.put("hasErrors", true);
        
        // Assumes any existing "globalErrors" entry is a List of Strings. Any other type there
        // fails with ClassCastException.
        List<String> globalErrors = (List<String>)resultMap.get("globalErrors");
        
        if (null == globalErrors)
        {
            globalErrors = new ArrayList<String>();
            resultMap.put("globalErrors", globalErrors);
        }
        
        globalErrors.add(errorMessage);
    }
    
    /**
     * Add a field error message to the resultsMap.
     * 
     * @param field the field name.
     * @param errorMessage the field error message.
     * @param resultMap the results map into which the field errors are placed.
     */
    @SuppressWarnings("unchecked")
    public static void addFieldError(final String field, final String errorMessage, final Map<String, Object> resultMap)
    {
        resultMap.put("hasErrors", true);
        
        // Requires a LinkedHashMap under "fieldErrors", which is what populateErrors stores. A
        // different Map type there fails with ClassCastException.
        LinkedHashMap<String, List<String>> fieldErrors = (LinkedHashMap<String, List<String>>)resultMap.get("fieldErrors");
        List<String> fieldErrorMessages = null;
        
        if (null == fieldErrors)
        {
            fieldErrors = new LinkedHashMap<String, List<String>>();
            resultMap.put("fieldErrors", fieldErrors);
            fieldErrorMessages = new ArrayList<String>();
            fieldErrors.put(field, fieldErrorMessages);
        }else
        {
            fieldErrorMessages = fieldErrors.get(field);
            if (null == fieldErrorMessages)
            {
                fieldErrorMessages = new ArrayList<String>();
                fieldErrors.put(field, fieldErrorMessages);
            }
        }
        
        fieldErrorMessages.add(errorMessage);
    }

    /**
     * Write a JSON response out as a stream.
     * 
     * @param objectMap the objectMap to marshall.
     * @param jsonConfig the JSON configuration to use in marshalling
     * @param statusCode the status code to set on the response.  If null, the status is left unchanged.
     * @param response the response application needs output a response into.
     * @throws IOException write exceptions on IO that will get thrown out.
     */
    public static void sendJsonResponse(final Map<String, Object> objectMap, final JsonConfig jsonConfig, final Integer statusCode, final HttpServletResponse response)
        throws IOException
    {
        // Null keeps whatever status the response already has.
        if (null != statusCode)
        {
            response.setStatus(statusCode);
        }
        
        // toJson closes the stream, so nothing more can be written to this response afterwards.
        toJson(objectMap, jsonConfig, response.getOutputStream());
    }
    
    /**
     * Write the JSON object out to the OutputStream using the provided configuration.
     * 
     * @param objectMap the objectMap to marshall.
     * @param jsonConfig the JSON configuration to use in marshalling.
     * @param outputStream the OutputStream to write the response into.
     * @throws IOException any IOException that is thrown.
     */
    public static void toJson(final Map<String, Object> objectMap, final JsonConfig jsonConfig, final OutputStream outputStream)
        throws IOException
    {
        final JSON json;

        
        // Without a config, no value processors registered by initializers apply.
        if (null == jsonConfig)
        {
            json = JSONSerializer.toJSON(objectMap);
        }else
        {
            json = JSONSerializer.toJSON(objectMap, jsonConfig);
        }

		// No charset is given, so the platform default encoding is used. Closing the writer also
		// closes the caller's stream.
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
        bufferedWriter.write(json.toString());
        bufferedWriter.flush();
        bufferedWriter.close();
    }
}
