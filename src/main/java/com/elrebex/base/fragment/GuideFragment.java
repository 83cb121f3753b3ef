/*
 * Shows one page of a feature guide. Depending on the guide type, it fills an auto-scrolling
 * strip, a before/after comparison slider or a single static image, and sets two lines of text.
 * The host picks the type with setGuideType before the view is built, and initView reads it once
 * to decide which of the three views stays visible and what to load into it. The type is saved
 * under "guide_type" and read back in onCreate, so a fragment the system recreates shows the same
 * page.
 */
package com.elrebex.base.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.R;
import com.elrebex.base.ui.BeforeAfterSlider;
import com.elrebex.base.ui.recyclerView.AutoScrollRecycleView;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;

public class GuideFragment extends BaseFragment {
    private AutoScrollRecycleView autoScrollRecycleView;
    private TextView desc1;
    private TextView desc2;
    private ImageView image;
    /**
     * Public so that code holding the fragment can reach the comparison slider. It is only looked
     * up in initView, so it is null before the view is built.
     */
    public BeforeAfterSlider beforeAfterSlider;

    private ViewPager mAttachedViewPager;

    /**
     * Guide type values that setGuideType accepts. Each one selects one branch of initView. They
     * are plain mutable statics and are compared by value.
     */
    public static int GUIDE_TYPE_TEMPLATE = 1;
    public static int GUIDE_TYPE_MATTING = 2;
    public static int GUIDE_TYPE_ELIMINATE = 3;
    public static int GUIDE_TYPE_AI_BACKGROUND = 4;
    public static int GUIDE_TYPE_AI_CHANGE_CLOTHES = 5;
    public static int GUIDE_TYPE_AI_FILTER = 6;
    /**
     * The selected guide type. The default 0 matches none of the constants; in that case initView
     * still sets up the strip but leaves each view's visibility and both texts as the layout
     * defines them.
     */
    private int mType;

    public int getGuideType() {
        return mType;
    }

    @Override
    public int layoutResID() {
        return R.layout.fragment_guide;
    }

