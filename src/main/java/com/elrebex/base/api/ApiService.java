/*
 * Declares the app's HTTP API as a Retrofit interface. Each abstract method maps to one endpoint
 * and returns an RxJava 1 Observable that sends the request when it is subscribed to. Replies are
 * parsed into one of four forms: BaseResponse for a single result, BaseListResponse for a paged
 * list, BaseAppUpdateResponse for the upgrade calls, or a raw ResponseBody for feedback. Many of
 * the AI image tools share a task sequence. The caller uploads an image to get a URL, then calls
 * an exe endpoint that returns a HandleTaskID. It polls the matching result endpoint with that
 * taskId, and can pass the same taskId to the cancel endpoint to stop the task.
 */
package com.elrebex.base.api;

import com.elrebex.base.model.AIBackgroundTemplateCategory;
import com.elrebex.base.model.AIBackgroundTemplateContent;
import com.elrebex.base.model.AIClothesCategoryResult;
import com.elrebex.base.model.AIClothesContent;
import com.elrebex.base.model.AIClothesMaskResult;
import com.elrebex.base.model.AIPaintingReferenceImage;
import com.elrebex.base.model.AIPaintingResult;
import com.elrebex.base.model.AIPaintingStyleDetail;
import com.elrebex.base.model.AIPaintingTemplateContent;
import com.elrebex.base.model.AIPhotoEditingTemplateContent;
import com.elrebex.base.model.AISegmentResult;
import com.elrebex.base.model.AISuperResolutionResult;
import com.elrebex.base.model.AIUploadResult;
import com.elrebex.base.model.AppConfig;
import com.elrebex.base.model.AppUpdateInfo;
import com.elrebex.base.model.DesignIDDetail;
import com.elrebex.base.model.DesignSaveResult;
import com.elrebex.base.model.DesignTemplateCategory;
import com.elrebex.base.model.DesignTemplateContent;
import com.elrebex.base.model.DesignTemplateDimension;
import com.elrebex.base.model.EditEffectContent;
import com.elrebex.base.model.EditStickerContent;
import com.elrebex.base.model.EditStickerTag;
import com.elrebex.base.model.EditWallpaperTag;
import com.elrebex.base.model.EditWordTemplateContent;
import com.elrebex.base.model.EditWordTemplateTag;
import com.elrebex.base.model.GalleryModel;
import com.elrebex.base.model.GridSpliceTag;
import com.elrebex.base.model.HandleChatID;
import com.elrebex.base.model.HandleChatResult;
import com.elrebex.base.model.HandleImageQuota;
import com.elrebex.base.model.HandleImageResult;
import com.elrebex.base.model.HandleTaskID;
import com.elrebex.base.model.HomeToolCategory;
import com.elrebex.base.model.HomeToolContent;
import com.elrebex.base.model.InviteCodeResult;
import com.elrebex.base.model.InviteStatusResult;
import com.elrebex.base.model.LoginUserInfo;
import com.elrebex.base.model.SampleImageContent;
import com.elrebex.base.model.TypefaceDetail;
import com.elrebex.base.model.UserInfo;
import com.elrebex.base.model.VipComboContent;
import com.elrebex.base.model.WxPrePayInfo;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiService
{
    /**
     * Interface fields are implicitly public static final. This test base uses plain HTTP, while
     * the release bases use HTTPS. Like those bases it ends in /api/, so every relative endpoint
     * path resolves under that segment.
     */
    String DEBUG_URL = "http://api-test.service.example/api/";
    /**
     * Has the same /api/ path as the other release base, so each endpoint path resolves
     * identically on either host and only the host name differs.
     */
    String RELEASE_URL_FOREIGN = "https://en.api.service.example/api/";
    /**
     * Endpoint paths have no leading slash, so they resolve under this base; for example,
     * user/getUserInfo becomes .../api/user/getUserInfo. The trailing slash is required, because
     * Retrofit rejects a base URL whose path does not end in one.
     */
    String RELEASE_URL = "https://api.service.example/api/";

    /**
     * Uses the same /api/ path layout, so the same relative paths resolve under this host as under
     * the other API bases.
     */
    String ASA_URL = "https://asa.api.service.example/api/";

    /**
     * Has no /api/ suffix because the upgrade methods carry it in their own paths. Resolved here,
     * api/upgrade/check gives .../api/upgrade/check; under an /api/ base it would become
     * .../api/api/upgrade/check. When parsed, its path is a single slash, so it still meets
     * Retrofit's trailing-slash rule.
     */
    String APP_UPDATE_RELEASE_URL = "https://upgrade.service.example";

    /**
     * A plain-HTTP address on a private network with an explicit port. Like the other bases it
     * ends in /api/, so the same relative paths apply.
     */
    String LOCAL_URL = "http://192.168.50.12:8082/api/";

    /**
     * 登录账号
     */
    @FormUrlEncoded
    @POST("user/passwordLogin")
    Observable<BaseResponse<UserInfo>> passwordLogin(@Field("phoneNumber") String phoneNumber, @Field("password") String password);

    /**
     * 第三方登录账号
     */
    @FormUrlEncoded
    @POST("user/thirdPartyLogin")
    Observable<BaseResponse<LoginUserInfo>> thirdPartyLogin(@Field("unionid") String unionid, @Field("openId") String openId, @Field("uid") String uid, @Field("source") String source, @Field("accessToken") String accessToken);

    /**
     * 用户登出
     */
    @POST("user/loginout")
    Observable<BaseResponse> logout();

    /**
     * 注销用户
     */
    @POST("user/destroyUserData")
    Observable<BaseResponse> destroyUserData();

    /**
     * 获取用户信息
     */
    @GET("user/getUserInfo")
    Observable<BaseResponse<UserInfo>> getUserInfo();

    /**
     * 生成作品id
     */
    @POST("design/v2/generateId")
    Observable<BaseResponse<DesignIDDetail>> generateDesignIdV2(@Query("num") int num);

    /**
     * 保存作品V2
     */
    @POST("design/v2/save")
    Observable<BaseResponse<DesignSaveResult>> saveDesignV2(@Body RequestBody requestBody);

    /**
     * 获取应用升级信息
     */
    @GET("api/upgrade/check")
    Observable<BaseAppUpdateResponse<AppUpdateInfo>> getAppUpdateInfo(@Query("packageName") String packageName, @Query("channel") String channel, @Query("versionCode") int versionCode, @Query("forceUpgrade") int forceUpgrade, @Query("ua") String ua);

    /**
     * 确认升级信息
     */
    @POST("api/upgrade/confirm")
    Observable<BaseAppUpdateResponse<Integer>> getAppUpdateInfoConfirm(@Query("packageName") String packageName, @Query("channel") String channel, @Query("versionCode") int versionCode, @Query("ua") String ua);

    /**
     * 微信下单
     */
    @FormUrlEncoded
    @POST("order/wxUnifiedOrder")
    Observable<BaseResponse<WxPrePayInfo>> wxPlaceOrder(@Field("productId") long productId, @Field("productType") int productType, @Field("buyNum") int buyNum, @Field("couponCode") String couponCode, @Field("paySource") String paySource, @Field("isDiscount") int isDiscount, @Field("userId") long userId);

    /**
     * 支付宝下单
     */
    @FormUrlEncoded
    @POST("order/aliUnifiedOrder")
    Observable<BaseResponse> aliPlaceOrder(@Field("productId") long productId, @Field("productType") int productType, @Field("buyNum") int buyNum, @Field("couponCode") String couponCode, @Field("paySource") String paySource, @Field("isDiscount") int isDiscount, @Field("userId") long userId);

    /**
     * 获取套餐兑换列表
     */
    @GET("common/listVipPrice")
    Observable<BaseListResponse<VipComboContent>> getVipPriceList(@Query("type") int type, @Query("isDiscount") int isDiscount);

    /**
     * 发送邀请码给服务器
     */
    @FormUrlEncoded
    @POST("invite/updateInvite")
    Observable<BaseResponse> updateInvite(@Field("inviteCode") String inviteCode);

    /**
     * 获取邀请码
     */
    @GET("invite/getInviteCode")
    Observable<BaseResponse<InviteCodeResult>> getInviteCode();

    /**
     * 创建邀请码
     */
    @POST("invite/createInviteCode")
    Observable<BaseResponse<InviteCodeResult>> createInviteCode();

    /**
     * 获取邀请状态
     */
    @GET("invite/getInviteStatus")
    Observable<BaseResponse<InviteStatusResult>> getInviteStatus();

    /**
     * 上传App投放归因数据-App安装上报
     */
    @POST("adv/report/install")
    Observable<BaseResponse> reportAdAttributionInstall(@Body RequestBody requestBody);

    /**
     * 上传App投放归因数据-App注册上报
     */
    @POST("adv/report/register")
    Observable<BaseResponse> reportAdAttributionRegister(@Body RequestBody requestBody);

    /**
     * 上传App投放归因数据-App付费上报
     */
    @POST("adv/report/payment")
    Observable<BaseResponse> reportAdAttributionPayment(@Body RequestBody requestBody);

    /**
     * 上传反馈意见
     */
    @POST("common/feedBack")
    Observable<ResponseBody> feedBack(@Body RequestBody requestBody);

    /**
     * app基础配置信息接口
     */
    @GET("common/getAppConfig")
    Observable<BaseResponse<AppConfig>> getAppConfig(@Query("pkgName") String pkgName, @Query("channel") String channel, @Query("ver") String ver, @Query("lang") String lang);

    /**
     * 获取采样图
     */
    @GET("tools/get/exampleImg")
    Observable<BaseListResponse<SampleImageContent>> getSampleImages(@Query("type") String type);

    /**
     * 获取首页工具分类列表
     */
    @GET("home/tool/type/list")
    Observable<BaseResponse<List<HomeToolCategory>>> getHomeToolCategoryList();

    /**
     * 获取首页工具内容列表
     */
    @GET("home/tool/list")
    Observable<BaseResponse<List<HomeToolContent>>> getHomeToolContentList(@Query("typeId") long typeId);

    /**
     * 获取首页模板分类列表
     */
    @GET("template/v2/homeCategoryList")
    Observable<BaseListResponse<DesignTemplateCategory>> getHomeTemplateCategoryList(@Query("page") int page, @Query("size") int size, @Query("isFirst") int isFirst);

    /**
     * 获取模板尺寸列表数据(添加缓存，3天)
     */
    @GET("template/commonList")
    @Headers("Cache-Control: public, max-age=259200")
    Observable<BaseListResponse<DesignTemplateDimension>> getTemplateDimensionList(@Query("page") int page, @Query("size") int size, @Query("cate") String cate);

    /**
     * 获取抠图模板分类列表
     */
    @GET("template/v2/mattingCategoryList")
    Observable<BaseListResponse<DesignTemplateCategory>> getMattingTemplateCategoryList(@Query("page") int page, @Query("size") int size);

    /**
     * 根据标签id获取详细的海报模板信息
     */
    @GET("template/v2/searchList")
    Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(@Query("templateTagId") long templateTagId, @Query("page") int page, @Query("size") int size);

    /**
     * 根据标签id获取详细的海报模板信息(增加尺寸搜索)
     */
    @GET("template/v2/searchList")
    Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(@Query("templateTagId") long templateTagId, @Query("width") int width, @Query("height") int height, @Query("page") int page, @Query("size") int size);

    /**
     * 根据关键字获取详细的海报模板信息
     */
    @GET("template/v2/searchList")
    Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(@Query("keyword") String keyword, @Query("fuzzySearch") int fuzzySearch, @Query("page") int page, @Query("size") int size);

    /**
     * 根据标签id获取宫图-获取拼图模板详情
     */
    @GET("spliceTemplate/getSpliceTemplateList")
    Observable<BaseListResponse<DesignTemplateContent>> getGridSpliceTemplateListByTagId(@Query("spliceTemplateTagId") long spliceTemplateTagId, @Query("imageCount") int imageCount, @Query("page") int page, @Query("size") int size);

    /**
     * 获取所有拼图模板详情列表
     */
    @GET("spliceTemplate/getSpliceTemplateList")
    Observable<BaseListResponse<DesignTemplateContent>> getAllGridSpliceTemplateList(@Query("imageCount") int imageCount, @Query("page") int page, @Query("size") int size);

    /**
     * 宫图-获取推荐拼图模板详情
     */
    @GET("template/v2/recommendList")
    Observable<BaseListResponse<DesignTemplateContent>> getPhotoStyleTemplateList(@Query("isSplice") int isSplice, @Query("spliceImgCount") int spliceImgCount, @Query("page") int page, @Query("size") int size);

    /**
     * 宫图-获取拼图标签列表
     */
    @GET("spliceTemplate/getSpliceTemplateTagList")
    Observable<BaseListResponse<GridSpliceTag>> getGridSpliceTemplateTagList();

    /**
     * 宫图-获取拼图默认模板详情
     */
    @GET("spliceTemplate/getDefault")
    Observable<BaseResponse<DesignTemplateContent>> getDefaultSpliceTemplateDetail(@Query("type") int type, @Query("imageCount") int imageCount);

    /**
     * 获取风格列表
     */
    @GET("style/list")
    Observable<BaseListResponse<EditEffectContent>> getEffectList(@Query("type") int type, @Query("page") int page, @Query("size") int size);

    /**
     * 获取贴纸列表标签
     */
    @GET("sticky/tagList")
    Observable<BaseListResponse<EditStickerTag>> getStickerTagList();

    /**
     * 根据标签id获取贴纸信息
     */
    @GET("sticky/searchList")
    Observable<BaseListResponse<EditStickerContent>> getStickerListByTagId(@Query("stickyTagId") long stickyTagId, @Query("page") int page, @Query("size") int size);

    /**
     * 根据关键字查询获取贴纸信息
     */
    @GET("sticky/searchList")
    Observable<BaseListResponse<EditStickerContent>> getStickerListByKeyword(@Query("keyword") String keyword, @Query("page") int page, @Query("size") int size);

    /**
     * 获取文字模板列表标签
     */
    @GET("material/wordTemplate/groupList")
    Observable<BaseListResponse<EditWordTemplateTag>> getWordTemplateTagList(@Query("page") int page, @Query("size") int size);

    /**
     * 获取文字模板列表
     */
    @GET("material/wordTemplate/listByGroup")
    Observable<BaseListResponse<EditWordTemplateContent>> getWordTemplateListByTagId(@Query("wordTemplateGroupId") long wordTemplateGroupId, @Query("page") int page, @Query("size") int size);

    /**
     * 获取背景标签列表
     */
    @GET("photo/wallpaperCategory/list")
    Observable<BaseListResponse<EditWallpaperTag>> getWallpaperTagList(@Query("page") int page, @Query("size") int size);

    /**
     * 根据标签id获取背景信息
     */
    @GET("photo/wallpaperCategory/listPhoto")
    Observable<BaseListResponse<GalleryModel>> getWallpaperListByTagId(@Query("wallpaperCategoryId") long wallpaperCategoryId, @Query("page") int page, @Query("size") int size);

    /**
     * 获取字体列表
     */
    @GET("material/typeface/list")
    Observable<BaseListResponse<TypefaceDetail>> getTypefaceList(@Query("page") int page, @Query("size") int size);

    /**
     * 根据id获取字体详情
     */
    @GET("material/typeface/detail")
    Observable<BaseResponse<TypefaceDetail>> getTypefaceDetailByID(@Query("typefaceId") long typefaceId);

    /**
     * 根据字体文件名字获取字体详情
     */
    @GET("material/typeface/detail")
    Observable<BaseResponse<TypefaceDetail>> getTypefaceDetailByName(@Query("psdTypefaceName") String psdTypefaceName);

    /**
     * 获取AI换背景分类列表
     */
    @GET("aiBackgroundType/XL/list")
    Observable<BaseListResponse<AIBackgroundTemplateCategory>> getAIBackgroundTemplateCategoryList(@Query("page") int page, @Query("size") int size);

    /**
     * 获取AI换背景模板列表
     */
    @GET("aiBackgroundList/XL/list")
    Observable<BaseListResponse<AIBackgroundTemplateContent>> getAIBackgroundTemplateList(@Query("typeId") long typeId);

    /**
     * 获取AI换背景模板详情数据
     */
    @GET("aiBackgroundList/XL/detail")
    Observable<BaseResponse<AIBackgroundTemplateContent>> getAIBackgroundTemplateDetail(@Query("id") long id);

    /**
     * 执行AI换背景任务
     */
    @POST("aiBackground/plus/exe")
    Observable<BaseResponse<HandleTaskID>> doAIBackground(@Query("imageUrl") String imageUrl, @Query("maskUrl") String maskUrl, @Query("styleImageUrl") String styleImageUrl, @Query("prompt") String prompt, @Query("style") long style, @Query("addWatermark") int addWatermark);

    /**
     * 获取AI换背景任务执行结果
     */
    @GET("aiBackground/plus/get/result")
    Observable<BaseResponse<AIPaintingResult>> getAIBackgroundResult(@Query("taskId") String taskId);

    /**
     * 取消AI换背景任务
     */
    @POST("aiBackground/task/cancel")
    Observable<BaseResponse> cancelAIBackgroundTask(@Body RequestBody requestBody);

    /**
     * 上传AI换背景图片
     */
    @POST("aiBackground/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIBackgroundImage(@Body RequestBody requestBody);

    /**
     * 获取AI绘图参考图风格数据
     */
    @GET("ai/styleFlux/list")
    Observable<BaseListResponse<AIPaintingStyleDetail>> getAIPaintingStyleList(@Query("ctype") String cType);

    /**
     * 批量执行AI绘图任务
     */
    @POST("aiPainting/plus/batch/exe")
    Observable<BaseResponse<List<HandleTaskID>>> batchDoAIPaintint(@Body RequestBody requestBody);

    /**
     * 获取AI绘图任务执行结果
     */
    @GET("aiPainting/plus/get/result")
    Observable<BaseResponse<AIPaintingResult>> getAIPaintingResult(@Query("taskId") String taskId);

    /**
     * 取消AI绘图任务
     */
    @POST("tools/aiPainting/task/v2/cancel")
    Observable<BaseResponse> batchCancelAIPaintingTasks(@Query("taskId") List<String> taskIds);

    /**
     * 上传AI绘图参考图
     */
    @POST("tools/uploadAiPaintingImage")
    Observable<BaseResponse<AIPaintingReferenceImage>> uploadAIPaintingReferenceImage(@Body RequestBody requestBody);

    /**
     * 获取AI绘图模板列表
     */
    @GET("aiPaintingTemplateFlux/list")
    Observable<BaseListResponse<AIPaintingTemplateContent>> getAIPaintingTemplateList(@Query("page") int page, @Query("size") int size);

    /**
     * 获取AI绘图模板详情
     */
    @GET("aiPaintingTemplateFlux/detail")
    Observable<BaseResponse<AIPaintingTemplateContent>> getAIPaintingTemplateDetail(@Query("id") long id);

    /**
     * 获取对话id
     */
    @POST("tools/createChat")
    Observable<BaseResponse<HandleChatID>> createAIChatID();

    /**
     * 执行对话任务
     */
    @POST("tools/creation")
    Observable<BaseResponse<HandleTaskID>> doAIChat(@Query("chatId") String chatId, @Query("content") String content);

    /**
     * 获取对话任务执行结果
     */
    @POST("tools/getChatResult")
    Observable<BaseListResponse<HandleChatResult>> getAIChatResult(@Query("taskId") String taskId);

    /**
     * 获取AI修人车模板列表
     */
    @GET("ai/aiModifyImg/list")
    Observable<BaseResponse<List<AIPhotoEditingTemplateContent>>> getAIPhotoEditingTemplateList(@Query("ctype") String ctype);

    /**
     * 获取AI修人车模板数据
     */
    @GET("ai/aiModifyImg/detail")
    Observable<BaseResponse<AIPhotoEditingTemplateContent>> getAIPhotoEditingTemplateDetail(@Query("id") long id);

    /**
     * 上传AI修人车参考图
     */
    @POST("ai/modifyImg/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIPhotoEditingImage(@Body RequestBody requestBody);

    /**
     * 执行AI修人车任务
     */
    @POST("ai/modifyImg/exe")
    Observable<BaseResponse<HandleTaskID>> doAIPhotoEditing(@Query("imgUrl") String imgUrl, @Query("imgUrlSecond") String imgUrlSecond, @Query("prompt") String prompt, @Query("target_w") int target_w, @Query("target_h") int target_h, @Query("add_watermark") int add_watermark, @Query("sbType") String sbType);

    /**
     * 轮询获取AI修人车任务执行结果
     */
    @GET("ai/modifyImg/get/result")
    Observable<BaseResponse<HandleImageResult>> getAIPhotoEditingResult(@Query("taskId") String taskId);

    /**
     * 取消AI修人车任务
     */
    @POST("ai/modifyImg/cancel")
    Observable<BaseResponse> cancelAIPhotoEditingTask(@Query("taskId") String taskId);

    /**
     * 获取AI换装分类
     */
    @GET("ai/changeClothes/list")
    Observable<BaseResponse<List<AIClothesContent>>> getAIClothesList();

    /**
     * 上传AI换装参考图
     */
    @POST("tools/img/get_clothes_mask/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIClothesImage(@Body RequestBody requestBody);

    /**
     * 请求AI换装图片分类
     */
    @POST("tools/img/get_clothes_category/exe")
    Observable<BaseResponse<HandleTaskID>> doAIClothesCategory(@Query("imgUrl") String imgUrl);

    /**
     * 获取AI换装分类任务执行结果
     */
    @GET("tools/img/get_clothes_category/get/result")
    Observable<BaseResponse<AIClothesCategoryResult>> getAIClothesCategoryResult(@Query("taskId") String taskId);

    /**
     * 请求 AI换装图片所有蒙版
     */
    @POST("tools/img/get_clothes_all_masks/exe")
    Observable<BaseResponse<HandleTaskID>> doAllAIClothesMasks(@Query("imgUrl") String imgUrl);

    /**
     * 获取 所有AI换装图片蒙版执行结果
     */
    @GET("tools/img/get_clothes_all_masks/get/result")
    Observable<BaseResponse<AIClothesMaskResult>> getAllAIClothesMasksResult(@Query("taskId") String taskId);

    /**
     * 上传AI扩图参考图
     */
    @POST("tools/img/expand/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIExpandImage(@Body RequestBody requestBody);

    /**
     * 执行AI扩图任务
     */
    @POST("tools/img/expand/exe")
    Observable<BaseResponse<HandleTaskID>> doAIExpand(@Query("imgUrl") String imgUrl, @Query("target_w") int target_w, @Query("target_h") int target_h, @Query("img_pos_x") int img_pos_x, @Query("img_pos_y") int img_pos_y, @Query("img_width") int img_width, @Query("img_height") int img_height, @Query("img_rotate") int img_rotate, @Query("add_watermark") int add_watermark, @Query("model") String model);

    /**
     * 轮询获取AI扩图任务执行结果
     */
    @GET("tools/img/expand/get/result")
    Observable<BaseResponse<HandleImageResult>> getAIExpandResult(@Query("taskId") String taskId);

    /**
     * 取消AI扩图任务
     */
    @POST("tools/img/expand/cancel")
    Observable<BaseResponse> cancelAIExpandTask(@Query("taskId") String taskId);

    /**
     * 上传AI图片替换参考图
     */
    @POST("tools/img/replace/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIReplaceImage(@Body RequestBody requestBody);

    /**
     * 执行AI图片替换任务
     */
    @POST("tools/img/replace/plus/exe")
    Observable<BaseResponse<HandleTaskID>> doAIReplace(@Query("imgUrl") String imgUrl, @Query("maskImgUrl") String maskImgUrl, @Query("refImgUrl") String refImgUrl, @Query("prompt") String prompt, @Query("add_watermark") int add_watermark);

    /**
     * 轮询获取AI图片替换任务执行结果
     */
    @GET("tools/img/replace/get/result")
    Observable<BaseResponse<HandleImageResult>> getAIReplaceResult(@Query("taskId") String taskId);

    /**
     * 取消AI图片替换任务
     */
    @POST("tools/img/replace/cancel")
    Observable<BaseResponse> cancelAIReplaceTask(@Query("taskId") String taskId);

    /**
     * 上传AI滤镜参考图
     */
    @POST("tools/img/aiFilter/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAIFilterImage(@Body RequestBody requestBody);

    /**
     * 执行AI滤镜任务
     */
    @POST("tools/img/aiFilter/exe")
    Observable<BaseResponse<HandleTaskID>> doAIFilter(@Query("imgUrl") String imgUrl, @Query("filter_id") int filter_id, @Query("add_watermark") int add_watermark);

    /**
     * 轮询获取AI滤镜任务执行结果
     */
    @GET("tools/img/aiFilter/get/result")
    Observable<BaseResponse<HandleImageResult>> getAIFilterResult(@Query("taskId") String taskId);

    /**
     * 取消AI滤镜任务
     */
    @POST("tools/img/aiFilter/cancel")
    Observable<BaseResponse> cancelAIFilterTask(@Query("taskId") String taskId);

    /**
     * 扣除画质增强次数
     */
    @POST("tools/decreaseImageSuperResolutionQuota")
    Observable<BaseResponse> decreaseSuperResolutionQuota();

    /**
     * AI修图-分割-上传
     */
    @POST("tools/instanceAndTextSegment/upload")
    Observable<BaseResponse<AIUploadResult>> uploadAISegmentImage(@Body RequestBody requestBody);

    /**
     * AI修图-分割-执行处理分割任务
     */
    @POST("tools/instanceAndTextSegment")
    Observable<BaseResponse<HandleTaskID>> doAISegment(@Query("imgUrl") String imgUrl, @Query("type") int type);

    /**
     * AI修图-分割-执行处理分割轮询任务
     */
    @GET("tools/instanceAndTextSegment/result")
    Observable<BaseResponse<AISegmentResult>> getAISegmentResult(@Query("taskId") String taskId, @Query("type") int type, @Query("oriImgUrlMd5") String oriImgUrlMd5);

    /**
     * AI修图去水印任务
     */
    @POST("tools/remove/watermark")
    Observable<BaseResponse<HandleTaskID>> doAIRemoveWatermark(@Body RequestBody requestBody);

    /**
     * AI修图去水印任务结果查询
     */
    @GET("tools/remove/watermark/result")
    Observable<BaseResponse<HandleImageResult>> getAIRemoveWatermarkResult(@Query("taskId") String taskId);

    /**
     * AI修图去水印取消任务
     */
    @POST("tools/remove/watermark/cancel")
    Observable<BaseResponse> cancelAIRemoveWaterTask(@Query("taskId") String taskId);

    /**
     * AI修图抠图任务
     */
    @POST("tools/cutImage")
    Observable<BaseResponse<HandleTaskID>> mattingImage(@Body RequestBody requestBody);

    /**
     * AI修图抠图结果查询
     */
    @GET("tools/getCutImageResult")
    Observable<BaseResponse<HandleImageResult>> getMattingImageResult(@Query("taskId") String taskId, @Query("oriImgUrlMd5") String oriImgUrlMd5);

    /**
     * AI修图抠图消耗次数查询
     */
    @GET("tools/getCutImageQuota")
    Observable<BaseResponse<HandleImageQuota>> getMattingImageQuota();

    /**
     * AI修图证件照任务
     */
    @POST("tools/doImagePortrait")
    Observable<BaseResponse<HandleImageResult>> portraitImage(@Body RequestBody requestBody);

    /**
     * AI修图消除笔任务
     */
    @POST("tools/doImageInpaint")
    Observable<BaseResponse<HandleTaskID>> inpaintImage(@Body RequestBody requestBody);

    /**
     * AI修图消除笔结果查询
     */
    @GET("tools/getImageInpaintResult")
    Observable<BaseResponse<HandleImageResult>> getInpaintImageResult(@Query("taskId") String taskId);

    /**
     * 生成AI修图画质增强任务
     */
    @POST("tools/doImageSuperResolution/v2")
    Observable<BaseResponse<HandleTaskID>> doSuperResolution(@Query("imgUrl") String imgUrl, @Query("scaleType") String scaleType);

    /**
     * 轮询获取AI修图画质增强结果
     */
    @GET("tools/superResolution/result")
    Observable<BaseResponse<AISuperResolutionResult>> getSuperResolutionResult(@Query("taskId") String taskId, @Query("oriImgUrlMd5") String oriImgUrlMd5);

    /**
     * 上传AI画质增强参考图
     */
    @POST("tools/superResolution/upload")
    Observable<BaseResponse<AIUploadResult>> uploadSuperResolutionImage(@Body RequestBody requestBody);

    /**
     * 扣除照片转卡通次数
     */
    @POST("tools/decreasePhoto2cartoonQuota")
    Observable<BaseResponse> decreasePhoto2CartoonQuota();

    /**
     * 扣除AI绘图次数
     */
    @POST("tools/decreaseAiPaintQuota")
    Observable<BaseResponse> decreaseAIPaintingQuota();

    /**
     * 制作AI形象
     */
    @POST("aiPortrait/make")
    Observable<BaseResponse<com.elrebex.base.model.AIAvatarDetail>> makeAIAvatar(@Query("sourceId") long sourceId, @Query("gender") int gender, @Query("type") int type);

    /**
     * 获取AI形象记录列表
     */
    @GET("aiPortrait/list")
    Observable<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>> getAIAvatarList(@Query("page") int page, @Query("size") int size);

    /**
     * 按id获取AI形象记录
     */
    @GET("aiPortrait/listByIds")
    Observable<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>> getAIAvatarListByIds(@Query("aiPortraitIds") String aiPortraitIds);

    /**
     * 获取已完成未查看的AI形象数量
     */
    @GET("aiPortrait/finishTagCount")
    Observable<BaseResponse<com.elrebex.base.model.AIAvatarFinishTagCount>> getAIAvatarFinishTagCount();
}
