// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Traversal), written from the project's callers.
package com.xmlmind.xml.doc;

/**
 * Depth-first traversal of the elements of a tree.
 */
public class Traversal
{
    /**
     * Receives each element; a non-null result stops the traversal.
     */
    public static class HandlerBase
    {
        public Object enterElement(Element element)
        {
            return null;
        }
    }

    /**
     * @return the first non-null result of the handler, or null
     */
    public static Object traverse(Element element, HandlerBase handler)
    {
        Object result = handler.enterElement(element);
        if (result != null)
        {
            return result;
        }
        for (Node child : element.children)
        {
            if (child instanceof Element)
            {
                result = traverse((Element) child, handler);
                if (result != null)
                {
                    return result;
                }
            }
        }
        return null;
    }
}
