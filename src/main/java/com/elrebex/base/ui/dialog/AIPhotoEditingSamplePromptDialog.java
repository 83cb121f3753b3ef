/*
 * Bottom sheet dialog, 90% of the screen height, that lists sample prompts from AIManager, grouped
 * as lists of strings, in a vertical RecyclerView. Picking a prompt passes its prompt and template
 * to the caller's listener and then closes the dialog. The cancel text closes it without a
 * callback. The static showDialog is the entry point and wires the listener before the dialog is
 * added.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.adapter.AIPhotoEditingPromptListAdapter;
import com.elrebex.base.manager.AIManager;
import com.elrebex.base.util.ScreenUtil;

import java.util.List;

public class AIPhotoEditingSamplePromptDialog extends BaseDialog implements View.OnClickListener, AIPhotoEditingPromptListAdapter.OnAIPhotoEditingPromptClickListener {

    private RecyclerView mPromptListRecyView;
    private AIPhotoEditingPromptListAdapter mPromptListAdapter;
    private OnAIPhotoEditingSamplePromptListener mListener;

    /**
     * Returns silently on a null manager. A null listener is allowed and just means a pick closes
     * the dialog without telling anyone. The tag is empty, so a lookup by tag cannot tell several
     * instances apart.
     */
    public static void showDialog(FragmentManager fragmentManager, OnAIPhotoEditingSamplePromptListener listener) {
        if (null == fragmentManager) {
            return;
        }

        AIPhotoEditingSamplePromptDialog dialog = new AIPhotoEditingSamplePromptDialog();
        if (null != listener) {
            dialog.setOnAIPhotoEditingSamplePromptListener(listener);
        }
        dialog.showAllowingStateLoss(fragmentManager, "");
    }

    @Override
    public int layoutResID() {
        return R.layout.dialog_ai_photo_editing_sample_prompt;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getDialogHeight() {
        // Example: on a screen 2000 px tall the dialog is (int)(2000 * 0.9) = 1800 px high.
        return (int) (ScreenUtil.getScreenHeightPx(getContext()) * 0.9f);
    }

    @Override
    public int styleResID() {
        return R.style.BottomDialogTheme;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mPromptListRecyView = view.findViewById(R.id.recyv_prompt_list);
        View cancelView = view.findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(this);

        mPromptListRecyView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mPromptListAdapter = new AIPhotoEditingPromptListAdapter();
        mPromptListAdapter.setOnAIPhotoEditingPromptClickListener(this);
        mPromptListRecyView.setAdapter(mPromptListAdapter);

        // The data loads synchronously while the view is built, using the host Activity from
        // getLifecycleActivity.
        List<List<String>> dataList = AIManager.getInstance().getAIPhotoEditingSamplePromptList(getLifecycleActivity());
        mPromptListAdapter.setPromptList(dataList);
    }

    @Override
    public void onAIPhotoEditingPromptClick(String prompt, String template) {
        if (null != mListener) {
            mListener.onAIPhotoEditingSamplePromptClick(prompt, template);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.txt_cancel == id) {
            dismissAllowingStateLoss();
        }
    }

    public interface OnAIPhotoEditingSamplePromptListener {
        void onAIPhotoEditingSamplePromptClick(String prompt, String template);
    }

    public void setOnAIPhotoEditingSamplePromptListener(OnAIPhotoEditingSamplePromptListener listener) {
        mListener = listener;
    }
}
