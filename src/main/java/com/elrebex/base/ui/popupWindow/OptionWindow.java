/*
 * Builds a bottom option sheet from titled rows with optional right-side icons and tags, followed
 * by an optional gray gap and a cancel row. Builder collects the rows and settings, and build
 * passes them to the private constructor, which copies them and runs initView to inflate the rows
 * into a vertical container. A row tap reports title, position and tag to the listener without
 * closing the sheet, while the cancel row closes it first and then notifies. Each divider carries
 * the row view that follows it as its tag, which lets showItemByTag and hideItemByTag toggle a row
 * together with its divider.
 */
package com.elrebex.base.ui.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.elrebex.base.R;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class OptionWindow extends BaseBottomPopupWindow {
    private String mCancelTxt;
    private int mTextColor;
    private boolean mNeedCancelText;
    private List<PopItem> mItems;
    private OptionSelectListener mListener;
    private LinearLayout mContainer;

    /**
     * onItemClick receives the window itself so the caller can dismiss it, since the sheet does
     * not close on its own after a row tap.
     */
    public interface OptionSelectListener {
        void onItemClick(OptionWindow window, String option, int position, Object tag);

        void onCancleItemClick();

        void onDismissWindow();
    }

    public static class PopItem {
        public String title;
        @DrawableRes
        public int rightDrawableRes;
        public int drawableWidth;
        public int drawableHeight;
        /**
         * Set as the row view's tag, so it is both handed back in onItemClick and used as the
         * lookup key by showItemByTag and hideItemByTag.
         */
        private Object tag;

        public PopItem() {

        }
    }

    public static final class Builder {
        /**
         * Defaults to true, so the cancel row is shown unless needCancelText(false) is called.
         */
        private boolean mNeedCancelText = true;
        private List<PopItem> mItems;
        private String mCancelTxt;
        private OptionSelectListener mListener;
        private int mTextColor;
        private Context mActivity;

        public Builder(Context activity) {
            mActivity = activity;
            mTextColor = ConvertUtil.convertColorToInt("#333333");
        }

        public Builder addItems(String item) {
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            PopItem popItem = new PopItem();
            // A null title becomes an empty string, so the row is still added and is reported with
            // an empty option.
            popItem.title = item == null ? "" : item;
            mItems.add(popItem);
            return this;
        }

        /**
         * The drawable bounds use drawableWidth and drawableHeight as given, in pixels, with no
         * scaling; a resource id of 0 means the row shows no icon.
         */
        public Builder addItems(String item, @DrawableRes int rightDrawableRes, int drawableWidth, int drawableHeight) {
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            PopItem popItem = new PopItem();
            popItem.title = item == null ? "" : item;
            popItem.rightDrawableRes = rightDrawableRes;
            popItem.drawableWidth = drawableWidth;
            popItem.drawableHeight = drawableHeight;
            mItems.add(popItem);
            return this;
        }

        /**
         * Lookups compare tags with equals, so when two rows share a tag, only the first matching
         * view in the container is reachable by showItemByTag and hideItemByTag.
         */
        public Builder addItems(String item, Object tag) {
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            PopItem popItem = new PopItem();
            popItem.title = item == null ? "" : item;
            popItem.tag = tag;
            mItems.add(popItem);
            return this;
        }

        public Builder needCancelText(boolean needCancelText) {
            mNeedCancelText = needCancelText;
            return this;
        }

        public Builder setCancelTxt(String cancelTxt) {
            mCancelTxt = cancelTxt;
            return this;
        }

        public Builder setOptionSelectListener(OptionSelectListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setTextColor(int textColor) {
            mTextColor = textColor;
            return this;
        }

        public OptionWindow build() {
            return new OptionWindow(this);
        }
    }

    @Override
    public void initView() {
        View rootView = View.inflate(mContext, R.layout.window_option, null);
        mContainer = rootView.findViewById(R.id.llayout_container);
        // Also reached from the base constructor before the builder values are copied, when mItems
        // is still null and mNeedCancelText is false, so that pass only inflates an empty
        // container and sets the window properties.
        if (mItems != null && mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                View line = null;
                // Dividers go only between rows: with three items, dividers come before rows 1 and
                // 2, giving five child views.
                if (i != 0) {
                    line = new View(mContext);
                    LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    line.setLayoutParams(linePar);
                    line.setBackgroundColor(Color.parseColor("#E0E0E0"));
                }
                final PopItem item = mItems.get(i);
                // Final copies so that each click listener reports its own row's title, index and
                // tag.
                final int index = i;
                TextView txtView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_option_item, mContainer, false);
                txtView.setText(item.title);
                txtView.setTag(item.tag);
                if (item.rightDrawableRes != 0) {
                    Drawable rightDrawable = mContext.getResources().getDrawable(item.rightDrawableRes);
                    rightDrawable.setBounds(0, 0, item.drawableWidth, item.drawableHeight);
                    txtView.setCompoundDrawables(null, null, rightDrawable, null);
                }

                txtView.setTextColor(mTextColor);
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemClick(OptionWindow.this, item.title, index, item.tag);
                        }
                    }
                });
                if (line != null) {
                    // The divider's tag is the row view it comes before, which is the key the show
                    // and hide methods use to find it.
                    line.setTag(txtView);
                    mContainer.addView(line);
                }
                mContainer.addView(txtView);
            }
        }

        if (mNeedCancelText) {
            View transView = new View(mContext);
            LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(10));
            transView.setLayoutParams(linePar);
            transView.setBackgroundColor(ConvertUtil.convertColorToInt("#e6e6e6"));
            mContainer.addView(transView);

            TextView cancelTxtView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_option_item, mContainer, false);
            cancelTxtView.setText(mCancelTxt == null ? mContext.getResources().getString(R.string.cancel) : mCancelTxt);
            cancelTxtView.setTextColor(mTextColor);
            mContainer.addView(cancelTxtView);

            cancelTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes first and then notifies, so the listener sees an already dismissed
                    // sheet.
                    dismiss();
                    if (mListener != null) {
                        mListener.onCancleItemClick();
                    }
                }
            });
        }

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(rootView);
        setFocusable(true);
        setOutsideTouchable(false);
        // The base constructor applies its own style after the first initView pass, but this
        // second pass from the OptionWindow constructor runs last, so this style is the one that
        // stays.
        setAnimationStyle(R.style.Animation_Design_BottomSheetDialog);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_rounded_corner_8dp));
    }

    private OptionWindow(Builder builder) {
        super(builder.mActivity);
        mItems = builder.mItems;
        mListener = builder.mListener;
        mCancelTxt = builder.mCancelTxt;
        mTextColor = builder.mTextColor;
        mNeedCancelText = builder.mNeedCancelText;
        // This second initView call sees the builder values and builds the rows. Each call
        // inflates a fresh root and replaces the content view.
        initView();
    }

    /**
     * 根据Tag显示对应条目
     *
     * @param tag 标识
     */
    public void showItemByTag(Object tag) {
        if (tag == null) {
            return;
        }
        // Finds the row whose tag equals the given one, then the divider tagged with that row
        // view. The first row has no divider, so only the row itself changes.
        View view = mContainer.findViewWithTag(tag);
        if (view != null) {
            Object lineTag = view;
            View lineView = mContainer.findViewWithTag(lineTag);
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据Tag隐藏对应条目
     *
     * @param tag 标识
     */
    public void hideItemByTag(Object tag) {
        if (tag == null) {
            return;
        }
        // Works like showItemByTag but uses GONE, so the row and its divider also stop taking up
        // space.
        View view = mContainer.findViewWithTag(tag);
        if (view != null) {
            Object lineTag = view;
            View lineView = mContainer.findViewWithTag(lineTag);
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            view.setVisibility(View.GONE);
        }
    }
}
