/*
 * Shows a preview of a bitmap chosen elsewhere and a three-column grid of editing functions that
 * can be applied to it. The static launcher parks the bitmap and its alpha flag in the
 * EditAssistManager singleton instead of the Intent, and onCreate reads both back into fields that
 * every later handler uses. Picking a grid item or the edit button passes that bitmap to
 * FunctionManager.handlePhoto with a tool type. onEventReceive replays or discards a photo action
 * left in LoginManager's result flag, and closes the screen on code 81.
 */
package com.elrebex.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.FunctionListAdapter;
import com.elrebex.base.glide.GlideTransparentTransformation;
import com.elrebex.base.manager.AppConfigManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.FunctionManager;
import com.elrebex.base.manager.LoginManager;
import com.elrebex.base.model.FunctionContent;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.ScreenUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ToolSelectionActivity extends BaseFragmentActivity implements View.OnClickListener,
        FunctionListAdapter.OnFunctionClickListener
{
    private ImageView mPhotoImgView;
    private RecyclerView mFunctionListRecyView;
    private FunctionListAdapter mFunctionListAdapter;

    /**
     * Set only in onCreate from EditAssistManager; when it is null the preview stays empty and
     * every click handler does nothing.
     */
    private Bitmap mApplyToolBitmap = null;
    /**
     * Passed unchanged as the last handlePhoto argument for both grid items and the edit button.
     */
    private boolean mApplyToolBitmapHasAlpha = false;

    public static void launchActivity(Context context, Bitmap applyToolBitmap, boolean hasAlpha)
    {
        // A null bitmap returns before anything is stored, so no screen is started.
        if(applyToolBitmap == null)
        {
            return;
        }
        // Must run before startActivity, because onCreate of the new screen reads the bitmap back
        // from this singleton.
        EditAssistManager.getInstance().setApplyToolBitmap(applyToolBitmap, hasAlpha);
        Intent intent = new Intent(context, ToolSelectionActivity.class);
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
        else if (R.id.llayout_edit == id)
        {
            if(mApplyToolBitmap != null)
            {
                // The edit button always uses the fixed tool type "TOOL_TYPE_PSPHOTO", not one
                // taken from the grid.
                FunctionManager.getInstance().handlePhoto(this, "TOOL_TYPE_PSPHOTO", null, mApplyToolBitmap, mApplyToolBitmapHasAlpha);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tool_selection);

        mPhotoImgView = findViewById(R.id.imgv_photo);
        mFunctionListRecyView = findViewById(R.id.recyv_function_list);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_edit).setOnClickListener(this);

        mFunctionListRecyView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        mFunctionListAdapter = new FunctionListAdapter();
        // Each column gets the screen width minus 152 dp, split three ways; for example, on a 1080
        // px screen where dp2px(152) returns 456, each item is (1080 - 456) / 3 = 208 px wide.
        int itemWidth = (ScreenUtil.getScreenWidthPx(this) - ScreenUtil.dp2px(152)) / 3;
        mFunctionListAdapter.setItemViewWidth(itemWidth);
        mFunctionListAdapter.setFunctionNameColor("#666666");
        mFunctionListAdapter.setOnFunctionClickListener(this);
        mFunctionListRecyView.setAdapter(mFunctionListAdapter);
        mFunctionListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Every cell gets 19 dp on the left and right and 16 dp above, with no bottom gap,
                // whatever its position in the grid.
                outRect.set(ScreenUtil.dp2px(19), ScreenUtil.dp2px(16), ScreenUtil.dp2px(19), 0);
            }
        });

        mApplyToolBitmap = EditAssistManager.getInstance().getApplyToolBitmap();
        mApplyToolBitmapHasAlpha = EditAssistManager.getInstance().getApplyToolBitmapHasAlpha();
        if(mApplyToolBitmap != null)
        {
            // Despite its name, this is a fixed 1000 px target, not a measured screen width.
            int screenWidth = 1000;
            // The smaller ratio makes the longer side exactly 1000 px and keeps the aspect. A
            // 2000x1000 bitmap gets min(0.5, 1.0) = 0.5 and becomes 1000x500. A 400x200 bitmap
            // gets min(2.5, 5.0) = 2.5 and is enlarged to 1000x500.
            float ratio = Math.min(screenWidth / (float) mApplyToolBitmap.getWidth(), screenWidth / (float) mApplyToolBitmap.getHeight());
            Bitmap bitmap = ImageUtil.scaleBitmap(mApplyToolBitmap, ratio, ratio);
            // Only the scaled bitmap is displayed; mApplyToolBitmap is not reassigned, so the
            // handlers still pass the unscaled one.
            if (bitmap != null)
            {
                Glide.with(this)
                        .load(bitmap)
                        .transform(new GlideTransparentTransformation(), new RoundedCornersTransformation(ScreenUtil.dp2px(10), 0))
                        .into(mPhotoImgView);
            }
        }

        // 刷新列表数据
        List<FunctionContent> functionContentList = new ArrayList<>();
        // List order is grid order. The numeric first argument becomes functionContent.type, which
        // onFunctionItemClick maps to a tool type. Two entries appear only when AppConfigManager
        // enables them, which shifts the positions of the entries after them.
        functionContentList.add(new FunctionContent(0, getString(R.string.matting), R.drawable.ic_home_matting_for_album));
        if(AppConfigManager.getInstance().enableAIBackground())
        {
            functionContentList.add(new FunctionContent(13, getString(R.string.ai_background), R.drawable.ic_home_aibackground));
        }
        functionContentList.add(new FunctionContent(2, getString(R.string.eliminate_pen), R.drawable.ic_home_eliminate));
        if(AppConfigManager.getInstance().enableAIEnhancer())
        {
            functionContentList.add(new FunctionContent(12, getString(R.string.photo_becomes_hd), R.drawable.ic_home_hd));
        }
        functionContentList.add(new FunctionContent(3, getString(R.string.modify_dimension), R.drawable.ic_home_modify_dimension));
        functionContentList.add(new FunctionContent(4, getString(R.string.add_text), R.drawable.ic_home_text));
        mFunctionListAdapter.setFunctionList(functionContentList);
    }

    @Override
    public void onEventReceive(int code, Intent data)
    {
        super.onEventReceive(code, data);

        switch (code)
        {
            case ReceiverAction.ACTION_USER_LOGIN:
            {
                // Under code 0, a pending RESULT_FLAG_HANDLE_PHOTO request is replayed with the
                // parameters saved in LoginManager.
                int resultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_HANDLE_PHOTO == resultFlag)
                {
                    List<Object> paramList = LoginManager.getInstance().getLoginResultFlagParamList();
                    // The list must hold exactly three items, in the order tool type String,
                    // Bitmap, Boolean. The casts throw ClassCastException if other types are
                    // stored there, and a list of any other size is dropped without a call.
                    if (paramList != null && 3 == paramList.size())
                    {
                        String toolType = (String) paramList.get(0);
                        Bitmap photo = (Bitmap) paramList.get(1);
                        boolean isRedactionDirty = (boolean)paramList.get(2);

                        // Uses the Bitmap saved with the request, not mApplyToolBitmap.
                        FunctionManager.getInstance().handlePhoto(this, toolType, null, photo, isRedactionDirty);
                    }

                    // Cleared even when the parameter list was unusable, so the same request is
                    // never replayed a second time.
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }

            case ReceiverAction.ACTION_USER_LOGIN_FAILED:
            case ReceiverAction.ACTION_USER_LOGIN_CANCEL:
            {
                // Codes 2 and 5 discard a pending photo request without running it.
                int resultFlag = LoginManager.getInstance().getLoginResultFlag();
                if (LoginManager.RESULT_FLAG_HANDLE_PHOTO == resultFlag)
                {
                    LoginManager.getInstance().setLoginResultFlag(LoginManager.RESULT_FLAG_NULL);
                    LoginManager.getInstance().setLoginResultFlagParamList(null);
                }
                break;
            }

            case ReceiverAction.ACTION_FINISH_TOOL_SELECTION_ACTIVITY:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public void onFunctionItemClick(FunctionContent functionContent)
    {
        if (functionContent == null)
        {
            return;
        }
        // Without a bitmap, the click is ignored.
        if (mApplyToolBitmap != null)
        {
            // FunctionManager maps the grid's numeric type to the tool-type string.
            String toolType = FunctionManager.getInstance().functionTypeToToolType(functionContent.type);
            FunctionManager.getInstance().handlePhoto(this, toolType, null, mApplyToolBitmap, mApplyToolBitmapHasAlpha);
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
