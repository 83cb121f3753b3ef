/*
 * Stand-in for com.yy.mobile.emoji.EmojiReader (the EmojiReader library, served only from JitPack as
 * com.github.YvesCheung.EmojiReader:lib-jvm, not from Maven Central). Only the members the tree calls:
 * the length of a text counted in visible symbols, and a cut by those symbols, where one symbol is one
 * code point plus what joins it into one emoji (variation selectors, skin tones, keycaps, tags, ZWJ
 * sequences, regional-indicator flag pairs) or combines with it (combining marks).
 */
package com.yy.mobile.emoji;

public final class EmojiReader
{
    public static final EmojiReader INSTANCE = new EmojiReader();

    private EmojiReader()
    {
    }

    /**
     * 文本的可视符号个数
     */
    public int getTextLength(CharSequence text)
    {
        int count = 0;
        int index = 0;
        int length = text.length();
        while (index < length)
        {
            index = nextSymbolEnd(text, index);
            count++;
        }
        return count;
    }

    /**
     * 按可视符号截取文本 [start, end)
     */
    public CharSequence subSequence(CharSequence text, int start, int end)
    {
        int length = text.length();
        int index = 0;
        int symbol = 0;
        int startIndex = length;
        int endIndex = length;
        while (index < length)
        {
            if (symbol == start)
            {
                startIndex = index;
            }
            if (symbol == end)
            {
                endIndex = index;
                break;
            }
            index = nextSymbolEnd(text, index);
            symbol++;
        }
        if (startIndex > endIndex)
        {
            startIndex = endIndex;
        }
        return text.subSequence(startIndex, endIndex);
    }

    // 从 index 开始的一个可视符号的结束位置
    private static int nextSymbolEnd(CharSequence text, int index)
    {
        int length = text.length();
        int cp = Character.codePointAt(text, index);
        index += Character.charCount(cp);
        // 国旗：两个区域指示符
        if (isRegionalIndicator(cp) && index < length && isRegionalIndicator(Character.codePointAt(text, index)))
        {
            return index + Character.charCount(Character.codePointAt(text, index));
        }
        while (index < length)
        {
            int next = Character.codePointAt(text, index);
            if (isExtender(next))
            {
                index += Character.charCount(next);
            }
            else if (next == 0x200D && index + 1 < length)
            {
                // ZWJ 连接下一个码点
                index += 1;
                index += Character.charCount(Character.codePointAt(text, index));
            }
            else
            {
                break;
            }
        }
        return index;
    }

    private static boolean isRegionalIndicator(int cp)
    {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isExtender(int cp)
    {
        int type = Character.getType(cp);
        return (cp >= 0xFE00 && cp <= 0xFE0F)         // 变体选择符
                || (cp >= 0x1F3FB && cp <= 0x1F3FF)   // 肤色
                || (cp >= 0xE0020 && cp <= 0xE007F)   // 标签序列
                || cp == 0x20E3                       // 键帽
                || type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }
}
