/*
 * A bottom dialog that lets the user pick one of four modes, numbered 0 to 3, and highlights the
 * chosen row through each view's selected state. Tapping a row changes only the mode field and the
 * highlight. The confirm button passes the current mode to the listener, if one is set, and
 * dismisses. Calling setMode before the view is built sets the row that starts highlighted.
 */
package com.elrebex.base.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrebex.base.R;

public class AIPaintingReferenceModeDialog extends BaseDialog implements View.OnClickListener
{
    /**
     * 0 redraw, 1 pose recognition, 2 sketch coloring, 3 line-draft coloring; defaults to 0.
     */
    private int mode = 0;
    private OnModeSelectedListener listener;

    private LinearLayout redrawLayout;
    private LinearLayout posRecognitionLayout;
    private LinearLayout sketchColoringLayout;
    private LinearLayout lineDraftColoringLayout;

    /**
     * Marks exactly one row for modes 0 to 3; any other value changes nothing, so after setMode(5)
     * no row is highlighted and confirm reports 5.
     */
    private void updateSelection()
    {
        if(0 == mode)
        {
            redrawLayout.setSelected(true);
            posRecognitionLayout.setSelected(false);
            sketchColoringLayout.setSelected(false);
            lineDraftColoringLayout.setSelected(false);
        }
        else if(1 == mode)
        {
            redrawLayout.setSelected(false);
            posRecognitionLayout.setSelected(true);
            sketchColoringLayout.setSelected(false);
            lineDraftColoringLayout.setSelected(false);
        }
        else if(2 == mode)
        {
            redrawLayout.setSelected(false);
            posRecognitionLayout.setSelected(false);
            sketchColoringLayout.setSelected(true);
            lineDraftColoringLayout.setSelected(false);
        }
        else if(3 == mode)
        {
            redrawLayout.setSelected(false);
            posRecognitionLayout.setSelected(false);
            sketchColoringLayout.setSelected(false);
            lineDraftColoringLayout.setSelected(true);
        }
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Back presses and outside taps are ignored, so confirm is the only path in this class
        // that closes the dialog.
        setCancelable(false);

        redrawLayout = view.findViewById(R.id.llayout_redraw);
        posRecognitionLayout = view.findViewById(R.id.llayout_pos_recognition);
        sketchColoringLayout = view.findViewById(R.id.llayout_sketch_coloring);
        lineDraftColoringLayout = view.findViewById(R.id.llayout_line_draft_coloring);

        view.findViewById(R.id.imgv_confirm).setOnClickListener(this);
        redrawLayout.setOnClickListener(this);
        posRecognitionLayout.setOnClickListener(this);
        sketchColoringLayout.setOnClickListener(this);
        lineDraftColoringLayout.setOnClickListener(this);

        // Runs only after all four layout fields are assigned, because updateSelection
        // dereferences each of them.
        updateSelection();
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if(R.id.imgv_confirm == id)
        {
            // The listener is optional; without one, confirm only closes the dialog.
            if(null != listener)
            {
                listener.onModeSelected(mode);
            }
            dismissAllowingStateLoss();
        }
        else if(R.id.llayout_redraw == id)
        {
            // Row taps only update local state; nothing reaches the listener until confirm.
            mode = 0;
            updateSelection();
        }
        else if(R.id.llayout_pos_recognition == id)
        {
            mode = 1;
            updateSelection();
        }
        else if(R.id.llayout_sketch_coloring == id)
        {
            mode = 2;
            updateSelection();
        }
        else if(R.id.llayout_line_draft_coloring == id)
        {
            mode = 3;
            updateSelection();
        }
    }

    @Override
    public int getDialogGravity()
    {
        return Gravity.BOTTOM;
    }

    @Override
    public int layoutResID()
    {
        return R.layout.dialog_ai_painting_reference_mode;
    }

    @Override
    public int styleResID()
    {
        return R.style.BottomDialogTheme;
    }

    /**
     * A call after the view is built does not refresh the highlight until the next row tap.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setListener(OnModeSelectedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Receives a value from 0 to 3 when set by a row tap, or whatever setMode stored.
     */
    public interface OnModeSelectedListener
    {
        public void onModeSelected(int mode);
    }
}
