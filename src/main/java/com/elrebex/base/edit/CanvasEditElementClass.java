/*
 * Maps an element type string to the class that handles that kind of canvas element.
 */
package com.elrebex.base.edit;

public class CanvasEditElementClass
{
    /**
     * Matching is exact and case-sensitive. A null type throws NullPointerException from equals,
     * and any unlisted string, such as "image", returns null rather than a default class.
     */
    public static Class<? extends CanvasEditElement> forType(String type)
    {
        if(type.equals("photo"))
        {
            return CanvasEditPhotoElement.class;
        }
        if(type.equals("svg"))
        {
            return CanvasEditSvgElement.class;
        }
        if(type.equals("text"))
        {
            return CanvasEditTextElement.class;
        }
        if(type.equals("mark"))
        {
            return CanvasEditMarkElement.class;
        }
        if(type.equals("group"))
        {
            return CanvasEditElementGroup.class;
        }
        return null;
    }
}
