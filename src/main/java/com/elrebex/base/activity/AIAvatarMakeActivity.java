/*
 * Shows the entry screen for making AI avatars: a two-column staggered grid of bundled sample
 * previews, a records button with a reminder badge, and a button that shows a requirements dialog
 * and then opens the photo picker. The source id passed to start is stored in the AIAvatarManager
 * singleton instead of the intent, so later screens read it from there. For a logged-in user,
 * onCreate asks the server for a finish-tag count and shows the badge only when the count is
 * positive; opening the records list hides it again. Taps go through a one-second debounce, and a
 * finish event code closes the screen.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.AIAvatarPreviewListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseResponse;
import com.elrebex.base.model.AIAvatarFinishTagCount;
import com.elrebex.base.model.AIAvatarPreview;
import com.elrebex.base.ui.dialog.AIAvatarRequirementsDialog;
import com.elrebex.base.ui.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import com.elrebex.base.manager.AIAvatarManager;
import com.elrebex.base.manager.UserManager;

import com.elrebex.base.util.UrlUtil;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.ScreenUtil;

public class AIAvatarMakeActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private RecyclerView previewList;
    private ImageView recordsRemindImage;

    private AIAvatarPreviewListAdapter previewAdapter;

    /**
     * Time of the last tap, ignored taps included. It starts at zero, so the first tap always
     * passes the interval check.
     */
    private long lastClickTime;
    /**
     * Milliseconds that must pass between two taps for the second one to be handled.
     */
    private final int minClickInterval = 1000;

    /**
     * Stores sourceId before starting the activity, so the value is already in the manager when
     * onCreate or any later screen reads it.
     */
    public static void start(Context context, long sourceId)
    {
        AIAvatarManager.getInstance().setSourceId(sourceId);
        Intent intent = new Intent(context, AIAvatarMakeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view)
    {
        // lastClickTime is updated before the check, so every tap, even an ignored one, restarts
        // the window. Taps at 0, 400 and 800 ms each give an interval of 400, below 1000, so only
        // the first is handled because it is measured from the initial zero.
        long currentTime = System.currentTimeMillis();
        float intervalTime = currentTime - lastClickTime;
        lastClickTime = currentTime;
        if (intervalTime < minClickInterval)
        {
            return;
        }

        int id = view.getId();
        if (R.id.imgv_back == id)
        {
            finish();
        }
        else if (R.id.imgv_records == id)
        {
            // Opens the records list with false as its flag, while the payment screen passes true
            // after a successful make. The badge is hidden locally without asking the server
            // again.
            AIAvatarRecordListActivity.start(this, false);
            recordsRemindImage.setVisibility(View.GONE);
        }
        else if (R.id.txt_make_ai_avatar == id)
        {
            // The photo picker opens only from the dialog's dismiss callback, so it starts
            // whenever the requirements dialog is dismissed.
            AIAvatarRequirementsDialog.show(getSupportFragmentManager(), new BaseDialog.OnDismissDialogListener()
            {
                @Override
                public void onDismissDialog(BaseDialog baseDialog)
                {
                    PhotoPickerAndImportActivity.launchActivityForFree(AIAvatarMakeActivity.this, null);
                }
            });
        }
        else if (R.id.txt_ai_make_policy == id)
        {
            // Passes an empty title, while the payment screen's agreement links pass a string
            // resource.
            WebViewActivity.launchActivity(this, "", UrlUtil.getAIMakePolicy());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_avatar_make);

        previewList = (RecyclerView) findViewById(R.id.recyv_preview_list);
        recordsRemindImage = (ImageView) findViewById(R.id.imgv_records_remind);
        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.imgv_records).setOnClickListener(this);
        findViewById(R.id.txt_make_ai_avatar).setOnClickListener(this);
        findViewById(R.id.txt_ai_make_policy).setOnClickListener(this);

        // Two vertical columns, so previews of different heights pack into a staggered grid.
        previewList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        previewAdapter = new AIAvatarPreviewListAdapter();
        // Column width in pixels is the screen width minus 60 dp, halved. On a 1080 px screen at
        // density 3 this gives (1080 - 180) / 2 = 450 px per image.
        previewAdapter.setImageSize((ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(60f)) / 2);
        previewList.setAdapter(previewAdapter);
        previewList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds 6 dp on each side of every item and 12 dp below it; no top inset is added.
                outRect.set(ScreenUtil.dp2px(6f), 0, ScreenUtil.dp2px(6f), ScreenUtil.dp2px(12f));
            }
        });

        // This local list shadows the RecyclerView field of the same name, so from here to the end
        // of the method previewList means the sample data, not the view.
        List<AIAvatarPreview> previewList = new ArrayList<>();
        // Each AIAvatarPreview pairs a preview drawable with an origin drawable. The two locale
        // branches use separate drawable sets of 18 pairs each, and several pairs share one origin
        // drawable.
        if (!AppUtil.isForeignLocale())
        {
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_1), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_2), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_3), getDrawable(R.drawable.ai_avatar_origin_2)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_4), getDrawable(R.drawable.ai_avatar_origin_4)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_5), getDrawable(R.drawable.ai_avatar_origin_3)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_6), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_7), getDrawable(R.drawable.ai_avatar_origin_2)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_8), getDrawable(R.drawable.ai_avatar_origin_2)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_9), getDrawable(R.drawable.ai_avatar_origin_4)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_10), getDrawable(R.drawable.ai_avatar_origin_4)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_11), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_12), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_13), getDrawable(R.drawable.ai_avatar_origin_2)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_14), getDrawable(R.drawable.ai_avatar_origin_3)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_15), getDrawable(R.drawable.ai_avatar_origin_3)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_16), getDrawable(R.drawable.ai_avatar_origin_4)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_17), getDrawable(R.drawable.ai_avatar_origin_1)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_18), getDrawable(R.drawable.ai_avatar_origin_3)));
        }
        else
        {
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_1_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_2_en), getDrawable(R.drawable.ai_avatar_origin_3_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_3_en), getDrawable(R.drawable.ai_avatar_origin_3_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_4_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_5_en), getDrawable(R.drawable.ai_avatar_origin_4_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_6_en), getDrawable(R.drawable.ai_avatar_origin_2_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_7_en), getDrawable(R.drawable.ai_avatar_origin_3_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_8_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_9_en), getDrawable(R.drawable.ai_avatar_origin_2_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_10_en), getDrawable(R.drawable.ai_avatar_origin_4_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_11_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_12_en), getDrawable(R.drawable.ai_avatar_origin_3_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_13_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_14_en), getDrawable(R.drawable.ai_avatar_origin_2_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_15_en), getDrawable(R.drawable.ai_avatar_origin_4_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_16_en), getDrawable(R.drawable.ai_avatar_origin_1_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_17_en), getDrawable(R.drawable.ai_avatar_origin_2_en)));
            previewList.add(new AIAvatarPreview(getDrawable(R.drawable.ai_avatar_preview_18_en), getDrawable(R.drawable.ai_avatar_origin_3_en)));
        }

        // The adapter receives the list once, after it is fully built.
        previewAdapter.setPreviews(previewList);

        // No request is made for a guest, so the badge keeps whatever visibility the layout gives
        // it.
        if (UserManager.getInstance().isUserLogin())
        {
            Api.getInstance().getAIAvatarFinishTagCount().subscribe(new ApiListener<BaseResponse<AIAvatarFinishTagCount>>()
            {
                @Override
                public void onResponse(BaseResponse<AIAvatarFinishTagCount> response)
                {
                    // The badge shows only for a non-null, successful response whose count is
                    // above zero; a failure or a zero count hides it.
                    if (response != null && response.isSucceed() && response.getResult().count > 0)
                    {
                        recordsRemindImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        recordsRemindImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    super.onError(e);
                    // Any error reported by the request also hides the badge.
                    recordsRemindImage.setVisibility(View.GONE);
                }

                @Override
                public void onCompleted()
                {
                    super.onCompleted();
                }
            });
        }
    }

    @Override
    public void onEventReceive(int eventCode, Intent data)
    {
        super.onEventReceive(eventCode, data);
        // Closes this screen when the base class delivers this finish code from elsewhere in the
        // app.
        if (ReceiverAction.ACTION_FINISH_AI_AVATAR_MAKE_ACTIVITY == eventCode)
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
