/*
 * Vertical input panel bound to one canvas text element: each edit is copied into the element at
 * once, and an empty field stands for the default placeholder text. setCanvasEditTextElement binds
 * the element and opens the keyboard, which only happens if setParentActivity was called first.
 * cloneTextContent takes a snapshot of the element's content. Hiding the view with GONE closes the
 * keyboard and removes the element from the stage if its content still equals the snapshot. It
 * then writes the final text, appends a TYPE_TEXT_CONTENT modify record from the old text to the
 * new one, unbinds the element and calls OnHidden.
 */
package com.elrebex.base.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.edit.CanvasEditStage;
import com.elrebex.base.edit.CanvasEditTextElement;
import com.elrebex.base.edit.model.CanvasModel;
import com.elrebex.base.edit.model.CanvasTextContent;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.EditUtils;
import com.elrebex.base.util.ScreenUtil;

public class EditTextInputView extends LinearLayout implements View.OnClickListener, TextWatcher {
    private Activity mActivity = null;
    public EditText editInput;
    private String defaultText;
    /**
     * Element being edited; it is non-null only between setCanvasEditTextElement and hiding the
     * view, and text changes are ignored while it is null.
     */
    private CanvasEditTextElement canvasEditTextElement;
    private OnClickConfirmListener onClickConfirmListener;
    private EditUtils.ScrollLayoutAdapter scrollLayoutAdapter;
    private boolean isShowKeyboard;
    private int keyboardHeight;
    private String initText = defaultText;//添加元素是的初始文字
    /**
     * Snapshot taken by cloneTextContent and compared with equals against the live content on
     * hide.
     */
    private CanvasTextContent tempElement = null;//临时添加的用户文字的元素对象只做判断用不做任何赋值
    private CanvasModel canvasModel;
    private CanvasEditStage stage;
    private String oldTextContent;//字符串变化前的文字数据,记录用户编辑过程中的文字变化
    private String textContent;//字符串变化后的文字数据,记录用户编辑过程中的文字变化

