/*
 * Tests the path of validation errors from a service to a caller, using Spring's Errors API.
 * validate() fills a ValidationException with two global and three field rejections and throws it.
 * The tests copy those errors through ErrorsUtils.addAllErrors, once onto a bean-backed
 * BeanPropertyBindingResult and once between two ValidationErrors. They check code and field
 * renaming, conversion of fields to global errors, ordering, and the null and empty cases of
 * ErrorsUtils.hasErrors.
 */
package com.brarolix.mt.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;

/**
 * A service fills and throws a ValidationException; the caller copies its errors onto a form
 * or into ValidationErrors with ErrorsUtils.
 */
public class ValidationErrorsTest {

    /**
     * Only email and name have getters, so those are the only property names the bean-backed form
     * accepts as fields when errors are remapped onto it.
     */
    public static class Form {
        public String getEmail() { return null; }
        public String getName() { return null; }
    }

    private static void validate(String email) {
        ValidationException ex = new ValidationException("account");
        ex.reject("dup.account", "Duplicate");
        ex.rejectValue("emailAddr", "bad.email", new Object[] { email }, "Bad email");
        ex.rejectValue("internalId", "bad.id", "Bad id");
        ex.rejectValue("name", "required");
        // A rejection on the empty field name is counted as a global error: the test expects 5
        // errors in all, 2 of them global.
        ex.rejectValue("", "empty.field");
        if (ex.hasErrors()) throw ex;
    }

    @Test
    public void serviceErrorsAreCopiedOntoAFormWithRemapping() {
        ValidationException ex = null;
        try {
            validate("x@");
            fail();
        } catch (ValidationException e) {
            ex = e;
        }
        assertEquals(5, ex.getErrorCount());
        assertEquals(2, ex.getGlobalErrorCount());
        // With no field given, getFieldError() returns the first field rejection in insertion
        // order, which is emailAddr's bad.email.
        assertEquals("bad.email", ex.getFieldError().getCode());
        assertEquals("required", ex.getFieldError("name").getCode());

        Map<String, String> codes = new HashMap<String, String>();
        codes.put("bad.email", "form.email.invalid");
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("emailAddr", "email");
        // internalId is mapped to a name the form bean has no property for, so it cannot become a
        // field error on the form.
        fields.put("internalId", "noSuchProperty");

        BeanPropertyBindingResult form = new BeanPropertyBindingResult(new Form(), "form");
        // The two maps rename error codes and field names. Unmapped codes and fields (required,
        // name) are kept as they are.
        ErrorsUtils.addAllErrors(form, ex, codes, fields, false);

        FieldError email = form.getFieldError("email");
        assertEquals("form.email.invalid", email.getCode());
        // The rejection's arguments and default message are carried over unchanged along with the
        // renamed code.
        assertEquals("x@", email.getArguments()[0]);
        assertEquals("Bad email", email.getDefaultMessage());
        assertEquals("required", form.getFieldError("name").getCode());
        // the unknown property falls back to a global error
        assertEquals(3, form.getGlobalErrorCount());
        assertEquals("bad.id", form.getGlobalErrors().get(2).getCode());
        assertEquals(2, form.getFieldErrorCount());
    }

    @Test
    public void unmatchedFieldsTurnGlobal() {
        ValidationErrors source = new ValidationErrors("source");
        source.rejectValue("emailAddr", "bad.email");
        source.rejectValue("name", "required");
        source.reject("dup");

        ValidationErrors target = new ValidationErrors("target");
        // Passing true turns every field missing from the map into a global error, so name becomes
        // global and only emailAddr (renamed to email) stays a field.
        ErrorsUtils.addAllErrors(target, source, null,
                Collections.singletonMap("emailAddr", "email"), true);
        assertEquals(1, target.getFieldErrorCount());
        assertEquals("bad.email", target.getFieldError("email").getCode());
        // Copied errors take the target's object name, not the source's.
        assertEquals("target", target.getFieldError("email").getObjectName());
        assertEquals(2, target.getGlobalErrorCount());
        // globals come first in source order, then fields
        assertEquals("dup", target.getGlobalErrors().get(0).getCode());
        // Index 1 of all errors is the converted name rejection, ahead of the email field error.
        assertEquals("required", target.getAllErrors().get(1).getCode());

        Errors copy = new ValidationErrors("copy");
        // Spring's Errors.addAllErrors keeps each error's kind: 3 errors, with email still a field
        // and name still global.
        copy.addAllErrors(target);
        assertEquals(3, copy.getErrorCount());
        assertTrue(copy.hasFieldErrors("email"));
        assertNull(copy.getFieldError("name"));
        assertTrue(copy.toString(), copy.toString().startsWith(ValidationErrors.class.getName() + ": 3 errors\n"));

        // A null Errors counts as having no errors rather than failing.
        assertFalse(ErrorsUtils.hasErrors(null));
        assertFalse(ErrorsUtils.hasErrors(new ValidationErrors("empty")));
        assertTrue(ErrorsUtils.hasErrors(copy));
    }
}
