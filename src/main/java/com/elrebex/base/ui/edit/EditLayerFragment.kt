/*
 * Drives a slide-up layer panel in the canvas editor. It lists the stage's elements as rows,
 * offers six function buttons, and moves the activity's frameContainer up and down by changing its
 * bottom margin. The panel has three resting positions (normal, expanded and folded), which are
 * computed once in initValue. startAnimation and dismissAnimation move the panel to them, and
 * isRealExpand and isFold record which one applies. Drags on the top bar go through onTouch into
 * handleTouchEvent, which follows the finger and, on release, picks a resting position. Button
 * clicks and row taps, drags and removals are passed to the OnLayerFragmentListener set by the
 * host.
 */
package com.elrebex.base.ui.edit

import android.animation.Animator
import android.animation.ValueAnimator
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elrebex.base.BaseApplication
import com.elrebex.base.R
import com.elrebex.base.adapter.LayerListAdapter
import com.elrebex.base.edit.CanvasEditStage
import com.elrebex.base.edit.model.CanvasPhotoContent
import com.elrebex.base.edit.model.CanvasSvgContent
import com.elrebex.base.edit.model.CanvasTextContent
import com.elrebex.base.fragment.BaseFragment
import com.elrebex.base.ui.recyclerView.SwipePopupRecyclerView
import com.elrebex.base.util.MyItemTouchHelperCallback
import com.elrebex.base.util.QMUI.QMUIDisplayHelper
import com.elrebex.base.util.ScreenUtil

/**
 * The fragment is its own click listener for the six function cards and its own touch listener for
 * the top bar.
 */
class EditLayerFragment : BaseFragment(), View.OnClickListener, View.OnTouchListener {
    private val adapter = LayerListAdapter()
    /**
     * The container is looked up in the host activity, not in this fragment's view. Its parent
     * must be a LinearLayout, because every margin access casts to LinearLayout.LayoutParams.
     */
    private var frameContainer: FrameLayout? = null

    /**
     * A value of -1 means no ACTION_DOWN has been recorded yet, so the first ACTION_MOVE seeds it
     * instead of moving the panel.
     */
    private var touchY = -1f
    protected var WINDOW_HEIGHT = 0
    protected var FOLD_WINDOW_HEIGHT = 0
    protected var EXPAND_WINDOW_HEIGHT = 0
    /**
     * Each Y value is how far the container sits below its expanded position, and the bottom
     * margin is its negative. For example, with EXPAND_WINDOW_HEIGHT 1800 px and WINDOW_HEIGHT 810
     * px, WINDOW_Y is 990 and the normal margin is -990.
     */
    protected var WINDOW_Y = 0
    protected var FOLD_WINDOW_Y = 0
    protected var EXPAND_WINDOW_Y = 0
    /**
     * Set as soon as an expand or collapse animation starts, not when it ends.
     */
    private var isRealExpand = false
    /**
     * True only after dismissAnimation completes. setExpandState clears it, so a drag then starts
     * from the normal position again.
     */
    private var isFold = false
    /**
     * The minimum drag distance, 100dp, on release that switches the panel to another position.
     */
    private val ACTION_OFFSET = ScreenUtil.dp2px(100f)
    private var mListener: OnLayerFragmentListener? = null

    enum class FuncType {
        CHANGE_BACKGROUND,
        CANVAS_SIZE,
        ADD_PHOTO,
        ADD_TEXT,
        ADD_LABEL,
        ADD_STICKER,
    }

