/*
 * Runs the intro guide: a ViewPager of four GuideFragment pages (template, clothes change,
 * eliminate and filter) with four dot indicators. The screen is left only through the skip button,
 * which opens MainActivity, because back presses are ignored. Every page change, from onCreate or
 * from onPageSelected, goes through selectPageImpl, which lights the matching dot and starts the
 * before/after slider animation on pages of the eliminate, clothes-change or matting type.
 */
package com.elrebex.base.activity;

import static com.elrebex.base.fragment.GuideFragment.GUIDE_TYPE_AI_CHANGE_CLOTHES;
import static com.elrebex.base.fragment.GuideFragment.GUIDE_TYPE_AI_FILTER;
import static com.elrebex.base.fragment.GuideFragment.GUIDE_TYPE_ELIMINATE;
import static com.elrebex.base.fragment.GuideFragment.GUIDE_TYPE_MATTING;
import static com.elrebex.base.fragment.GuideFragment.GUIDE_TYPE_TEMPLATE;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrebex.base.R;
import com.elrebex.base.fragment.GuideFragment;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    private ViewPager mViewPager;
    private TextView mSkipTxtView;
    private View mFirstCircleView;
    private View mSecondCircleView;
    private View mThirdCircleView;
    private View mFourthCircleView;

    private List<Fragment> mFragmentList;
    /**
     * Index of the shown page; it is written only by selectPageImpl after its range check.
     */
    private int mCurrentPageIndex = 0;

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    /**
     * The empty body ignores the back key, so the guide cannot be dismissed this way.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        avoidEdgeToEdgeNavigationBar(findViewById(R.id.root_view));
        isCheckInviteCode = false;

        // 隐藏StatusBar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mViewPager = findViewById(R.id.viewPager);
        mSkipTxtView = findViewById(R.id.txt_skip);
        mFirstCircleView = findViewById(R.id.view_first_circle);
        mSecondCircleView = findViewById(R.id.view_second_circle);
        mThirdCircleView = findViewById(R.id.view_third_circle);
        mFourthCircleView = findViewById(R.id.view_fourth_circle);


        mSkipTxtView.setOnClickListener(this);

        // 初始化引导界面Fragment
        mFragmentList = new ArrayList<>();
        // The order in which pages are added sets both the page order and the dot index: 0
        // template, 1 clothes change, 2 eliminate, 3 filter.
        GuideFragment templateFragment = new GuideFragment();
        templateFragment.setGuideType(GUIDE_TYPE_TEMPLATE);
        mFragmentList.add(templateFragment);

        GuideFragment aiChangeClothesFragment = new GuideFragment();
        aiChangeClothesFragment.setGuideType(GUIDE_TYPE_AI_CHANGE_CLOTHES);
        mFragmentList.add(aiChangeClothesFragment);

        GuideFragment eliminateFragment = new GuideFragment();
        eliminateFragment.setGuideType(GUIDE_TYPE_ELIMINATE);
        mFragmentList.add(eliminateFragment);

        GuideFragment filterFragment = new GuideFragment();
        filterFragment.setGuideType(GUIDE_TYPE_AI_FILTER);
        mFragmentList.add(filterFragment);

        // The adapter has to be set before selecting page 0. The first page shown does not fire
        // onPageSelected, so it is selected here by hand.
        initViewPager();

        //选中第一页
        selectPageImpl(0);

    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager()
    {
        // The offscreen limit equals the page count, so all four fragments are kept alive and
        // their slider references stay in place.
        mViewPager.setOffscreenPageLimit(mFragmentList == null ? 0 : mFragmentList.size());
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the others
        // are held at a lower lifecycle state.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @Override
            public int getCount()
            {
                return mFragmentList == null ? 0 : mFragmentList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position)
            {
                // Returns the prebuilt fragment instance, so every page keeps the guide type set
                // in onCreate.
                return mFragmentList == null ? null : position < mFragmentList.size() ? mFragmentList.get(position) : null;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)
            {
                // After recreation the pager reuses the restored fragment, so keep the list in step with it.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (mFragmentList != null && position < mFragmentList.size())
                {
                    mFragmentList.set(position, fragment);
                }
                return fragment;
            }
        });
        mViewPager.addOnPageChangeListener(this);
    }

    private void selectPageImpl(int currentPageIndex)
    {
        // Out-of-range indexes are ignored and leave the current page and dots unchanged.
        if(currentPageIndex < 0 || currentPageIndex >= mFragmentList.size())
        {
            return;
        }

        mCurrentPageIndex = currentPageIndex;

        // 更新底部圆点位置
        mFirstCircleView.setSelected(currentPageIndex == 0);
        // The dots are wired to exactly four pages; a fifth page would light no dot.
        mSecondCircleView.setSelected(1 == currentPageIndex);
        mThirdCircleView.setSelected(2 == currentPageIndex);
        mFourthCircleView.setSelected(3 == currentPageIndex);


        Fragment fragment = mFragmentList.get(mCurrentPageIndex);
        if(fragment instanceof GuideFragment)
        {
            GuideFragment guideFragment = ((GuideFragment) fragment);
            int guideType = guideFragment.getGuideType();
            // The template and filter pages start no animation here.
            if(GUIDE_TYPE_MATTING == guideType || GUIDE_TYPE_ELIMINATE == guideType
                    || GUIDE_TYPE_AI_CHANGE_CLOTHES==guideType)
            {
                // The animation is skipped while the fragment has not yet set its slider.
                if(guideFragment.beforeAfterSlider != null)
                {
                    guideFragment.beforeAfterSlider.startAnimations(5 * 1000);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // 跳转到主界面
        if(R.id.txt_skip == v.getId())
        {
            // Finishing after starting MainActivity keeps the guide out of the back stack.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Routes swipe changes through the same path as the initial selection.
        selectPageImpl(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
