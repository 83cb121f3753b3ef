/*
 * Breaks text into emoji-aware characters, wraps it greedily into horizontal lines, vertical
 * columns or rings around a circle so each fits a given size, and measures the blank room glyphs
 * leave inside their advance box. The three wrap methods share one pattern: split the text with
 * splitTextString, grow the current line one character at a time, estimate its extent from
 * TextPaint metrics and getTextAroundGaps, and flush the line when the next character no longer
 * fits. The gap and width helpers then read those lines back to find the tightest margins for
 * layout. Results depend on the size and typeface of the TextPaint passed in, so they change
 * whenever the paint does.
 */
package com.elrebex.base.edit.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.yy.mobile.emoji.EmojiReader;

import java.util.ArrayList;
import java.util.List;

public class CanvasTextHelper {

    /**
     * 将字符串拆分为单个字符，支持emoji表情
     *
     * @param text
     * @return
     */
    public static List<String> splitTextString(String text) {
        // Null or empty text gives an empty list; otherwise the list is new and mutable.
        List<String> textChars = new ArrayList<>();

        if (!TextUtils.isEmpty(text)) {
            int length = EmojiReader.INSTANCE.getTextLength(text);

            // When EmojiReader's count equals the UTF-16 length, every unit stands alone and is
            // split directly; otherwise each counted unit is taken with subSequence so a
            // multi-unit symbol stays in one entry.
            if (length == text.length()) {
                //不含有emoji表情，可以直接拆分
                for (char c : text.toCharArray()) {
                    textChars.add(String.valueOf(c));
                }
            } else {
                //含有emoji表情，必须按照文本长度拆分
                for (int i = 0; i < length; i++) {
                    textChars.add(EmojiReader.INSTANCE.subSequence(text, i, i + 1).toString());
                }
            }
        }

        return textChars;
    }

    /**
     * 根据绘画宽度和画笔对字符串进行格式化
     *
     * @param text      字符串
     * @param width     要格式化的宽度
     * @param baseRatio 基础字间距
     * @param ratio     字符宽度比例
     * @param paint     画笔
     */
    public static List<String> getHorizontalTextFormatList(String text, float width, float baseRatio, float ratio, TextPaint paint) {
        List<String> stringList = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (TextUtils.isEmpty(text)) {
            return stringList;
        }

        String subString = "";
        List<String> textChars = splitTextString(text);
        for (String textChar : textChars) {
            // A newline always ends the current line, even an empty one, so two newlines in a row
            // leave a blank entry; the newline itself is never stored.
            if (TextUtils.equals(textChar, "\n")) {
                //遇到换行符，换行显示
                stringList.add(subString);
                subString = "";
                continue;
            }

            //字符个数
            final int finalNumber = EmojiReader.INSTANCE.getTextLength(subString);
            float subStringLRGap = 0;
            if (!subString.isEmpty()) {
                // Only the first UTF-16 unit of the line is measured, and its left gap is taken
                // off because the glyph's ink does not start at the line's origin.
                String leftChar = subString.substring(0, 1);
                // 0 - left
                // 1 - top
                // 2 - right
                // 3 - bottom
                subStringLRGap = getTextAroundGaps(leftChar, paint)[0];
            }
            float boundRightGap = 0;
            if (!textChar.isEmpty()) {
                //取右侧的间距
                boundRightGap = getTextAroundGaps(textChar, paint)[2];
            }

            // 加上当前字符后的行宽，超出则换行
            float charWidth = paint.measureText(subString) - subStringLRGap + finalNumber * (baseRatio * paint.getTextSize()) + (paint.measureText(textChar) * ratio - boundRightGap);
            // The test is strict, so a line that would be exactly width wide also wraps.
            if (charWidth < width) {
                subString = subString + textChar;
            } else {
                //end line
                if (!TextUtils.isEmpty(subString)) {
                    stringList.add(subString);
                }
                // The overflowing character opens the next line even if it alone is wider than
                // width, so no character is dropped.
                subString = textChar;
            }
        }

        //最后一组字符串存储
        if (!TextUtils.isEmpty(subString)) {
            stringList.add(subString);
        }

        return stringList;
    }

