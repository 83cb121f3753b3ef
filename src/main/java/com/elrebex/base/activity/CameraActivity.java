/*
 * Full-screen camera that takes a snapshot, shows it for review and returns the saved file path to
 * the caller. The shutter takes a picture snapshot; the listener decodes it into a Bitmap and
 * swaps the camera layout for the preview layout. Retake swaps the layouts back. Confirm saves the
 * bitmap under a random UUID name, asks the media scanner to index the file, and finishes with
 * RESULT_OK and a one-element EXTRA_PHOTO_PATH_LIST. The camera opens in onCreate and onResume,
 * closes in onPause and is destroyed in onDestroy.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elrebex.base.R;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.QMUI.QMUIStatusBarHelper;
import com.elrebex.base.util.ToastUtil;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import java.util.ArrayList;
import java.util.UUID;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener
{
    private LinearLayout mCameraLayout;
    private LinearLayout mPreviewLayout;
    private CameraView mCameraView;
    private ImageView mPreviewImgView;
    /**
     * Replaced by each successful capture and not cleared on retake.
     */
    private Bitmap mTakenBitmap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Sets its own black translucent status bar, because this activity extends
        // AppCompatActivity rather than BaseFragmentActivity.
        QMUIStatusBarHelper.translucent(this ,ConvertUtil.convertColorToInt("#000000"));

        mCameraLayout = (LinearLayout)findViewById(R.id.llayout_camera);
        mPreviewLayout = (LinearLayout)findViewById(R.id.llayout_preview);
        mCameraView = (CameraView)findViewById(R.id.camera_view);
        mPreviewImgView = (ImageView)findViewById(R.id.imgv_preview);

        findViewById(R.id.imgv_shutter).setOnClickListener(this);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.imgv_toggle).setOnClickListener(this);
        findViewById(R.id.txt_cancel2).setOnClickListener(this);
        findViewById(R.id.txt_confirm).setOnClickListener(this);

        initCamera();
        // onResume opens the camera again only when it is not already open, so this open and the
        // one in onResume do not overlap.
        mCameraView.open();
    }

    private void initCamera()
    {
        if (mCameraView == null)
            return;

        mCameraView.addCameraListener(new CameraListener() {

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                super.onCameraError(exception);
                ToastUtil.showShort("camera error");
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                // Decoding into a Bitmap happens asynchronously. A null bitmap means decoding
                // failed, and the user stays on the camera layout.
                result.toBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(@Nullable Bitmap bitmap) {
                        if (bitmap != null)
                        {
                            mTakenBitmap = bitmap;
                            mCameraLayout.setVisibility(View.GONE);
                            mPreviewLayout.setVisibility(View.VISIBLE);
                            mPreviewImgView.setImageBitmap(mTakenBitmap);
                        }
                        else
                            ToastUtil.showShort("picture taken error");
                    }
                });
            }
        });
    }

    /**
     * The result reaches the caller's onActivityResult with this requestCode. Cancelling finishes
     * without setting a result, so the caller gets RESULT_CANCELED.
     */
    public static void launchActivityForResult(Activity activity, int requestCode)
    {
        Intent intent = new Intent(activity, CameraActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (R.id.txt_cancel == id)
        {
            finish();
        }
        else if (R.id.imgv_shutter == id)
        {
            if (mCameraView != null && mCameraView.isOpened())
                mCameraView.takePictureSnapshot();
        }
        else if (R.id.imgv_toggle == id)
        {
            if (mCameraView != null && mCameraView.isOpened())
                mCameraView.toggleFacing();
        }
        else if (R.id.txt_cancel2 == id)
        {
            // Retake only swaps the layouts back. The old bitmap stays until the next capture
            // replaces it.
            if (mPreviewLayout != null)
                mPreviewLayout.setVisibility(View.GONE);

            if(mCameraLayout != null)
                mCameraLayout.setVisibility(View.VISIBLE);
        }
        else if (R.id.txt_confirm == id)
        {
            if (mTakenBitmap != null)
            {
                String imageName = UUID.randomUUID().toString();
                String imagePath = PathUtil.getDesignPicturePath(imageName, false);
                if (ImageUtil.saveBitmapToPath(mTakenBitmap, imagePath, false))
                {
                    // Scanned so the new file appears in the device's media store. No completion
                    // callback is used.
                    MediaScannerConnection.scanFile(this, new String[]{imagePath}, null, null);

                    ArrayList<String> selectedImages = new ArrayList<>();
                    selectedImages.add(imagePath);

                    Intent intent = new Intent();
                    // The path is returned as a list, even though it holds a single photo.
                    intent.putStringArrayListExtra("EXTRA_PHOTO_PATH_LIST", selectedImages);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                    ToastUtil.showShort("save photo error");
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Closed on pause to release the camera while the activity is in the background; onResume
        // reopens it.
        if (mCameraView != null)
            mCameraView.close();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mCameraView != null && !mCameraView.isOpened())
            mCameraView.open();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // destroy releases the view's camera resources for good, after the close in onPause.
        if (mCameraView != null)
            mCameraView.destroy();
    }
}
