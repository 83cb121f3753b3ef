/*
 * Lets the user pick one of four avatar subjects and stores the choice as an integer gender code
 * in the shared AIAvatarManager singleton. It then opens the payment screen, which reads that code
 * back when it starts a make request, and it closes itself when the base class delivers the
 * matching finish event.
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
import com.elrebex.base.manager.AIAvatarManager;

public class AIAvatarGenderSelectActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Takes no extras, because the choice travels through AIAvatarManager rather than through the
     * intent.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, AIAvatarGenderSelectActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (R.id.imgv_back == id)
        {
            finish();
        }
        else if (R.id.flayout_female == id)
        {
            // Codes follow the tapped layout: female 0, male 1, girl 2, boy 3. setGender must run
            // before the payment screen starts so that its later make call reads this value.
            AIAvatarManager.getInstance().setGender(0);
            AIAvatarPaymentActivity.start(this);
        }
        else if (R.id.flayout_male == id)
        {
            AIAvatarManager.getInstance().setGender(1);
            AIAvatarPaymentActivity.start(this);
        }
        else if (R.id.flayout_girl == id)
        {
            AIAvatarManager.getInstance().setGender(2);
            AIAvatarPaymentActivity.start(this);
        }
        else if (R.id.flayout_boy == id)
        {
            AIAvatarManager.getInstance().setGender(3);
            AIAvatarPaymentActivity.start(this);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_avatar_gender_select);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.flayout_female).setOnClickListener(this);
        findViewById(R.id.flayout_male).setOnClickListener(this);
        findViewById(R.id.flayout_girl).setOnClickListener(this);
        findViewById(R.id.flayout_boy).setOnClickListener(this);
    }

    @Override
    public void onEventReceive(int eventCode, Intent data)
    {
        super.onEventReceive(eventCode, data);
        // Finishes when the base class delivers this finish code, so another part of the app can
        // close the picker.
        if (ReceiverAction.ACTION_FINISH_AI_AVATAR_GENDER_SELECT_ACTIVITY == eventCode)
        {
            finish();
        }
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }
}
