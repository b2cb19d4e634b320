package com.cyvenor.common;

/**
 * A request to the back end that could not be made or answered.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
