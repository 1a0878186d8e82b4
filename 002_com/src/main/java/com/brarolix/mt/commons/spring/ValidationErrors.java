/*
 * Collects Spring validation errors for one named object and implements Errors, so it can be
 * passed wherever a validator expects one. Object-level errors and field errors are kept in two
 * separate lists in the order they were added. reject appends to the first list and rejectValue to
 * the second, while addAllErrors sorts another Errors' entries into the two lists by type. Every
 * query reads those lists directly, scans them linearly and matches field names exactly, so each
 * result reflects all additions made before the call.
 */
package com.brarolix.mt.commons.spring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * NOT thread-safe!!!!!!!!!!
 *
 */
public class ValidationErrors implements Errors, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stamped as the object name onto every ObjectError and FieldError created by reject and
     * rejectValue; errors copied in by addAllErrors keep their own name.
     */
    private final String objectName;

    private final List<ObjectError> globalErrors = new ArrayList<>();
    private final List<FieldError> fieldErrors = new ArrayList<>();

    //================================================ Ctors =============================================================

    public ValidationErrors(final String objectName) {
        this.objectName = objectName;
        // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only
        // name, so a constructed instance always has a name with text.
        Assert.hasText(objectName);
    }

    //================================================ Implementation of Errors & its inheritors =========================

    @Override
    public void addAllErrors(final Errors errors) {
        // FieldError extends ObjectError, so the instanceof test sends field errors to fieldErrors
        // and everything else to globalErrors; the same instances are added, not copies, and
        // duplicates are kept.
        for (final ObjectError e : errors.getAllErrors()) {
            if (e instanceof FieldError) {
                fieldErrors.add((FieldError) e);
            } else {
                globalErrors.add(e);
            }
        }
    }

    @Override
    public List<ObjectError> getAllErrors() {
        // Global errors always come first, whatever order the errors were added in: reject,
        // rejectValue, reject yields [global1, global2, field1]. The list is new on each call, so
        // callers may change it freely.
        final List<ObjectError> list = new ArrayList<>(globalErrors.size() + fieldErrors.size());
        list.addAll(globalErrors);
        list.addAll(fieldErrors);
        return list;
    }

    @Override
    public int getErrorCount() {
        return globalErrors.size() + fieldErrors.size();
    }

    @Override
    public FieldError getFieldError() {
        return fieldErrors.isEmpty() ? null : fieldErrors.get(0);
    }

    @Override
    public FieldError getFieldError(final String field) {
        for (final FieldError fe : fieldErrors) {
            // Names must match exactly, and only the earliest field error recorded for that field
            // is returned; null means none.
            if (fe.getField().equals(field)) {
                return fe;
            }
        }
        return null;
    }

    @Override
    public int getFieldErrorCount() {
        return fieldErrors.size();
    }

    @Override
    public int getFieldErrorCount(final String field) {
        int cnt = 0;
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public List<FieldError> getFieldErrors() {
        // A read-only view of the live list: later additions show through it, and attempts to
        // modify it throw UnsupportedOperationException.
        return Collections.unmodifiableList(fieldErrors);
    }

    @Override
    public List<FieldError> getFieldErrors(final String field) {
        // Collects matches in insertion order into a new list, which is empty rather than null
        // when the field has no errors.
        final List<FieldError> list = new ArrayList<>();
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                list.add(fe);
            }
        }
        return list;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getFieldType(final String field) {
        throw new NotImplementedException();
    }

    @Override
    public Object getFieldValue(final String field) {
        final List<FieldError> list = getFieldErrors(field);
        // Returns the rejected value of the earliest error for the field; errors created by
        // rejectValue store null there, so only errors copied in through addAllErrors can give a
        // non-null result.
        return list.isEmpty() ? null : list.get(0).getRejectedValue();
    }

    @Override
    public ObjectError getGlobalError() {
        return globalErrors.isEmpty() ? null : globalErrors.get(0);
    }

    @Override
    public int getGlobalErrorCount() {
        return globalErrors.size();
    }

    @Override
    public List<ObjectError> getGlobalErrors() {
        return Collections.unmodifiableList(globalErrors);
    }

    @Override
    public String getNestedPath() {
        throw new NotImplementedException();
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public boolean hasErrors() {
        return !globalErrors.isEmpty() || !fieldErrors.isEmpty();
    }

    @Override
    public boolean hasFieldErrors() {
        return !fieldErrors.isEmpty();
    }

    @Override
    public boolean hasFieldErrors(final String field) {
        for (final FieldError fe : fieldErrors) {
            if (fe.getField().equals(field)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasGlobalErrors() {
        return !globalErrors.isEmpty();
    }

    @Override
    public void popNestedPath() throws IllegalStateException {
        throw new NotImplementedException();
    }

    @Override
    public void pushNestedPath(final String subPath) {
        throw new NotImplementedException();
    }

    @Override
    public void reject(final String errorCode, final Object[] errorArgs, final String defaultMessage) {
        // The single error code is wrapped in a one-element codes array; no message resolution
        // happens here, and the shorter overloads pass null for the arguments and the default
        // message.
        globalErrors.add(new ObjectError(objectName, new String[]{errorCode}, errorArgs, defaultMessage));
    }

    @Override
    public void reject(final String errorCode, final String defaultMessage) {
        reject(errorCode, null, defaultMessage);
    }

    @Override
    public void reject(final String errorCode) {
        reject(errorCode, null);
    }

    @Override
    public void rejectValue(
            final String field, final String errorCode, final Object[] errorArgs, final String defaultMessage
    ) {
        // StringUtils.isEmpty is true only for null or "", which turn the call into a global
        // reject; a whitespace-only name such as " " still creates a field error.
        if (StringUtils.isEmpty(field)) {
            reject(errorCode, errorArgs, defaultMessage);
        } else {
            // Every field error recorded this way has a null rejected value and a false
            // binding-failure flag.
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

    @Override
    public void rejectValue(final String field, final String errorCode, final String defaultMessage) {
        rejectValue(field, errorCode, null, defaultMessage);
    }

    @Override
    public void rejectValue(final String field, final String errorCode) {
        rejectValue(field, errorCode, null);
    }

    @Override
    public void setNestedPath(final String nestedPath) {
        throw new NotImplementedException();
    }

    @Override
    public String toString() {
        // Prints the class name and total count, then one error per line in getAllErrors order;
        // two errors give a header ending in ": 2 errors" followed by two lines.
        final StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append(": ")
                .append(getErrorCount())
                .append(" errors");
        for (final ObjectError e : getAllErrors()) {
            sb.append('\n').append(e);
        }
        return sb.toString();
    }
}
