/*
 * Placeholder view for empty, failed or offline pages, inflated from a layout with an image, a
 * message and an action button. setState chooses one of three looks in this order: no network
 * connection, a pending error set through setIsError, then the plain empty content. It runs during
 * XML inflation and on every setVisibility call. Callers therefore set the error or content first,
 * then change visibility to show it. A pending error is used up by the first setState that shows
 * it.
 */
package com.elrebex.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elrebex.base.R;
import com.elrebex.base.util.NetWorkUtils;

public class EmptyPageView extends LinearLayout
{
    private String action;
    private String content;

    private ImageView ivImage;
    private TextView tvContent;
    private Button btnAction;

    /**
     * Set by setIsError and cleared by setState once the error look has been shown, so it affects
     * one display only.
     */
    private boolean isError;
    private String errorContent;

    public EmptyPageView(Context context)
    {
        super(context);
        // Built from code without attributes, content stays null and setState does not run here,
        // so the layout's own defaults show until setVisibility is called.
        initView(null);
    }

    public EmptyPageView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(attrs);
    }

    public EmptyPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public EmptyPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void initView(final AttributeSet attrs)
    {
        setOrientation(LinearLayout.VERTICAL);
        // With attachToRoot true, the layout's children go straight into this vertical
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_null_page_layout, this, true);

        tvContent = (TextView) findViewById(R.id.tvContent);
        btnAction = (Button) findViewById(R.id.btnAction);
        ivImage = (ImageView) findViewById(R.id.ivImage);

        if(attrs != null)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EmptyPageView);
            action = typedArray.getString(R.styleable.EmptyPageView_actionText);
            content = typedArray.getString(R.styleable.EmptyPageView_trip_content);
            typedArray.recycle();
            // Falls back to the nothing string when the attribute is missing or empty.
            if(TextUtils.isEmpty(content))
            {
                content = getContext().getString(R.string.nothing);
            }
            if(!TextUtils.isEmpty(action))
            {
                btnAction.setText(action);
                btnAction.setVisibility(VISIBLE);
            }
            else
            {
                btnAction.setVisibility(INVISIBLE);
            }
            // setState sets the button visibility again in every branch: VISIBLE when offline,
            // GONE otherwise.
            setState();
        }
    }

    private void setState()
    {
        // Offline wins over isError and leaves isError set, so the error look shows on a later
        // call once the network is back.
        if(!NetWorkUtils.isNetworkConnected(getContext()))
        {
            ivImage.setImageResource(R.drawable.bg_network_not_available);
            tvContent.setText(R.string.load_failed_check_network);
            btnAction.setVisibility(VISIBLE);
        }
        else if(isError)
        {
            ivImage.setImageResource(R.drawable.bg_connect_fail);
            tvContent.setText(errorContent);
            isError = false;
            btnAction.setVisibility(GONE);
        }
        else
        {
            ivImage.setImageResource(R.drawable.bg_null_page);
            tvContent.setText(content);
            btnAction.setVisibility(GONE);
        }
    }

    /**
     * Shows the button with the new text at once; the next setState still sets its visibility from
     * the network and error state.
     */
    public void setActionText(String actionText)
    {
        action = actionText;
        btnAction.setText(action);
        btnAction.setVisibility(VISIBLE);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Every visibility change, even to GONE, checks the network and error state again.
        super.setVisibility(visibility);

        setState();
    }

    /**
     * The message changes at once, even over an offline or error message; the next setState picks
     * the message again.
     */
    public void setContent(String content)
    {
        this.content = content;
        tvContent.setText(this.content);
    }

    public void setIsError(boolean isError)
    {
        setIsError(isError, getContext().getString(R.string.connect_fail));
    }

    /**
     * Only stores the flag and text; the screen changes when setVisibility next triggers setState.
     */
    public void setIsError(boolean isError, String errorContent)
    {
        this.isError = isError;
        this.errorContent = errorContent;
    }

    /**
     * The same listener goes on the whole view, the image, the message and the button, so a tap
     * anywhere on the placeholder acts like the button.
     */
    public void setOnActionButtonClickListener(View.OnClickListener listener)
    {
        btnAction.setOnClickListener(listener);
        setOnClickListener(listener);
        ivImage.setOnClickListener(listener);
        tvContent.setOnClickListener(listener);
    }
}
