/*
 * Unchecked exception whose only constructor passes its message string straight to
 * RuntimeException.
 */
package com.teltevik.nineoldandroids.util;

public class NoSuchPropertyException extends RuntimeException {
    public NoSuchPropertyException(String s) {
        super(s);
    }
}
