/*
 * Gives the app a single networking entry point that turns each backend call into an RxJava
 * Observable. The private constructor builds three OkHttpClient and Retrofit pairs, for the main,
 * update and attribution backends, and creates an ApiService proxy from each; callers reach them
 * through getInstance(). Every client shares RequestInterceptor, which adds device, user, language
 * and package headers when each request is sent. Wrapper methods build form, multipart or JSON
 * bodies where needed, call the matching ApiService method and compose the result with
 * schedulersTransformer(). Because Retrofit Observables are cold, nothing is sent until someone
 * subscribes.
 */
package com.elrebex.base.api;

import android.os.Build;
import android.text.TextUtils;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.manager.UserManager;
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
import com.elrebex.base.util.AppUtil;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.util.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Query;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Api {
    /**
     * Timeout in seconds for the connect, read and write phases on all three clients. A stalled
     * upload or AI call fails once any one phase makes no progress for 120 seconds.
     */
    public static final int TIME_OUT_VALUE = 120;

    /**
     * Retrofit bound to the main backend. It alone uses mClient, the only client with the disk
     * cache and body logging.
     */
    private Retrofit mRetrofit;
    /**
     * Retrofit for update checks. Only getAppUpdateInfo and getAppUpdateInfoConfirm go through the
     * service built from it.
     */
    private Retrofit mRetrofitAppUpdate;
    /**
     * Retrofit for the attribution backend. Only the three reportAdAttribution methods use it,
     * through mServiceAsa, which has no public getter.
     */
    private Retrofit mRetrofitAsa;
    /**
     * Client behind mRetrofit. It carries the logging interceptor, RequestInterceptor and the 200
     * MiB cache.
     */
    private OkHttpClient mClient;
    private OkHttpClient mClientAppUpdate;
    private OkHttpClient mClientAsa;
    /**
     * Proxy used by every wrapper here except the two update calls and the three attribution
     * reports. It stays null if mRetrofit was not built, and any wrapper would then throw
     * NullPointerException.
     */
    private ApiService mService;
    private ApiService mServiceAppUpdate;
    private ApiService mServiceAsa;

    /**
     * 用户代理字符串
     */
    private String mUserAgent;
    /**
     * Value of BaseApplication.getUniqueID(), fetched on the first request and reused as the ua
     * header on every later request from any of the three clients.
     */
    private String mUa;

    /**
     * Singleton slot. It is volatile so that a thread passing the unlocked check in getInstance
     * sees a fully built Api. release() clears it.
     */
    private static volatile Api mInstance;

    /**
     * Order matters. Each create...Service method builds its proxy only when its Retrofit is
     * non-null, so calling them before configRetrofit would leave all three service fields null.
     */
    private Api() {
        configRetrofit();
        createRetrofitService();
        createUpdateService();
        createAsaService();
    }

    private void configRetrofit() {
        // Returns early when the main and update Retrofits already exist. mRetrofitAsa is not part
        // of this check.
        if (mRetrofit != null && mRetrofitAppUpdate != null) {
            return;
        }

        // Receives each line from the logging interceptor and drops blank lines. A request line
        // containing the protocol token gets its arrow marker replaced by a fixed label and the
        // protocol text removed.
        HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if(TextUtils.isEmpty(message)) {
                    return;
                }
                if(message.contains("http/1.1")) {
                    message = message.replace("-->", "接口");
                    message = message.replace("http/1.1", "");
                }

                if(message.contains("{")) {

                } else if(message.contains("}")) {

                } else {

                }
            }
        };

        // The interceptor passes every log line to the logger above, so any change to log handling
        // goes there.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(logger);
        // BODY level records headers and full bodies on mClient. As an application interceptor it
        // sees each request before the network interceptor RequestInterceptor adds its headers, so
        // those headers do not appear in these logs.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // 缓存
        File httpCacheDirectory = new File(BaseApplication.getDefaultApplication().getCacheDir(), "netCache");
        // 200 * 1024 * 1024 = 209,715,200 bytes. This is the most OkHttp keeps under the netCache
        // folder in the app cache directory before it evicts entries. mClient, built next, is the
        // only client given this cache.
        int cacheSize = 200 * 1024 * 1024;
        // Update and attribution responses are never cached because their clients are built
        // without this Cache.
        Cache cache = new Cache(httpCacheDirectory, cacheSize);

        // Retrofit
        mClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .proxy(Proxy.NO_PROXY)
                .retryOnConnectionFailure(true)
                .connectTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .addNetworkInterceptor(new RequestInterceptor())
                .cache(cache).build();

        // Same proxy, retry and timeout settings as mClient, but with no logging interceptor and
        // no cache. It still adds RequestInterceptor, so update checks carry the same identity
        // headers.
        mClientAppUpdate = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .retryOnConnectionFailure(true)
                .connectTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .addNetworkInterceptor(new RequestInterceptor())
                .build();

        // Attribution client, configured the same way as the update client.
        mClientAsa = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .retryOnConnectionFailure(true)
                .connectTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_VALUE, TimeUnit.SECONDS)
                .addNetworkInterceptor(new RequestInterceptor())
                .build();

        // The overseas flag only picks the default host. When the shoppic.api.host system property
        // is set, it replaces the default for all three backends. For example, with the property
        // set to a host H, the main base URL is H followed by api/ in either flavour.
        String serverId;
        if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
            serverId = System.getProperty("shoppic.api.host", "https://overseas.backend.example/") + "api/";
        } else {
            serverId = System.getProperty("shoppic.api.host", "https://domestic.backend.example/") + "api/";
        }
        // GsonConverterFactory maps JSON bodies onto the model types. RxJavaCallAdapterFactory
        // lets ApiService methods return Observable, which every wrapper needs for compose().
        mRetrofit = new Retrofit.Builder().baseUrl(serverId).client(mClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();

        // Unlike the other two base URLs, this one gets no api/ suffix, so update paths in
        // ApiService resolve against the bare host.
        mRetrofitAppUpdate = new Retrofit.Builder().baseUrl(System.getProperty("shoppic.api.host", "https://update.backend.example")).client(mClientAppUpdate)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();


        // Attribution base URL: the same property or default host pattern, with api/ appended.
        mRetrofitAsa = new Retrofit.Builder().baseUrl(System.getProperty("shoppic.api.host", "https://attribution.backend.example/") + "api/").client(mClientAsa)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
    }

    /**
     * Builds the attribution proxy. If mRetrofitAsa is null, mServiceAsa stays null and the
     * reportAdAttribution methods throw NullPointerException when called.
     */
    private void createAsaService() {
        if (mRetrofitAsa != null) {
            mServiceAsa = mRetrofitAsa.create(ApiService.class);
        }
    }

    /**
     * Builds the main proxy used by most wrappers below.
     */
    private void createRetrofitService() {
        if (mRetrofit != null) {
            mService = mRetrofit.create(ApiService.class);
        }
    }

    /**
     * Builds the update proxy used by the two app-update wrappers.
     */
    private void createUpdateService() {
        if (mRetrofitAppUpdate != null) {
            mServiceAppUpdate = mRetrofitAppUpdate.create(ApiService.class);
        }
    }

    /**
     * Returns the raw main proxy for callers that need an endpoint with no wrapper. Such calls get
     * no scheduler switching, so the caller must choose threads itself.
     */
    public ApiService getApiService() {
        return mService;
    }

    /**
     * Returns the raw update proxy; the same thread caveat as getApiService applies.
     */
    public ApiService getApiServiceUpdate() {
        return mServiceAppUpdate;
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists. The inner
     * check stops a thread that waited on the lock from building a second Api after the first
     * thread finished.
     */
    public static Api getInstance() {
        if (mInstance == null) {
            synchronized (Api.class) {
                if (mInstance == null) {
                    mInstance = new Api();
                }
            }
        }
        return mInstance;
    }

    /**
     * Network interceptor shared by all three clients. Being an inner class, it writes the outer
     * mUserAgent and mUa fields, so a value cached during one client's request serves the others.
     * As a network interceptor it runs only when a request actually goes out, not when mClient
     * answers from its cache.
     */
    public class RequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The user agent and unique ID are looked up once, on the first request, and kept for
            // the life of this Api. After release(), the next getInstance() creates an Api that
            // looks them up again.
            if (TextUtils.isEmpty(mUserAgent)) {
                mUserAgent = PhoneUtil.getUserAgent();
            }

            if (TextUtils.isEmpty(mUa)) {
                mUa = BaseApplication.getDefaultApplication().getUniqueID();
            }
            // One package name is rewritten to another before it is reported, so both builds
            // appear under the same name. Every other package name is sent unchanged.
            String packageName = BaseApplication.getDefaultApplication().getPackageName();
            //包名为com.biku.pics时按com.biku.shoppic上报
            if (TextUtils.equals(packageName, "com.elrebex.pics")) {
                packageName = "com.elrebex.shoppic";
            }
            // The channel name is read fresh on each request and sent in the channel header below.
            String channel = BaseApplication.getDefaultApplication().getChannelName();
            // User-Agent and deviceId are removed before addHeader, so each request carries
            // exactly one of each. ua uses header(), which replaces any earlier value. deviceId
            // and fcmToken are read from preferences on every request and go out as empty strings
            // when nothing was stored.
            Request.Builder builder = chain.request().newBuilder()
                    .removeHeader("User-Agent")
                    .removeHeader("deviceId")
                    .header("ua", mUa)
                    .addHeader("User-Agent", mUserAgent)
                    .addHeader("deviceId", PreferenceUtil.getString("PREF_PUSH_DEVICE_TOKEN", ""))
                    .addHeader("fcmToken", PreferenceUtil.getString("PREF_PUSH_FCM_TOKEN", ""))
                    .addHeader("versionCode", "" + PhoneUtil.getAppVersionCode())
                    .addHeader("platform", "android")
                    .addHeader("packageName", packageName)
                    .addHeader("channel", channel);

            // The token is read per request, so login or logout changes the header on the next
            // call without rebuilding a client. With no token, no token header is added, and any
            // token header already on the original request is left as it was.
            String token = UserManager.getInstance().getToken();
            if (!TextUtils.isEmpty(token)) {
                builder.header("token", token);
            }
            //当前app使用语言
            String language = AppUtil.getCurrentLanguage();
            if (TextUtils.equals(language, "zh-CN")) {
                language = "zh_hans";
            } else if (TextUtils.equals(language, "zh-TW")) {
                language = "zh_hant";
            }

            builder.header("language", language);

            //海外版本附带purchaseToken
            if (BaseApplication.getDefaultApplication().isOverseasVersion()) {
                String purchaseToken = UserManager.getInstance().getPurchaseToken();
                if (!TextUtils.isEmpty(purchaseToken)) {
                    builder.header("purchaseToken", purchaseToken);
                }
            }

            // The rewritten request continues down the chain, and the response is returned
            // unchanged.
            return chain.proceed(builder.build());
        }
    }

    /**
     * The transformer is raw-typed so one shape fits every Observable; each wrapper supplies its
     * own type through the this.<T> call. subscribeOn runs the call on the IO scheduler, and
     * observeOn delivers onNext and onError on the Android main thread. A new transformer object
     * is created on each call.
     */
    private Observable.Transformer schedulersTransformer() {
        return new Observable.Transformer() {
            @Override
            public Object call(Object observable) {
                return ((Observable) observable).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Clears only the singleton reference. Anyone still holding the old Api keeps its clients and
     * services, and the next getInstance() builds a new set.
     */
    public void release() {
        mInstance = null;
    }


    /**
     * Sends the whole list of task IDs in one request. The list is passed to the service as it is.
     */
    public Observable<BaseResponse> batchCancelAIPaintingTasks(List<String> taskIds) {
        return mService.batchCancelAIPaintingTasks(taskIds).compose(this.<BaseResponse>schedulersTransformer());
    }

    /**
     * The invite calls take no user argument. The only identity on the request is the headers
     * RequestInterceptor adds, including token when the user is logged in.
     */
    public Observable<BaseResponse<InviteCodeResult>> createInviteCode() {
        return mService.createInviteCode().compose(this.<BaseResponse<InviteCodeResult>>schedulersTransformer());
    }

    /**
     * Fetches the existing invite code, while createInviteCode asks for a new one. Both return the
     * same InviteCodeResult type.
     */
    public Observable<BaseResponse<InviteCodeResult>> getInviteCode() {
        return mService.getInviteCode().compose(this.<BaseResponse<InviteCodeResult>>schedulersTransformer());
    }

    /**
     * Reads invite status; like the other invite calls it has no arguments.
     */
    public Observable<BaseResponse<InviteStatusResult>> getInviteStatus() {
        return mService.getInviteStatus().compose(this.<BaseResponse<InviteStatusResult>>schedulersTransformer());
    }

    /**
     * Submits a code entered by the user. The string is forwarded without any check here.
     */
    public Observable<BaseResponse> updateInvite(String invitationCode) {
        return mService.updateInvite(invitationCode).compose(this.<BaseResponse>schedulersTransformer());
    }

    /**
     * 微信支付下单
     *
     * @param packageId 套餐ID
     * @param payType   支付类型
     * @param quantity  数量
     * @param subject   订单标题
     * @param body      具体描述
     * @param price     价格
     * @param userId    用户id
     */
    public Observable<BaseResponse<WxPrePayInfo>> wxPlaceOrder(long packageId, int payType,
                                                               int quantity, String subject, String body, int price, long userId) {
        // Every argument is forwarded unchanged. price stays an int and is not converted here.
        return mService.wxPlaceOrder(packageId, payType, quantity,
                subject, body, price, userId).compose(this.<BaseResponse<WxPrePayInfo>>schedulersTransformer());
    }

    /**
     * V2版本添加本地保存的设计
     */
    public Observable<BaseResponse<DesignSaveResult>> saveDesignV2(long designId, String filePath, String title) {

        // userWorksId carries designId as a decimal string, so 42 becomes "42". The file part is
        // added only when filePath is non-empty and the file exists. Otherwise the form is still
        // sent with just the two text fields, which keeps the body from being empty.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userWorksId", String.valueOf(designId))
                .addFormDataPart("title", title);

        if (!TextUtils.isEmpty(filePath)) {
            File thumb = new File(filePath);
            if (thumb.exists()) {
                requestBody.addFormDataPart("file", thumb.getName(),
                        RequestBody.create(MultipartBody.FORM, thumb));
            }
        }
        return mService.saveDesignV2(requestBody.build()).compose(this.<BaseResponse<DesignSaveResult>>schedulersTransformer());
    }

    /**
     * 支付宝
     *
     * @param packageId 套餐ID
     * @param payType   支付类型
     * @param quantity  数量
     * @param subject   主题
     * @param body      主体
     * @param price     价格
     * @param userId    用户id
     */
    public Observable<BaseResponse> aliPlaceOrder(long packageId, int payType,
                                                  int quantity, String subject, String body, int price, long userId) {
        // Takes the same arguments as wxPlaceOrder, but the response is an untyped BaseResponse
        // with no payload type.
        return mService.aliPlaceOrder(packageId, payType, quantity,
                subject, body, price, userId).compose(this.<BaseResponse>schedulersTransformer());
    }

    /**
     * Email and password go to the service as given, with no trimming or checks here.
     */
    public Observable<BaseResponse<UserInfo>> passwordLogin(String email, String password) {
        return mService.passwordLogin(email, password).compose(this.<BaseResponse<UserInfo>>schedulersTransformer());
    }

    public Observable<BaseResponse<LoginUserInfo>> thirdPartyLogin(String loginType, String openId, String unionId,
                                                                   String nickName, String avatarUrl) {
        // All five third-party identity fields are forwarded unchanged; callers pass whatever the
        // login provider returned.
        return mService.thirdPartyLogin(loginType, openId, unionId, nickName, avatarUrl).compose(this.<BaseResponse<LoginUserInfo>>schedulersTransformer());
    }

    public Observable<BaseResponse<UserInfo>> getUserInfo() {
        // Reads the current user; the request carries only the interceptor headers.
        return mService.getUserInfo().compose(this.<BaseResponse<UserInfo>>schedulersTransformer());
    }

    public Observable<BaseResponse> logout() {
        // Ends the server-side session. The local token in UserManager is not touched here, so
        // later requests keep sending it until something clears it.
        return mService.logout().compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> destroyUserData() {
        // Asks the server to delete the current user's data; like logout, it takes no arguments.
        return mService.destroyUserData().compose(this.<BaseResponse>schedulersTransformer());
    }


    public Observable<BaseListResponse<GridSpliceTag>> getGridSpliceTemplateTagList() {
        // Tag list for grid splice templates, with no paging arguments.
        return mService.getGridSpliceTemplateTagList().compose(this.<BaseListResponse<GridSpliceTag>>schedulersTransformer());
    }

    public Observable<BaseResponse<DesignTemplateContent>> getDefaultSpliceTemplateDetail(int layout, int pageCount) {
        // layout and pageCount select the default template; both are forwarded unchanged.
        return mService.getDefaultSpliceTemplateDetail(layout, pageCount).compose(this.<BaseResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateContent>> getGridSpliceTemplateListByTagId(long tagId
            , int type, int page, int pageSize) {
        // Templates under one tag, paged by page and pageSize.
        return mService.getGridSpliceTemplateListByTagId(tagId, type, page, pageSize).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateContent>> getAllGridSpliceTemplateList(int type, int page, int pageSize) {
        // Same listing as the tag version but across all tags.
        return mService.getAllGridSpliceTemplateList(type, page, pageSize).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseAppUpdateResponse<AppUpdateInfo>> getAppUpdateInfo(String packageName, String channel, int versionCode, int userType) {
        // Uses the update service rather than mService, and appends the unique ID as the last
        // argument so callers never pass it.
        return mServiceAppUpdate.getAppUpdateInfo(packageName, channel, versionCode, userType, BaseApplication.getDefaultApplication().getUniqueID()).compose(this.<BaseAppUpdateResponse<AppUpdateInfo>>schedulersTransformer());
    }

    public Observable<BaseAppUpdateResponse<Integer>> getAppUpdateInfoConfirm(String packageName, String channel, int versionCode) {
        // Confirmation call on the update service. It also appends the unique ID and returns an
        // Integer payload.
        return mServiceAppUpdate.getAppUpdateInfoConfirm(packageName, channel, versionCode, BaseApplication.getDefaultApplication().getUniqueID()).compose(this.<BaseAppUpdateResponse<Integer>>schedulersTransformer());
    }

    public Observable<BaseResponse<AppConfig>> getAppConfig(String packageName, String channel, String language) {
        // The fourth argument is a fixed string, so callers choose only the package, channel and
        // language.
        return mService.getAppConfig(packageName, channel, language, "zh-cn-v1").compose(this.<BaseResponse<AppConfig>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateCategory>> getHomeTemplateCategoryList(int startIndex
            , int length, boolean withChildCategories) {
        // The boolean is sent as an int: true goes out as 1 and false as 0.
        return mService.getHomeTemplateCategoryList(startIndex, length, withChildCategories ? 1 : 0).compose(this.<BaseListResponse<DesignTemplateCategory>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateDimension>> getTemplateDimensionList(int screenDirection, int length
            , String flag) {
        // screenDirection, length and flag are forwarded unchanged.
        return mService.getTemplateDimensionList(screenDirection, length, flag).compose(this.<BaseListResponse<DesignTemplateDimension>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(String orderType, int screenDirection, int page, int row) {
        // Overload that pages by page and row under an orderType; the two other getTemplateListV2
        // overloads take a long ID instead.
        return mService.getTemplateListV2(orderType, screenDirection, page, row).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<SampleImageContent>> getSampleImages(@Query("type") String type) {
        // type is forwarded unchanged to the sample image listing.
        return mService.getSampleImages(type).compose(this.<BaseListResponse<SampleImageContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<DesignTemplateContent>> getPhotoStyleTemplateList(int page, int pageSize) {
        // The first two service arguments are fixed at 1, leaving only paging to the caller.
        return mService.getPhotoStyleTemplateList(1, 1, page, pageSize).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseResponse<TypefaceDetail>> getTypefaceDetailByID(long id) {
        // Looks up a typeface by numeric ID; getTypefaceDetailByName does the same lookup by name.
        return mService.getTypefaceDetailByID(id).compose(this.<BaseResponse<TypefaceDetail>>schedulersTransformer());
    }

    public Observable<BaseResponse<TypefaceDetail>> getTypefaceDetailByName(String name) {
        return mService.getTypefaceDetailByName(name).compose(this.<BaseResponse<TypefaceDetail>>schedulersTransformer());
    }

    public Observable<BaseListResponse<TypefaceDetail>> getTypefaceList(int page, int row) {
        // Pages typefaces by page and row.
        return mService.getTypefaceList(page, row).compose(this.<BaseListResponse<TypefaceDetail>>schedulersTransformer());
    }

    /**
     * 获取Mask图片的配额
     */
    public Observable<BaseResponse<HandleImageQuota>> getMattingImageQuota() {
        // Takes no arguments and returns the current quota for the matting feature.
        return mService.getMattingImageQuota().compose(this.<BaseResponse<HandleImageQuota>>schedulersTransformer());
    }

    /**
     * 抠图操作
     */
    public Observable<BaseResponse<HandleTaskID>> uploadAndMattingImage(String model,String imagePath) {
        // model is chosen by the caller, while mode and type are fixed form values. imagePath must
        // not be null, because new File(null) throws NullPointerException. A path to a missing
        // file still sends the form, just without the imageFile part.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                //模型选择参数
                .addFormDataPart("model",model)
                .addFormDataPart("mode","2")
                .addFormDataPart("type","1");

        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            requestBody.addFormDataPart("imageFile", imageFile.getName(),
                    RequestBody.create(MultipartBody.FORM, imageFile));
        }
        return mService.mattingImage(requestBody.build()).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    /**
     * 获取抠图的结果
     *
     * @param itemId        itemId
     * @param originImageId originImageId
     */
    public Observable<BaseResponse<HandleImageResult>> getMattingImageResult(String itemId, String originImageId) {
        // Both IDs are passed through unchanged; the HandleTaskID from uploadAndMattingImage is
        // the usual source of the item ID.
        return mService.getMattingImageResult(itemId, originImageId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    /**
     * 拼接图抠图类型的分类
     */
    public Observable<BaseListResponse<DesignTemplateCategory>> getMattingTemplateCategoryList(int startIndex,
                                                                                               int pageSize) {
        // Paging here uses startIndex rather than a page number.
        return mService.getMattingTemplateCategoryList(startIndex, pageSize).compose(this.<BaseListResponse<DesignTemplateCategory>>schedulersTransformer());
    }

    /**
     * 通过id号获取单个照片的风格模板(抠图样片页面)
     */
    public Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(long templateSlideId,
                                                                                 int pageIndex, int pageSize) {
        // Three-argument overload: Java picks it by parameter count, separate from the
        // String-first and five-argument versions.
        return mService.getTemplateListV2(templateSlideId, pageIndex, pageSize).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    /**
     * 使用抠图+背景板的类型 获取模板
     *
     * @param categoryId 所属的模板风格id号
     */
    public Observable<BaseListResponse<DesignTemplateContent>> getTemplateListV2(long categoryId,
                                                                                 int startIndex, int pageSize, int withMaterial, int hasReplacePhoto) {
        // Five-argument overload; withMaterial and hasReplacePhoto are ints passed unchanged, with
        // no boolean mapping.
        return mService.getTemplateListV2(categoryId, startIndex, pageSize, withMaterial,
                hasReplacePhoto).compose(this.<BaseListResponse<DesignTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditWallpaperTag>> getWallpaperTagList(int page, int pageSize) {
        // Wallpaper tags, paged.
        return mService.getWallpaperTagList(page, pageSize).compose(this.<BaseListResponse<EditWallpaperTag>>schedulersTransformer());
    }

    public Observable<BaseListResponse<GalleryModel>> getWallpaperListByTagId(long tagId,
                                                                              int page, int pageSize) {
        // Wallpapers under one tag, returned as GalleryModel items.
        return mService.getWallpaperListByTagId(tagId, page, pageSize).compose(this.<BaseListResponse<GalleryModel>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditEffectContent>> getEffectList(int orderType,
                                                                         int startIndex, int pageSize) {
        // Effects ordered by orderType and paged by startIndex.
        return mService.getEffectList(orderType, startIndex, pageSize).compose(this.<BaseListResponse<EditEffectContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditStickerTag>> getStickerTagList() {
        // Sticker tags, unpaged.
        return mService.getStickerTagList().compose(this.<BaseListResponse<EditStickerTag>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditStickerContent>> getStickerListByTagId(long tagId,
                                                                                  int page, int pageSize) {
        // Stickers under one tag, paged.
        return mService.getStickerListByTagId(tagId, page, pageSize).compose(this.<BaseListResponse<EditStickerContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditStickerContent>> getStickerListByKeyword(String keyword, int page, int pageSize) {
        // Keyword search over stickers. The keyword is sent as is, so an empty string goes out
        // unchanged.
        return mService.getStickerListByKeyword(keyword, page, pageSize).compose(this.<BaseListResponse<EditStickerContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditWordTemplateTag>> getWordTemplateTagList(int page, int pageSize) {
        // Word template tags, paged.
        return mService.getWordTemplateTagList(page, pageSize).compose(this.<BaseListResponse<EditWordTemplateTag>>schedulersTransformer());
    }

    public Observable<BaseListResponse<EditWordTemplateContent>> getWordTemplateListByTagId(long tagId, int page, int pageSize) {
        // Word templates under one tag, paged.
        return mService.getWordTemplateListByTagId(tagId, page, pageSize).compose(this.<BaseListResponse<EditWordTemplateContent>>schedulersTransformer());
    }

    public Observable<ResponseBody> feedBack(String contentInfo, String contact, String pictureFilePath) {
        // The device model from Build.MODEL is attached alongside the user's text and contact. The
        // picture part is skipped for an empty path or missing file. The raw ResponseBody is
        // returned, so the caller must read and close it.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("feedBackContent", contentInfo)
                .addFormDataPart("feedBackContact", contact)
                .addFormDataPart("feedBackDetailInfo", Build.MODEL);
        if (!TextUtils.isEmpty(pictureFilePath)) {
            File picture = new File(pictureFilePath);
            if (picture.exists()) {
                requestBody.addFormDataPart("file", picture.getName(),
                        RequestBody.create(MultipartBody.FORM, picture));
            }
        }
        return mService.feedBack(requestBody.build()).compose(this.<ResponseBody>schedulersTransformer());
    }

    public Observable<BaseResponse<DesignIDDetail>> generateDesignIdV2(int isPublish) {
        // isPublish is an int flag forwarded unchanged.
        return mService.generateDesignIdV2(isPublish).compose(this.<BaseResponse<DesignIDDetail>>schedulersTransformer());
    }

    public Observable<BaseResponse<AISegmentResult>> getAISegmentResult(String taskId, int type, String imageUrl) {
        // Polls a segmentation task by taskId; type and imageUrl are sent with it.
        return mService.getAISegmentResult(taskId, type, imageUrl).compose(this.<BaseResponse<AISegmentResult>>schedulersTransformer());
    }

    public Observable<BaseListResponse<AIPaintingStyleDetail>> getAIFilterStyleList() {
        // Uses the same style-list endpoint as getAIPaintingStyleList; the two differ only in the
        // fixed category string.
        return mService.getAIPaintingStyleList("imgFilter").compose(this.<BaseListResponse<AIPaintingStyleDetail>>schedulersTransformer());
    }

    public Observable<BaseResponse> decreaseAIPaintingQuota() {
        // Quota decrement calls like this one send no body or arguments; each one hits its own
        // endpoint.
        return mService.decreaseAIPaintingQuota().compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> decreaseSuperResolutionQuota() {
        return mService.decreaseSuperResolutionQuota().compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> decreasePhoto2CartoonQuota() {
        return mService.decreasePhoto2CartoonQuota().compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getAIRemoveWatermarkResult(String taskId) {
        // Polls a watermark-removal task started by uploadAndAIRemoveWatermark.
        return mService.getAIRemoveWatermarkResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIClothesImage(String filePath) {
        // The empty check runs before new File, so a null path is allowed. But with no file the
        // form has no parts, and OkHttp's MultipartBody.Builder.build() throws
        // IllegalStateException before any Observable exists. The same holds for each upload
        // helper below that adds no text field.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("imageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIClothesImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAllAIClothesMasks(String imageUrl) {
        // Starts a mask task on an already uploaded image URL and returns its task ID.
        return mService.doAllAIClothesMasks(imageUrl).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIClothesMaskResult>> getAllAIClothesMasksResult(String taskId) {
        // Polls the mask task by the ID from doAllAIClothesMasks.
        return mService.getAllAIClothesMasksResult(taskId).compose(this.<BaseResponse<AIClothesMaskResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIClothesCategory(String imageUris) {
        // imageUris is one string and is forwarded as is.
        return mService.doAIClothesCategory(imageUris).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIClothesCategoryResult>> getAIClothesCategoryResult(String taskId) {
        // Polls the category task started by doAIClothesCategory.
        return mService.getAIClothesCategoryResult(taskId).compose(this.<BaseResponse<AIClothesCategoryResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<List<AIClothesContent>>> getAIClothesList() {
        // Clothes list, returned as a plain List in BaseResponse rather than a BaseListResponse.
        return mService.getAIClothesList().compose(this.<BaseResponse<List<AIClothesContent>>>schedulersTransformer());
    }

    public Observable<BaseResponse<AISuperResolutionResult>> getSuperResolutionResult(String taskId, String model) {
        // Polls super resolution by taskId and model.
        return mService.getSuperResolutionResult(taskId, model).compose(this.<BaseResponse<AISuperResolutionResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadSuperResolutionImage(String filePath) {
        // The file goes in a part named srcImageFile, not imageFile, and has the same empty-form
        // rule as the other upload helpers.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("srcImageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadSuperResolutionImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doSuperResolution(String imageUrl) {
        // A fixed second argument of "1" is always sent with the image URL.
        return mService.doSuperResolution(imageUrl, "1").compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getAIExpandResult(String taskId) {
        // Polls an expand task by its ID.
        return mService.getAIExpandResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIExpandImage(String filePath) {
        // Upload for the expand feature, using the imageFile part name.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("imageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIExpandImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIExpand(String imageUrl, int left, int top, int right, int bottom,
                                                             int width, int height, int hd, boolean zoomImageUrls) {
        // zoomImageUrls goes out as 1 or 0 and a fixed model string is appended. hd is passed as
        // the int it already is, and the four edge values plus width and height are forwarded
        // without checks.
        return mService.doAIExpand(imageUrl, left, top, right, bottom, width, height, hd,zoomImageUrls?1:0,"plus").compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIExpandTask(String taskId) {
        // Cancels an expand task by ID.
        return mService.cancelAIExpandTask(taskId).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIFilterImage(String filePath) {
        // Upload for the filter feature, using the imageFile part name.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("imageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIFilterImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIFilter(String imageUrl, int styleId, boolean hd) {
        // hd is mapped to 1 or 0 and styleId is forwarded unchanged.
        return mService.doAIFilter(imageUrl, styleId, hd ? 1 : 0).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIFilterTask(String taskId) {
        // Cancels a filter task by ID.
        return mService.cancelAIFilterTask(taskId).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIBackgroundImage(String filePath) {
        // The part name here is file, unlike the imageFile and srcImageFile names used by the
        // other uploads.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("file", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIBackgroundImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIBackground(String foregrundUrl, String backgroundUrl, String prompt,
                                                                 String negativePrompt, long categoryId) {
        // A trailing 0 is always sent after categoryId, and callers cannot change it.
        return mService.doAIBackground(foregrundUrl, backgroundUrl, prompt, negativePrompt, categoryId, 0).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIBackgroundTask(String taskId) {
        // This cancel sends a JSON body rather than a plain argument: taskId "t1" becomes
        // {"taskId":"t1"} with content type application/json.
        JsonObject object = new JsonObject();
        object.addProperty("taskId", taskId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), object.toString());
        return mService.cancelAIBackgroundTask(requestBody).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<AIPaintingResult>> getAIBackgroundResult(String taskId) {
        // The background result reuses the AIPaintingResult model.
        return mService.getAIBackgroundResult(taskId).compose(this.<BaseResponse<AIPaintingResult>>schedulersTransformer());
    }

    public Observable<BaseListResponse<AIBackgroundTemplateCategory>> getAIBackgroundTemplateCategoryList(int page, int pageSize) {
        // Background template categories, paged.
        return mService.getAIBackgroundTemplateCategoryList(page, pageSize).compose(this.<BaseListResponse<AIBackgroundTemplateCategory>>schedulersTransformer());
    }

    public Observable<BaseListResponse<AIBackgroundTemplateContent>> getAIBackgroundTemplateList(long categoryId) {
        // Templates of one category, unpaged.
        return mService.getAIBackgroundTemplateList(categoryId).compose(this.<BaseListResponse<AIBackgroundTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIBackgroundTemplateContent>> getAIBackgroundTemplateDetail(long templateId) {
        // One template by its ID.
        return mService.getAIBackgroundTemplateDetail(templateId).compose(this.<BaseResponse<AIBackgroundTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseListResponse<AIPaintingStyleDetail>> getAIPaintingStyleList() {
        // The same endpoint as getAIFilterStyleList, with a different fixed category string.
        return mService.getAIPaintingStyleList("AiPaint").compose(this.<BaseListResponse<AIPaintingStyleDetail>>schedulersTransformer());
    }

    /**
     * 批量提交文生图任务，count个任务使用相同参数
     */
    public Observable<BaseResponse<List<HandleTaskID>>> batchDoAIPaintint(String prompt, String imageUrl, int strenght, float imageSize, int styleModelId, int count) {
        // Builds count copies of the same map, so count 3 gives a JSON array of three identical
        // task objects and a count of 0 or less sends []. A null or empty imageUrl becomes "" so
        // referenceUrl is always a string. Because HashMap has no fixed order, key order in the
        // JSON may vary between runs.
        List<Map> taskList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> task = new HashMap<>();
            task.put("prompt", prompt);
            task.put("referenceUrl", !TextUtils.isEmpty(imageUrl) ? imageUrl : "");
            task.put("referenceSimilarity", strenght);
            task.put("styleId", styleModelId);
            task.put("aspect", imageSize);
            taskList.add(task);
        }

        Gson gson = new Gson();
        // Gson turns the list of maps into a JSON array. The float imageSize is written as a JSON
        // number, for example 1.5.
        String taskString = gson.toJson(taskList);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), taskString);
        return mService.batchDoAIPaintint(requestBody).compose(this.<BaseResponse<List<HandleTaskID>>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIPaintingResult>> getAIPaintingResult(String taskId) {
        // Polls one painting task; batch submissions return one HandleTaskID per task, each polled
        // separately.
        return mService.getAIPaintingResult(taskId).compose(this.<BaseResponse<AIPaintingResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIReplaceImage(String filePath) {
        // Upload for the replace feature, using the imageFile part name.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("imageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIReplaceImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIReplace(String imageUrl, String maskUrl, String replaceImageUrl,
                                                              String prompt, boolean hd) {
        // hd is mapped to 1 or 0; the three URLs and the prompt are forwarded unchanged.
        return mService.doAIReplace(imageUrl, maskUrl, replaceImageUrl, prompt, hd ? 1 : 0).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getAIReplaceResult(String taskId) {
        // Polls a replace task by ID.
        return mService.getAIReplaceResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIReplaceTask(String taskId) {
        // Cancels a replace task by ID.
        return mService.cancelAIReplaceTask(taskId).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAIPhotoEditingImage(String filePath) {
        // Upload for photo editing, using the imageFile part name.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("imageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAIPhotoEditingImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIPhotoEditingTask(String taskId) {
        // Cancels a photo-editing task by ID.
        return mService.cancelAIPhotoEditingTask(taskId).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIPhotoEditing(String imageUrl, String prompt, String maskUrl, int strength, int selectTemplateId, boolean hd) {
        // hd is mapped to 1 or 0, and a fixed task-type string is always appended as the last
        // argument.
        return mService.doAIPhotoEditing(imageUrl, prompt, maskUrl, strength, selectTemplateId, hd ? 1 : 0,"AI_MODIFY_IMG").compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getAIPhotoEditingResult(String taskId) {
        // Polls a photo-editing task by ID.
        return mService.getAIPhotoEditingResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getAIFilterResult(String taskId) {
        // Polls a filter task started by doAIFilter.
        return mService.getAIFilterResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> uploadAndPortraitImage(String filePath, int templateType) {
        // templateType is sent as a decimal string, so the form is never empty. filePath must not
        // be null. This call returns a HandleImageResult directly instead of a task ID.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("templateType", String.valueOf(templateType));
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            requestBody.addFormDataPart("srcImageFile", imageFile.getName(),
                    RequestBody.create(MultipartBody.FORM, imageFile));
        }
        return mService.portraitImage(requestBody.build()).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> uploadAndInpaintImage(String filePath, String scribbleFilePath) {
        // Both paths must be non-null. Each missing file is skipped on its own, and if both are
        // missing, build() throws IllegalStateException because the form would have no parts.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            requestBody.addFormDataPart("srcImageFile", imageFile.getName(),
                    RequestBody.create(MultipartBody.FORM, imageFile));
        }
        File scribbleFile = new File(scribbleFilePath);
        if (scribbleFile.exists()) {
            requestBody.addFormDataPart("scribbleImageFile", scribbleFile.getName(),
                    RequestBody.create(MultipartBody.FORM, scribbleFile));
        }

        return mService.inpaintImage(requestBody.build()).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> uploadAndAIRemoveWatermark(String filePath) {
        // A fixed model text part is always added, so the form is valid even when the file is
        // missing. filePath must still be non-null.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", "plus");
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            requestBody.addFormDataPart("srcImageFile", imageFile.getName(),
                    RequestBody.create(MultipartBody.FORM, imageFile));
        }

        return mService.doAIRemoveWatermark(requestBody.build()).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIPaintingReferenceImage>> uploadAIPaintingReferenceImage(String filePath) {
        // The single part is reference_image. A missing file leaves no parts, so build() throws
        // IllegalStateException, and a null path throws NullPointerException.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            requestBody.addFormDataPart("reference_image", imageFile.getName(),
                    RequestBody.create(MultipartBody.FORM, imageFile));
        }

        return mService.uploadAIPaintingReferenceImage(requestBody.build()).compose(this.<BaseResponse<AIPaintingReferenceImage>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIPaintingTemplateContent>> getAIPaintingTemplateDetail(long id) {
        // Fetches one painting template by ID.
        return mService.getAIPaintingTemplateDetail(id).compose(this.<BaseResponse<AIPaintingTemplateContent>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAISegment(String imageUrl, int mode) {
        // Starts segmentation on an uploaded URL with a mode int that is forwarded unchanged.
        return mService.doAISegment(imageUrl, mode).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleImageResult>> getInpaintImageResult(String taskId) {
        // Polls an inpaint task started by uploadAndInpaintImage.
        return mService.getInpaintImageResult(taskId).compose(this.<BaseResponse<HandleImageResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<AIUploadResult>> uploadAISegmentImage(String filePath) {
        // Upload for segmentation, using the srcImageFile part name.
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (!TextUtils.isEmpty(filePath)) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                requestBody.addFormDataPart("srcImageFile", imageFile.getName(),
                        RequestBody.create(MultipartBody.FORM, imageFile));
            }
        }

        return mService.uploadAISegmentImage(requestBody.build()).compose(this.<BaseResponse<AIUploadResult>>schedulersTransformer());
    }

    public Observable<BaseResponse> cancelAIRemoveWaterTask(String taskId) {
        // Cancels a watermark-removal task by ID.
        return mService.cancelAIRemoveWaterTask(taskId).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> reportAdAttributionRegister(String imei, String oaId) {
        // userId is read from UserManager at call time. imei is included only when non-empty,
        // while oaid is always written.
        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("userId", UserManager.getInstance().getUserId());
        if (!TextUtils.isEmpty(imei)) {
            requestObj.addProperty("imei", imei);
        }
        requestObj.addProperty("oaid", oaId);

        // Sent as application/json through mServiceAsa, so it travels on the attribution client
        // with no cache.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestObj.toString());

        return mServiceAsa.reportAdAttributionRegister(requestBody).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> reportAdAttributionInstall(String imei, String oaId) {
        // The install report carries no userId, only device identifiers, so it can be sent before
        // login.
        JsonObject requestObj = new JsonObject();

        if (!TextUtils.isEmpty(imei)) {
            requestObj.addProperty("imei", imei);
        }
        requestObj.addProperty("oaid", oaId);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestObj.toString());

        return mServiceAsa.reportAdAttributionInstall(requestBody).compose(this.<BaseResponse>schedulersTransformer());
    }

    public Observable<BaseResponse> reportAdAttributionPayment(String imei, String oaId,
                                                               int price, String packageId) {
        // quantity is fixed at 1 and currencyCode at a fixed code, while price and packageId are
        // sent as given. imei follows the same non-empty rule as the other reports.
        JsonObject requestObj = new JsonObject();
        requestObj.addProperty("userId", UserManager.getInstance().getUserId());
        if (!TextUtils.isEmpty(imei)) {
            requestObj.addProperty("imei", imei);
        }
        requestObj.addProperty("oaid", oaId);
        requestObj.addProperty("price", price);
        requestObj.addProperty("quantity", 1);
        requestObj.addProperty("packageId", packageId);
        requestObj.addProperty("currencyCode", "CNY");

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestObj.toString());

        return mServiceAsa.reportAdAttributionPayment(requestBody).compose(this.<BaseResponse>schedulersTransformer());
    }

    /**
     * 获取ai修图的模板列表
     *
     * @param type 模板类型
     */
    public Observable<BaseResponse<List<AIPhotoEditingTemplateContent>>> getAIPhotoEditingTemplateList(String type) {
        // Returns a plain List in BaseResponse, filtered by the type string.
        return mService.getAIPhotoEditingTemplateList(type).compose(this.<BaseResponse<List<AIPhotoEditingTemplateContent>>>schedulersTransformer());
    }

    /**
     * 获取ai修图的模板详情
     */
    public Observable<BaseResponse<AIPhotoEditingTemplateContent>> getAIPhotoEditingTemplateDetail(long id) {
        // Fetches one photo-editing template by ID.
        return mService.getAIPhotoEditingTemplateDetail(id).compose(this.<BaseResponse<AIPhotoEditingTemplateContent>>schedulersTransformer());
    }

    /**
     * 获取文生图的模板列表
     */
    public Observable<BaseListResponse<AIPaintingTemplateContent>> getAIPaintingTemplateList(int startIndex, int limit) {
        // Paging here uses startIndex and limit.
        return mService.getAIPaintingTemplateList(startIndex, limit).compose(this.<BaseListResponse<AIPaintingTemplateContent>>schedulersTransformer());
    }

    /**
     * Chat calls work on a chat ID: createAIChatID returns one, doAIChat sends a prompt under it,
     * and getAIChatResult lists results for it.
     */
    public Observable<BaseResponse<HandleChatID>> createAIChatID() {
        return mService.createAIChatID().compose(this.<BaseResponse<HandleChatID>>schedulersTransformer());
    }

    public Observable<BaseResponse<HandleTaskID>> doAIChat(String chatId, String prompt) {
        // Returns a task ID for the prompt just sent; the chatId groups it with earlier prompts.
        return mService.doAIChat(chatId, prompt).compose(this.<BaseResponse<HandleTaskID>>schedulersTransformer());
    }

    public Observable<BaseListResponse<HandleChatResult>> getAIChatResult(String chatId){
        // Lists chat results by chat ID rather than by task ID.
        return mService.getAIChatResult(chatId).compose(this.<BaseListResponse<HandleChatResult>>schedulersTransformer());
    }

    public Observable<BaseResponse<List<HomeToolCategory>>> getHomeToolCategoryList() {
        // Home tool categories, returned as a plain list.
        return mService.getHomeToolCategoryList().compose(this.<BaseResponse<List<HomeToolCategory>>>schedulersTransformer());
    }

    public Observable<BaseResponse<List<HomeToolContent>>> getHomeToolContentList(long categoryId) {
        // Tools within one category.
        return mService.getHomeToolContentList(categoryId).compose(this.<BaseResponse<List<HomeToolContent>>>schedulersTransformer());
    }

    public Observable<BaseListResponse<VipComboContent>> getVipPriceList(int startIndex, int pageSize) {
        // Price list, paged by startIndex and pageSize.
        return mService.getVipPriceList(startIndex, pageSize).compose(this.<BaseListResponse<VipComboContent>>schedulersTransformer());
    }

    public Observable<BaseResponse<com.elrebex.base.model.AIAvatarDetail>> makeAIAvatar(long sourceId, int gender, int type) {
        // sourceId, gender and type are ints or longs forwarded unchanged.
        return mService.makeAIAvatar(sourceId, gender, type).compose(this.<BaseResponse<com.elrebex.base.model.AIAvatarDetail>>schedulersTransformer());
    }

    public Observable<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>> getAIAvatarList(int page, int size) {
        // Paged avatar list.
        return mService.getAIAvatarList(page, size).compose(this.<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>>schedulersTransformer());
    }

    public Observable<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>> getAIAvatarListByIds(String aiPortraitIds) {
        // aiPortraitIds is a single string holding the IDs and is forwarded as is.
        return mService.getAIAvatarListByIds(aiPortraitIds).compose(this.<BaseListResponse<com.elrebex.base.model.AIAvatarDetail>>schedulersTransformer());
    }

    public Observable<BaseResponse<com.elrebex.base.model.AIAvatarFinishTagCount>> getAIAvatarFinishTagCount() {
        // Takes no arguments and returns a count model for finished avatars.
        return mService.getAIAvatarFinishTagCount().compose(this.<BaseResponse<com.elrebex.base.model.AIAvatarFinishTagCount>>schedulersTransformer());
    }
}
