// Plain stand-in for the XXE class ParseException: an XPath expression that does not parse.
package com.xmlmind.xml.xpath;

public class ParseException extends Exception
{
    public ParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
