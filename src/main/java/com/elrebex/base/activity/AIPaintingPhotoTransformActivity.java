/*
 * Lets the user place a reference bitmap inside a crop frame and pick an aspect ratio, then
 * returns the resulting transform to the caller. The bitmap travels through AIPaintingManager
 * rather than the Intent. The starting frame ratio, translation, single scale, rotation and ratio
 * id go in as extras under the same keys the result uses. onCreate rebuilds a Matrix from those
 * extras for PhotoTransformView. On confirm, MathUtil decomposes the view's matrix and writes it
 * back together with the frame ratio and the selected ratio id. Back returns RESULT_CANCELED with
 * no data.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPaintingRatioListAdapter;
import com.elrebex.base.manager.AIPaintingManager;
import com.elrebex.base.model.AIPaintingRatioDetail;
import com.elrebex.base.ui.PhotoTransformView;
import com.elrebex.base.util.MathUtil;
import com.elrebex.base.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class AIPaintingPhotoTransformActivity extends BaseFragmentActivity implements View.OnClickListener,
        AIPaintingRatioListAdapter.OnAIPaintingRatioClickListener {
    private PhotoTransformView mPhotoTransformView = null;
    private RecyclerView mRatioListRecyView;
    private AIPaintingRatioListAdapter mRatioListAdapter;
    private Bitmap mBitmap = null;
    private AIPaintingRatioDetail mSelectedRatio;

    /**
     * These defaults are replaced in onCreate by values from the bitmap and the launch extras.
     */
    private float mInitAreaRatio = 1.0F;
    private float mInitTransX = 0.0F;
    private float mInitTransY = 0.0F;
    private float mInitScale = 1.0F;
    private float mInitRotate = 0.0F;
    /**
     * Id of the chosen ratio entry; it is returned under EXTRA_DATAS.
     */
    private int mCurrentRatioId;

    /**
     * With a null bitmap nothing is started and the caller never gets a result. The bitmap is
     * stored in the manager before the launch so onCreate can read it. Only one scale is passed,
     * under the X key, so the starting transform always has uniform scale.
     */
    public static void launchActivityForResult(Activity activity, int requestCode, Bitmap bitmap, int ratioId, float areaRatio, float transX, float transY, float scale, float rotate) {
        if (bitmap == null) {
            return;
        }
        AIPaintingManager.getInstance().setReadyReferenceBitmap(bitmap);
        Intent intent = new Intent(activity, AIPaintingPhotoTransformActivity.class);
        intent.putExtra("EXTRA_TRANSFORM_AREA_RATIO", areaRatio);
        intent.putExtra("EXTRA_TRANSFORM_TRANS_X", transX);
        intent.putExtra("EXTRA_TRANSFORM_TRANS_Y", transY);
        intent.putExtra("EXTRA_TRANSFORM_SCALE_X", scale);
        intent.putExtra("EXTRA_TRANSFORM_ROTATE", rotate);
        intent.putExtra("EXTRA_DATAS", ratioId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAIPaintingRatioItemClick(AIPaintingRatioDetail ratioDetail) {
        if (ratioDetail == null) {
            return;
        }
        mCurrentRatioId = ratioDetail.id;
        // Only the frame ratio changes; the current photo matrix is not reset here.
        mPhotoTransformView.setAreaRatio(ratioDetail.aspect);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (R.id.imgv_back == viewId) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (R.id.txt_confirm == viewId) {
            onConfirmClick();
        }
    }

    public void onConfirmClick() {
        // With no bitmap or matrix the tap is ignored and the screen stays open.
        if (mBitmap == null || mPhotoTransformView == null || mPhotoTransformView.getMatrix() == null) {
            return;
        }
        // The array is read in this order: translate X, translate Y, scale X, scale Y, rotation.
        float[] transformPairs = MathUtil.getTransformFromMatrix(mPhotoTransformView.getMatrix());
        float areaRatio = mPhotoTransformView.getAreaRatio();
        float transX = transformPairs[0];
        float transY = transformPairs[1];
        float scaleX = transformPairs[2];
        float scaleY = transformPairs[3];
        float rotate = transformPairs[4];

        Intent intent = new Intent();
        intent.putExtra("EXTRA_TRANSFORM_AREA_RATIO", areaRatio);
        intent.putExtra("EXTRA_TRANSFORM_TRANS_X", transX);
        intent.putExtra("EXTRA_TRANSFORM_TRANS_Y", transY);
        intent.putExtra("EXTRA_TRANSFORM_SCALE_X", scaleX);
        // The Y scale is returned, but launchActivityForResult accepts only the X key. A relaunch
        // with these values therefore restores a uniform scale.
        intent.putExtra("EXTRA_TRANSFORM_SCALE_Y", scaleY);
        intent.putExtra("EXTRA_TRANSFORM_ROTATE", rotate);
        intent.putExtra("EXTRA_DATAS", mCurrentRatioId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getStateBarColor() {
        return Color.WHITE;
    }

    @Override
    protected boolean isHandleStateBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_painting_photo_transform);
        mPhotoTransformView = findViewById(R.id.customv_photo_transform);
        mRatioListRecyView = findViewById(R.id.recyv_painting_ratio);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_confirm).setOnClickListener(this);
        mRatioListRecyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRatioListAdapter = new AIPaintingRatioListAdapter();
        mRatioListAdapter.setOnAIPaintingRatioClickListener(this);
        mRatioListRecyView.setAdapter(mRatioListAdapter);
        mRatioListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(ScreenUtil.dp2px(7), 0, ScreenUtil.dp2px(7), 0);
            }
        });

        mBitmap = AIPaintingManager.getInstance().getReadyReferenceBitmap();
        // With no stored bitmap, onCreate stops after wiring the listeners. The ratio list stays
        // empty, and confirm does nothing because mBitmap is null.
        if (mBitmap == null) {
            return;
        }
        mPhotoTransformView.setBitmap(mBitmap);
        mPhotoTransformView.setNeedCorrect(true);

        mCurrentRatioId = AIPaintingRatioDetail.ORIGIN_RATIO_ID;
        // The original ratio is width over height; for example, a 1200x900 bitmap gives 1.333.
        mInitAreaRatio = ((float) mBitmap.getWidth()) / mBitmap.getHeight();
        mInitTransX = 0.0F;
        mInitTransY = 0.0F;
        mInitScale = 1.0F;
        mInitRotate = 0.0F;
        if (getIntent() != null) {
            Intent intent = getIntent();
            // The extras override the defaults, using the same fallbacks when a key is absent.
            mInitAreaRatio = intent.getFloatExtra("EXTRA_TRANSFORM_AREA_RATIO", ((float) mBitmap.getWidth()) / mBitmap.getHeight());
            mInitTransX = intent.getFloatExtra("EXTRA_TRANSFORM_TRANS_X", 0.0F);
            mInitTransY = intent.getFloatExtra("EXTRA_TRANSFORM_TRANS_Y", 0.0F);
            mInitScale = intent.getFloatExtra("EXTRA_TRANSFORM_SCALE_X", 1.0F);
            mInitRotate = intent.getFloatExtra("EXTRA_TRANSFORM_ROTATE", 0.0F);
            mCurrentRatioId = intent.getIntExtra("EXTRA_DATAS", AIPaintingRatioDetail.ORIGIN_RATIO_ID);
        }
        mPhotoTransformView.setAreaRatio(mInitAreaRatio);
        Matrix matrix = new Matrix();
        // The post* calls apply scale, then rotation, then translation, so the translation is not
        // itself scaled or rotated. For example, with scale 2, rotation 0 and translation (10, 0),
        // the point (5, 0) maps to (10, 0) and then to (20, 0).
        matrix.postScale(mInitScale, mInitScale);
        matrix.postRotate(mInitRotate);
        matrix.postTranslate(mInitTransX, mInitTransY);
        mPhotoTransformView.setMatrix(matrix);

        // 比例列表
        List<AIPaintingRatioDetail> ratioList = new ArrayList<>();
        // The first entry uses the bitmap's own ratio; the other five use fixed ratios with ids 1
        // to 5.
        ratioList.add(new AIPaintingRatioDetail(AIPaintingRatioDetail.ORIGIN_RATIO_ID, ((float) mBitmap.getWidth()) / mBitmap.getHeight(), getString(R.string.origin_image),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_image)));
        ratioList.add(new AIPaintingRatioDetail(1, 1.0F, "1:1",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_1x1)));
        ratioList.add(new AIPaintingRatioDetail(2, 0.75F, "3:4",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_3x4)));
        ratioList.add(new AIPaintingRatioDetail(3, 4.0F / 3.0F, "4:3",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_4x3)));
        ratioList.add(new AIPaintingRatioDetail(4, 9.0F / 16.0F, "9:16",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_9x16)));
        ratioList.add(new AIPaintingRatioDetail(5, 16.0F / 9.0F, "16:9",
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_ratio_16x9)));
        mRatioListAdapter.setRatioList(ratioList);

        // 选中
        for (int i = 0; i < ratioList.size(); i++) {
            // If the incoming id matches none of the six entries, no item is selected, but the
            // frame still uses the incoming area ratio.
            if (mCurrentRatioId == ratioList.get(i).id) {
                mRatioListAdapter.setSelectedPosition(i);
                mRatioListRecyView.smoothScrollToPosition(i);
                break;
            }
        }
    }
}
