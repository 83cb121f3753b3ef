/*
 * Records one property change on a single canvas element as an old and a new value of one generic
 * type, so the change can be undone and applied again. undo and redo each pick one of the two
 * values. They send it to the opacity setter, or, going by the element's reported type, to a
 * photo, text, SVG or mark handler that switches on the stored modify type. Nearly every case
 * first compares the value with the element's current content data and skips the setter when they
 * are equal. Most setters get false as their last argument.
 */
package com.elrebex.base.edit.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.elrebex.base.edit.CanvasEditElement;
import com.elrebex.base.edit.CanvasEditMarkElement;
import com.elrebex.base.edit.CanvasEditPhotoElement;
import com.elrebex.base.edit.CanvasEditSvgElement;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasBackground;
import com.elrebex.base.edit.model.CanvasColour;
import com.elrebex.base.edit.model.CanvasDrawPath;
import com.elrebex.base.edit.model.CanvasFrame;
import com.elrebex.base.edit.model.CanvasMarkContent;
import com.elrebex.base.edit.model.CanvasPhotoContent;
import com.elrebex.base.edit.model.CanvasProjection;
import com.elrebex.base.edit.model.CanvasReflection;
import com.elrebex.base.edit.model.CanvasRoundCorner;
import com.elrebex.base.edit.model.CanvasShadow;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.model.CanvasTexture;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.util.ConvertUtil;

public class CanvasEditModifyRecord<T> extends CanvasEditRecord {
    //PhotoType

    public static final int TYPE_PHOTO_IMAGEURI = 0x1000;
    /**
     * Photo codes run from 0x1000 to 0x100E and only take effect on a photo element, because the
     * handler is chosen from the element type before the switch on this code. A code from another
     * group, such as a text code on a photo element, falls to the default branch and changes
     * nothing.
     */
    public static final int TYPE_PHOTO_MASKURI = 0X1001;
    public static final int TYPE_PHOTO_FILTER = 0x1002;
    public static final int TYPE_PHOTO_IMAGETRANSFORM = 0x1003;
    public static final int TYPE_PHOTO_COLOUR = 0X1004;
    public static final int TYPE_PHOTO_STROKE = 0X1005;
    public static final int TYPE_PHOTO_SHADOW = 0X1006;
    public static final int TYPE_PHOTO_TEXTURE = 0X1007;
    public static final int TYPE_PHOTO_FRAME = 0X1008;
    public static final int TYPE_PHOTO_ROUNDCORNER = 0x1009;
    public static final int TYPE_PHOTO_REFLECTION = 0X100A;
    public static final int TYPE_PHOTO_PROJECTION = 0X100B;
    public static final int TYPE_PHOTO_BRIGHTNESS = 0X100C;
    public static final int TYPE_PHOTO_CONTRAST = 0X100D;
    public static final int TYPE_PHOTO_SATURATION = 0X100E;

    //SvgType
    public static final int TYPE_SVG_CONTENTS = 0x3000;
    /**
     * SVG codes sit in the 0x3000 range and are handled only by modifySvgElement.
     */
    public static final int TYPE_SVG_STROKE = 0X3001;
    public static final int TYPE_SVG_ROUNDCORNER = 0X3002;

    //TextType
    public static final int TYPE_TEXT_CONTENT = 0X2000;
    /**
     * Text codes run from 0x2000 to 0x2011 and are only read by modifyTextElement.
     */
    public static final int TYPE_TEXT_SIZE = 0X2001;
    public static final int TYPE_TEXT_TYPEFACE = 0X2002;
    public static final int TYPE_TEXT_MINTYPEFACE = 0X2003;
    public static final int TYPE_TEXT_ALIGNMENT = 0X2004;
    public static final int TYPE_TEXT_ORIENTATION = 0X2005;
    public static final int TYPE_TEXT_BOLD = 0X2006;
    public static final int TYPE_TEXT_ITALIC = 0X2007;
    public static final int TYPE_TEXT_UNDERLINE = 0X2008;
    public static final int TYPE_TEXT_LETTERSPACING = 0X2009;
    public static final int TYPE_TEXT_LINESPACING = 0X200A;
    public static final int TYPE_TEXT_COLOUR = 0X200B;
    public static final int TYPE_TEXT_STROKE = 0X200C;
    public static final int TYPE_TEXT_SHADOW = 0X200D;
    public static final int TYPE_TEXT_TEXTURE = 0X200E;
    public static final int TYPE_TEXT_BACKGROUND = 0X200F;
    public static final int TYPE_TEXT_DRAWPATH = 0X2010;
    public static final int TYPE_TEXT_REFLECTION = 0X2011;