    @Override
    public void initView() {
        super.initView();
        image = mContentView.findViewById(R.id.image);
        autoScrollRecycleView = mContentView.findViewById(R.id.autoScrollRecycleView);
        desc1 = mContentView.findViewById(R.id.txt_desc1);
        desc2 = mContentView.findViewById(R.id.txt_desc2);
        beforeAfterSlider = mContentView.findViewById(R.id.before_after_slider_id);
        // The strip is initialised first so the settings below apply to a ready view. These
        // settings run for every type, even when the strip is hidden right afterwards.
        autoScrollRecycleView.init();

        //需要自动轮播
        autoScrollRecycleView.setAutoScrollable(true);
        //最大的滑动速度
        autoScrollRecycleView.setMaxFlingVelocity(0);
        //允许触摸滚动
        autoScrollRecycleView.setTouchScrollable(true);
        //1英寸多少毫秒可以自己设置，可以控制文本滚动速度，数越大，速度越慢
        autoScrollRecycleView.setMillsecondsPreInch(20f);

        // The strip is tied to mAttachedViewPager for every type, whatever that field holds at
        // this moment.
        autoScrollRecycleView.attachViewPager(mAttachedViewPager);

        if (GUIDE_TYPE_TEMPLATE == mType) {
            image.setVisibility(View.GONE);
            autoScrollRecycleView.setVisibility(View.VISIBLE);
            beforeAfterSlider.setVisibility(View.GONE);
            // Only the template type shows the strip. It scrolls the bundled template bitmap and
            // is tilted 30 degrees clockwise.
            autoScrollRecycleView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_guide_template));
            autoScrollRecycleView.setRotation(30f);
            desc1.setText(getText(R.string.guide_page_template_desc1));
            desc2.setText(getText(R.string.guide_page_template_desc2));
        } else if (GUIDE_TYPE_MATTING == mType) {
            image.setVisibility(View.GONE);
            autoScrollRecycleView.setVisibility(View.GONE);
            beforeAfterSlider.setVisibility(View.VISIBLE);
            beforeAfterSlider.setSliderThumb(getContext().getDrawable(R.drawable.ic_compare_cursor));
            // Both comparison images are centre-cropped to the raw screen width and to the raw
            // height less the pixel size of 230dp. For example, a 1080x2400 screen where 230dp is
            // 690px gives a 1080x1710 crop. The eliminate and clothes branches repeat this block
            // with their own drawables.
            int mobieHeight = ScreenUtil.getRawScreenHeight(getContext()) - ScreenUtil.dp2px(230);
            int mobieWidth = ScreenUtil.getRawScreenWidth(getContext());
            Bitmap after = BitmapFactory.decodeResource(getResources(), R.drawable.cut_after);
            after = ImageUtil.centerCrop(after, mobieWidth, mobieHeight);
            beforeAfterSlider.setAfterImage(after);
            Bitmap before = BitmapFactory.decodeResource(getResources(), R.drawable.cut_befor);
            before = ImageUtil.centerCrop(before, mobieWidth, mobieHeight);
            beforeAfterSlider.setBeforeImage(before);

            desc1.setText(getText(R.string.guide_page_matting_desc1));
            desc2.setText(getText(R.string.guide_page_matting_desc2));
        } else if (GUIDE_TYPE_ELIMINATE == mType) {
            image.setVisibility(View.GONE);
            autoScrollRecycleView.setVisibility(View.GONE);
            beforeAfterSlider.setVisibility(View.VISIBLE);
            beforeAfterSlider.setSliderThumb(getContext().getDrawable(R.drawable.ic_compare_cursor));
            int mobieHeight = ScreenUtil.getRawScreenHeight(getContext()) - ScreenUtil.dp2px(230);
            int mobieWidth = ScreenUtil.getRawScreenWidth(getContext());
            Bitmap after = BitmapFactory.decodeResource(getResources(), R.drawable.eliminate_after);
            after = ImageUtil.centerCrop(after, mobieWidth, mobieHeight);
            beforeAfterSlider.setAfterImage(after);
            Bitmap before = BitmapFactory.decodeResource(getResources(), R.drawable.eliminate_before);
            before = ImageUtil.centerCrop(before, mobieWidth, mobieHeight);
            beforeAfterSlider.setBeforeImage(before);

            desc1.setText(getText(R.string.guide_page_eliminate_desc1));
            desc2.setText(getText(R.string.guide_page_eliminate_desc2));
        } else if (GUIDE_TYPE_AI_BACKGROUND == mType) {
            // AI background and AI filter show a single static drawable instead of the slider, so
            // no screen measuring or cropping happens for them.
            image.setVisibility(View.VISIBLE);
            autoScrollRecycleView.setVisibility(View.GONE);
            beforeAfterSlider.setVisibility(View.GONE);
            image.setImageResource(R.drawable.bg_guide_ai_background);
            desc1.setText(getText(R.string.guide_page_aibackground_desc1));
            desc2.setText(getText(R.string.guide_page_aibackground_desc2));
        } else if (GUIDE_TYPE_AI_CHANGE_CLOTHES == mType) {
            image.setVisibility(View.GONE);
            autoScrollRecycleView.setVisibility(View.GONE);
            beforeAfterSlider.setVisibility(View.VISIBLE);
            beforeAfterSlider.setSliderThumb(getContext().getDrawable(R.drawable.ic_compare_cursor));
            int mobieHeight = ScreenUtil.getRawScreenHeight(getContext()) - ScreenUtil.dp2px(230);
            int mobieWidth = ScreenUtil.getRawScreenWidth(getContext());
            Bitmap after = BitmapFactory.decodeResource(getResources(), R.drawable.ai_change_clothes_after);
            after = ImageUtil.centerCrop(after, mobieWidth, mobieHeight);
            beforeAfterSlider.setAfterImage(after);
            Bitmap before = BitmapFactory.decodeResource(getResources(), R.drawable.ai_change_clothes_before);
            before = ImageUtil.centerCrop(before, mobieWidth, mobieHeight);
            beforeAfterSlider.setBeforeImage(before);

            desc1.setText(getText(R.string.guide_ai_change_clothes_title));
            desc2.setText(getText(R.string.guide_ai_change_clothes_desc));
        } else if (GUIDE_TYPE_AI_FILTER == mType) {
            image.setVisibility(View.VISIBLE);
            autoScrollRecycleView.setVisibility(View.GONE);
            beforeAfterSlider.setVisibility(View.GONE);
            image.setImageResource(R.drawable.bg_guide_ai_filter);
            desc1.setText(getText(R.string.guide_ai_filter_title));
            desc2.setText(getText(R.string.guide_ai_filter_desc));
        }
    }

    /**
     * Must be called before initView runs, because the type is read only there. Changing it
     * afterwards does not rebuild the page.
     */
    public void setGuideType(int type) {
        mType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current mType is passed as the default, so if the key is missing the value
            // already stored by setGuideType is kept.
            mType = savedInstanceState.getInt("guide_type", mType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads, so a fragment recreated by the system
        // restores its type without setGuideType being called again.
        outState.putInt("guide_type", mType);
    }

    @Override
    public void initData() {
        super.initData();
    }
}
