/*
 * Lets the user refine a selection mask by painting over an image, then hands the painted mask
 * back to the caller. launchActivityForResult passes the image, its alpha flag and an optional
 * starting mask through EditAssistManager, and onCreate reads them back. PhotoInpaintView does the
 * drawing and reports undo and redo availability through the listener callbacks. It keeps working
 * files in a cache folder that is deleted on destroy. Saving stores the scribble bitmap in
 * EditAssistManager and returns only RESULT_OK, so the caller must read the mask from the manager,
 * not from the result intent.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.manager.EditAssistManager;
import com.elrebex.base.ui.PhotoInpaintView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;

import java.io.File;

public class PhotoMaskRefineActivity extends BaseFragmentActivity implements PhotoInpaintView.OnPhotoInpaintListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private ImageView mUndoImgView;
    private ImageView mRedoImgView;
    private ImageView mSaveImgView;
    private PhotoInpaintView mInpaintCustomView;

    private Bitmap mInputBitmap = null;
    private boolean mInputBitmapHasAlpha = false;
    private Bitmap mInputMask = null;
    private TextView mBrushTxtView;
    private TextView mEraseTxtView;
    private SeekBar mThicknessSeekbar;
    private TextView mThicknessValueTextView;
    /**
     * Last seekbar progress. It starts at 35 in onCreate and is converted to a brush thickness on
     * every change.
     */
    private int mThicknessProgressValue = 0;

    /**
     * Starts nothing if the activity or the bitmap is null. The mask may be null, and then
     * painting starts with no mask.
     */
    public static void launchActivityForResult(Activity activity, int requestCode, Bitmap bitmap, boolean hasAlpha, Bitmap inputMask)
    {
        if (activity == null || bitmap == null)
        {
            return;
        }

        EditAssistManager.getInstance().setMaskRefineBitmap(bitmap, hasAlpha, inputMask);
        Intent intent = new Intent(activity, PhotoMaskRefineActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Back finishes without setResult, so the caller gets a cancelled result and no new mask
        // is stored.
        if (R.id.imgv_back == id)
        {
            finish();
        } else if (R.id.imgv_save == id)
        {
            Bitmap maskBitmap = mInpaintCustomView.getScribbleBitmap();

            EditAssistManager.getInstance().setMaskRefineResultBitmap(maskBitmap);

            setResult(Activity.RESULT_OK);
            finish();
        } else if (R.id.imgv_undo == id)
        {
            if (mInpaintCustomView != null)
            {
                mInpaintCustomView.undoInpaint();
            }
        } else if (R.id.imgv_redo == id)
        {
            if (mInpaintCustomView != null)
            {
                mInpaintCustomView.redoInpaint();
            }
        } else if (R.id.txt_brush == id)
        {
            // The brush label selects scribble mode 0x01 and the erase label selects 100. Only one
            // of the two labels is ever selected.
            mBrushTxtView.setSelected(true);
            mEraseTxtView.setSelected(false);
            mInpaintCustomView.setScribbleMode(0x01);
        } else if (R.id.txt_erase == id)
        {
            mBrushTxtView.setSelected(false);
            mEraseTxtView.setSelected(true);
            mInpaintCustomView.setScribbleMode(100);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_mask_refine);

        mUndoImgView = (ImageView) findViewById(R.id.imgv_undo);
        mRedoImgView = (ImageView) findViewById(R.id.imgv_redo);
        mSaveImgView = (ImageView) findViewById(R.id.imgv_save);
        mInpaintCustomView = (PhotoInpaintView) findViewById(R.id.customv_inpaint_view);
        mBrushTxtView = (TextView) findViewById(R.id.txt_brush);
        mEraseTxtView = (TextView) findViewById(R.id.txt_erase);
        mThicknessSeekbar = (SeekBar) findViewById(R.id.sb_thickness);
        mThicknessValueTextView = (TextView) findViewById(R.id.txt_thickness_value);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        mUndoImgView.setOnClickListener(this);
        mRedoImgView.setOnClickListener(this);
        mSaveImgView.setOnClickListener(this);
        mThicknessSeekbar.setOnSeekBarChangeListener(this);
        mBrushTxtView.setOnClickListener(this);
        mEraseTxtView.setOnClickListener(this);

        // Both start disabled. The view enables them through onInpaintUndoEnabled and
        // onInpaintRedoEnabled once it has history.
        mUndoImgView.setEnabled(false);
        mRedoImgView.setEnabled(false);

        // 创建涂抹缓存目录
        String rootPath = Const.FILE_ROOT_PATH + "image_mask_refine/";
        // A fixed folder name under Const.FILE_ROOT_PATH, created if it is missing before the view
        // gets it. onDestroy deletes it using the path read back from the view.
        File file = new File(rootPath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        mInpaintCustomView.setRootPath(rootPath);
        mInpaintCustomView.setOnPhotoInpaintListener(this);

        mInputBitmap = EditAssistManager.getInstance().getMaskRefineBitmap();
        mInputBitmapHasAlpha = EditAssistManager.getInstance().gettMaskRefineBitmapHasAlpha();
        mInputMask = EditAssistManager.getInstance().getMaskRefineMaskBitmap();
        // Deferred with post so the view has been laid out before it gets the image. The starting
        // mask is added only after the image is set.
        mInpaintCustomView.post(() ->
        {
            if (mInputBitmap != null)
            {
                mInpaintCustomView.setBitmap(mInputBitmap);
            }
            if (mInputMask != null)
            {
                mInpaintCustomView.addScribbleMask(mInputMask);
            }
        });

        // setProgress calls onProgressChanged whenever the value actually changes, and that call
        // applies the thickness and the label. Brush mode is the default.
        mThicknessProgressValue = 35;
        if (mThicknessSeekbar != null)
        {
            mThicknessSeekbar.setProgress(mThicknessProgressValue);
        }
        mBrushTxtView.setSelected(true);
        mEraseTxtView.setSelected(false);
        mInpaintCustomView.setScribbleMode(0x01);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mInpaintCustomView != null)
        {
            FileUtil.deleteDirOrFile(mInpaintCustomView.getRootPath());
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

    @Override
    public void onInpaintCompareEnabled(boolean enable)
    {
    }

    @Override
    public void onInpaintRedoEnabled(boolean enable)
    {
        // Enabled and selected are set together, so the icon's look follows whether redo is
        // possible.
        mRedoImgView.setEnabled(enable);
        mRedoImgView.setSelected(enable);
    }

    @Override
    public void onInpaintUndoEnabled(boolean enable)
    {
        mUndoImgView.setEnabled(enable);
        mUndoImgView.setSelected(enable);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Runs for user drags and for setProgress alike. The label shows the raw progress, while
        // the view gets the converted thickness.
        mThicknessProgressValue = progress;

        if (mThicknessValueTextView != null)
        {
            mThicknessValueTextView.setText(String.valueOf(progress));
        }

        if (mInpaintCustomView != null)
        {
            mInpaintCustomView.setScribbleThickness(convertProgressToThickness(mThicknessProgressValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Delegates to ConvertUtil, passing the fixed values 0.04 and 0.2 along with the progress.
     */
    private int convertProgressToThickness(int progress)
    {
        return ConvertUtil.convertProgressToThickness(0.04f, 0.2f, progress);
    }
}
