package com.fenlavan.tininet.http;

/**
 * one field of a posted form, URL-decoded, as handed to a PostScript.
 */
public class PostElement
{
    /** the field's name */
    public String field;

    /** the field's value */
    public String value;
}
