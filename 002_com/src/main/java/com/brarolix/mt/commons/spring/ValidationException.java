/*
 * Gathers Spring validation errors for one named object inside an unchecked exception, so a caller
 * can fill it through the Errors methods and then throw it. Global and field errors are held in
 * two insertion-ordered lists. reject adds to the first list, and rejectValue adds to the second,
 * or to the first when the field name is empty. addAllErrors splits another Errors by type,
 * queries scan the lists directly, and getMessage renders both of them.
 */
package com.brarolix.mt.commons.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

public class ValidationException extends RuntimeException implements Errors {

    private static final long serialVersionUID = 1L;
    
    /**
     * Written only by the constructor and stamped on every error created by reject and
     * rejectValue.
     */
    private String objectName;

    private List<ObjectError> globalErrors = new ArrayList<ObjectError>();
    private List<FieldError> fieldErrors = new ArrayList<FieldError>();
    
    public ValidationException(final String objectName) {
        this.objectName = objectName;
        // Throws IllegalArgumentException for a null, empty or whitespace-only name, so no
        // instance can be built without one.
        Assert.hasText(objectName);
    }

    @Override
    public String getMessage() {
        // Built on every call from each list's toString output, so it reflects errors added after
        // construction; with no errors and the name order it reads "Validation Errors in order :
        // [] ; []".
        return "Validation Errors in " + objectName + " : " + globalErrors + " ; " + fieldErrors;
    }

    public void addAllErrors(final Errors errors) {
        for (final ObjectError e : errors.getAllErrors()) {
            // Field errors go to fieldErrors because FieldError extends ObjectError; all other
            // entries, duplicates included, go to globalErrors as the same instances.
            if (e instanceof FieldError) {
                fieldErrors.add((FieldError) e);
            } else {
                globalErrors.add(e);
            }
        }
    }

    public List<ObjectError> getAllErrors() {
        // Returns a fresh list with all global errors before all field errors, regardless of the
        // order they were added in.
        final List<ObjectError> list = new ArrayList<ObjectError>(globalErrors.size() + fieldErrors.size());
        list.addAll(globalErrors);
        list.addAll(fieldErrors);
        return list;
    }

    public int getErrorCount() {
        return globalErrors.size() + fieldErrors.size();
    }

    public FieldError getFieldError() {
        return fieldErrors.isEmpty() ? null : fieldErrors.get(0);
    }

    public FieldError getFieldError(String field) {
        // Exact name match; the earliest matching error wins and null means none.
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                return fe;
            }
        }
        return null;
    }

    public int getFieldErrorCount() {
        return fieldErrors.size();
    }

    public int getFieldErrorCount(String field) {
        int cnt = 0;
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                cnt++;
            }
        }
        return cnt;
    }

    public List<FieldError> getFieldErrors() {
        // Read-only live view; writes through it throw UnsupportedOperationException.
        return Collections.unmodifiableList(fieldErrors);
    }

    public List<FieldError> getFieldErrors(String field) {
        final List<FieldError> list = new ArrayList<FieldError>();
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                list.add(fe);
            }
        }
        return list;
    }

    public Class getFieldType(String field) {
        throw new NotImplementedException();
    }

    public Object getFieldValue(String field) {
        final List<FieldError> list = getFieldErrors(field);
        // Errors recorded by rejectValue carry a null rejected value, so a non-null result can
        // only come from errors added via addAllErrors.
        return list.isEmpty() ? null : list.get(0).getRejectedValue();
    }

    public ObjectError getGlobalError() {
        return globalErrors.isEmpty() ? null : globalErrors.get(0);
    }

    public int getGlobalErrorCount() {
        return globalErrors.size();
    }

    public List getGlobalErrors() {
        return Collections.unmodifiableList(globalErrors);
    }

    public String getNestedPath() {
        throw new NotImplementedException();
    }

    public String getObjectName() {
        return objectName;
    }

    public boolean hasErrors() {
        return !globalErrors.isEmpty() || !fieldErrors.isEmpty();
    }

    public boolean hasFieldErrors() {
        return !fieldErrors.isEmpty();
    }

    public boolean hasFieldErrors(String field) {
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGlobalErrors() {
        return !globalErrors.isEmpty();
    }

    public void popNestedPath() throws IllegalStateException {
        throw new NotImplementedException();
    }

    public void pushNestedPath(String subPath) {
        throw new NotImplementedException();
    }

    public void reject(final String errorCode, final Object[] errorArgs, final String defaultMessage) {
        // The code becomes a one-element codes array; the two shorter overloads below pass null
        // for the arguments and the default message.
        globalErrors.add(new ObjectError(objectName, new String[]{errorCode}, errorArgs, defaultMessage));
    }

    public void reject(final String errorCode, final String defaultMessage) {
        reject(errorCode, null, defaultMessage);
    }

    public void reject(final String errorCode) {
        reject(errorCode, null);
    }

    public void rejectValue(final String field, final String errorCode, final Object[] errorArgs, final String defaultMessage) {
        // Null or "" field names fall back to a global reject; a whitespace-only name still yields
        // a field error.
        if (StringUtils.isEmpty(field)) {
            reject(errorCode, errorArgs, defaultMessage);
        } else {
            fieldErrors.add(
                    new FieldError(
                            objectName, field, null, false,
                            new String[]{errorCode},
                            errorArgs,
                            defaultMessage
                    )
            );
        }
    }

    public void rejectValue(final String field, final String errorCode, final String defaultMessage) {
        rejectValue(field, errorCode, null, defaultMessage);
    }

    public void rejectValue(final String field, final String errorCode) {
        rejectValue(field, errorCode, null);
    }

    public void setNestedPath(String nestedPath) {
        throw new NotImplementedException();
    }
}
