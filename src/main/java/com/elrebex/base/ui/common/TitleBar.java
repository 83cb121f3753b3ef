/*
 * Title bar view that inflates its own layout of a back icon, a title and an optional text button
 * into this ConstraintLayout, then applies XML styling once in the constructor. Clicks on the icon
 * and the button both go through this view's onClick, which forwards them to listeners set later.
 * With no back listener, the back icon finishes the host Activity. The title and both listeners
 * can be changed at any time after construction.
 */
package com.elrebex.base.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrebex.base.R;

public class TitleBar extends ConstraintLayout implements View.OnClickListener
{
    private ImageView mBackImgView;
    private TextView mTitleTxtView;
    private TextView mButtonTxtView;
    private OnBackClickListener mBackClickListener;
    private OnButtonClickListener mButtonClickListener;

    public TitleBar(Context context)
    {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Every other constructor ends here. The layout is inflated with attachToRoot true so its
     * children become children of this view, and the three child views must exist under these ids
     * or the casts and setters below fail.
     */
    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.view_titlebar, this, true);
        mBackImgView = (ImageView) findViewById(R.id.imgv_back);
        mTitleTxtView = (TextView) findViewById(R.id.txt_title);
        mButtonTxtView = (TextView) findViewById(R.id.txt_button);

        mBackImgView.setOnClickListener(this);
        mButtonTxtView.setOnClickListener(this);

        // With attrs null, as for a bar built in code, no styling is read, so the icon, title and
        // button keep whatever the layout file gives them.
        if(attrs != null)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar);
            // -1 marks "not set" for the resource id and the two sizes. getDimension returns
            // pixels already scaled from dp or sp.
            int backIconResId = typedArray.getResourceId(R.styleable.TitleBar_backIcon, -1);
            String title = typedArray.getString(R.styleable.TitleBar_titleText);
            int titleTxtColor = typedArray.getColor(R.styleable.TitleBar_titleTextColor, -1);
            float titleTxtSize = typedArray.getDimension(R.styleable.TitleBar_titleTextSize, -1);
            String buttonTxt = typedArray.getString(R.styleable.TitleBar_buttonText);
            ColorStateList buttonTxtColor = typedArray.getColorStateList(R.styleable.TitleBar_buttonTextColor);
            float buttonTxtSize = typedArray.getDimension(R.styleable.TitleBar_buttonTextSize, -1);
            float viewElevation = typedArray.getDimension(R.styleable.TitleBar_elevation, -1);

            if(backIconResId != -1)
            {
                mBackImgView.setImageResource(backIconResId);
            }

            mTitleTxtView.setText(title);
            // The color uses hasValue instead of the -1 default because -1 is a real color: as
            // ARGB it is 0xFFFFFFFF, opaque white, so a white title would otherwise be ignored.
            if(typedArray.hasValue(R.styleable.TitleBar_titleTextColor))
            {
                mTitleTxtView.setTextColor(titleTxtColor);
            }
            if(titleTxtSize != -1)
            {
                // The pixel unit is required because the value is already in px; the default sp
                // unit would scale it a second time.
                mTitleTxtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTxtSize);
            }

            // The button shows only when buttonText is non-empty. A null or "" value hides it with
            // GONE, so it takes no space in the layout.
            if(TextUtils.isEmpty(buttonTxt))
            {
                mButtonTxtView.setVisibility(GONE);
            }
            else
            {
                mButtonTxtView.setVisibility(VISIBLE);
                mButtonTxtView.setText(buttonTxt);
                if(buttonTxtColor != null)
                {
                    mButtonTxtView.setTextColor(buttonTxtColor);
                }
                if(buttonTxtSize != -1)
                {
                    mButtonTxtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTxtSize);
                }
            }

            if(viewElevation != -1)
            {
                setElevation(viewElevation);
            }

            // Recycle returns the TypedArray to the system pool, so it must come after every read
            // above.
            typedArray.recycle();
        }
    }

    public void setTitleText(@StringRes int resId)
    {
        setTitleText(getResources().getString(resId));
    }

    public void setTitleText(String text)
    {
        mTitleTxtView.setText(text);
    }

    public void setBackClickListener(OnBackClickListener backClickListener)
    {
        mBackClickListener = backClickListener;
    }

    public void setButtonClickListener(OnButtonClickListener buttonClickListener)
    {
        mButtonClickListener = buttonClickListener;
    }

    @Override
    public void onClick(View v)
    {
        // Ids are compared rather than view references, so a click from any other view given this
        // listener is ignored.
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            if(mBackClickListener != null)
            {
                mBackClickListener.onBackClick();
            }
            else
            {
                // The fallback works only when the view's context is itself an Activity; for any
                // other context a back click with no listener does nothing.
                if(getContext() instanceof Activity)
                {
                    ((Activity)getContext()).finish();
                }
            }
        }
        else if(R.id.txt_button == id)
        {
            if(mButtonClickListener != null)
            {
                mButtonClickListener.onButtonClick();
            }
        }
    }

    public interface OnBackClickListener
    {
        void onBackClick();
    }

    public interface OnButtonClickListener
    {
        void onButtonClick();
    }
}
