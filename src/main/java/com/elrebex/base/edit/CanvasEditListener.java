/*
 * Declares the callbacks an edit canvas uses to report events to its host: layout readiness, photo
 * and text-size changes, selection and double-click of elements, group members or background, and
 * changes in undo/redo availability.
 */
package com.elrebex.base.edit;

import com.elrebex.base.edit.model.CanvasBackground;

import java.util.List;

public interface CanvasEditListener 
{
    void onEditLayoutInitCompleted();
    void onEditPhotoReplaced(CanvasEditPhotoElement photoElement);
    void onEditTextSizeChanged(CanvasEditTextElement textElement, float fontSize);
    /**
     * Box selection reports several elements in one list, unlike the single-element callbacks.
     */
    void onEditElementBoxSelected(List<CanvasEditElement> selectElementList);
    void onEditElementSelected(int elementType, CanvasEditElement selectElement);
    void onEditElementDoubleClicked(int elementType, CanvasEditElement selectElement);
    void onEditBackgroundClicked(CanvasBackground background);
    /**
     * Group callbacks pass both the enclosing group and the member chosen inside it.
     */
    void onEditGroupMemberSelected(CanvasEditElementGroup selectGroup, int elementType, CanvasEditElement selectElement);
    void onEditGroupMemberDoubleClicked(CanvasEditElementGroup selectGroup, int elementType, CanvasEditElement selectElement);
    /**
     * The flag says whether undo is currently possible.
     */
    void onEditUndoEnabled(boolean enable);
    void onEditRedoEnabled(boolean enable);
}
