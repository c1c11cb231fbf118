package com.renririx.util.api;

/**
 * Thrown when an embedded image cannot be decoded.
 */
public class MultiFormatImageDecoderFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MultiFormatImageDecoderFailedException(Throwable cause)
    {
        super(cause);
    }
}
