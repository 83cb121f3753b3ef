/*
 * A login-gated menu of AI writing types. Each tile opens AIWritingSettingActivity with a fixed
 * type index from 0 to 8, and the records icon opens the writing record list. onCreate wires every
 * tile to onClick and opens the login page on top for users who are not logged in. Events 2 and 5
 * from the base event handling close the page.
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
import com.elrebex.base.manager.UserManager;

/**
 * AI写作功能
 */
public class AIWritingAdvancedActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Starts the page with no extras; the writing type is chosen later from the tiles.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AIWritingAdvancedActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Each layout id maps to one index passed to AIWritingSettingActivity. The overseas page
        // uses 9 to 16 for its tiles, so the two pages share no index.
        int viewId = view.getId();
        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.imgv_records == viewId) {
            AIWritingRecordListActivity.launchActivity(this);
        } else if (R.id.llayout_photocopy == viewId) {
            AIWritingSettingActivity.launchActivity(this, 0);
        } else if (R.id.llayout_literary_poetry == viewId) {
            AIWritingSettingActivity.launchActivity(this, 1);
        } else if (R.id.llayout_popular_title == viewId) {
            AIWritingSettingActivity.launchActivity(this, 2);
        } else if (R.id.llayout_official_article == viewId) {
            AIWritingSettingActivity.launchActivity(this, 3);
        } else if (R.id.llayout_good_recommend == viewId) {
            AIWritingSettingActivity.launchActivity(this, 4);
        } else if (R.id.llayout_ad == viewId) {
            AIWritingSettingActivity.launchActivity(this, 5);
        } else if (R.id.llayout_store_promotion == viewId) {
            AIWritingSettingActivity.launchActivity(this, 6);
        } else if (R.id.llayout_product_title == viewId) {
            AIWritingSettingActivity.launchActivity(this, 7);
        } else if (R.id.llayout_free_writing == viewId) {
            AIWritingSettingActivity.launchActivity(this, 8);
        }
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_writing_advanced);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_records).setOnClickListener(this);
        findViewById(R.id.llayout_photocopy).setOnClickListener(this);
        findViewById(R.id.llayout_literary_poetry).setOnClickListener(this);
        findViewById(R.id.llayout_popular_title).setOnClickListener(this);
        findViewById(R.id.llayout_official_article).setOnClickListener(this);
        findViewById(R.id.llayout_good_recommend).setOnClickListener(this);
        findViewById(R.id.llayout_ad).setOnClickListener(this);
        findViewById(R.id.llayout_store_promotion).setOnClickListener(this);
        findViewById(R.id.llayout_product_title).setOnClickListener(this);
        findViewById(R.id.llayout_free_writing).setOnClickListener(this);
        // 未登录，跳转登录页面
        if (!UserManager.getInstance().isUserLogin()) {
            LoginActivity.launchActivity(this);
        }
    }

    @Override
    public void onEventReceive(int event, Intent intent) {
        // Events 2 and 5 both just finish the page; any other event gets only the base handling.
        super.onEventReceive(event, intent);
        if (ReceiverAction.ACTION_USER_LOGIN_FAILED == event) {
            finish();
        } else if (ReceiverAction.ACTION_USER_LOGIN_CANCEL == event) {
            finish();
        }
    }
}
