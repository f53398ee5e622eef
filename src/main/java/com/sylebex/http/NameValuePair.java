package com.sylebex.http;

/**
 * One field of a form that DomainCross sends.
 */
public abstract class NameValuePair {
    /**
     * DomainCross reads both fields directly, which protected allows within the package;
     * subclasses set them.
     */
    protected String name;
    protected String value;
}
