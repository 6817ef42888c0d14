/*
 * Two regex strings: an http or https URL, and one or more 1s followed by exactly ten digits.
 */
package com.wellatra.mjsdk.view.shareview;

public class RegexPatterns {
    public static final String URL_PATTERN = "http[s]?://.+";
    public static final String PHONE_PATTERN = "^[1]+\\d{10}$";
    
}
