package com.teltevik;

/**
 * Plain holder for a decoding failure; fields are public and mutable.
 */
public class TeltevikDecoderError
{
    /**
     * The error message
     */
    public String message;
    /**
     * The exception that happened (may be null)
     */
    public Exception exception;

    /**
     * Construct a new instance of TeltevikDecoderError with the specified values
     *
     * @param message
     *            the error message
     * @param e
     *            The exception that happened (may be null)
     */
    public TeltevikDecoderError(String message, Exception e)
    {
        this.message = message;
        this.exception = e;
    }
}
