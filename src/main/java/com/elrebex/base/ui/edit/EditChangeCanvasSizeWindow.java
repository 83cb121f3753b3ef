/*
 * Full-width popup, 220 dp tall, that lets the user pick a new canvas size from a horizontal list
 * and reports it to an OnEditCanvasSizeListener. The constructor builds the list and starts
 * fetching template dimensions. setOriginSize stores the current canvas size, which also feeds the
 * origin and square list entries. Picking an entry, or finishing the custom-size dialog, sets
 * currentWidth and currentHeight and fires onSizeChanged. dismiss then fires onSizeConfirm once a
 * size has been applied. While EditCustomSizeDialog is open, the popup's content is hidden, and
 * onDismissDialog shows it again.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.CanvasSizeListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.listener.OnRecyclerViewItemClickListener;
import com.elrebex.base.manager.EditManager;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.model.EditContent;
import com.elrebex.base.ui.dialog.BaseDialog;
import com.elrebex.base.ui.dialog.SimplePromptDialog;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

public class EditChangeCanvasSizeWindow extends PopupWindow implements View.OnClickListener, EditCustomSizeDialog.OnEditCustomSizeListener, BaseDialog.OnDismissDialogListener {

    /**
     * The size applied in this popup. Both stay 0 until a list entry or a custom size is applied,
     * and dismiss confirms only when both are non-zero.
     */
    private int currentWidth;
    private int currentHeight;
    private int originWidth;
    private int originHeight;
    /**
     * Must be a FragmentActivity, because the custom-size flow casts it to reach the support
     * fragment manager.
     */
    private Activity mActivity;
    private TextView mCanvasSizeTextView;
    private RecyclerView mSizeTypeRecyView;
    private CanvasSizeListAdapter mSizeTypeListAdapter;

    private OnEditCanvasSizeListener mListener = null;
    private float mAdjustScale = 1f;

    public EditChangeCanvasSizeWindow(Context context, Activity activity) {
        super(context);
        mActivity = activity;
        View view = View.inflate(context, R.layout.window_edit_change_canvas_size, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(220));
        // An empty ColorDrawable gives the popup a transparent background.
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mCanvasSizeTextView = (TextView)view.findViewById(R.id.tv_canvas_size);

        mSizeTypeRecyView = (RecyclerView) view.findViewById(R.id.recyv_size_list);
        mSizeTypeRecyView.addOnItemTouchListener(new OnCanvasSizeListSelectListener(mSizeTypeRecyView));
        mSizeTypeRecyView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mSizeTypeListAdapter = new CanvasSizeListAdapter();
        mSizeTypeRecyView.setAdapter(mSizeTypeListAdapter);
        mSizeTypeRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets 8dp on the left and right. The first item's left becomes 16dp;
                // otherwise the last item's right becomes 16dp. With a single item, only its left
                // edge widens.
                outRect.set(ScreenUtil.dp2px(8), 0, ScreenUtil.dp2px(8), 0);

                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = ScreenUtil.dp2px(16);
                } else if (parent.getAdapter().getItemCount() - 1 == position) {
                    outRect.right = ScreenUtil.dp2px(16);
                }
            }
        });

        view.findViewById(R.id.imgv_confirm).setOnClickListener(this);

        // This is fired from the constructor, so the origin and square entries use whatever
        // originWidth and originHeight hold when the response arrives.
        requestDimensionList();
    }

    /**
     * Applies a size from the custom-size dialog. It does nothing when EditManager has no active
     * edit stage. Otherwise it updates the label and the current size and fires onSizeChanged, the
     * same as picking a list entry.
     */
    private void createOrAdjustSizeImpl(int sizeUnit, int width, int height, int mmWidth, int mmHeight) {
        if (EditManager.getInstance().getActiveEditStage() == null) {
            return;
        }

        String sizeInfo = width + "x" + height + "px";
        mCanvasSizeTextView.setText(sizeInfo);

        currentWidth = width;
        currentHeight = height;
        if (mListener != null) {
            mListener.onSizeChanged(width, height);
        }
    }

    /**
     * 自定义宽高处理流程
     */
    private void onCustomDimensionSelect()
    {
        // Fallback when there is no active edit content: 800x800 px in unit 1, with the mm values
        // computed from those pixels by EditManager.
        int width = 800;
        int height = 800;
        int sizeUnit = 1;
        int[] mmSize = EditManager.getInstance().convertEditSizePxToMM(width, height);
        int mmWidth = mmSize[0];
        int mmHeight = mmSize[1];

        EditContent editContent = EditManager.getInstance().getActiveEditContent();
        if (editContent != null) {
            sizeUnit = editContent.sizeUnit;
            width = editContent.width;
            height = editContent.height;
            mmWidth = editContent.mmWidth;
            mmHeight = editContent.mmHeight;
        }

        //弹出自定义宽高设置
        EditCustomSizeDialog.showDialog(
                ((FragmentActivity)mActivity).getSupportFragmentManager(),
                sizeUnit,
                width,
                height,
                mmWidth,
                mmHeight,
                true,
                this,
                this);

        // 自定义尺寸弹窗显示期间隐藏内容
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the custom-size dialog is shown, and onDismissDialog reverses
                // it with the same delay. Hiding only the content keeps the popup itself open, so
                // its current size and listener carry over.
                getContentView().setVisibility(View.GONE);
            }
        }, 100L);
    }

    private void requestDimensionList() {
        // Requests page 1 with up to 50 dimensions. On success, three entries are inserted ahead
        // of the server ones, and their order is relied on. Index 0 is the origin size. Index 1 is
        // the custom entry, which has no size and which onItemClick treats as custom. Index 2 is a
        // square whose side is the smaller origin side; for example, an origin of 1080x1920 gives
        // 1080x1080.
        Api.getInstance().getTemplateDimensionList(1, 50, "").subscribe(new ApiListener<BaseListResponse<DesignTemplateDimension>>() {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateDimension> response) {
                // A null response, a failure or a missing list leaves the adapter as it was, and
                // no message is shown.
                if (response == null) {
                    return;
                }

                if (response.isSucceed()) {
                    if (response.getResultList() != null) {
                        List<DesignTemplateDimension> dimensionList = response.getResultList().getList();

                        if (mSizeTypeListAdapter != null && dimensionList != null) {
                            DesignTemplateDimension originDimension = new DesignTemplateDimension();
                            originDimension.templateCommonId = 0;
                            originDimension.width = originWidth;
                            originDimension.height = originHeight;
                            dimensionList.add(0, originDimension);

                            DesignTemplateDimension customDimension = new DesignTemplateDimension();
                            customDimension.templateCommonId = -2;
                            dimensionList.add(1, customDimension);

                            DesignTemplateDimension squareDimension = new DesignTemplateDimension();
                            squareDimension.templateCommonId = -3;
                            squareDimension.width = originWidth < originHeight ? originWidth : originHeight;
                            squareDimension.height = originWidth < originHeight ? originWidth : originHeight;
                            squareDimension.name = mActivity.getString(R.string.square);
                            dimensionList.add(2, squareDimension);

                            mSizeTypeListAdapter.setDimensionList(dimensionList);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Every call to dismiss, including the confirm button's, reports the last applied size.
        // When nothing has been applied, both values are 0 and the popup just closes.
        if(currentWidth != 0 && 0 != currentHeight) {
            if (mListener != null) {
                mListener.onSizeConfirm(currentWidth, currentHeight);
            }
        }
        super.dismiss();
    }

    public int getOriginHeight() {
        return originHeight;
    }

    public int getOriginWidth() {
        return originWidth;
    }

    public float getmAdjustScale() {
        return mAdjustScale;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_confirm == id) {
            dismiss();
        }
    }

    @Override
    public void onDismissDialog(BaseDialog dialog) {
        // Only the custom-size dialog's dismissal restores the content hidden in
        // onCustomDimensionSelect, after the same 100 ms delay.
        if (dialog instanceof EditCustomSizeDialog) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getContentView().setVisibility(View.VISIBLE);
                }
            }, 100L);
        }
    }

    @Override
    public void onGetEditCustomSize(final int unit, final int widthPx, final int heightPx, final int widthMM, final int heightMM) {
        // Any non-positive pixel or mm value discards the result without changing the size.
        if (widthPx <= 0 || heightPx <= 0 || widthMM <= 0 || heightMM <= 0) {
            return;
        }

        // The low-resolution prompt appears only when both sides are under 400 px: 300x300
        // triggers it, while 300x500 is applied directly. The prompt's left button applies the
        // size anyway, and its right button reopens the custom-size dialog with the values just
        // entered.
        if (widthPx < 400 && heightPx < 400) {
            final SimplePromptDialog dialog = new SimplePromptDialog(mActivity);
            dialog.setText(R.string.low_resolution_prompt, R.string.confirm, R.string.reset);
            dialog.setOnButtonClickListener(new SimplePromptDialog.OnButtonClickListener() {
                @Override
                public void onLeftButtonClick() {
                    dialog.dismiss();
                    createOrAdjustSizeImpl(unit, widthPx, heightPx, widthMM, heightMM);
                }

                @Override
                public void onRightButtonClick() {
                    dialog.dismiss();
                    //弹出自定义宽高设置
                    EditCustomSizeDialog.showDialog(
                            ((FragmentActivity)mActivity).getSupportFragmentManager(),
                            unit,
                            widthPx,
                            heightPx,
                            widthMM,
                            heightMM,
                            true,
                            EditChangeCanvasSizeWindow.this,
                            EditChangeCanvasSizeWindow.this);
                }
            });
            dialog.show();
        } else {
            createOrAdjustSizeImpl(unit, widthPx, heightPx, widthMM, heightMM);
        }
    }

    public void setAdjustScale(float adjustScale) {
        this.mAdjustScale = adjustScale;
    }

    public void setOnEditCanvasSizeListener(OnEditCanvasSizeListener listener) {
        mListener = listener;
    }

    /**
     * Updates only the stored origin and the label. currentWidth and currentHeight are untouched,
     * and list entries already built from an earlier origin are not rebuilt.
     */
    public void setOriginSize(int originWidth, int originHeight) {
        this.originWidth = originWidth;
        this.originHeight = originHeight;

        mCanvasSizeTextView.setText(this.originWidth + "x" + this.originHeight + "px");
    }

    class OnCanvasSizeListSelectListener extends OnRecyclerViewItemClickListener {

        public OnCanvasSizeListSelectListener(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            // The entry's size is read before the position test. Position 1 is the custom entry
            // inserted by requestDimensionList, so it opens the custom-size dialog instead of
            // applying its size.
            int position = viewHolder.getAdapterPosition();
            int width = mSizeTypeListAdapter.getmDimensionList().get(position).width;
            int height = mSizeTypeListAdapter.getmDimensionList().get(position).height;

            if (position == 1) {
                // 自定义尺寸
                onCustomDimensionSelect();
            } else {
                // Any other entry applies at once: the label, the current size and onSizeChanged.
                // onSizeConfirm waits for dismiss.
                String sizeInfo = width + "x" + height + "px";
                mCanvasSizeTextView.setText(sizeInfo);

                currentWidth = width;
                currentHeight = height;
                if (mListener != null) {
                    mListener.onSizeChanged(width, height);
                }
            }
        }
    }

    /**
     * onSizeChanged fires for each applied selection. onSizeConfirm fires at most once per
     * dismiss, and only after a non-zero size has been applied.
     */
    public interface OnEditCanvasSizeListener {
        void onSizeChanged(int width, int heigth);
        void onSizeConfirm(int width, int heigth);
    }
}