    //滑动操作(收起、展开、处理)
    private fun handleTouchEvent(v: View, event: MotionEvent): Boolean {
        // ACTION_DOWN only records the finger's raw Y and returns false. ACTION_MOVE and ACTION_UP
        // both measure against that stored point.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchY = event.rawY
                Log.d("handleTouchEvent", "ACTION_DOWN:${event.rawY}")
            }
            MotionEvent.ACTION_MOVE -> {
                if (touchY == -1f) {
                    touchY = event.rawY
                    return true
                }
                // A positive offset means the finger moved down, which lowers the panel.
                val offset = event.rawY - touchY
                Log.d("handleTouchEvent", "ACTION_MOVE:${event.rawY}offset:$offset")
                if (isRealExpand) {
                    // When expanded, an upward drag is clamped at margin 0, so the panel never
                    // rises past full height. A downward drag makes the margin negative by the
                    // drag distance.
                    if (EXPAND_WINDOW_Y + offset < EXPAND_WINDOW_Y) {
                        setListMarginBottom(EXPAND_WINDOW_Y)
                    } else {
                        setListMarginBottom((EXPAND_WINDOW_Y - offset).toInt())
                    }
                } else {
                    // Dragging up further than WINDOW_Y would lift the panel above full height, so
                    // it is clamped to the expanded margin. Otherwise the margin is measured from
                    // the folded or normal base, whichever the panel started from.
                    if (WINDOW_Y + offset < EXPAND_WINDOW_Y) {
                        setListMarginBottom(EXPAND_WINDOW_Y)
                    } else {
                        if (isFold) {
                            setListMarginBottom((-FOLD_WINDOW_Y - offset).toInt())
                        } else {
                            setListMarginBottom((-WINDOW_Y - offset).toInt())
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                Log.d("handleTouchEvent", "ACTION_DOWN:${event.rawY}")
                if (isRealExpand) {
                    // Here the offset equals the current margin, zero or negative, which is how
                    // far the panel was pulled down from full height.
                    val offset = getListMarginBottom() - EXPAND_WINDOW_Y
                    // If less than WINDOW_HEIGHT would stay visible, the panel goes straight to
                    // folded instead of normal. With 1800 and 810, a margin below -990 folds it.
                    if (EXPAND_WINDOW_HEIGHT + offset < WINDOW_HEIGHT) {
                        isRealExpand = false
                        dismissAnimation()
                        return true
                    }
                    // A smaller pull of more than ACTION_OFFSET returns the panel to normal. Any
                    // shorter pull falls through to the snap-back below.
                    if (Math.abs(offset) > ACTION_OFFSET) {
                        setExpandState(false)
                        return true
                    }
                } else {
                    // The offset is measured against the normal margin even when the drag started
                    // folded. From folded with no movement it is WINDOW_Y - FOLD_WINDOW_Y, which
                    // is negative, so the panel folds again.
                    val offset = getListMarginBottom() - (-WINDOW_Y)
                    // A lift of more than ACTION_OFFSET above normal expands the panel, and a drop
                    // of more than ACTION_OFFSET folds it.
                    if (offset > 0 && offset > ACTION_OFFSET) {
                        setExpandState(true)
                        return true
                    } else if (offset < 0 && Math.abs(offset) > ACTION_OFFSET) {
                        dismissAnimation()
                        return true
                    }
                }
                // Small drags snap back to the position the flags record.
                setExpandState(isRealExpand)
            }
        }
        return false
    }

    /**
     * These values are set once from screen metrics, and initView needs them before it sizes the
     * container. EXPAND_WINDOW_HEIGHT is the raw screen height minus the status bar, the edit
     * title bar and the navigation menu.
     */
    private fun initValue() {
        WINDOW_HEIGHT = ScreenUtil.dp2px(270f)
        EXPAND_WINDOW_HEIGHT = ScreenUtil.getRawScreenHeight(BaseApplication.getDefaultApplication()) -
                                    QMUIDisplayHelper.getStatusBarHeight(BaseApplication.getDefaultApplication()) -
                                    BaseApplication.getDefaultApplication().resources.getDimensionPixelOffset(R.dimen.edit_title_bar_height) -
                                    ScreenUtil.getNavMenuHeightEx(BaseApplication.getDefaultApplication())
        FOLD_WINDOW_HEIGHT = ScreenUtil.dp2px(100f)
        EXPAND_WINDOW_Y = 0
        // The normal and folded positions push the container down so that exactly WINDOW_HEIGHT or
        // FOLD_WINDOW_HEIGHT of it stays visible.
        WINDOW_Y = EXPAND_WINDOW_HEIGHT - WINDOW_HEIGHT
        FOLD_WINDOW_Y = EXPAND_WINDOW_HEIGHT - FOLD_WINDOW_HEIGHT
    }

    //判断收起还是展开
    private fun setExpandState(isExpand: Boolean) {
        // The flags are updated right away while the animation runs, so a touch during those 150
        // ms already sees the new state.
        if (!isExpand) {
            startAnimation(-WINDOW_Y)
        } else {
            startAnimation(EXPAND_WINDOW_Y)
        }
        isRealExpand = isExpand
        isFold = false
    }

    private fun setListMarginBottom(marginBottom: Int) {
        // The `!!` throws if initView did not find frameContainer in the activity.
        val params = frameContainer!!.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = marginBottom
        frameContainer!!.layoutParams = params
    }

    private fun getListMarginBottom(): Int {
        return (frameContainer!!.layoutParams as LinearLayout.LayoutParams).bottomMargin
    }

    //开始动画
    private fun startAnimation(targetY: Int) {
        // The animation runs from wherever the margin is now, so it also finishes a partial drag
        // smoothly.
        val lockAnim = ValueAnimator.ofInt(getListMarginBottom(), targetY)
        lockAnim.duration = 150
        lockAnim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            setListMarginBottom(value)
            Log.d("onAnimationUpdate", "$value")
        }
        lockAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The list is only resized if the fragment is still attached when the animation ends.
            override fun onAnimationEnd(animation: Animator) {
                if (lifecycleActivity != null) {
                    val layoutParams = requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).layoutParams
                    // The list height becomes the visible part of the container minus 100dp. At
                    // targetY 0 with 1800 px that is 1800 - 100dp. At -WINDOW_Y it is
                    // WINDOW_HEIGHT - 100dp.
                    layoutParams.height = EXPAND_WINDOW_HEIGHT + targetY - ScreenUtil.dp2px(100f)
                    requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).layoutParams = layoutParams
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        lockAnim.start()
    }

