package com.brarolix.mt.commons.spring;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.NotReadablePropertyException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

public class ErrorsUtils {

	public static boolean hasErrors( Errors errors ) {
		return null != errors && errors.hasErrors(); 
	}
	
	/**
	 * Copy over errors from source to target, allowing error code and field remapping.
	 * 
	 * @param codeLookup look-up table of error codes, if null or if
	 *                   any of the ObjectErrors' codes is missing in it, code is copied over as is   
	 * @param fieldLookup look-up table of fields populated in sourceErrors, if null or if
	 *                   a field is missing in it, the field is copied over as is unless convertUnmatchedFieldsToGlobal is true   
	 * @param convertUnmatchedFieldsToGlobal whether a field error whose field is missing in fieldLookup 
	 *                   is to be converted to a global error.   
	 */
	public static void addAllErrors( Errors targetErrors, Errors sourceErrors, Map<String, String> codeLookup, Map<String, String> fieldLookup, boolean convertUnmatchedFieldsToGlobal  )
	{
        if ( null == fieldLookup ) fieldLookup = Collections.emptyMap();
        if ( null == codeLookup ) codeLookup = Collections.emptyMap();

        for (ObjectError objectError : sourceErrors.getAllErrors()) {
        	final String errorCode;
        	final String field;
        	
        	// 1/.
        	
            String c = codeLookup.get( objectError.getCode() );
            errorCode = null != c ? c : objectError.getCode();

            // 2/.
            
            if ( objectError instanceof FieldError ) {
                final FieldError fieldError = ((FieldError)objectError); 

            	String f = fieldLookup.get( fieldError.getField() );
            	field = null != f ? f : convertUnmatchedFieldsToGlobal ? null : fieldError.getField();
            } else {
            	field = null;
            }
            
            // 3/.
            
            if ( null == field ) {
            	
                targetErrors.reject( errorCode, objectError.getArguments(), objectError.getDefaultMessage() );
                
            } else {
            	
            	try {
            		targetErrors.rejectValue( field, errorCode, objectError.getArguments(), objectError.getDefaultMessage() );
            	} catch ( NotReadablePropertyException ex ) {
            		// field unknown to the target: fall back to a global error
            		targetErrors.reject( errorCode, objectError.getArguments(), objectError.getDefaultMessage() );
            	}
            }
        }
    }
}
