/*
 * Shows a paged list of online typefaces inside a SmartRefreshLayout, loaded 50 at a time from the
 * Api and displayed through TypefaceListAdapter. Pull-to-refresh resets the page number to 1,
 * while load-more reuses the current one. Each successful, non-empty page becomes TypefaceEntry
 * items, marked as present when EditUtils finds the file, and it replaces the list on page 1 or
 * extends it otherwise before the page number moves on. mReqIsRunning allows one request at a
 * time, and both indicators are closed when a request completes or fails. Adapter taps are passed
 * to the listener as the TypefaceDetail.
 */
package com.elrebex.base.ui.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.TypefaceListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.api.ApiListener;
import com.elrebex.base.api.BaseListResponse;
import com.elrebex.base.model.TypefaceDetail;
import com.elrebex.base.model.TypefaceEntry;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class EditTypefaceListView extends LinearLayout implements OnLoadMoreListener, OnRefreshListener, TypefaceListAdapter.OnTypefaceSelectedListener
{
    // 字体适配器
    private TypefaceListAdapter mTypefaceListAdapter = null;
    // 控件
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mTypefaceRecyView;

    // 当前请求的页码
    private int mReqPageNumber = 1;
    // 请求进行中
    private boolean mReqIsRunning = false;

    // 在线字体列表选中的监听器
    private OnEditTypefaceListListener mOnTypefaceListListener = null;

    public EditTypefaceListView(Context context)
    {
        this(context, null);
    }

    public EditTypefaceListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EditTypefaceListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        View contentView = View.inflate(context, R.layout.view_edit_typeface_list, this);
        mRefreshLayout = contentView.findViewById(R.id.srlayout_refresh);
        mTypefaceRecyView = contentView.findViewById(R.id.recyv_typeface_list);
        mRefreshLayout.setOnLoadMoreListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        mTypefaceRecyView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mTypefaceListAdapter = new TypefaceListAdapter();
        mTypefaceListAdapter.setOnTypefaceSelectedListener(this);
        mTypefaceRecyView.setAdapter(mTypefaceListAdapter);

        // The first page loads during construction through the same path as pull-to-refresh.
        onRefresh(mRefreshLayout);
    }

    private void requestTypefaceList()
    {
        // A call made while a request is running is dropped; the running request's completion
        // still closes both indicators.
        if (mReqIsRunning)
        {
            return;
        }

        mReqIsRunning = true;
        // Asks for page mReqPageNumber with 50 items per page.
        Api.getInstance().getTypefaceList(mReqPageNumber, 50).subscribe(new ApiListener<BaseListResponse<TypefaceDetail>>()
        {
            @Override
            public void onCompleted()
            {
                super.onCompleted();

                // The flag is cleared in both onCompleted and onError so that one of them always
                // frees the next request, whichever way the call ends.
                mReqIsRunning = false;
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }

            @Override
            public void onError(Throwable e)
            {
                super.onError(e);

                mReqIsRunning = false;
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }

            @Override
            public void onResponse(BaseListResponse<TypefaceDetail> response)
            {
                if (response != null && response.isSucceed() && response.getResultList() != null)
                {
                    List<TypefaceDetail> list = response.getResultList().getList();
                    if (list == null || list.isEmpty())
                    {
                        // An empty first page clears the shown list. An empty later page leaves
                        // the list and the page number unchanged, so the next load-more asks for
                        // that same page again.
                        if (1 == mReqPageNumber && mTypefaceListAdapter != null)
                        {
                            mTypefaceListAdapter.setTypefaceList(new ArrayList<TypefaceEntry>());
                        }
                        return;
                    }

                    List<TypefaceEntry> resultList = new ArrayList<>();
                    for (TypefaceDetail typefaceDetail : list)
                    {
                        TypefaceEntry typefaceEntry = new TypefaceEntry();
                        typefaceEntry.detail = typefaceDetail;
                        typefaceEntry.fileName = typefaceDetail.getTypefaceFileName();
                        // Starts every entry as not downloaded, and the check below upgrades it
                        // when the font file already exists.
                        typefaceEntry.state = TypefaceEntry.TYPEFACE_STATE_NULL;
                        // 检测字体是否存在，已存在则标记为已下载状态
                        if (EditUtils.checkTypefaceExist(typefaceEntry.fileName))
                        {
                            typefaceEntry.state = TypefaceEntry.TYPEFACE_STATE_EXIST;
                        }
                        resultList.add(typefaceEntry);
                    }
                    if (mTypefaceListAdapter != null)
                    {
                        // Page 1 replaces the adapter contents, so a refresh does not repeat
                        // earlier items; later pages are appended.
                        if (1 == mReqPageNumber)
                        {
                            mTypefaceListAdapter.setTypefaceList(resultList);
                        }
                        else
                        {
                            mTypefaceListAdapter.addTypefaceList(resultList);
                        }
                    }
                    // The page number advances only after a successful, non-empty page. For
                    // example, after pages 1 and 2 have loaded it is 3, and onRefresh sets it back
                    // to 1.
                    ++mReqPageNumber;
                }
                else if (response != null)
                {
                    // A failed response shows its server message; a null response shows nothing.
                    ToastUtil.showShort(response.getMsg());
                }
            }
        });
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout)
    {
        requestTypefaceList();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout)
    {
        // The page is reset before the request so that the response is treated as page 1 and
        // replaces the list.
        mReqPageNumber = 1;
        requestTypefaceList();
    }

    @Override
    public void onTypefaceSelected(TypefaceEntry typefaceEntry)
    {
        // Entries without a detail are ignored, and so is any tap made while no listener is
        // registered.
        if (typefaceEntry != null && typefaceEntry.detail != null && mOnTypefaceListListener != null)
        {
            mOnTypefaceListListener.onEditTypefaceSelected(typefaceEntry.detail);
        }
    }

    public void setOnEditTypefaceListListener(OnEditTypefaceListListener listener)
    {
        mOnTypefaceListListener = listener;
    }

    public void setSelectedTypefaceName(String typefaceName)
    {
        if (mTypefaceListAdapter != null)
        {
            // The adapter marks the selection by name, so a name missing from the loaded pages
            // selects nothing that is visible.
            mTypefaceListAdapter.updateSelectedTypefaceName(typefaceName);
        }
    }

    public interface OnEditTypefaceListListener
    {
        void onEditTypefaceSelected(TypefaceDetail typefaceDetail);
    }
}
