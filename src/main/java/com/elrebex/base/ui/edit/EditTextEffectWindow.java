/*
 * Bottom popup that lets the user pick a word-art effect and recolor its layers. Effect entries
 * arrive page by page from Api.getEffectList into a horizontal list. Two local entries (styleId -1
 * and -2) go at the head of the first page, and further pages are fetched when the list is
 * scrolled to its end. Clicking an effect passes it to OnEditTextEffectListener, downloading its
 * jsonData first when it is missing. Color swatches come from setTextEffectColorList; tapping one
 * switches the popup into its color state, where a preset or a color from EditColorPickerWindow is
 * written back to that swatch and reported with the layer fields of the matching
 * CanvasEffectColor.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.adapter.ColorListAdapter2;
import com.elrebex.base.adapter.EffectContentListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.edit.model.CanvasEffectColor;
import com.elrebex.base.model.EditEffectContent;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.DownloadUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class EditTextEffectWindow extends PopupWindow implements View.OnClickListener, EffectContentListAdapter.OnEditEffectContentClickListener, ColorListAdapter2.OnColorClickListener, EditColorSelectView.OnSelectColorListener
{
    /**
     * Receives effect and color changes; null until setOnEditTextEffectListener is called, and
     * every notification checks it first, so events before that are dropped.
     */
    private OnEditTextEffectListener mListener = null;

    /**
     * 页面状态分为两个，一个是总览，另一个是具体文字效果颜色
     */
    private static int VIEW_STATE_OVERVIEW = 0;
    /**
     * The two states only switch content and height inside the same popup; mCurrentViewState
     * starts at overview, which matches the layout the constructor builds.
     */
    private static int VIEW_STATE_EFFECT_COLOR = 1;
    private LinearLayout mOverviewLayout;
    private TextView mTitleTxtView;
    private Activity mActivity;

    /**
     * 文字效果
     */
    private RecyclerView mEffectListRecyView;
    private EffectContentListAdapter mEffectListAdapter;
    /**
     * Next page to request. It only advances after a non-empty page, so a failed request leaves
     * the number unchanged and the next scroll to the end retries the same page.
     */
    private int mReqPageNumber = 1;
    /**
     * Prevents overlapping requests: it is set before each call and cleared in every callback
     * path, so a burst of scroll events at the list end issues only one request.
     */
    private boolean mIsLoading = false;
    /**
     * Turns false once a page comes back empty; after that requestEffectList returns immediately
     * for the life of the window.
     */
    private boolean mHasMore = true;
    /**
     * Effect last clicked. A repeat click with the same styleId is ignored, and this is reset to
     * null when the item's download fails so the same item can be clicked again.
     */
    private EditEffectContent mCurrentContent;

    /**
     * 颜色效果
     */
    private RecyclerView mColorListRecyView;
    private ColorListAdapter2 mColorListAdapter;
    private EditColorSelectView mColorSelectView;
    /**
     * Layer color descriptors from setTextEffectColorList; their order must match the swatch
     * adapter's order, because mSelectedColorIndex indexes both.
     */
    private List<CanvasEffectColor> mCurrentColorList;
    private int mCurrentViewState = VIEW_STATE_OVERVIEW;
    /**
     * Index of the tapped swatch in both mColorListAdapter and mCurrentColorList; it stays -1
     * until a swatch is tapped, and preset picks are ignored while it is negative.
     */
    private int mSelectedColorIndex = -1;

    private EditColorPickerWindow mColorPickerWindow;

    public interface OnEditTextEffectListener
    {
        void onEditTextEffectSelected(EditEffectContent editEffectContent);
        void onEditTextEffectColorChanged(int layerIndex, String layerType, int index, int color);
    }

    public EditTextEffectWindow(Context context, Activity activity)
    {
        super(context);
        mActivity = activity;
        View contentView = View.inflate(context, R.layout.window_edit_text_effect, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 225dp is the same overview height that setViewState restores.
        setHeight(ScreenUtil.dp2px(225));
        setBackgroundDrawable(new ColorDrawable());
        setAnimationStyle(R.style.BottomDialogTheme);

        mTitleTxtView = contentView.findViewById(R.id.txt_title);
        mOverviewLayout = contentView.findViewById(R.id.llayout_overview);
        mEffectListRecyView = contentView.findViewById(R.id.recyv_effect_list);
        mColorListRecyView = contentView.findViewById(R.id.recyv_color_list);
        mColorSelectView = contentView.findViewById(R.id.customv_color_select);
        ImageView confirmImgView = contentView.findViewById(R.id.imgv_confirm);
        confirmImgView.setOnClickListener(this);
        mColorSelectView.setOnSelectColorListener(this);
        //默认有一个具体颜色选择按钮
        mColorSelectView.setStates(1);

        // 文字效果列表
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mEffectListRecyView.setLayoutManager(linearLayoutManager);
        mEffectListAdapter = new EffectContentListAdapter();
        mEffectListAdapter.setOnContentClickListener(this);
        mEffectListRecyView.setAdapter(mEffectListAdapter);

        mEffectListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Each effect item gets 4dp on both sides, widened to 19dp on the left of the
                // first item and the right of the last. With a single item only the first-item
                // branch runs, so its right side stays 4dp.
                outRect.set(ScreenUtil.dp2px(4), 0, ScreenUtil.dp2px(4), 0);

                int pos = parent.getChildAdapterPosition(view);
                if(0 == pos)
                {
                    outRect.left = ScreenUtil.dp2px(19);
                }
                else if((parent.getAdapter().getItemCount() - 1) == pos)
                {
                    outRect.right = ScreenUtil.dp2px(19);
                }
            }
        });

        mEffectListRecyView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Extent plus offset reaching the range means the end of the content is visible;
                // requestEffectList's own guards keep repeated scroll events from fetching the
                // same page twice.
                if(recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange())
                {
                    requestEffectList();
                }
            }
        });

        // 文字颜色列表
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context);
        linearLayoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        mColorListRecyView.setLayoutManager(linearLayoutManager2);
        mColorListAdapter = new ColorListAdapter2();
        mColorListAdapter.setOnColorClickListener(this);
        mColorListRecyView.setAdapter(mColorListAdapter);

        mColorListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Swatches get 3dp on both sides, and only the last one is widened, to 18dp on its
                // right; the first keeps 3dp on its left.
                outRect.set(ScreenUtil.dp2px(3), 0, ScreenUtil.dp2px(3), 0);

                int pos = parent.getChildAdapterPosition(view);
                if((parent.getAdapter().getItemCount() - 1) == pos)
                {
                    outRect.right = ScreenUtil.dp2px(18);
                }
            }
        });

        mReqPageNumber = 1;
        // The first page is fetched as soon as the popup is built, before it is shown.
        requestEffectList();
    }

    /**
     * Loads one page into the effect list: page 1 replaces the adapter contents and later pages
     * append. Example: page 1 returning 10 items shows 12 entries (the -1 and -2 entries first)
     * and moves on to page 2; a page returning 0 items sets mHasMore false and stops paging.
     */
    private void requestEffectList()
    {
        if(mIsLoading || !mHasMore)
        {
            return;
        }
        mIsLoading = true;
        Api.getInstance().getEffectList(2, mReqPageNumber, 50).subscribe(new ApiListener<BaseListResponse<EditEffectContent>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();
                mIsLoading = false;
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);
                mIsLoading = false;
            }

            @Override
            public void onResponse(BaseListResponse<EditEffectContent> listResponse)
            {
                mIsLoading = false;
                if(listResponse != null && listResponse.isSucceed() && null != listResponse.getResultList())
                {
                    List<EditEffectContent> effectContentList = listResponse.getResultList().getList();
                    if(null == effectContentList)
                    {
                        return;
                    }

                    // hasNext is taken before the two local entries are inserted, so an empty
                    // first page still shows those two but stops paging.
                    boolean hasNext = !effectContentList.isEmpty();
                    if(null != mEffectListAdapter)
                    {
                        if(1 == mReqPageNumber)
                        {
                            EditEffectContent plainContent = new EditEffectContent();
                            plainContent.styleId = -1;
                            // The -1 and -2 entries are added to the server list itself, so they
                            // take adapter positions 0 and 1; onEditEffectContentItemClick passes
                            // them on without any download.
                            effectContentList.add(0, plainContent);

                            EditEffectContent defaultContent = new EditEffectContent();
                            defaultContent.styleId = -2;
                            effectContentList.add(1, defaultContent);

                            mEffectListAdapter.setEffectList(effectContentList);
                        }
                        else
                        {
                            mEffectListAdapter.addEffectList(effectContentList);
                        }
                    }

                    if(hasNext)
                    {
                        mReqPageNumber++;
                    }
                    else
                    {
                        mHasMore = false;
                    }
                }
                else
                {
                    // A failed response shows the server message and a null response shows
                    // nothing. In both cases the page number is kept, so the next scroll retries.
                    if(listResponse != null)
                    {
                        ToastUtil.showShort(listResponse.getMsg());
                    }
                }
            }
        });
    }

    /**
     * Calls for the current state return early, so update() and the text changes only run on a
     * real change of state. The color-state height is the 225dp overview height scaled by
     * Const.WIDTH_RATIO.
     */
    private void setViewState(int stateCode)
    {
        if(stateCode == mCurrentViewState)
        {
            return;
        }

        mCurrentViewState = stateCode;
        if(VIEW_STATE_OVERVIEW == stateCode)
        {
            update(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(225));
            mTitleTxtView.setText(mActivity.getString(R.string.select_wordart));
            mOverviewLayout.setVisibility(View.VISIBLE);
            mColorSelectView.setVisibility(View.GONE);
        }
        else if(VIEW_STATE_EFFECT_COLOR == stateCode)
        {
            update(ViewGroup.LayoutParams.MATCH_PARENT, (int)(ScreenUtil.dp2px(225) * Const.WIDTH_RATIO));
            mTitleTxtView.setText(mActivity.getString(R.string.select_text_color));
            mOverviewLayout.setVisibility(View.GONE);
            mColorSelectView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(R.id.imgv_confirm == id)
        {
            // The confirm icon acts as a back step: from the color state it returns to the
            // overview, and only from the overview does it close the popup.
            if(VIEW_STATE_OVERVIEW == mCurrentViewState)
            {
                dismiss();
            }
            else if(VIEW_STATE_EFFECT_COLOR == mCurrentViewState)
            {
                setViewState(VIEW_STATE_OVERVIEW);
            }
        }
    }

    @Override
    public void onEditEffectContentItemClick(EditEffectContent editEffectContent)
    {
        if(null == editEffectContent)
        {
            return;
        }

        // The check compares styleId rather than the object, so a different instance with the
        // current item's id is skipped as well.
        if(null != mCurrentContent && mCurrentContent.styleId == editEffectContent.styleId)
        {
            return;
        }

        mCurrentContent = editEffectContent;

        // These local entries have no JSON to fetch, so they go straight to the listener.
        if(-1 == editEffectContent.styleId || -2 == editEffectContent.styleId)
        {
            if(null != mListener)
            {
                mListener.onEditTextEffectSelected(editEffectContent);
            }
            return;
        }

        // An item whose jsonData was already set by an earlier download is reported at once;
        // otherwise its JSON is fetched from jsonUrl.
        if(!TextUtils.isEmpty(editEffectContent.jsonData))
        {
            if(null != mListener)
            {
                mListener.onEditTextEffectSelected(mCurrentContent);
            }
        }
        else
        {
            //加载效果数据
            DownloadUtils.resuestUrl(mCurrentContent.jsonUrl, new DownloadUtils.OnRequestCallback()
            {
                @Override
                public void onRequestCompleted(boolean succeed, String response)
                {
                    if(succeed)
                    {
                        // The JSON is stored on the item, so a later click reports it without
                        // fetching again. The listener is told only if this item is still the
                        // current one, so a slow download that finishes after the user picked
                        // another effect does not override that choice.
                        editEffectContent.jsonData = response;
                        //获取成功后通知更改文字效果
                        if(null != mListener && mCurrentContent == editEffectContent)
                        {
                            mListener.onEditTextEffectSelected(editEffectContent);
                        }
                    }
                    else if(mCurrentContent == editEffectContent)
                    {
                        // Clearing the current item on failure lets the duplicate check pass, so
                        // clicking the same item again retries the download.
                        mCurrentContent = null;
                    }
                }
            });
        }
    }

    @Override
    public void onColorItemClick(int index, int color)
    {
        // Tapping any swatch switches to the color state and preloads the selector with that
        // swatch's displayed color.
        setViewState(VIEW_STATE_EFFECT_COLOR);
        mSelectedColorIndex = index;
        if(null != mColorSelectView)
        {
            mColorSelectView.setColorSelected(color);
        }
    }

    /**
     * The argument is either the special value 100 or an actual color int; changes from the color
     * picker are routed through here as well.
     */
    @Override
    public void onSelectColor(int sate)
    {
        // 100 表示“更多颜色”按钮
        if(100 == sate)
        {
            showColorPickerWindow();
        }
        else
        {
            //选择预设颜色
            if(mSelectedColorIndex >= 0)
            {
                //更新UI
                if(null != mColorListAdapter)
                {
                    // The swatch is updated even when mCurrentColorList is null or shorter than
                    // the adapter; only the listener call below is guarded by the list size.
                    mColorListAdapter.updateColor(mSelectedColorIndex, sate);
                }
                //通知监听者
                if(null != mListener && null != mCurrentColorList && mSelectedColorIndex < mCurrentColorList.size())
                {
                    // The listener gets the stored layer identity plus the new color. For example,
                    // picking a color while swatch 2 is selected reports
                    // mCurrentColorList.get(2)'s layerIndex, type and index along with that color.
                    CanvasEffectColor editColor = mCurrentColorList.get(mSelectedColorIndex);
                    mListener.onEditTextEffectColorChanged(editColor.layerIndex, editColor.type, editColor.index, sate);
                }
            }
        }
    }

    public void setOnEditTextEffectListener(OnEditTextEffectListener l)
    {
        mListener = l;
    }

    /**
     * Stores the list as given and shows one swatch per entry, using each entry's color in the
     * same order; a null or empty list hides the swatch row. mSelectedColorIndex is not reset
     * here.
     */
    public void setTextEffectColorList(List<CanvasEffectColor> textColorList)
    {
        mCurrentColorList = textColorList;
        if(null == textColorList || textColorList.isEmpty())
        {
            if(mColorListRecyView != null)
            {
                mColorListRecyView.setVisibility(View.GONE);
            }
            return;
        }

        if(mColorListRecyView != null)
        {
            mColorListRecyView.setVisibility(View.VISIBLE);
        }

        if(null != mColorListAdapter)
        {
            List<Integer> colorList = new ArrayList<>();
            for(CanvasEffectColor textColor : textColorList)
            {
                colorList.add(textColor.color);
            }
            mColorListAdapter.setColorList(colorList);
        }
    }

    /**
     * The picker starts from black unless a valid swatch index is selected, in which case it
     * starts from that entry's stored color in mCurrentColorList.
     */
    private void showColorPickerWindow()
    {
        int beginColor = ConvertUtil.convertColorToInt("#000000");
        if(null != mCurrentColorList && mSelectedColorIndex >= 0 && mSelectedColorIndex < mCurrentColorList.size())
        {
            beginColor = mCurrentColorList.get(mSelectedColorIndex).color;
        }
        mColorPickerWindow = new EditColorPickerWindow(mActivity, mActivity, beginColor);
        mColorPickerWindow.setWindowTitle(mActivity.getResources().getString(R.string.select_text_color));
        mColorPickerWindow.setOnColorChangeListener(new EditColorPickerWindow.OnColorChangeListener()
        {
            @Override
            public void onColorChange(int color)
            {
                // Every change the picker reports goes through onSelectColor, so the swatch and
                // the listener update on each change, not only on confirmation.
                onSelectColor(color);
            }

            @Override
            public void onColorConfirm(int color)
            {
            }
        });

        // The picker is shown at the bottom of the activity's decor view; without a window or
        // decor view it is built but never shown.
        if(null != mActivity.getWindow() && null != mActivity.getWindow().getDecorView())
        {
            mColorPickerWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }
}
