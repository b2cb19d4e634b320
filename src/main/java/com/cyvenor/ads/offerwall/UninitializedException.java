/*
 * Checked exception with the four standard Throwable constructors; no code shown here throws it.
 */
package com.cyvenor.ads.offerwall;

public class UninitializedException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public UninitializedException() {
        super();
    }
    
    public UninitializedException(String detailMessage) {
        super(detailMessage);
    }
    
    public UninitializedException(Throwable throwable) {
        super(throwable);
    }
    
    public UninitializedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
