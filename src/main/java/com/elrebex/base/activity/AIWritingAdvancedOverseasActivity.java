/*
 * The overseas menu of AI writing types, all behind login. Each tile opens
 * AIWritingSettingActivity with a fixed type index from 9 to 16, and the records icon opens the
 * writing record list. onCreate wires every tile to onClick and opens the login page on top for
 * users who are not logged in. Events 2 and 5 from the base event handling close the page.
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
 * AI写作功能（海外版）
 */
public class AIWritingAdvancedOverseasActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Starts the page with no extras; the writing type is chosen later from the tiles.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AIWritingAdvancedOverseasActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Each layout id maps to one index passed to AIWritingSettingActivity. The domestic page
        // uses 0 to 8, so these indices continue after it and the two pages share none.
        int viewId = view.getId();
        if (R.id.imgv_back == viewId) {
            finish();
        } else if (R.id.imgv_records == viewId) {
            AIWritingRecordListActivity.launchActivity(this);
        } else if (R.id.llayout_rewrite_it == viewId) {
            AIWritingSettingActivity.launchActivity(this, 9);
        } else if (R.id.llayout_shorten_it == viewId) {
            AIWritingSettingActivity.launchActivity(this, 10);
        } else if (R.id.llayout_expand_it == viewId) {
            AIWritingSettingActivity.launchActivity(this, 11);
        } else if (R.id.llayout_instagram_caption == viewId) {
            AIWritingSettingActivity.launchActivity(this, 12);
        } else if (R.id.llayout_discount_post == viewId) {
            AIWritingSettingActivity.launchActivity(this, 13);
        } else if (R.id.llayout_product_promotion == viewId) {
            AIWritingSettingActivity.launchActivity(this, 14);
        } else if (R.id.llayout_customer_testimonial == viewId) {
            AIWritingSettingActivity.launchActivity(this, 15);
        } else if (R.id.llayout_paragraph_writer == viewId) {
            AIWritingSettingActivity.launchActivity(this, 16);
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
        setContentView(R.layout.activity_ai_writing_advanced_overseas);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_records).setOnClickListener(this);
        findViewById(R.id.llayout_rewrite_it).setOnClickListener(this);
        findViewById(R.id.llayout_shorten_it).setOnClickListener(this);
        findViewById(R.id.llayout_expand_it).setOnClickListener(this);
        findViewById(R.id.llayout_instagram_caption).setOnClickListener(this);
        findViewById(R.id.llayout_discount_post).setOnClickListener(this);
        findViewById(R.id.llayout_product_promotion).setOnClickListener(this);
        findViewById(R.id.llayout_customer_testimonial).setOnClickListener(this);
        findViewById(R.id.llayout_paragraph_writer).setOnClickListener(this);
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
