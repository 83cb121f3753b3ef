/*
 * Collects a feedback text, up to nine existing image files and a phone number or email address,
 * then compresses the images, zips them into one archive and submits the text, contact and archive
 * through Api.feedBack. The photo grid holds the chosen photos plus one trailing entry flagged
 * mIsAddPhotoItem, which opens the photo picker and is present only while there are fewer than
 * nine photos. onCreate, onActivityResult and onFeedbackPhotoItemDelete each rebuild or patch the
 * list so that this entry stays last. Submitting runs an Rx chain that writes compressed copies
 * into a temp path named by a random UUID, zips them, uploads, and deletes both temp paths when
 * the upload emits or fails.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrebex.base.R;
import com.elrebex.base.ReceiverAction;
import com.elrebex.base.adapter.FeedbackPhotoListAdapter;
import com.elrebex.base.api.Api;
import com.elrebex.base.manager.BroadcastReceiverManager;
import com.elrebex.base.model.FeedbackPhotoContent;
import com.elrebex.base.util.FileUtil;
import com.elrebex.base.util.ImageUtil;
import com.elrebex.base.util.PathUtil;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.ScreenUtil;
import com.elrebex.base.util.StringUtil;
import com.elrebex.base.util.ToastUtil;
import com.elrebex.base.util.UrlUtil;
import com.elrebex.base.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedbackActivity extends BaseFragmentActivity implements View.OnClickListener, FeedbackPhotoListAdapter.OnFeedbackPhotoListener
{
    private static final String EXTRA_DATAS = "EXTRA_DATAS";
    /**
     * Key used both for the photo list that launchActivity passes in and for reading the picker's
     * result Intent in onActivityResult.
     */
    private static final String EXTRA_PHOTO_PATH_LIST = "EXTRA_PHOTO_PATH_LIST";

    /**
     * Request code sent with the picker launch in onFeedbackPhotoItemClick and matched again in
     * onActivityResult.
     */
    private static final int PICK_PHOTO_CODE = 3012;

    private EditText mFeedbackDescEt;
    private RecyclerView mFeedbackPhotoListRecyView;
    private FeedbackPhotoListAdapter mFeedbackPhotoListAdapter;

    private EditText mContactInfoEt;
    private ConstraintLayout mTopBarLayout;

    /**
     * Counter appended to the temp path so each compressed image gets its own file name. It is
     * never reset, so a second submission continues numbering where the first stopped, e.g. files
     * 0 and 1, then 2 and 3.
     */
    private int mIndex = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results with RESULT_OK are handled; any other request or result code just
        // goes to super.
        if(PICK_PHOTO_CODE == requestCode && Activity.RESULT_OK == resultCode)
        {
            ArrayList<String> pickPhotoList = data.getStringArrayListExtra(EXTRA_PHOTO_PATH_LIST);
            if(pickPhotoList == null || pickPhotoList.isEmpty())
            {
                return;
            }

            // 获取当前反馈图片列表
            List<FeedbackPhotoContent> photos = mFeedbackPhotoListAdapter.getFeedbackPhotoList();
            // The list is rebuilt without the add entry so that new picks append after the
            // existing photos and the add entry can be put back at the end.
            List<FeedbackPhotoContent> newPhotos = new ArrayList<>();
            for(FeedbackPhotoContent photo : photos)
            {
                if(photo.mIsAddPhotoItem)
                {
                    continue;
                }
                newPhotos.add(photo);
            }

            // 循环中实现选的图片数量不超过9张
            for(String pickPhotoPath : pickPhotoList)
            {
                // 超过9张退出循环
                if(newPhotos.size() >= 9)
                {
                    // Stops at nine: with 7 kept photos and 4 picks, the first two existing picks
                    // fill the list and the remaining picks are ignored.
                    break;
                }

                // 判断条件，判断图片文件是否存在
                if(!FileUtil.isFileExist(pickPhotoPath))
                {
                    // Paths whose file no longer exists are skipped and do not count toward the
                    // cap.
                    continue;
                }

                // 记录到新的照片列表中
                FeedbackPhotoContent photo = new FeedbackPhotoContent(pickPhotoPath, false);
                newPhotos.add(photo);
            }

            // 没有超过9张，增加添加图片按钮
            if(newPhotos.size() < 9)
            {
                // The add entry has an empty path and the flag set; at exactly nine photos it is
                // left out, so the grid shows no add button.
                newPhotos.add(new FeedbackPhotoContent("", true));
            }

            // 更新到列表
            mFeedbackPhotoListAdapter.setFeedbackPhotoList(newPhotos);
        }
    }

    /**
     * Validates the input, then starts the asynchronous compress, zip and upload chain and returns
     * at once; the outcome arrives in the Subscriber below. The text may be empty when at least
     * one photo is present, but the contact text must pass either the phone or the email check.
     */
    private void feedbackImpl()
    {
        // 获取输入的反馈内容
        String desc = mFeedbackDescEt.getText().toString().trim();

        // 收集适配器中的反馈图片路径
        List<String> photoList = new ArrayList<>();
        List<FeedbackPhotoContent> photos = mFeedbackPhotoListAdapter.getFeedbackPhotoList();
        for(FeedbackPhotoContent photo : photos)
        {
            if(photo.mIsAddPhotoItem)
            {
                continue;
            }
            // The add entry is skipped, so only real photo paths reach the chain.
            photoList.add(photo.mPhotoPath);
        }

        // 反馈内容和图片都为空时
        if(TextUtils.isEmpty(desc) && photoList.isEmpty())
        {
            ToastUtil.showShort(R.string.add_text_or_image);
            return;
        }

        // 获取联系方式
        String contactInfo = mContactInfoEt.getText().toString().trim();
        // 联系方式为空或者格式不正确
        if(!StringUtil.checkIsPhoneNumber(contactInfo) && !StringUtil.checkIsEmailAddress(contactInfo))
        {
            ToastUtil.showShort(R.string.input_correct_phone_or_email_please);
            return;
        }

        // 反馈开始显示加载框
        ProgressUtils.showLoadingDialog(this, getString(R.string.uploading), 0);

        // 存放压缩后图片文件的临时路径
        String uuid = UUID.randomUUID().toString();
        // Temp path for this submission, derived from the UUID; the same UUID later names the zip,
        // so onNext and onError can rebuild both paths for deletion.
        String tempZipDirPath = PathUtil.getImageTempPath(uuid);

        // 压缩图片文件到最终需要上传的图片文件
        Observable.from(photoList).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter(photoPath -> {
                    // 判空，空数据返回false，表示数据不通过
                    if(TextUtils.isEmpty(photoPath))
                    {
                        // The filter drops empty paths and, below, paths whose file has
                        // disappeared since it was picked.
                        return false;
                    }

                    // 路径不存在，返回false表示数据不通过
                    File file = new File(photoPath);
                    if(!file.exists())
                    {
                        return false;
                    }
                    // 数据通过，可以往下处理
                    return true;
                })
                .flatMap(photoPath -> {
                    // The output keeps .png only for sources ending in lower-case .png; every
                    // other source, including .PNG, is written with .jpg.
                    String md5str = ".png";
                    if(!photoPath.endsWith(".png"))
                    {
                        md5str = ".jpg";
                    }
                    // The target is the temp path string with the counter and extension
                    // appended, e.g. counter 0 and a .png source give the temp path followed
                    // by 0.png.
                    String targetPhotoPath = tempZipDirPath + mIndex + md5str;
                    mIndex++;
                    // 在io线程压缩图片，完成后发送压缩后的路径
                    return Observable.create(subscriber -> {
                        // The compressed copy is written before its path is emitted, so the zip
                        // step that follows finds every file on disk.
                        ImageUtil.compressImageFileToPath(photoPath, targetPhotoPath,720,90);
                        subscriber.onNext(targetPhotoPath);
                        subscriber.onCompleted();
                    }, Emitter.BackpressureMode.NONE).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                })
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toList().map(compressList -> {
                    // toList gathers every emitted path into one list; when no photo passed the
                    // filter the list is empty and the step emits null instead of a zip path, and
                    // that null is what Api.feedBack receives.
                    if(compressList == null || compressList.isEmpty())
                    {
                        return null;
                    }

                    // 将反馈文件夹下的文件全部压缩成一个压缩包
                    String zipFilePath = PathUtil.getZipTempPath(uuid);
                    try
                    {
                        // Packs the contents of the temp folder into the single archive that is
                        // uploaded.
                        ZipUtil.zipDirectoryContent(tempZipDirPath, zipFilePath, true);
                    }
                    catch(IOException e)
                    {
                        try
                        {
                            throw new IOException(e);
                        }
                        catch(IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    // The zip path is returned only when zipping succeeded, so the upload step
                    // receives a complete archive.
                    return zipFilePath;
                })
                // 将压缩后的图片文件打包提交到服务器
                .flatMap(zipFilePath -> Api.getInstance().feedBack(desc, contactInfo, zipFilePath)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ResponseBody>()
                {
                    // Nothing happens on completion; all follow-up work is in onNext and onError.
                    @Override
                    public void onCompleted()
                    {

                    }

                    // Any failure in the chain ends here: the dialog is closed and both temp paths
                    // are removed, but no message is shown and the page stays open, so the user
                    // can submit again.
                    @Override
                    public void onError(Throwable e)
                    {
                        // 隐藏加载框
                        ProgressUtils.dismissLoadingDialog();

                        // 删除压缩包文件
                        FileUtil.deleteDirOrFile(PathUtil.getZipTempPath(uuid));
                        // 删除因压缩而存在的临时文件夹
                        FileUtil.deleteDirOrFile(tempZipDirPath);
                    }

                    // Removes the same two temp paths as onError, shows the thank-you toast, sends
                    // event 82 through BroadcastReceiverManager and closes the page.
                    @Override
                    public void onNext(ResponseBody responseBody)
                    {
                        // 上传服务器，关闭加载框
                        ProgressUtils.dismissLoadingDialog();

                        // 删除压缩包文件
                        FileUtil.deleteDirOrFile(PathUtil.getZipTempPath(uuid));
                        // 删除因压缩而存在的临时文件夹
                        FileUtil.deleteDirOrFile(tempZipDirPath);

                        // 显示提交成功提示
                        ToastUtil.showShort(getString(R.string.thanks_your_feedback));

                        // 发送反馈成功广播
                        BroadcastReceiverManager.getInstance().sendEvent(new Intent(), ReceiverAction.ACTION_FINISH_IMAGE_SELECTION_ACTIVITY);

                        // 提交成功，退出页面
                        finish();
                    }
                });
    }

    /**
     * Dispatches the back, FAQ and submit buttons by view id; other ids are ignored.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(R.id.imgv_back == id)
        {
            // 返回
            finish();
        }
        else if(R.id.txt_question == id)
        {
            // 跳转到常见问题页面
            WebViewActivity.launchActivity(this, getString(R.string.resolve_question), UrlUtil.getQuestionUrl());
        }
        else if(R.id.txt_send_feedback == id)
        {
            // 反馈提交
            feedbackImpl();
        }
    }

    /**
     * Builds a three-column photo grid and prefills the description and the photos from the launch
     * Intent, always ending the list with the add entry when there is room.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mTopBarLayout = findViewById(R.id.clayout_topbar);
        mFeedbackDescEt = findViewById(R.id.et_feedback_desc);
        mFeedbackPhotoListRecyView = findViewById(R.id.recyv_feedback_photo_list);
        mContactInfoEt = findViewById(R.id.et_contact_info);

        findViewById(R.id.imgv_back).setOnClickListener(this);
        findViewById(R.id.txt_question).setOnClickListener(this);
        findViewById(R.id.txt_send_feedback).setOnClickListener(this);

        mTopBarLayout.setElevation(ScreenUtil.dp2px(2));

        mFeedbackPhotoListRecyView.setLayoutManager(new GridLayoutManager(this, 3));
        mFeedbackPhotoListAdapter = new FeedbackPhotoListAdapter();
        mFeedbackPhotoListAdapter.setOnFeedbackPhotoListener(this);
        mFeedbackPhotoListRecyView.setAdapter(mFeedbackPhotoListAdapter);
        mFeedbackPhotoListRecyView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                // Each cell gets 3dp on every side, so adjacent cells end up 6dp apart.
                int space = ScreenUtil.dp2px(3);
                outRect.set(space, space, space, space);
            }
        });


        List<FeedbackPhotoContent> photoList = new ArrayList<>();

        // 接收启动时传递过来的反馈内容
        String datas = "";
        if(getIntent() != null)
        {
            // getStringExtra gives null when launchActivity left the extra out, and setText then
            // shows an empty field.
            datas = getIntent().getStringExtra(EXTRA_DATAS);

            // 接收启动时传递过来的反馈图片列表
            ArrayList<String> photoPathList = getIntent().getStringArrayListExtra(EXTRA_PHOTO_PATH_LIST);
            if(photoPathList != null && !photoPathList.isEmpty())
            {
                for(String photoPath : photoPathList)
                {
                    // Missing files are dropped. Unlike onActivityResult, there is no cap of nine
                    // here: with ten valid paths all ten are kept and no add entry is appended.
                    if(!FileUtil.isFileExist(photoPath))
                    {
                        continue;
                    }
                    photoList.add(new FeedbackPhotoContent(photoPath, false));
                }
            }
        }

        // 如果图片少于9张，追加一个添加图片的按钮项
        if(photoList.size() < 9)
        {
            photoList.add(new FeedbackPhotoContent("", true));
        }

        // 显示接收到的反馈描述和图片
        mFeedbackDescEt.setText(datas);
        mFeedbackPhotoListAdapter.setFeedbackPhotoList(photoList);
    }

    @Override
    protected boolean isHandleStateBar()
    {
        return true;
    }

    @Override
    protected int getStateBarColor()
    {
        return Color.WHITE;
    }

    /**
     * Only the add entry reacts to a tap; taps on real photos do nothing here.
     */
    @Override
    public void onFeedbackPhotoItemClick(int position, FeedbackPhotoContent feedbackPhoto)
    {
        if(feedbackPhoto == null)
        {
            return;
        }

        // 添加反馈图片
        if(feedbackPhoto.mIsAddPhotoItem)
        {
            // 跳转到照片选择界面
            PhotoPickerActivity.launchActivityForResult(this, PICK_PHOTO_CODE, 0, "");
        }
    }

    /**
     * Removes the item, then makes sure the last entry is the add entry. For example, deleting one
     * of nine photos leaves eight with no add entry, so one is appended.
     */
    @Override
    public void onFeedbackPhotoItemDelete(int position, FeedbackPhotoContent feedbackPhoto)
    {
        // 删除反馈图片对象
        mFeedbackPhotoListAdapter.removeFeedbackPhotoByPosition(position);

        // 判断是否需要补充一张添加图片
        List<FeedbackPhotoContent> photoList = mFeedbackPhotoListAdapter.getFeedbackPhotoList();
        if(!photoList.get(photoList.size() - 1).mIsAddPhotoItem)
        {
            mFeedbackPhotoListAdapter.addFeedbackPhoto(new FeedbackPhotoContent("", true));
        }
    }

    /**
     * Opens the page with no prefilled text or photos.
     */
    public static void launchActivity(Context context)
    {
        launchActivity(context, "", null);
    }

    /**
     * Extras are added only when non-empty, so onCreate finds them absent otherwise.
     */
    public static void launchActivity(Context context, String datas, ArrayList<String> photoPathList)
    {
        Intent intent = new Intent(context, FeedbackActivity.class);

        // 如果描述内容不为空，传递到反馈页面
        if(!TextUtils.isEmpty(datas))
        {
            intent.putExtra(EXTRA_DATAS, datas);
        }

        // 如果反馈图片列表不为空，传递图片到反馈页面
        if(photoPathList != null && !photoPathList.isEmpty())
        {
            intent.putStringArrayListExtra(EXTRA_PHOTO_PATH_LIST, photoPathList);
        }
        context.startActivity(intent);
    }
}