    override fun initData() {}

    /**
     * initValue must run first, because the container sizing at the end uses its results.
     */
    override fun initView() {
        initValue()
        requireView().findViewById<LinearLayout>(R.id.cardv_change_background).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.cardv_canvas_size).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.cardv_add_photo).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.cardv_add_text).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.cardv_add_label).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.cardv_add_sticker).setOnClickListener(this)
        requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).adapter = adapter
        requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).setHasFixedSize(true)
        val callback = MyItemTouchHelperCallback(adapter)
        val touchHelper = ItemTouchHelper(callback)
        // Drags can also be started from a row through setDragViewholder below, which calls
        // startDrag on this helper.
        touchHelper.attachToRecyclerView(requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer))
        // Only the top bar receives swipe gestures. The list keeps its own scrolling.
        requireView().findViewById<ConstraintLayout>(R.id.clayout_top_bar).setOnTouchListener(this)
        adapter.setTouchListener(object : LayerListAdapter.TouchListener {
            override fun clickRemove(position: Int) {
                mListener?.onLayerRemove(position)
            }
    
            override fun drawMove(fromPosition: Int, toPosition: Int) {
                mListener?.onLayerMove(fromPosition, toPosition)
            }
    
            override fun itemClick(position: Int) {
                // Taps at an index outside the current rows are ignored. An expanded panel
                // collapses to normal before the host learns of the selection.
                if (adapter.contentList == null || adapter.contentList.size <= position) {
                    return
                }
                if (isRealExpand) {
                    setExpandState(isExpand = false)
                }
                mListener?.onLayerSelected(position)
            }
    
            override fun setDragViewholder(holder: RecyclerView.ViewHolder) {
                touchHelper.startDrag(holder)
            }
        })
        val layoutParams = requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).layoutParams
        // This starting height applies until an expand or collapse animation ends and resizes the
        // list.
        layoutParams.height = ScreenUtil.dp2px(180f)
        requireView().findViewById<SwipePopupRecyclerView>(R.id.recyv_layer).layoutParams = layoutParams

        frameContainer = lifecycleActivity?.findViewById(R.id.frameContainer)
        val params = frameContainer!!.layoutParams as LinearLayout.LayoutParams
        params.height = EXPAND_WINDOW_HEIGHT
        // The container starts in the normal position, fully tall but pushed down by WINDOW_Y.
        params.bottomMargin = -WINDOW_Y
        frameContainer!!.layoutParams = params
    }

    override fun layoutResID(): Int {
        return R.layout.view_edit_layer
    }

    override fun onClick(v: View?) {
        // Any button press first collapses an expanded panel. setExpand does nothing if the panel
        // is already collapsed.
        setExpand(false)
        if (requireView().findViewById<LinearLayout>(R.id.cardv_change_background) == v) {
            mListener?.onFuncItemClick(FuncType.CHANGE_BACKGROUND)
        } else if (requireView().findViewById<LinearLayout>(R.id.cardv_canvas_size) == v) {
            mListener?.onFuncItemClick(FuncType.CANVAS_SIZE)
        } else if (requireView().findViewById<LinearLayout>(R.id.cardv_add_photo) == v) {
            mListener?.onFuncItemClick(FuncType.ADD_PHOTO)
        } else if (requireView().findViewById<LinearLayout>(R.id.cardv_add_text) == v) {
            mListener?.onFuncItemClick(FuncType.ADD_TEXT)
        } else if (requireView().findViewById<LinearLayout>(R.id.cardv_add_label) == v) {
            mListener?.onFuncItemClick(FuncType.ADD_LABEL)
        } else if (requireView().findViewById<LinearLayout>(R.id.cardv_add_sticker) == v) {
            mListener?.onFuncItemClick(FuncType.ADD_STICKER)
        }
    }

    /**
     * Rows are rebuilt from scratch on each call and replace the adapter's list.
     */
    fun setData(stage: CanvasEditStage) {
        if (adapter != null) {
            val layerModelList = ArrayList<LayerListAdapter.LayerModel>()
            var groupCount = 1
            val elemList = stage.editElemList
            // Elements are walked from last to first, so the last element becomes row 0 and the
            // positions sent to the listener count from that end. For example, [photo, group,
            // text, group] gives the rows group 1, text, group 2, photo, background. Elements of
            // any other type get no row.
            for (i in elemList.indices.last downTo 0) {
                val contentData = elemList[i].contentData
                if (TextUtils.equals(contentData.type, "text")) {
                    val layerModel = LayerListAdapter.LayerModel()
                    layerModel.setContentType(LayerListAdapter.LayerModel.TYPE_TEXT)
                    layerModel.setContent((contentData as CanvasTextContent).text)
                    layerModelList.add(layerModel)
                } else if (TextUtils.equals(contentData.type, "photo")) {
                    val layerModel = LayerListAdapter.LayerModel()
                    layerModel.setContentType(LayerListAdapter.LayerModel.TYPE_PHOTO)
                    layerModel.setImageUri(stage.convertURIToPath(((contentData as CanvasPhotoContent).imageURI)))
                    layerModelList.add(layerModel)
                } else if (TextUtils.equals(contentData.type, "svg")) {
                    val layerModel = LayerListAdapter.LayerModel()
                    layerModel.setContentType(LayerListAdapter.LayerModel.TYPE_SVG)
                    val svgContentData = contentData as CanvasSvgContent
                    layerModel.setImageUri(stage.convertURIToPath(svgContentData.imageURI, false))

                    // The two color lists are built in parallel, so index i of the replace list is
                    // the replacement for index i of the origin list. They are only created when a
                    // color map is present.
                    if (!svgContentData.colorMap.isNullOrEmpty()) {
                        layerModel.setSvgOriginColorList(ArrayList())
                        layerModel.setSvgModifyColorList(ArrayList())

                        val svgColorChangeModelList = svgContentData.colorMap
                        for (svgColorChangeModel in svgColorChangeModelList) {
                            val originColor = svgColorChangeModel.origin
                            val replaceColor = svgColorChangeModel.replace
                            layerModel.getSvgOriginColorList().add(originColor)
                            layerModel.getSvgModifyColorList().add(replaceColor)
                        }
                    }

                    layerModelList.add(layerModel)
                } else if (TextUtils.equals(contentData.type, "group")) {
                    val layerModel = LayerListAdapter.LayerModel()
                    layerModel.setContentType(LayerListAdapter.LayerModel.TYPE_GROUP)
                    // Groups are numbered from 1 in row order, not by their index in the stage.
                    val groupContent = String.format(stage.getContext().getString(R.string.group_index_format), groupCount)
                    layerModel.setContent(groupContent)
                    layerModelList.add(layerModel)
                    groupCount++
                }
            }

            // 背景层标记
            val bgdModel = stage.canvasModel.data.background
            val layerModel = LayerListAdapter.LayerModel()
            layerModel.setContentType(LayerListAdapter.LayerModel.TYPE_BACKGROUND)
            // The background row is always added last. It carries an image only when the texture
            // mode is centerCrop.
            if (bgdModel.texture != null && TextUtils.equals("centerCrop", bgdModel.texture.mode)) {
                layerModel.setImageUri(stage.convertURIToPath(bgdModel.texture.uri))
            }
            layerModelList.add(layerModel)
            adapter.setContentList(layerModelList)
        }
    }

    /**
     * Repeated calls with the current state do not restart the animation.
     */
    fun setExpand(expand: Boolean) {
        if (isRealExpand == expand) {
            return
        } else {
            setExpandState(isExpand = expand)
        }
    }

    /**
     * The host's callbacks. Positions are adapter row indexes, where row 0 is the stage's last
     * element and the final row is the background.
     */
    interface OnLayerFragmentListener {
        fun onFold()
        fun onFuncItemClick(type: FuncType)
        fun onLayerSelected(pos: Int)
        fun onLayerMove(fromPos: Int, toPos: Int)
        fun onLayerRemove(pos: Int)
    }

    /**
     * Returns without doing anything if the content view is missing. Otherwise the change is
     * posted to the view's queue, so it takes effect on a later pass of the UI thread.
     */
    fun setFunctionViewEnable(funcType: FuncType, isEnable: Boolean) {
        if (getContentView() == null) {
            return
        }
        getContentView().post {
            when (funcType) {
                FuncType.CHANGE_BACKGROUND -> requireView().findViewById<LinearLayout>(R.id.cardv_change_background).isEnabled = isEnable
                FuncType.CANVAS_SIZE -> requireView().findViewById<LinearLayout>(R.id.cardv_canvas_size).isEnabled = isEnable
                FuncType.ADD_PHOTO -> requireView().findViewById<LinearLayout>(R.id.cardv_add_photo).isEnabled = isEnable
                FuncType.ADD_TEXT -> requireView().findViewById<LinearLayout>(R.id.cardv_add_text).isEnabled = isEnable
                FuncType.ADD_LABEL -> requireView().findViewById<LinearLayout>(R.id.cardv_add_label).isEnabled = isEnable
                FuncType.ADD_STICKER -> requireView().findViewById<LinearLayout>(R.id.cardv_add_sticker).isEnabled = isEnable
            }
        }
    }

    fun setOnLayerFragmentListener(listener: OnLayerFragmentListener) {
        mListener = listener
    }

    /**
     * Folding animates only the margin. The list height and isRealExpand are left unchanged, so
     * the expanded path in ACTION_UP clears isRealExpand itself.
     */
    private fun dismissAnimation() {
        val lockAnim = ValueAnimator.ofInt(getListMarginBottom(), -FOLD_WINDOW_Y)
        lockAnim.duration = 150
        lockAnim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            setListMarginBottom(value)
        }
        lockAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (lifecycleActivity != null) {
                    // isFold becomes true only once the animation finishes, so a drag during the
                    // animation is still measured from the normal base.
                    isFold = true
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        lockAnim.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Forwards top-bar touches to handleTouchEvent and returns its answer as whether the event was
     * consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        var handled: Boolean? = null
        if (event != null && v != null) {
            handled = handleTouchEvent(v, event)
        }
        return handled!!
    }
}
