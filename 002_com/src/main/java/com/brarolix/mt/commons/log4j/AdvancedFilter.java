/*
 * log4j filter that matches an event against up to three optional criteria: a logger-name prefix,
 * an exact throwable class name and a substring of the throwable's message. A criterion left null
 * or blank matches any event. The criteria are combined with AND, so a matching event must satisfy
 * every one that is set. decide turns a match into DENY, or into ACCEPT when denyOnMatch is false,
 * and returns NEUTRAL otherwise so later filters in the chain decide.
 */
package com.brarolix.mt.commons.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class AdvancedFilter extends Filter {

    private String loggerName;
    private String throwableClass;
    private String throwableMessageSubstr;
    /**
     * Defaults to true, so a configured filter suppresses matching events unless told otherwise.
     */
    private boolean denyOnMatch = true;

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getThrowableClass() {
        return throwableClass;
    }

    public void setThrowableClass(String throwableClass) {
        this.throwableClass = throwableClass;
    }

    public String getThrowableMessageSubstr() {
        return throwableMessageSubstr;
    }

    public void setThrowableMessageSubstr(String throwableMessageSubstr) {
        this.throwableMessageSubstr = throwableMessageSubstr;
    }

    public boolean isDenyOnMatch() {
        return denyOnMatch;
    }

    public void setDenyOnMatch(boolean denyOnMatch) {
        this.denyOnMatch = denyOnMatch;
    }

    @Override
    public int decide(LoggingEvent event) {
        if (isMatch(event)) {
            return denyOnMatch ? DENY : ACCEPT;
        } else {
            return NEUTRAL;
        }
    }

    protected boolean isMatch(LoggingEvent event) {
        // Set when the event carries a throwable. Without one, any non-blank throwable criterion
        // fails the match.
        boolean hasThrowable = event.getThrowableInformation() != null && event.getThrowableInformation().getThrowable() != null;
        // The logger test is a plain prefix check, so "com.a" matches "com.a.b" and also "com.ab".
        // The class test compares exact names, so subclasses do not match. The message test is
        // case-sensitive and fails when the message is null.
        return
            (isBlank(loggerName) || event.getLoggerName().startsWith(loggerName)) &&
            (isBlank(throwableClass) || (hasThrowable && event.getThrowableInformation().getThrowable().getClass().getName().equals(throwableClass))) &&
            (isBlank(throwableMessageSubstr) || (hasThrowable && contains(event.getThrowableInformation().getThrowable().getMessage(), throwableMessageSubstr)));
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private boolean contains(String text, String substring) {
        return text != null && substring != null && text.contains(substring);
    }
}