    //MarkType
    public static final int TYPE_MARK_IMAGEURI = 0X4000;
    /**
     * Mark codes expect String values, both the image URI and the style.
     */
    public static final int TYPE_MARK_STYLE = 0X4001;

    //Public
    public static final int TYPE_OPACITY = 0X8888;

    /**
     * Chosen once at construction. TYPE_OPACITY is tested before the element type, so it works for
     * every element kind; any other code is looked up inside that kind's switch.
     */
    private int mModifyType;

    /**
     * Restored by undo. Its runtime type must match the cast that the chosen case makes, for
     * example String for TYPE_TEXT_CONTENT, Pair<String, String> for TYPE_TEXT_TYPEFACE, Float for
     * TYPE_OPACITY and Integer for TYPE_PHOTO_FILTER. A mismatch throws ClassCastException only
     * when undo runs, not here.
     */
    private T mOldValue;
    /**
     * Applied by redo, with the same type rule as mOldValue.
     */
    private T mNewValue;

    /**
     * Nothing is checked here. A null old or new value turns the matching undo or redo into a
     * no-op, so a record built with a null old value can only be redone.
     */
    public CanvasEditModifyRecord(Context context, CanvasEditElement canvasEditElement, int modifyType, T oldValue, T newValue) {
        super(context, canvasEditElement);

        mModifyType = modifyType;
        //旧值
        mOldValue = oldValue;
        //新值
        mNewValue = newValue;
    }

