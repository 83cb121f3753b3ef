/*
 * Shows a bottom popup with a horizontal list of photo style templates and reports which template
 * is chosen. The constructor builds the list and immediately asks Api for the templates. When the
 * response arrives, onResponse fills StyleTemplateListAdapter, picks the template whose id equals
 * mDefaultSelectedTemplateId, tells the listener and highlights it. Later taps come back from the
 * adapter through onStyleTemplateSelected, which always moves the highlight but calls the listener
 * only when the chosen id differs from mCurrentTemplateContent. Because the request starts inside
 * the constructor, setDefaultSelectedTemplateId and setOnEditPhotoStyleTemplateListener affect the
 * default pick only if they are called before the response comes back.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.StyleTemplateListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.List;

/**
 * 照片风格化模板选择框
 */
public class EditPhotoStyleTemplateWindow extends PopupWindow implements View.OnClickListener, StyleTemplateListAdapter.OnStyleTemplateSelectedListener {
    public static final long DEFAULT_STYLE_TEMPLATE_ID = 5014157314293824L;
    public static final int DEFAULT_STYLE_TEMPLATE_WIDTH = 800;
    public static final int DEFAULT_STYLE_TEMPLATE_HEIGHT = 800;

    private Activity mActivity;
    // 模板列表
    private RecyclerView mTemplateListRecyView;
    private StyleTemplateListAdapter mTemplateListAdapter;
    private OnEditPhotoStyleTemplateListener mListener = null;
    /**
     * Id that the loaded list is searched for. It starts at DEFAULT_STYLE_TEMPLATE_ID and is read
     * only once, when the template response is handled.
     */
    private long mDefaultSelectedTemplateId = DEFAULT_STYLE_TEMPLATE_ID;
    // 当前选中的模板
    private DesignTemplateContent mCurrentTemplateContent;

    public EditPhotoStyleTemplateWindow(Context context, Activity activity) {
        super(context);

        mActivity = activity;

        View rootView = View.inflate(context, R.layout.window_edit_photo_style_template, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtil.dp2px(220));
        // 设置透明背景
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTemplateListRecyView = rootView.findViewById(R.id.recyv_template_list);

        rootView.findViewById(R.id.imgv_confirm).setOnClickListener(this);

        // 模板列表
        mTemplateListRecyView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The window registers itself as the adapter's selection listener, so each tap in the list
        // is routed to onStyleTemplateSelected.
        mTemplateListAdapter = new StyleTemplateListAdapter();
        mTemplateListAdapter.setOnTemplateSelectedListener(this);
        mTemplateListRecyView.setAdapter(mTemplateListAdapter);
        mTemplateListRecyView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Every item gets 8 on its left and right. The first item's left and the last
                // item's right are widened to 19 to give the list wider outer edges. Because the
                // checks are an if/else-if, a list with a single item gets only the wider left
                // edge.
                outRect.set(ScreenUtil.dp2px(8), ScreenUtil.dp2px(0), ScreenUtil.dp2px(8), ScreenUtil.dp2px(0));

                int position = parent.getChildAdapterPosition(view);
                if (0 == position) {
                    outRect.left = ScreenUtil.dp2px(19);
                } else if (parent.getAdapter().getItemCount() - 1 == position) {
                    outRect.right = ScreenUtil.dp2px(19);
                }
            }
        });

        // 请求模板列表
        requestTemplateList();
    }

    /**
     * 请求模板列表
     */
    private void requestTemplateList() {
        // Requests the list with the arguments 1 and 30. The result is handled only in onResponse,
        // while onCompleted and onError just defer to ApiListener.
        Api.getInstance().getPhotoStyleTemplateList(1, 30).subscribe(new ApiListener<BaseListResponse<DesignTemplateContent>>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }

            @Override
            public void onResponse(BaseListResponse<DesignTemplateContent> baseResponse) {
                // A missing response, a failed one, or one without a result list ends here. A
                // toast shows the server message only when a response object exists, and the list
                // and the selection stay unchanged.
                if (null == baseResponse || !baseResponse.isSucceed() || null == baseResponse.getResultList()) {
                    if (null != baseResponse) {
                        ToastUtil.showShort(baseResponse.getMsg());
                    }
                    return;
                }

                List<DesignTemplateContent> templateContentList = baseResponse.getResultList().getList();
                // A null inner list leaves the window with no templates, and the adapter check
                // keeps the callback from touching a missing adapter.
                if (null == templateContentList || null == mTemplateListAdapter) {
                    return;
                }

                mTemplateListAdapter.setTemplateList(templateContentList);
                // 选中默认模板
                for (DesignTemplateContent templateContent : templateContentList) {
                    // The first template whose id matches wins and the loop stops. The listener is
                    // told even if this template was already current, because the change check in
                    // onStyleTemplateSelected is not applied here.
                    if (templateContent.templateId == mDefaultSelectedTemplateId) {
                        mCurrentTemplateContent = templateContent;
                        if (null != mListener) {
                            mListener.onEditPhotoStyleTemplateSelected(mCurrentTemplateContent);
                        }
                        break;
                    }
                }

                // If no template matched, mCurrentTemplateContent keeps its earlier value (null on
                // the first load) and nothing is highlighted.
                if (null != mCurrentTemplateContent) {
                    mTemplateListAdapter.setSelectedTemplateId(mCurrentTemplateContent.templateId);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imgv_confirm == id) {
            dismiss();
        }
    }

    @Override
    public void onStyleTemplateSelected(DesignTemplateContent designTemplateContent) {
        if (null == designTemplateContent) {
            return;
        }

        // The highlight is reset on each tap, even when the same template is tapped again.
        mTemplateListAdapter.setSelectedTemplateId(designTemplateContent.templateId);
        // 变化选中才回调
        if (null == mCurrentTemplateContent || mCurrentTemplateContent.templateId != designTemplateContent.templateId) {
            // For example, if id 7 is current, a tap on id 7 gives no callback, while a tap on id
            // 9 makes 9 current and calls the listener once.
            mCurrentTemplateContent = designTemplateContent;
            if (null != mListener) {
                mListener.onEditPhotoStyleTemplateSelected(mCurrentTemplateContent);
            }
        }
    }

    /**
     * Takes effect only if called before the template response is handled. It does not change the
     * current selection afterwards.
     */
    public void setDefaultSelectedTemplateId(long templateId) {
        mDefaultSelectedTemplateId = templateId;
    }

    public void setOnEditPhotoStyleTemplateListener(OnEditPhotoStyleTemplateListener listener) {
        mListener = listener;
    }

    public interface OnEditPhotoStyleTemplateListener {
        void onEditPhotoStyleTemplateSelected(DesignTemplateContent designTemplateContent);
    }
}
