// Plain stand-in for the XXE class EvalException: an XPath expression that fails when evaluated.
package com.xmlmind.xml.xpath;

public class EvalException extends Exception
{
    public EvalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