    @Override
    public void undo() {
        // Returning early on a null value also lets each handler call equals on the value without
        // a null check.
        if (null == mRecordElement || null == mOldValue) {
            return;
        }

        if (TYPE_OPACITY == mModifyType) {
            // Casting T to float unboxes through Float, so an opacity stored as an Integer or
            // Double throws here.
            modifyOpacity((float)mOldValue);
        } else {
            //元素类型：1 图片，2 SVG，3 文本，4 标记
            final int type = mRecordElement.getElementType();
            // An element type other than these four leaves the element unchanged.
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == type) {
                modifyPhotoElement(mOldValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_TEXT == type) {
                modifyTextElement(mOldValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_SVG == type) {
                modifySvgElement(mOldValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_MARK == type) {
                modifyMarkElement(mOldValue);
            }
        }
    }

    @Override
    public void redo() {
        // Same guard as undo, applied to the new value.
        if (null == mRecordElement || null == mNewValue) {
            return;
        }

        if (TYPE_OPACITY == mModifyType) {
            modifyOpacity((float)mNewValue);
        } else {
            //元素类型：1 图片，2 SVG，3 文本，4 标记
            final int type = mRecordElement.getElementType();
            if (CanvasEditElement.TYPE_ELEMENT_PHOTO == type) {
                modifyPhotoElement(mNewValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_TEXT == type) {
                modifyTextElement(mNewValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_SVG == type) {
                modifySvgElement(mNewValue);
            } else if (CanvasEditElement.TYPE_ELEMENT_MARK == type) {
                modifyMarkElement(mNewValue);
            }
        }
    }

    /**
     * -1 stands for an absent opacity and is never applied. The setter is skipped when the target
     * equals the current opacity; for example, undoing 0.5 to 1.0 when the element already shows
     * 0.5 calls nothing.
     */
    private void modifyOpacity(float opacity) {
        float oldOpacity = mRecordElement.getOpacity();
        if (opacity == -1 || opacity == oldOpacity) {
            return;
        }

        mRecordElement.setOpacity(opacity);
    }

    /**
     * The casts assume the element really is a mark element with CanvasMarkContent; undo and redo
     * only route here when the element type says so.
     */
    private void modifyMarkElement(T value) {
        final CanvasEditMarkElement markElement = (CanvasEditMarkElement) mRecordElement;
        final CanvasMarkContent contentData = (CanvasMarkContent) markElement.getContentData();
        switch (mModifyType) {
            case TYPE_MARK_IMAGEURI:
                // A null current field compares as unequal, so the setter still runs.
                if (value.equals(contentData.imageURI)) {
                    break;
                }
                markElement.setMarkURI((String) value, false);
                break;
            case TYPE_MARK_STYLE:
                if (value.equals(contentData.style)) {
                    break;
                }
                markElement.setMarkStyle((String) value, false);
                break;
            default:
                break;
        }
    }

    /**
     * Each case compares the value with the matching field of CanvasTextContent and calls the
     * setter only when they differ. Simple fields are cast straight from value; compound styles
     * are unpacked into their fields first.
     */
    private void modifyTextElement(T value) {
        final CanvasEditTextElement textElement = (CanvasEditTextElement) mRecordElement;
        final CanvasTextContent contentData = (CanvasTextContent) textElement.getContentData();
        switch (mModifyType) {
            case TYPE_TEXT_CONTENT:
                if (value.equals(contentData.text)) {
                    break;
                }
                textElement.setTextContent((String) value, true, false);
                break;
            case TYPE_TEXT_SIZE:
                // The Float value is compared with textSize and then unboxed by the cast, so a
                // value of another numeric box type throws.
                if (value.equals(contentData.textSize)) {
                    break;
                }
                textElement.setTextSize((float)value, true, false);
                break;
            case TYPE_TEXT_TYPEFACE:
            {
                // The unchecked cast assumes first holds the typeface and second the font name,
                // the same order as the Pair built for comparison and the arguments passed to
                // setTextTypeface. Pair.equals compares each member null-safely.
                final Pair<String, String> fontInfo = (Pair<String, String>) value;
                if (fontInfo.equals(new Pair<>(contentData.textTypeface, contentData.textFontName))) {
                    break;
                }
                textElement.setTextTypeface(fontInfo.first, fontInfo.second, true, false);
                break;
            }
            case TYPE_TEXT_MINTYPEFACE:
                if (value.equals(contentData.textMinTypeface)) {
                    break;
                }
                textElement.setTextMinTypeface((String) value, true, false);
                break;
            case TYPE_TEXT_ALIGNMENT:
                if (value.equals(contentData.textAlignment)) {
                    break;
                }
                textElement.setTextAlignment((String) value, false);
                break;
            case TYPE_TEXT_ORIENTATION:
                if (value.equals(contentData.textOrientation)) {
                    break;
                }
                textElement.setTextOrientation((String) value, false);
                break;
            case TYPE_TEXT_BOLD:
                if (value.equals(contentData.textBold)) {
                    break;
                }
                // Bold, italic and underline values must be Boolean for the unboxing cast.
                textElement.setTextBold((boolean)value, false);
                break;
            case TYPE_TEXT_ITALIC:
                if (value.equals(contentData.textItalic)) {
                    break;
                }
                textElement.setTextItalic((boolean)value, false);
                break;
            case TYPE_TEXT_UNDERLINE:
                if (value.equals(contentData.textUnderline)) {
                    break;
                }
                textElement.setTextUnderline((boolean)value, false);
                break;
            case TYPE_TEXT_LETTERSPACING:
                if (value.equals(contentData.textLetterSpacing)) {
                    break;
                }
                // Letter and line spacing take Float values, unboxed like the size.
                textElement.setTextLetterSpacing((float)value, true, false);
                break;
            case TYPE_TEXT_LINESPACING:
                if (value.equals(contentData.textLineSpacing)) {
                    break;
                }
                textElement.setTextLineSpacing((float)value, true, false);
                break;
            case TYPE_TEXT_COLOUR:
            {
                final CanvasColour colour = (CanvasColour) value;
                // Whether the setter is skipped depends on CanvasColour's equality. Only the type,
                // colors, positions and direction reach the setter, not the object itself.
                if (colour.equals(contentData.textColour)) {
                    break;
                }
                textElement.setTextColour(colour.type, colour.colors, colour.positions, colour.direction, false);

                break;
            }
            case TYPE_TEXT_STROKE:
            {
                final CanvasStroke stroke = (CanvasStroke) value;
                if (stroke.equals(contentData.textStroke)) {
                    break;
                }
                // Only the type, width and colour of the stroke are handed over.
                textElement.setTextStroke(stroke.type, stroke.width, stroke.color, false);

                break;
            }
            case TYPE_TEXT_SHADOW:
            {
                final CanvasShadow shadow = (CanvasShadow)value;
                if (shadow.equals(contentData.textShadow)) {
                    break;
                }
                // The shadow is passed as dx, dy, blur and colour, in that order.
                textElement.setTextShadow(shadow.dx, shadow.dy, shadow.blur, shadow.color, false);

                break;
            }
            case TYPE_TEXT_TEXTURE:
            {
                final CanvasTexture texture = (CanvasTexture)value;
                if (texture.equals(contentData.textTexture)) {
                    break;
                }
                // The texture is applied from its mode and uri only.
                textElement.setTextTexture(texture.mode, texture.uri, false);

                break;
            }
            case TYPE_TEXT_BACKGROUND:
            {
                final CanvasBackground background = (CanvasBackground)value;
                if (background.equals(contentData.textBackground)) {
                    break;
                }
                // Unlike the other compound cases, the whole background object is passed on.
                textElement.setTextBackground(background, false);

                break;
            }
            case TYPE_TEXT_DRAWPATH:
            {
                final CanvasDrawPath drawPath = (CanvasDrawPath)value;
                if (drawPath.equals(contentData.textDrawPath)) {
                    break;
                }
                // The draw path is set from its type and central angle only, and this setter takes
                // no trailing flag.
                textElement.setTextDrawPath(drawPath.type, drawPath.centralAngle);

                break;
            }
            case TYPE_TEXT_REFLECTION:
            {
                final CanvasReflection reflection = (CanvasReflection)value;
                if (reflection.equals(contentData.textReflection)) {
                    break;
                }
                // The reflection is applied from its gap, opacity and fade values.
                textElement.setTextReflection(reflection.gap, reflection.opacity, reflection.fade, false);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Photo counterpart of modifyTextElement: each case checks equality against CanvasPhotoContent
     * and then applies the value through the photo element's setters.
     */
    private void modifyPhotoElement(T value) {
        final CanvasEditPhotoElement photoElement = (CanvasEditPhotoElement) mRecordElement;
        final CanvasPhotoContent contentData = (CanvasPhotoContent) photoElement.getContentData();
        switch (mModifyType) {
            case TYPE_PHOTO_IMAGEURI:
                if (value.equals(contentData.imageURI)) {
                    break;
                }
                photoElement.setPhotoURI((String) value, false);
                break;
            case TYPE_PHOTO_MASKURI:
                if (value.equals(contentData.imageMaskURI)) {
                    break;
                }
                photoElement.setPhotoMaskURI((String) value, false);
                break;
            case TYPE_PHOTO_FILTER:
                if (value.equals(contentData.imageFilter)) {
                    break;
                }
                // The filter is an int code, so the value must be an Integer.
                photoElement.setPhotoFilter((int)value, false);
                break;
            case TYPE_PHOTO_IMAGETRANSFORM:
            {
                // Here the raw value is compared before it is cast. Only left, top, rotate and
                // scaleX reach the setter, and there is no trailing flag.
                if (value.equals(contentData.imageTransform)) {
                    break;
                }
                CanvasTransform transform = (CanvasTransform) value;
                photoElement.setPhotoImageTransform(transform.left, transform.top, transform.rotate, transform.scaleX);
                break;
            }
            case TYPE_PHOTO_COLOUR:
            {
                final CanvasColour colour = (CanvasColour) value;
                if (colour.equals(contentData.imageColour)) {
                    break;
                }
                // Colour is unpacked into type, colors, positions and direction, the same as for
                // text.
                photoElement.setPhotoColour(colour.type, colour.colors, colour.positions, colour.direction, false);

                break;
            }
            case TYPE_PHOTO_STROKE:
            {
                final CanvasStroke stroke = (CanvasStroke) value;
                if (stroke.equals(contentData.imageStroke)) {
                    break;
                }
                // The stroke on a photo is applied from its type, width and colour.
                photoElement.setPhotoStroke(stroke.type, stroke.width, stroke.color, false);

                break;
            }
            case TYPE_PHOTO_SHADOW:
            {
                final CanvasShadow shadow = (CanvasShadow) value;
                if (shadow.equals(contentData.imageShadow)) {
                    break;
                }
                // The photo shadow is passed as dx, dy, blur and colour.
                photoElement.setPhotoShadow(shadow.dx, shadow.dy, shadow.blur, shadow.color, false);

                break;
            }
            case TYPE_PHOTO_TEXTURE:
            {
                final CanvasTexture texture = (CanvasTexture) value;
                if (texture.equals(contentData.imageTexture)) {
                    break;
                }
                // The photo texture is applied from its mode and uri.
                photoElement.setPhotoTexture(texture.mode, texture.uri, false);

                break;
            }
            case TYPE_PHOTO_BRIGHTNESS:
                // Brightness, contrast and saturation each need a Float value.
                if (value.equals(contentData.imageBrightness)) {
                    break;
                }
                photoElement.setPhotoBrightness((float)value, false);
                break;
            case TYPE_PHOTO_CONTRAST:
                if (value.equals(contentData.imageContrast)) {
                    break;
                }
                photoElement.setPhotoContrast((float)value, false);
                break;
            case TYPE_PHOTO_SATURATION:
                if (value.equals(contentData.imageSaturation)) {
                    break;
                }
                photoElement.setPhotoSaturation((float)value, false);
                break;
            case TYPE_PHOTO_FRAME:
            {
                final CanvasFrame frame = (CanvasFrame) value;
                if (frame.equals(contentData.imageFrame)) {
                    break;
                }
                // All seven frame fields are passed on, followed by the false flag.
                photoElement.setPhotoFrame(frame.mode
                        , frame.uri
                        , frame.stretchArea
                        , frame.displayArea
                        , frame.scaleX
                        , frame.scaleY
                        , frame.opacity
                        , false);
                break;
            }
            case TYPE_PHOTO_ROUNDCORNER:
            {
                final CanvasRoundCorner roundCorner = (CanvasRoundCorner) value;
                if (roundCorner.equals(contentData.imageRoundCorner)) {
                    break;
                }
                // The radii go in the order left-top, right-top, left-bottom, right-bottom.
                photoElement.setPhotoRoundCorner(roundCorner.ltRadius
                        , roundCorner.rtRadius
                        , roundCorner.lbRadius
                        , roundCorner.rbRadius
                        , false
                );

                break;
            }
            case TYPE_PHOTO_REFLECTION:
            {
                final CanvasReflection reflection = (CanvasReflection) value;
                if (reflection.equals(contentData.imageReflection)) {
                    break;
                }
                // The photo reflection uses the same three fields as the text reflection.
                photoElement.setPhotoReflection(reflection.gap
                        , reflection.opacity
                        , reflection.fade
                        , false);

                break;
            }
            case TYPE_PHOTO_PROJECTION:
            {
                final CanvasProjection projection = (CanvasProjection) value;
                if (projection.equals(contentData.imageProjection)) {
                    break;
                }
                // The projection is passed as blur, colour, angle and length scale.
                photoElement.setPhotoProjection(projection.blur, projection.color, projection.angle, projection.lengthScale, false);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Three cases: full contents, stroke and round corner, checked against CanvasSvgContent.
     */
    private void modifySvgElement(T value) {
        final CanvasEditSvgElement svgElement = (CanvasEditSvgElement)mRecordElement;
        final CanvasSvgContent contentData = (CanvasSvgContent) svgElement.getContentData();
        switch (mModifyType) {
            case TYPE_SVG_CONTENTS:
                // The value is a whole CanvasSvgContent snapshot, and no whole-object equality
                // check is made. The URI is compared with the null-safe TextUtils.equals and is
                // reloaded only when it differs.
                final CanvasSvgContent svgContent = (CanvasSvgContent) value;
                if (!TextUtils.equals(svgContent.imageURI, contentData.imageURI)) {
                    svgElement.setSvgURI(svgContent.imageURI, true, false);
                }
                // Colour replacements are applied every time and by position, after any URI
                // change: entry i sets slot i to its replace colour converted to an int. A map of
                // three entries gives calls for slots 0, 1 and 2, and an empty map gives none.
                for (int i = 0; i < svgContent.colorMap.size(); i++) {
                    svgElement.replaceColor(i, ConvertUtil.convertColorToInt(svgContent.colorMap.get(i).replace), false);
                }
                break;
            case TYPE_SVG_STROKE:
            {
                final CanvasStroke stroke = (CanvasStroke) value;
                // The SVG stroke is compared with imageStroke, the same field name that photos
                // use.
                if (stroke.equals(contentData.imageStroke)) {
                    break;
                }
                svgElement.setSvgStroke(stroke.type, stroke.width, stroke.color, false);
                break;
            }
            case TYPE_SVG_ROUNDCORNER:
            {
                final CanvasRoundCorner roundCorner = (CanvasRoundCorner) value;
                // The radii order matches the photo round-corner case.
                if (roundCorner.equals(contentData.imageRoundCorner)) {
                    break;
                }
                svgElement.setSvgRoundCorner(roundCorner.ltRadius
                        , roundCorner.rtRadius
                        , roundCorner.lbRadius
                        , roundCorner.rbRadius
                        , false
                );
                break;
            }
            default:
                break;
        }
    }
}
