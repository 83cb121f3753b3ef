/*
 * Links one SVG graphic on the editing stage to its CanvasSvgContent model. It builds a
 * CanvasSvgView, adds resize and rotate handles to the inherited edit view, and listens to that
 * view so that drags write the transform back to the model in zoom-independent units. The public
 * setters work the other way: they multiply by the stage zoom, update the model, then update the
 * view. SVG text is read on a worker thread and handed back through a main-thread Handler. Colour
 * replacement, stroke and a rounded-corner mask are then applied, and needRecord decides whether
 * an undo record is appended to the stage.
 */
package com.elrebex.base.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;

import com.elrebex.base.R;
import com.elrebex.base.edit.helper.CanvasHelper;
import com.elrebex.base.edit.model.CanvasRoundCorner;
import com.elrebex.base.edit.model.CanvasStroke;
import com.elrebex.base.edit.model.CanvasSvgContent;
import com.elrebex.base.edit.model.CanvasTransform;
import com.elrebex.base.edit.record.CanvasEditModifyRecord;
import com.elrebex.base.edit.record.CanvasEditTransformRecord;
import com.elrebex.base.edit.view.CanvasEditView;
import com.elrebex.base.edit.view.CanvasSvgView;
import com.elrebex.base.util.ConvertUtil;
import com.elrebex.base.util.FileUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class CanvasEditSvgElement extends CanvasEditElement implements CanvasEditView.OnViewTransformListener, CanvasEditView.OnViewFunctionListener, CanvasEditView.OnImageChangeListener
{
    private final String TAG = getClass().getName();

    //编辑容器
    private CanvasSvgView mSvgView;

    //上一次的变换
    private CanvasTransform mPreTransform = null;

    //变换过程中的效果缩放比例
    private float mTransformEffectScaleX = 1.0F;
    private float mTransformEffectScaleY = 1.0F;

    //SVG数据
    private String mSvgData;
    //主线程handler
    private Handler mMainHandler = null;

    /**
     * 构造函数
     * @param context
     * @param stage
     */
    public CanvasEditSvgElement(Context context, CanvasEditStage stage)
    {
        // The same type constant is passed to the edit listener on double click and on selection.
        super(context, stage, TYPE_ELEMENT_SVG);

        //编辑容器
        mSvgView = new CanvasSvgView(context);

        //设置控制点
        CanvasEditView editView = mEditView;
        //方框四角顶点的圆形拖动角标
        editView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.TOP, null, CanvasEditView.HT_SCALE_LEFT_TOP);
        editView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.LEFT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_LEFT_BOTTOM);
        editView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.TOP, null, CanvasEditView.HT_SCALE_RIGHT_TOP);
        editView.addAuxiliaryInfo(68, 68, R.drawable.edit_circle, Gravity.RIGHT | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_RIGHT_BOTTOM);
        //方框四边中点的横向和纵向拖动方框
        editView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.CENTER_HORIZONTAL | Gravity.TOP, null, CanvasEditView.HT_SCALE_TOP);
        editView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.LEFT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_LEFT);
        editView.addAuxiliaryInfo(75, 68, R.drawable.edit_horizontal_line, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, null, CanvasEditView.HT_SCALE_BOTTOM);
        editView.addAuxiliaryInfo(68, 75, R.drawable.edit_vertical_line, Gravity.RIGHT | Gravity.CENTER_VERTICAL, null, CanvasEditView.HT_SCALE_RIGHT);
        //底部中间的旋转标志
        editView.addAuxiliaryInfo(90, 90, R.drawable.edit_rotate, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, new int[]{0, -90}, CanvasEditView.HT_ROTATE);

        // All three callback kinds route back to this object, and the model updates in the
        // listener methods below depend on these registrations.
        editView.setTransformListener(this);
        editView.setFunctionListener(this);
        editView.setImageChangeListener(this);

        // A Handler built without a Looper binds to the constructing thread's looper. getSvgData
        // posts its results through it, so the load callbacks run on whichever thread created this
        // element.
        mMainHandler = new Handler();
    }

    /**
     * SVG发生图像变换的时候，关联调整效果
     * @param effectScaleX
     * @param effectScaleY
     */
    private void adjustSvgEffects(float effectScaleX, float effectScaleY)
    {
        // Rescales the effects without recording them. The stroke is rescaled only when the scale
        // is uniform or the element is in a group. Because the scaled width is written back into
        // the model by setSvgStroke, successive calls compound: width 4 with two steps of 1.5
        // becomes 6 and then 9.
        CanvasSvgContent avatarContent = (CanvasSvgContent) mContentData;
        //1.描边
        CanvasStroke imageStroke = avatarContent.imageStroke;
        if(imageStroke != null && imageStroke.isEnable())
        {
            // For a non-uniform stretch of an ungrouped element the stroke width is left
            // unchanged.
            if(effectScaleX == effectScaleY || (mParentGroup != null))
            {
                setSvgStroke(imageStroke.type, imageStroke.width * effectScaleX, imageStroke.color, false);
            }
        }

        //2.圆角
        CanvasRoundCorner imageRoundCorner = avatarContent.imageRoundCorner;
        if(imageRoundCorner != null && imageRoundCorner.isEnable())
        {
            // With factors of 1 the radii are kept, but setSvgRoundCorner still re-clamps them to
            // the new size and rebuilds the mask for the new width and height.
            float radius1 = 1.0f;
            float radius2 = 1.0f;

            //如果是独立图片，等比例缩放
            if(effectScaleX == effectScaleY || (mParentGroup != null))
            {
                radius1 = effectScaleX;
                radius2 = effectScaleX;
            }

            // Both factors end up equal, so all four corners scale by the horizontal factor.
            setSvgRoundCorner(imageRoundCorner.ltRadius * radius1, imageRoundCorner.rtRadius * radius1,
                    imageRoundCorner.lbRadius * radius2, imageRoundCorner.rbRadius * radius2, false);
        }
    }

    /**
     * 得到SVG数据
     * @param svgFilePath
     * @param runnable
     */
    private void getSvgData(String svgFilePath, final Runnable runnable)
    {
        //后台线程读取本地文件或下载网络文件
        new Thread()
        {
            @Override
            public void run()
            {
                // Runs on its own thread. Whatever happens, exactly one runnable is posted, so the
                // callback always runs. It sees mSvgData holding either the file text or null,
                // which is why every caller checks it.
                File downloadedFile = null;
                if(svgFilePath.startsWith("http") || svgFilePath.startsWith("https"))
                {
                    try
                    {
                        FutureTarget<File> futureTarget = Glide.with(mContext)
                                .load(svgFilePath)
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                        // get() blocks this worker thread until Glide has downloaded the file.
                        // Either caught exception leaves downloadedFile null, which takes the null
                        // branch below.
                        downloadedFile = futureTarget.get();
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(FileUtil.isFileExist(svgFilePath))
                {
                    downloadedFile = new File(svgFilePath);
                }

                if(downloadedFile != null)
                {
                    final File file = downloadedFile;
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The file is read inside the posted runnable, so mSvgData is assigned
                            // on the handler's thread just before the callback reads it.
                            mSvgData = FileUtil.readStringFromFile(file);
                            runnable.run();
                        }
                    });

                }
                else
                {
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cleared so that a failed load is not mistaken for data left over
                            // from an earlier call.
                            mSvgData = null;
                            runnable.run();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 修改SVG颜色实现
     * @param colorReplaceList
     */
    private void modifySvgColorImpl(List<CanvasSvgContent.CanvasColorReplace> colorReplaceList)
    {
        // Splits the mapping list into two parallel arrays where index i pairs an original colour
        // with its replacement. A null or empty list passes null for both arrays to the view.
        if(mSvgView == null)
        {
            return;
        }

        String[] originColors = null;
        String[] replaceColors = null;

        if(colorReplaceList != null && !colorReplaceList.isEmpty())
        {
            originColors = new String[colorReplaceList.size()];
            replaceColors = new String[colorReplaceList.size()];
            for(int i = 0; i < colorReplaceList.size(); i++)
            {
                originColors[i] = colorReplaceList.get(i).origin;
                replaceColors[i] = colorReplaceList.get(i).replace;
            }
        }

        mSvgView.modifySvgColor(originColors, replaceColors);
    }

    /*************************************OnViewTransformListener接口实现***********************************************/
    @Override
    public void onViewClicked(float xPositionInView, float yPositionInView)
    {

    }

    /**
     * Only double clicks and selection are reported outward; single and long clicks are ignored.
     */
    @Override
    public void onViewDoubleClicked(float xPositionInView, float yPositionInView)
    {
        if(mEditListener != null)
        {
            mEditListener.onEditElementDoubleClicked(TYPE_ELEMENT_SVG, this);
        }
    }

    @Override
    public void onViewLongClicked(float xPositionInView, float yPositionInView)
    {

    }

    @Override
    public void onViewSelected(boolean selected)
    {
        //选中
        if(selected && mEditListener != null)
        {
            mEditListener.onEditElementSelected(TYPE_ELEMENT_SVG, this);
        }
    }

    @Override
    public void onViewPositionChanged(float topLeftX, float topLeftY)
    {
        // NaN coordinates are dropped so that they never reach the stored transform.
        if(Float.isNaN(topLeftX) || Float.isNaN(topLeftY))
        {
            return;
        }
        //得到当前缩放比
        float scale = mEditStage.getZoomFactor();
        // The view reports positions in zoomed pixels, and the model keeps them at stage scale 1.
        // With zoom 2, topLeftX 300 is stored as left 150.
        mContentData.transform.left = topLeftX / scale;
        mContentData.transform.top = topLeftY / scale;
    }

    @Override
    public void onViewRotateChanged(float rotate)
    {
        if(Float.isNaN(rotate))
        {
            return;
        }

        // Rotation is stored as reported, because it does not depend on the zoom.
        mContentData.transform.rotate = rotate;
    }

    @Override
    public void onViewDimensionChanged(float newWidth, float newHeight)
    {
        // Zero, negative or NaN sizes are rejected, which also keeps the stored scale positive.
        if(newWidth <= 0 || newHeight <= 0 || Float.isNaN(newWidth) || Float.isNaN(newHeight))
        {
            return;
        }

        //得到当前缩放比
        float scale = mEditStage.getZoomFactor();
        CanvasTransform canvasTransform = mContentData.transform;
        //缩放值是不跟随舞台同比例缩放的, 相当于舞台的基准是1:1，换算
        canvasTransform.scaleX = newWidth / canvasTransform.width / scale;
        canvasTransform.scaleY = newHeight / canvasTransform.height / scale;
    }

    @Override
    public void onViewTransformStart(int hitTest)
    {
        //操作前的数据记录下来
        mPreTransform = mContentData.transform.clone();
        mTransformEffectScaleX = 1.0F;
        mTransformEffectScaleY = 1.0F;
    }

    @Override
    public void onViewTransformEnd()
    {
        // A gesture that leaves the transform unchanged, such as a tap, adds no record. The
        // after-state is cloned so that later edits do not alter the record.
        if(mPreTransform != null && !mContentData.transform.equals(mPreTransform))
        {
            CanvasEditTransformRecord record = new CanvasEditTransformRecord(mContext, this, mPreTransform, mContentData.transform.clone());
            //设置图像变换中产生的效果的缩放比例
            record.setTransformEffectScale(mTransformEffectScaleX, mTransformEffectScaleY);
            if(mEditStage != null)
            {
                mEditStage.appendEditRecord(record);
            }
        }
    }

    /**************************************OnImageChangeListener接口实现************************************************/
    /**
     * 图像发生缩放变化
     * @param scaleX
     * @param scaleY
     */
    @Override
    public void onImageEffectChanged(float scaleX, float scaleY)
    {
        // Each step is both folded into the gesture total and applied immediately, so the stroke
        // and corners follow the drag live.
        mTransformEffectScaleX *= scaleX;
        mTransformEffectScaleY *= scaleY;
        adjustSvgEffects(scaleX, scaleY);
    }

    @Override
    public void onImageDimensionChanged(float newWidth, float newHeight)
    {

    }

    @Override
    public void onImagePositionChanged(float topLeftX, float topLeftY)
    {

    }

    @Override
    public void onImageRotateChanged(float rotate)
    {

    }

    //从GroupStage同步过来的变化调整
    public void adjustSvgContent(float scale, float groupXInStage, float groupYInStage)
    {
        // Places a grouped member on the stage. The model's left, top and scale are taken as
        // relative to the group, multiplied by the group scale and offset by the group origin.
        // setPosition and setScale then write the results back into the same transform: with left
        // 10, scale 2 and groupX 100, the stored left becomes 120.
        if(mContentData == null)
        {
            return;
        }

        CanvasSvgContent avatarContent = (CanvasSvgContent) mContentData;
        CanvasTransform canvasTransform = avatarContent.transform;

        //更新位置
        setPosition(canvasTransform.left * scale + groupXInStage, canvasTransform.top * scale + groupYInStage);
        //更新缩放比
        setScale(canvasTransform.scaleX * scale, canvasTransform.scaleY * scale);
        //调整效果
        adjustSvgEffects(scale, scale);
    }

    //得到当前可编辑的颜色信息
    public List<Integer> getColorList()
    {
        // Returns the replacement colours as ints in colorMap order. The list is empty when
        // colorMap is null, and null is returned only when there is no content.
        if(mContentData == null)
        {
            return null;
        }

        List<Integer> colorList = new ArrayList<>();
        CanvasSvgContent svgContent = (CanvasSvgContent) mContentData;
        List<CanvasSvgContent.CanvasColorReplace> canvasColorReplaceList = svgContent.colorMap;
        if(canvasColorReplaceList != null)
        {
            for(CanvasSvgContent.CanvasColorReplace canvasColorReplace : canvasColorReplaceList)
            {
                colorList.add(ConvertUtil.convertColorToInt(canvasColorReplace.replace));
            }
        }

        return colorList;
    }

    //异步方式获取颜色列表
    public void getColorListAsync(OnGetColorListListener listener)
    {
        // When there is no content or no listener, the listener is never called.
        if(mContentData == null || listener == null)
        {
            return;
        }

        final CanvasSvgContent svgContentData = (CanvasSvgContent) mContentData;
        List<CanvasSvgContent.CanvasColorReplace> colorReplaceList = svgContentData.colorMap;
        // With no stored mapping, the palette is built by loading and parsing the SVG. The
        // listener is then called later on the handler's thread, and otherwise it is called
        // synchronously on the caller's thread.
        if(colorReplaceList == null || colorReplaceList.isEmpty())
        {
            String svgImagePath = mEditStage.convertURIToPath(svgContentData.imageURI, false);
            //需要异步获取SVG的色板
            getSvgData(svgImagePath, new Runnable()
            {
                @Override
                public void run()
                {
                    String[] colorArray = TextUtils.isEmpty(mSvgData) ? null : CanvasHelper.getSvgColorList(mSvgData, true);
                    if(colorArray != null)
                    {
                        if(svgContentData.colorMap == null)
                        {
                            svgContentData.colorMap = new ArrayList<>();
                        }
                        // Cleared before refilling so that repeated requests do not append the
                        // same colours twice.
                        svgContentData.colorMap.clear();

                        List<Integer> colorList = new ArrayList<>();

                        for(int i = 0; i < colorArray.length; i++)
                        {
                            colorList.add(ConvertUtil.convertColorToInt(colorArray[i]));

                            CanvasSvgContent.CanvasColorReplace canvasColorReplace = new CanvasSvgContent.CanvasColorReplace();
                            // Origin and replacement start out equal, so entry i maps a colour to
                            // itself until replaceColor changes its replacement.
                            canvasColorReplace.replace = canvasColorReplace.origin = colorArray[i];
                            svgContentData.colorMap.add(canvasColorReplace);
                        }

                        listener.OnGetColorList(colorList);
                    }
                    else
                    {
                        // A failed load or parse still answers, with an empty list rather than
                        // null.
                        listener.OnGetColorList(new ArrayList<Integer>());
                    }
                }
            });

        }
        else
        {
            listener.OnGetColorList(getColorList());
        }
    }

    //通用属性调整
    @Override
    public void setPosition(float left, float top)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // Callers pass stage units. These are scaled to view pixels, then stored through
        // onViewPositionChanged, which divides by the zoom again. With zoom 2, left 50 puts the
        // view at 100 and stores 50.
        float scale = mEditStage.getZoomFactor();
        left *= scale;
        top *= scale;

        onViewPositionChanged(left, top);
        mEditView.setContentPosition(left, top);
    }

    @Override
    public void setRotation(float rotation)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // The model is updated first and then the view, the same order setPosition and setScale
        // use.
        onViewRotateChanged(rotation);
        mEditView.setRotation(rotation);
    }

    @Override
    public void setScale(float scaleX, float scaleY)
    {
        if(mContentData == null || mContentData.transform == null || mEditView == null)
        {
            return;
        }

        // Turns scale factors into pixel sizes. scaleX 1.5, width 200 and zoom 0.5 give 150 px,
        // and onViewDimensionChanged recovers 1.5 from that.
        float scale = mEditStage.getZoomFactor();
        scaleX *= mContentData.transform.width * scale;
        scaleY *= mContentData.transform.height * scale;

        this.onViewDimensionChanged(scaleX, scaleY);
        mEditView.setContentDimension(scaleX, scaleY);
    }

    /**
     * 根据矢量图的URI设置矢量图
     * @param svgURI
     */
    public void setSvgURI(String svgURI)
    {
        // By default the colour mapping is cleared and an undo record is kept.
        setSvgURI(svgURI, true, true);
    }

    /**
     * 根据矢量图的URI设置矢量图
     * @param svgURI
     * @param clearColorMap
     * @param needRecord 是否需要编辑记录
     */
    public void setSvgURI(final String svgURI, final boolean clearColorMap, final boolean needRecord)
    {
        // The model's URI, and the cleared colour map, change immediately, before the file has
        // loaded. If the load fails the view keeps its old graphic while the model already points
        // at the new URI, and no record is added.
        if(mContentData == null || mSvgView == null)
        {
            return;
        }

        if(TextUtils.isEmpty(svgURI))
        {
            return;
        }
        final String svgFilePath = mEditStage.convertURIToPath(svgURI, false);
        if(TextUtils.isEmpty(svgFilePath))
        {
            return;
        }

        // The snapshot is taken before imageURI and colorMap are changed, so the record holds the
        // old state.
        final CanvasSvgContent preContent = needRecord ? ((CanvasSvgContent)mContentData).clone() : null;
        final CanvasSvgContent svgContent = (CanvasSvgContent) mContentData;
        svgContent.imageURI = svgURI;
        if(clearColorMap && svgContent.colorMap != null)
        {
            svgContent.colorMap.clear();
        }

        //加载SVG图片
        getSvgData(svgFilePath, new Runnable()
        {
            @Override
            public void run()
            {
                // Empty or missing data skips the view update, the colours and the record alike.
                if(!TextUtils.isEmpty(mSvgData))
                {
                    //SVG图片放到容器中
                    mSvgView.setSvgData(mSvgData);
                    //修改颜色
                    modifySvgColorImpl(((CanvasSvgContent)mContentData).colorMap);
                    //记录数据
                    if(needRecord && mEditStage != null)
                    {
                        mEditStage.appendElementModifyRecord(CanvasEditSvgElement.this, CanvasEditModifyRecord.TYPE_SVG_CONTENTS, preContent, ((CanvasSvgContent)mContentData).clone());
                    }
                }
            }
        });
    }

    /**
     * 设置矢量图SVG的数据
     * @param svgData
     */
    public void setSvgData(String svgData)
    {
        if(mContentData == null || mSvgView == null)
        {
            return;
        }
        if(TextUtils.isEmpty(svgData))
        {
            return;
        }

        // Each call writes a new file under the user design root with a random name. The relative
        // URI is then resolved back to a path by setSvgURI, and a failed write leaves everything
        // unchanged.
        String uri = "images/" + UUID.randomUUID().toString() + ".svg";
        String filePath = mEditStage.getUserDesignRoot() + uri;
        boolean writeResult = FileUtil.writeStringToFile(svgData, filePath);
        if(!writeResult)
        {
            return;
        }

        setSvgURI(uri, true, true);
    }

    /**
     * 设置矢量图SVG的数据
     * @param svgStream
     */
    public void setSvgStream(InputStream svgStream)
    {
        if(mContentData == null || mSvgView == null)
        {
            return;
        }

        if(svgStream == null)
        {
            return;
        }

        //读取流内容
        String svgData = "";
        InputStreamReader inputreader;
        try
        {
            // Reads line by line and appends "\n" after each line, so line endings become \n and
            // the text gains a trailing newline. After an exception, the text read so far is still
            // passed on, and empty text is rejected by setSvgData.
            inputreader = new InputStreamReader(svgStream, "UTF-8");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            while ((line = buffreader.readLine()) != null)
            {
                svgData += line + "\n";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //设置数据
        setSvgData(svgData);
    }

    /***
     * 设置SVG图像的描边
     * @param strokeType
     * @param strokeWidth
     * @param strokeColor
     */
    public void setSvgStroke(String strokeType, float strokeWidth, String strokeColor)
    {
        // By default an undo record is kept.
        setSvgStroke(strokeType, strokeWidth, strokeColor, true);
    }

    /**
     * 设置SVG图像的描边
     * @param strokeType
     * @param strokeWidth
     * @param strokeColor
     * @param needRecord 是否需要编辑记录
     */
    public void setSvgStroke(String strokeType, float strokeWidth, String strokeColor, boolean needRecord)
    {
        if(mContentData == null || mSvgView == null)
        {
            return;
        }

        // Only the three named types are accepted. Any other value, including null, returns before
        // the model changes, so the equals calls below never see null.
        if(!TextUtils.equals(strokeType, "center") &&
                !TextUtils.equals(strokeType, "outer") &&
                !TextUtils.equals(strokeType, "inner"))
        {
            return;
        }

        CanvasSvgContent svgContent = (CanvasSvgContent) mContentData;
        //如果为空则新建，至少可以清空
        if(svgContent.imageStroke == null)
        {
            // Created when absent so that there is always an object to clone for the undo record.
            svgContent.imageStroke = new CanvasStroke();
        }

        //修改前先记录一次数据
        CanvasStroke preStroke = needRecord ? svgContent.imageStroke.clone() : null;
        //得到当前缩放比
        float scale = mEditStage.getZoomFactor();

        //更新节点数据
        svgContent.imageStroke.type = strokeType;
        // The model keeps the width at stage scale. The view receives it multiplied by the zoom,
        // so width 4 at zoom 1.5 is drawn as 6 px.
        svgContent.imageStroke.width = strokeWidth;
        svgContent.imageStroke.color = strokeColor;

        //转化描边的类型
        int strokeStyle = 0;
        // Maps center, outer and inner to the style codes 0, 1 and 2 that the SVG view takes.
        if(strokeType.equals("center"))
        {
            strokeStyle = 0;
        }
        else if(strokeType.equals("outer"))
        {
            strokeStyle = 1;
        }
        else if(strokeType.equals("inner"))
        {
            strokeStyle = 2;
        }

        //设置描边信息，宽度按舞台缩放比换算
        mSvgView.setSvgStroke(strokeStyle, strokeWidth * scale, ConvertUtil.convertColorToInt(strokeColor));
        //更新编辑框的扩展大小
        updateContentExpandSize();
        //need record update
        if(needRecord && mEditStage != null)
        {
            // Only the stroke objects are recorded, not the whole content, so undoing this
            // restores the stroke alone.
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_SVG_STROKE, preStroke, svgContent.imageStroke.clone());
        }
    }

    /**
     * 更新内容的编辑框扩展大小
     */
    public void updateContentExpandSize()
    {
        // The SVG view recomputes its margins first, and its four values are then passed to the
        // edit frame. A parent group then re-lays out its members, because the member's outer size
        // may have changed.
        mSvgView.updateContentExpandSize();

        float[] expandSize = mSvgView.getContentExpandSize();
        mEditView.updateContentExpandSize(expandSize[0], expandSize[1], expandSize[2], expandSize[3]);
        //Group去更新成员位置
        if(mParentGroup != null)
        {
            mParentGroup.updateExpandSizeAndMemberPosition();
        }
    }

    /**
     * 设置圆角
     */
    public void setSvgRoundCorner(float ltRadius, float rtRadius, float lbRadius, float rbRadius)
    {
        // By default an undo record is kept.
        setSvgRoundCorner(ltRadius, rtRadius, lbRadius, rbRadius, true);
    }

    /**
     * 设置圆角
     */
    public void setSvgRoundCorner(float ltRadius, float rtRadius, float lbRadius, float rbRadius, boolean needRecord)
    {
        if(mContentData == null || mSvgView == null)
        {
            return;
        }
        //更新数据
        final CanvasSvgContent svgContent = (CanvasSvgContent) mContentData;
        //如果为空则新建
        if(svgContent.imageRoundCorner == null)
        {
            svgContent.imageRoundCorner = new CanvasRoundCorner();
        }

        // The snapshot is taken before clamping, so the record holds the radii as they were.
        CanvasRoundCorner preRoundCorner = (needRecord ? svgContent.imageRoundCorner.clone() : null);

        CanvasTransform canvasTransform = mContentData.transform;
        float width = canvasTransform.width * canvasTransform.scaleX;
        float height = canvasTransform.height * canvasTransform.scaleY;

        // Radii are capped at half the shorter displayed side in stage units. For 200 by 100 at
        // scaleY 1.5 the sides are 200 and 150, the cap is 75, and a request for 120 is stored as
        // 75.
        float maxRadius = width < height ? width / 2 : height / 2;
        svgContent.imageRoundCorner.ltRadius = ltRadius <= maxRadius ? ltRadius : maxRadius;
        svgContent.imageRoundCorner.rtRadius = rtRadius <= maxRadius ? rtRadius : maxRadius;
        svgContent.imageRoundCorner.lbRadius = lbRadius <= maxRadius ? lbRadius : maxRadius;
        svgContent.imageRoundCorner.rbRadius = rbRadius <= maxRadius ? rbRadius : maxRadius;

        //如果有using值
        if(svgContent.imageRoundCorner.isEnable())
        {
            float adjustScale = 1.0F;
            //对大图做数据压缩处理
            if(width > 2000 || height > 2000)
            {
                adjustScale = Math.min(2000 / width, 2000 / height);
            }
            int output_width = (int) (width * adjustScale);
            int output_height = (int) (height * adjustScale);
            Bitmap maskBitmap = CanvasHelper.getRoundRectBitmap(output_width, output_height,
                    svgContent.imageRoundCorner.ltRadius * adjustScale,
                    svgContent.imageRoundCorner.rtRadius * adjustScale,
                    svgContent.imageRoundCorner.lbRadius * adjustScale,
                    svgContent.imageRoundCorner.rbRadius * adjustScale,
                    Color.parseColor("#000000"));

            mSvgView.setMaskBitmap(maskBitmap);
        }
        else
        {
            // When no corner is enabled, the mask is removed.
            mSvgView.setMaskBitmap(null);
        }

        //need record update
        if(needRecord && mEditStage != null)
        {
            mEditStage.appendElementModifyRecord(CanvasEditSvgElement.this, CanvasEditModifyRecord.TYPE_SVG_ROUNDCORNER, preRoundCorner, svgContent.imageRoundCorner.clone());
        }
    }

    /**
     * 设置 content 数据
     */
    @Override
    public void renderEditView()
    {
        // Rebuilds the edit view from the model. It clears the view's children, attaches the SVG
        // view, and sets position, size, rotation and opacity in zoomed pixels. The graphic is
        // then reloaded asynchronously, while the stroke and mask are applied at once, and none of
        // these steps records anything.
        if(mEditStage == null || mContentData == null || mSvgView == null)
        {
            return;
        }

        //得到当前缩放比
        float scale = mEditStage.getZoomFactor();
        CanvasSvgContent svgContent = (CanvasSvgContent) mContentData;
        mEditView.removeAllViews();
        mEditView.setContentView(mSvgView);
        mEditView.setContentPosition(svgContent.transform.left * scale, svgContent.transform.top * scale);
        mEditView.setContentDimension(svgContent.transform.width * svgContent.transform.scaleX * scale, svgContent.transform.height * svgContent.transform.scaleY * scale);
        mEditView.setRotation(svgContent.transform.rotate);
        mEditView.setContentOpacity(svgContent.opacity);
        //设置额外的顶层view
        if(mCustomTopView != null)
        {
            mEditView.setForegroundView(mCustomTopView);
        }

        //根据内容数据设置矢量图
        setSvgURI(svgContent.imageURI, false, false);
        //设置描边
        CanvasStroke imageStroke = svgContent.imageStroke;
        if(imageStroke != null)
        {
            // The stroke is applied whenever the object exists, even if disabled; it is rejected
            // only by the type check.
            setSvgStroke(imageStroke.type, imageStroke.width, imageStroke.color, false);
        }

        //设置圆角
        CanvasRoundCorner imageRoundCorner = svgContent.imageRoundCorner;
        if(imageRoundCorner != null && imageRoundCorner.isEnable())
        {
            setSvgRoundCorner(imageRoundCorner.ltRadius, imageRoundCorner.rtRadius, imageRoundCorner.lbRadius, imageRoundCorner.rbRadius, false);
        }
    }

    /**
     * 根据索引替换颜色
     * @param index
     * @return
     */
    public boolean replaceColor(int index, int replaceColorValue)
    {
        return replaceColor(index, replaceColorValue, true);
    }

    /**
     * 根据索引替换颜色
     * @param index
     * @return
     */
    public boolean replaceColor(int index, int replaceColorValue, boolean needRecord)
    {
        // Returns false when there is no content, no mapping, the index is at or beyond the end of
        // the map, or the entry is null.
        if(mContentData == null || mSvgView == null)
        {
            return false;
        }

        CanvasSvgContent svgContentData = (CanvasSvgContent) mContentData;
        if(svgContentData.colorMap == null || index >= svgContentData.colorMap.size())
        {
            return false;
        }

        CanvasSvgContent preContent = null;
        if(needRecord)
        {
            // The snapshot is taken before the entry is modified, so the record holds the previous
            // replacement.
            preContent = ((CanvasSvgContent)mContentData).clone();
        }

        CanvasSvgContent.CanvasColorReplace svgColorMap = ((CanvasSvgContent)mContentData).colorMap.get(index);
        if(svgColorMap == null)
        {
            return false;
        }
        svgColorMap.replace = ConvertUtil.convertColorToString(replaceColorValue, false);

        //修改SVG数据
        modifySvgColorImpl(((CanvasSvgContent)mContentData).colorMap);
        if(needRecord && mEditStage != null)
        {
            mEditStage.appendElementModifyRecord(this, CanvasEditModifyRecord.TYPE_SVG_CONTENTS, preContent, ((CanvasSvgContent)mContentData).clone());
        }

        return true;
    }

    /**
     * Receives palettes as int colours. On the asynchronous path it is called on the element's
     * handler thread.
     */
    public interface OnGetColorListListener
    {
        /**
         * 获取到颜色列表
         * @param colorList
         */
        public void OnGetColorList(List<Integer> colorList);
    }
}
