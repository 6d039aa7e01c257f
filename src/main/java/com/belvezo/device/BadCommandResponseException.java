package com.belvezo.device;

/**
 * An exception to indicate that the response from the device to a command did
 * not contain the expected result.
 */
public class BadCommandResponseException extends Exception {
    public BadCommandResponseException() {
    }
    
    /**
     * Carries a description of how the device response differed from the expected result.
     */
    public BadCommandResponseException(String msg) {
        super(msg);
    }
}
