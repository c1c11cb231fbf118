package com.renririx.font.api;

/**
 * Exception for the use of invalid fonts.
 */
public class InvalidFontException extends RuntimeException
{
}
