/*
 * Concrete name/value pair that fills the fields inherited from NameValuePair.
 */
package com.sylebex.http;

public class BasicNameValuePair extends NameValuePair{

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