    /**
     * 计算字符串内容文本四周的间距
     *
     * @param s     原始字符串
     * @param paint 画笔
     * @return float[]
     * 0 - left
     * 1 - top
     * 2 - right
     * 3 - bottom
     */
    public static float[] getTextAroundGaps(String s, TextPaint paint) {

        int mStart = 0;
        int mEnd = s.length();
        int mLength = s.length();

        // Characters at or below the space code point (space, tab, newline and other controls)
        // count as blank and are trimmed from both ends, as String.trim does.
        while ((mStart < mLength) && (s.charAt(mStart) <= ' ')) {
            mStart++;
        }

        while ((mStart < mEnd) && (s.charAt(mEnd - 1) <= ' ')) {
            mEnd--;
        }

        String mLeftString = (mStart > 0) ? s.substring(0, mStart) : "";
        String mContentString = ((mStart > 0) || (mEnd < s.length())) ? s.substring(mStart,
                mEnd) : s;
        String mRightString = (mEnd < s.length()) ? s.substring(mEnd) : "";
        // Advance width of the trimmed content: the room the paint reserves for it, not its ink.
        float mContentWidth = paint.measureText(mContentString);

        float[] gaps = {0, 0, 0, 0};

        // An empty or all-blank string keeps all four gaps at zero.
        if (mContentString.length() > 0) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = Math.abs(fontMetrics.ascent);
            float fontBottomHeight = Math.abs(fontMetrics.descent);

            Rect rect = new Rect();
            // Ink bounds are taken for the whole string s, blank ends included, relative to the
            // drawing origin and baseline, so rect.top is negative for ink above the baseline.
            paint.getTextBounds(s, 0, s.length(), rect);
            int realWidth = rect.width();
            int realLeft = rect.left;
            int realRight = rect.right;
            int realTop = rect.top;
            int realBottom = rect.bottom;

            // Side gaps are set only when the advance exceeds the ink width: advance 40 with ink
            // from 3 to 36 gives left 3 and right 40 - 36 = 4.
            if (mContentWidth > realWidth) {
                gaps[0] = realLeft;
                gaps[2] = (mContentWidth - realRight);
            }

            // Top gap is the room between ascent and the ink top: ascent -37 with rect.top -28
            // gives 37 - 28 = 9; the bottom gap compares descent with rect.bottom the same way.
            if (fontHeight > Math.abs(realTop)) {
                gaps[1] = (fontHeight - Math.abs(realTop));
            }

            if (fontBottomHeight > Math.abs(realBottom)) {
                gaps[3] = (fontBottomHeight - (float) Math.abs(realBottom));
            }
        }

        // A blank lead or tail means that side ends in whitespace rather than ink, so its gap is
        // zeroed.
        if (mLeftString.length() > 0) {
            gaps[0] = 0;
        }

