/*
 * Hosts a ToolboxFragment in flayout_container, set up to show neither a placeholder nor its own
 * title bar; this screen itself provides only a back button. The screen closes on that button or
 * when event code 80 arrives.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.fragment.ToolboxFragment;

public class ToolboxActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private ToolboxFragment mToolboxFragment;

    public static void launchActivity(Context context)
    {
        Intent intent = new Intent(context, ToolboxActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (R.id.imgv_back == id)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbox);

        findViewById(R.id.imgv_back).setOnClickListener(this);

        mToolboxFragment = new ToolboxFragment();
        // Both setters run before addAndShowFragment, so the fragment already has these options
        // when it is attached.
        mToolboxFragment.setIsNeedPlaceholder(false);
        mToolboxFragment.setIsShowTitleBar(false);
        addAndShowFragment(R.id.flayout_container, mToolboxFragment);
    }

    @Override
    public void onEventReceive(int code, Intent data)
    {
        super.onEventReceive(code, data);

        switch (code)
        {
            // Code 80 is the only event this screen handles beyond the base class.
            case ReceiverAction.ACTION_FINISH_TOOLBOX_ACTIVITY:
            {
                finish();
                break;
            }
        }
    }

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
}