    public EditTextInputView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the default text, inflates the layout and wires the listeners;
     * the other constructors leave editInput null. Inflating the view from XML calls this
     * (Context, AttributeSet) form.
     */
    public EditTextInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        defaultText = getContext().getString(R.string.input_text_content);
        setClickable(true);
        setOrientation(LinearLayout.VERTICAL);
        View.inflate(context, R.layout.window_edit_text_input, this);
        editInput = findViewById(R.id.editInput);
        editInput.addTextChangedListener(this);
        ImageView confirmImgView = findViewById(R.id.imgv_confirm);
        confirmImgView.setOnClickListener(this);
    }

    public EditTextInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //记录用户提交的文字数据
    private void setRecord(){
        if(null == canvasEditTextElement)//为空的时候不发送状态
            return;
        String temp = editInput.getText().toString();
        if (TextUtils.isEmpty(temp)){//如果文字为空需要清除,恢复到用户未输入时候的默认文字
            temp = this.defaultText;
        }

        canvasEditTextElement.setTextContent(temp);
        this.textContent = temp;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (null != canvasEditTextElement){
            String content = s.toString();
            if (TextUtils.isEmpty(content)){
                content = this.defaultText;
            }
            canvasEditTextElement.setTextContent(content,true,false);
            this.textContent = content;
        }
    }

    /**
     * 每次开始进行文字操作前,克隆当前的文字内容
     * */
    public void cloneTextContent(){
        if (null != canvasEditTextElement.getContentData() && canvasEditTextElement.getContentData() instanceof CanvasTextContent){
            tempElement = ((CanvasTextContent) canvasEditTextElement.getContentData()).clone();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imgv_confirm == id){
            if(null != onClickConfirmListener){
                // The confirm icon only notifies the listener; hiding and committing the text
                // happen in setVisibility(GONE).
                onClickConfirmListener.OnClickConfirm();
            }
        }
    }

    /**
     * 绑定要编辑的文字元素并弹出输入框。
     * */
    public void setCanvasEditTextElement(CanvasEditStage stage,EditUtils.ScrollLayoutAdapter scrollLayoutAdapter,CanvasEditTextElement canvasEditTextElement){
        this.canvasEditTextElement = canvasEditTextElement;
        this.scrollLayoutAdapter = scrollLayoutAdapter;
        this.stage = stage;
        this.canvasModel = stage.getCanvasModel();
        if (null == this.canvasEditTextElement){
            return;
        }
        CanvasTextContent element = (CanvasTextContent) this.canvasEditTextElement.getContentData();
        this.initText = element.text;
        if (TextUtils.equals(this.initText,this.defaultText)){//文字与默认文字一致则不显示,有可能会输入同样的文字
            // setText fires afterTextChanged while the element is already bound, so at binding
            // time the element is rewritten with the same text, defaultText included.
            editInput.setText("");
        }else {
            editInput.setText(element.text);
        }

        // Posted to the view's queue so it runs after this binding and setText have finished; with
        // no activity set, nothing here happens. When isShowKeyboard is false the show call is
        // made twice; when true, the layout is scrolled using 202dp and the stored keyboardHeight.
        // The cursor is then placed at the end of the text.
        editInput.post(()->{
            if(mActivity != null){
                AppUtil.showSoftInputKeyboard(mActivity, true);
                if (!isShowKeyboard){
                    AppUtil.showSoftInputKeyboard(mActivity, true);
                }else {
                    scrollLayoutAdapter.scrollLayoutAdaptPopupWindow(ScreenUtil.dp2px(202), keyboardHeight);
                }
                editInput.requestFocus();
                editInput.setSelection(editInput.getText().length());
            }
        });
        this.oldTextContent = element.text;//将原始的数据初始化,处理用户不输入但是进行样式切换的情况
    }

    /**
     * Only read when the keyboard is already showing at binding time, so it must be set before
     * setCanvasEditTextElement.
     */
    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    public void setOnClickConfirmListener(OnClickConfirmListener onClickConfirmListener) {
        this.onClickConfirmListener = onClickConfirmListener;
    }

    public void setParentActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setShowKeyboard(boolean showKeyboard) {
        isShowKeyboard = showKeyboard;
    }

    @Override
    public void setVisibility(int visibility) {
        // Calls with the current visibility return early, so the commit below runs once per hide.
        if (this.getVisibility() == visibility){
            return;
        }
        // Only GONE commits the text; VISIBLE and INVISIBLE go to the else branch and keep the
        // element bound.
        if (View.GONE == visibility){
            // The keyboard is closed using the decor view token of the activity that is this
            // view's context; if the context is not an Activity, the keyboard is left open.
            if (getContext() instanceof Activity) {
                InputMethodManager imm = (InputMethodManager) ((Activity) getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = ((Activity) getContext()).getWindow().peekDecorView();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            super.setVisibility(visibility);
            if (null == canvasEditTextElement){
                return;
            }
            if (null != canvasEditTextElement.getContentData() && canvasEditTextElement.getContentData() instanceof CanvasTextContent){
                CanvasTextContent data = (CanvasTextContent) canvasEditTextElement.getContentData();
                // Without an earlier cloneTextContent the element is never removed here.
                if (null != tempElement){
                    if (tempElement.equals(data)){//文字内容未发生变化时移除该元素
                        stage.removeElement(canvasEditTextElement,true,false);
                    }
                }
            }
            tempElement = null;
            // Runs after any removal, so a removed element still receives the final text and the
            // modify record.
            setRecord();
            if (null != canvasEditTextElement) {
                // The record pairs the text from binding time with the last committed text; both
                // are cleared so the next binding starts fresh.
                canvasEditTextElement.appendModifyRecord(CanvasEditModifyRecord.TYPE_TEXT_CONTENT, oldTextContent, textContent);
                oldTextContent = null;
                textContent = null;
            }
            // Unbinding here makes later text changes and a second hide leave this element alone.
            canvasEditTextElement = null;
            if(null != onClickConfirmListener){
                onClickConfirmListener.OnHidden();
            }
        }else {
            super.setVisibility(visibility);
        }
    }

    public interface OnClickConfirmListener{
        void OnClickConfirm();
        void OnHidden();
    }
}