        if (mRightString.length() > 0) {
            gaps[2] = 0;
        }
        return gaps;
    }

    /**
     * 计算字符串的边界尺寸
     *
     * @param s     原始字符串
     * @param paint 画笔
     * @return float[]
     * 0 - width
     * 1 - height
     */
    public static float[] getTextBoundDimension(String s, TextPaint paint) {
        // Same trimming as getTextAroundGaps, but here blank ends are measured by advance and the
        // content by its ink box.
        int mStart = 0;
        int mEnd = s.length();
        int mLength = s.length();

        while ((mStart < mLength) && (s.charAt(mStart) <= ' ')) {
            mStart++;
        }

        while ((mStart < mEnd) && (s.charAt(mEnd - 1) <= ' ')) {
            mEnd--;
        }

        String mLeftString = (mStart > 0) ? s.substring(0, mStart) : "";
        String mContentString = ((mStart > 0) || (mEnd < s.length())) ? s.substring(mStart,
                mEnd) : s;
        String mRightString = (mEnd < s.length()) ? s.substring(mEnd) : "";

        float lineWidth = 0f;
        float lineHeight = 0f;
        // 如果有左侧字符，要加上左侧字符长度
        if (mLeftString.length() > 0) {
            float mLeftStringWidth = paint.measureText(mLeftString);
            lineWidth = (mLeftStringWidth);
        }

        // 如果有中间字符，要加上中间字符长度
        if (mContentString.length() > 0) {
            Rect rect = new Rect();
            paint.getTextBounds(mContentString, 0, mContentString.length(), rect);
            int realWidth = rect.width();
            int realHeight = rect.height();
            lineWidth += (realWidth);
            lineHeight = realHeight;
        }

        // 如果有右侧字符，要加上右侧字符长度
        if (mRightString.length() > 0) {
            float mRightStringWidth = paint.measureText(mRightString);
            lineWidth += (mRightStringWidth);
        }


        return new float[]{lineWidth, lineHeight};
    }

    /**
     * 获得横向排版的文本行的左右边界
     *
     * @param stringList
     * @param paint
     * @return float[]
     * 0 - left
     * 1 - right
     */
    public static float[] getHorizontalFormatTextLRGaps(List<String> stringList, TextPaint paint) {
        // -1 marks a gap not yet found; the loop keeps the smallest left gap of any line's first
        // character and the smallest right gap of any line's last character.
        float[] gaps = {-1f, -1f};
        if (!stringList.isEmpty()) {
            for (int j = 0; j < stringList.size(); j++) {
                String subString = stringList.get(j);
                // Empty lines, such as those left by consecutive newlines, carry no glyph and are
                // skipped.
                if (TextUtils.isEmpty(subString)) {
                    continue;
                }

                //计算每行第一个和最后个字符的间距
                String leftChar = subString.substring(0, 1);
                // 0 - left
                // 1 - top
                // 2 - right
                // 3 - bottom
                float[] lrGaps = getTextAroundGaps(leftChar, paint);
                // A one-character line reuses the gaps just computed instead of measuring the same
                // character twice.
                String rightChar = (1 == subString.length()) ? leftChar : subString.substring(subString.length() - 1);
                float[] rightGaps = (1 == subString.length()) ? lrGaps : getTextAroundGaps(rightChar, paint);

                //按行找到左右最小间距
                if ((-1f == gaps[0]) || (gaps[0] > lrGaps[0])) {
                    gaps[0] = lrGaps[0];
                }

                if ((-1f == gaps[1]) || (gaps[1] > rightGaps[2])) {
                    gaps[1] = rightGaps[2];
                }
            }
        }

        //都没有边界
        if (-1f == gaps[0]) {
            gaps[0] = 0f;
        }
        if (-1f == gaps[1]) {
            gaps[1] = 0f;
        }

        return gaps;
    }

    /**
     * 获得竖向排版的文本行的上下边界
     *
     * @param stringList
     * @param paint
     * @return float[]
     * 0 - top
     * 1 - bottom
     */
    public static float[] getVerticalFormatTextTBGaps(List<String> stringList, TextPaint paint) {
        // Same scan as the horizontal version, over the top gap (index 1) of each column's first
        // character and the bottom gap (index 3) of its last; with no non-empty column both become
        // 0.
        float[] gaps = {-1f, -1f};
        if (!stringList.isEmpty()) {
            for (int j = 0; j < stringList.size(); j++) {
                String subString = stringList.get(j);
                if (TextUtils.isEmpty(subString)) {
                    continue;
                }

                //计算每行第一个和最后个字符的间距
                String topChar = subString.substring(0, 1);
                // 0 - left
                // 1 - top
                // 2 - right
                // 3 - bottom
                float[] lrGaps = getTextAroundGaps(topChar, paint);
                String bottomChar = (1 == subString.length()) ? topChar : subString.substring(subString.length() - 1);
                float[] rightGaps = (1 == subString.length()) ? lrGaps : getTextAroundGaps(bottomChar, paint);

                //按行找到上下最小间距
                if ((-1f == gaps[0]) || (gaps[0] > lrGaps[1])) {
                    gaps[0] = lrGaps[1];
                }

                if ((-1f == gaps[1]) || (gaps[1] > rightGaps[3])) {
                    gaps[1] = rightGaps[3];
                }
            }
        }

        //都没有边界
        if (-1f == gaps[0]) {
            gaps[0] = 0f;
        }
        if (-1f == gaps[1]) {
            gaps[1] = 0f;
        }

        return gaps;
    }

    /**
     * 根据绘画高度和画笔对字符串进行格式化
     *
     * @param text   字符串
     * @param height 要格式化的高度
     * @param ratio  字间距
     * @param paint  画笔
     */
    public static List<String> getVerticalTextFormatList(String text, float height, float ratio, TextPaint paint) {
        List<String> stringList = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return stringList;
        }

        String subString = "";
        List<String> textChars = splitTextString(text);
        for (String textChar : textChars) {
            // As in the horizontal wrapper, a newline closes the column, even an empty one, and is
            // not stored.
            if (TextUtils.equals(textChar, "\n")) {
                //遇到换行符，换行显示
                stringList.add(subString);
                subString = "";
                continue;
            }

            //字符个数
            final int finalNumber = EmojiReader.INSTANCE.getTextLength(subString);
            float subStringTopGap = 0;
            if (!subString.isEmpty()) {
                String topChar = subString.substring(0, 1);
                // 0 - left
                // 1 - top
                // 2 - right
                // 3 - bottom
                subStringTopGap = getTextAroundGaps(topChar, paint)[1]; //取顶部的间距
            }

            float bottomGap = 0;
            if (!textChar.isEmpty()) {
                bottomGap = getTextAroundGaps(textChar, paint)[3]; //取底部的间距
            }

            // 加上当前字符后的列高，超出则换列
            float charHeight = (1 + ratio) * paint.getTextSize() * finalNumber - subStringTopGap + (paint.getTextSize() - bottomGap);
            // Strict test: a column that would reach height exactly moves this character to a new
            // column.
            if (charHeight < height) {
                subString = subString + textChar;
            } else {
                //end line
                if (!TextUtils.isEmpty(subString)) {
                    stringList.add(subString);
                }
                subString = textChar;
            }
        }

        //最后一组字符串存储
        if (!TextUtils.isEmpty(subString)) {
            stringList.add(subString);
        }

        return stringList;
    }

    /**
     * Wraps text into rings whose length is the full circumference for radius r, sign ignored;
     * here a newline is not handled apart and becomes an ordinary character of the ring.
     */
    public static List<String> getCircluarArcTextFormatList(String text, float r, float ratio, float baseLineRatio, TextPaint paint) {
        List<String> stringList = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return stringList;
        }

        String subString = "";
        List<String> textChars = splitTextString(text);
        // For example r = 50 gives 2 * π * 50 ≈ 314.16.
        float arcLength = (float) (2 * Math.PI * Math.abs(r)); //周长
        for (String textChar : textChars) {
            //字符个数
            int finalNumber = EmojiReader.INSTANCE.getTextLength(subString);
            // 0 - left
            // 1 - top
            // 2 - right
            // 3 - bottom
            float[] bounds = getTextAroundGaps(textChar, paint);
            //换算成弧长
            float currentStringLength = paint.measureText(subString) + (finalNumber + 1) * (paint.getTextSize() * ratio)
                    + (paint.measureText(textChar) * baseLineRatio - bounds[2]);

            // Spacing counts finalNumber + 1 gaps of ratio times the text size, one per character
            // including the new one, whose advance is scaled by baseLineRatio and reduced by its
            // right gap; the test is inclusive, so text that fills the circle exactly stays on one
            // ring.
            if (currentStringLength <= arcLength) {
                subString = subString + textChar;
            } else {
                //end line
                if (!TextUtils.isEmpty(subString)) {
                    stringList.add(subString);
                }
                // The overflowing character opens the next ring.
                subString = textChar;
            }
        }

        //最后一组字符串存储
        if (!TextUtils.isEmpty(subString)) {
            stringList.add(subString);
        }

        return stringList;
    }

    /**
     * 获得竖向排版的文本行的左右边界
     *
     * @param textString
     * @param paint
     * @return float[]
     * 0 - left
     * 1 - right
     */
    public static float[] getVerticalTextLRGaps(String textString, TextPaint paint) {
        // Keeps the smallest left and right gaps over the string's single UTF-16 units, -1 meaning
        // none found yet.
        float[] gaps = {-1f, -1f};
        if (!TextUtils.isEmpty(textString)) {
            for (char text : textString.toCharArray()) {
                // Only the plain space (32) is skipped; other characters at or below space, such
                // as a newline, yield zero gaps and so bring the minimum to 0.
                if (text == 32) {
                    continue;
                }

                //计算每个字符的间距
                String continuedWord = text + "";
                if (TextUtils.isEmpty(continuedWord)) {
                    continue;
                }

                // 0 - left
                // 1 - top
                // 2 - right
                // 3 - bottom
                float[] lrGaps = getTextAroundGaps(continuedWord, paint);

                //找到左右最小间距
                if ((-1f == gaps[0]) || (gaps[0] > lrGaps[0])) {
                    gaps[0] = lrGaps[0];
                }

                if ((-1f == gaps[1]) || (gaps[1] > lrGaps[2])) {
                    gaps[1] = lrGaps[2];
                }
            }

        }

        //都没有边界
        if (-1f == gaps[0]) {
            gaps[0] = 0f;
        }
        if (-1f == gaps[1]) {
            gaps[1] = 0f;
        }

        return gaps;
    }

    /**
     * 测量竖向排列的字列宽度
     *
     * @param textString
     * @param paint
     * @return float
     */
    public static float getVerticalTextColumnWidth(String textString, TextPaint paint) {
        // Widest single UTF-16 unit by getTextBoundDimension: ink width for visible glyphs,
        // advance width for blank ones; an empty string gives 0, and a null one throws
        // NullPointerException at toCharArray.
        float maxColumnWidth = 0;
        for (char text : textString.toCharArray()) {
            String continuedWord = text + "";
            float charWidth = getTextBoundDimension(continuedWord, paint)[0];
            if (maxColumnWidth < charWidth) {
                maxColumnWidth = charWidth;
            }
        }

        return maxColumnWidth;
    }

}
