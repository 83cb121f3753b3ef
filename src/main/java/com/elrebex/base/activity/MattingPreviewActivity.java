/*
 * Shows a swipeable preview of matting results and lets the user repair the current one in the
 * photo editor. The list of MattingDetail objects is passed through the MattingManager singleton,
 * which launchActivity fills before starting this activity and onCreate reads back, while the
 * start page arrives as an intent extra. A repair sends the current detail's input to
 * PhotoEditActivity. When that returns, onActivityResult rebuilds the detail's MattingResult from
 * the edited bitmap, refreshes the page and broadcasts the changed index so other screens can
 * react.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.ImageListAdapter;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.manager.MattingManager;
import com.elrebex.base.manager.UserManager;
import com.elrebex.base.model.MattingDetail;
import com.elrebex.base.model.MattingResult;
import com.elrebex.base.nativecode.NativeImageUtils;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MattingPreviewActivity extends BaseFragmentActivity implements View.OnClickListener
{
    private TextView mPageNumTxtView;
    private ViewPager2 mPreviewListViewPager;

    /**
     * This is the same list object MattingManager holds, so replacing a detail's result here is
     * also visible to other holders of that list.
     */
    private List<MattingDetail> mMattingDetailList;

    private ImageListAdapter mImageListAdapter;
    /**
     * The page currently shown. onPageSelected updates it, and both the repair launch and the
     * repair result use it, so the result is applied to whichever page is showing when the editor
     * returns.
     */
    private int mMattingDetailIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matting_preview);

        mPageNumTxtView = findViewById(R.id.txt_page_num);
        mPreviewListViewPager = findViewById(R.id.vp_preview_content);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.llayout_repair).setOnClickListener(this);

        // Depends on launchActivity having stored the list first. If the activity is started
        // another way, the list may be missing and no pages are shown.
        mMattingDetailList = MattingManager.getInstance().getMattingDetailList();

        mMattingDetailIndex = 0;
        if (getIntent() != null)
        {
            mMattingDetailIndex = getIntent().getIntExtra("EXTRA_PAGE_INDEX", 0);
        }

        mImageListAdapter = new ImageListAdapter();
        mPreviewListViewPager.setAdapter(mImageListAdapter);
        mPreviewListViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                if (mMattingDetailList != null && !mMattingDetailList.isEmpty() && null != mPageNumTxtView)
                {
                    // Converts the zero-based position into a one-based counter. For example,
                    // position 0 of 5 details shows "(1/5)".
                    mPageNumTxtView.setText(String.format("(%s/%s)", position + 1, mMattingDetailList.size()));
                }

                mMattingDetailIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);
            }
        });

        if (mMattingDetailList != null && !mMattingDetailList.isEmpty())
        {
            List<Bitmap> imageBitmapList = new ArrayList<>();
            for (MattingDetail mattingDetail : mMattingDetailList)
            {
                // The preview shows each detail's applied result bitmap, not its raw cut-out.
                imageBitmapList.add(mattingDetail.result != null ? mattingDetail.result.resultApplyBitmap : null);
            }

            mImageListAdapter.setImageBitmapList(imageBitmapList);
            // Jumps to the start page without animation, and only when that index exists in the
            // list.
            if (mMattingDetailIndex < imageBitmapList.size())
            {
                mPreviewListViewPager.setCurrentItem(mMattingDetailIndex, false);
            }
        }

        // Non-VIP users see a watermark on every preview page.
        mImageListAdapter.setNeedWatermark(!UserManager.getInstance().isVip());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 修复编辑返回
        if (Const.REQUEST_CODE_PHOTO_EDIT == requestCode && Activity.RESULT_OK == resultCode)
        {
            // The editor passes its output through EditAssistManager rather than in the result
            // intent. If that bitmap is missing, the current detail stays unchanged.
            Bitmap editResultBitmap = EditAssistManager.getInstance().getEditResultBitmap();
            if (editResultBitmap == null)
            {
                return;
            }

            MattingDetail mattingDetail = mMattingDetailList.get(mMattingDetailIndex);
            if (mattingDetail == null)
            {
                return;
            }

            MattingResult mattingResult = new MattingResult();
            mattingResult.resultBitmap = editResultBitmap;
            // 计算新的矩形区域
            int[] rect = new int[]{0, 0, 0, 0};
            // The native call fills rect as x, y, width, height, which is converted here to left,
            // top, right, bottom. For example, {10, 20, 100, 50} becomes Rect(10, 20, 110, 70).
            if (NativeImageUtils.getWholeCoutoursROI(editResultBitmap, rect))
            {
                mattingResult.cropArea = new Rect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
            }

            // A cropped PNG with a random UUID name is written only when a non-empty area was
            // found. croppedImagePath stays unset if there is no area or the write fails.
            if (mattingResult.cropArea != null && !mattingResult.cropArea.isEmpty())
            {
                Bitmap cropBitmap = CanvasHelper.cropImage(editResultBitmap, mattingResult.cropArea);
                String addPath = PathUtil.getMattingResultCachePath() + UUID.randomUUID().toString() + ".png";
                if (NativeImageUtils.writeBitmap(cropBitmap, addPath))
                {
                    mattingResult.croppedImagePath = addPath;
                }
            }

            mattingResult.resultApplyBitmap = editResultBitmap;
            // Replaces the whole previous result, so any earlier crop path is no longer referenced
            // from this detail.
            mattingDetail.result = mattingResult;

            mImageListAdapter.updateImageByPosition(mMattingDetailIndex, null, editResultBitmap);

            // 回发广播
            Intent intent = new Intent();
            intent.putExtra("EXTRA_PAGE_INDEX", mMattingDetailIndex);
            // Broadcasts event 23 with the repaired page index so that listeners can pick up the
            // new result from the shared list.
            BroadcastReceiverManager.getInstance().sendEvent(intent, ReceiverAction.ACTION_UPDATE_MATTING_DETAIL_BY_INDEX);
        }
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (R.id.imgv_back == viewId)
        {
            finish();
        }
        else if (R.id.llayout_repair == viewId)
        {
            onRepairClick();
        }
    }

    private void onRepairClick()
    {
        // Returns without doing anything if the list is empty, the index is out of range, or there
        // is no input bitmap to edit.
        if (mMattingDetailList == null || mMattingDetailList.isEmpty())
        {
            return;
        }

        if (mMattingDetailIndex >= mMattingDetailList.size())
        {
            return;
        }

        MattingDetail mattingDetail = mMattingDetailList.get(mMattingDetailIndex);
        if (mattingDetail == null || mattingDetail.inputBitmap == null)
        {
            return;
        }

        // When a previous result exists, it is passed to the editor after being run through
        // ImageUtil.setSolidColor with black. Otherwise the editor receives null in that slot.
        Bitmap elseBitmap = null;
        if (mattingDetail.result != null && mattingDetail.result.resultBitmap != null)
        {
            elseBitmap = ImageUtil.setSolidColor(mattingDetail.result.resultBitmap, Color.BLACK);
        }
        // Request code 3003 is the code onActivityResult checks to apply the repair.
        PhotoEditActivity.launchActivityForResult(this, Const.REQUEST_CODE_PHOTO_EDIT, mattingDetail.inputBitmap, mattingDetail.inputBitmapHasAlpha, elseBitmap, null, null);
    }

    public static void launchActivity(Context context, List<MattingDetail> mattingDetailList, int index)
    {
        if (mattingDetailList == null || mattingDetailList.isEmpty())
        {
            return;
        }

        // Must be stored before the activity starts, because onCreate reads the list back from
        // MattingManager. Calls with a null or empty list start nothing.
        MattingManager.getInstance().setMattingDetailList(mattingDetailList);

        Intent intent = new Intent(context, MattingPreviewActivity.class);
        intent.putExtra("EXTRA_PAGE_INDEX", index);
        context.startActivity(intent);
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
