package com.elrebex.base.util;

public interface KeyboardHeightObserver
{
    /**
     * 键盘监听儿回调
     *
     * @param height         键盘高度
     * @param orientation    屏幕方向
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
