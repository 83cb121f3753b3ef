/*
 * Wraps a WebView inflated from a layout into a compound view that the host activity drives. The
 * constructor enables cookies, JavaScript, DOM storage, a custom user agent and mixed content. It
 * then installs a chrome client and a view client that forward page title, page finish and SSL
 * error events to one optional listener. File chooser requests from the page are held as upload
 * callbacks and answered by a chooser started through the activity given to setParentActivity. The
 * getters and reset methods expose those callbacks so the activity's result handling can answer
 * and clear them.
 */
package com.elrebex.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.elrebex.base.BaseApplication;
import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.util.PhoneUtil;
import com.elrebex.base.web.JsInterface;

import java.lang.reflect.Method;

public class ActiveWebView extends LinearLayout
{
    private WebView mContentWebView;
    private JsInterface mJsInterface;
    /**
     * Null until setParentActivity runs; while null, a file chooser request still stores its
     * callback but starts no chooser, so the request stays pending.
     */
    private Activity mActivity;
    /**
     * Filled by the older openFileChooser overloads and cleared by resetUploadCallBack.
     */
    private ValueCallback<Uri> mUploadCallBack;
    /**
     * Filled by onShowFileChooser, which the platform calls from API 21 on; cleared by
     * resetUploadCallBackAboveL.
     */
    private ValueCallback<Uri[]> mUploadCallBackAboveL;
    private OnActiveWebViewListener mListener;

    public ActiveWebView(Context context)
    {
        this(context, null);
    }

    public ActiveWebView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ActiveWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The layout must contain a WebView with id webv_content; otherwise findViewById returns
        // null and the settings calls below throw.
        inflate(context, R.layout.view_active_web, this);
        mContentWebView = (WebView) findViewById(R.id.webv_content);

        // 接受cookie
        CookieManager.getInstance().setAcceptCookie(true);
        fixedAccessibilityInjectorException();

        WebSettings webSetting = mContentWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        // 自定义UserAgent
        webSetting.setUserAgentString(PhoneUtil.getUserAgent());
        // 开启混合内容的支持
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 使用硬件加速
        mContentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mContentWebView.setWebChromeClient(new ChromeClient());
        mContentWebView.setWebViewClient(new ViewClient());

        // Created without an activity; setParentActivity attaches one later.
        mJsInterface = new JsInterface();
        // Exposes mJsInterface to page scripts as the global object bkDesign; from API 17 on, only
        // its methods annotated with JavascriptInterface are callable.
        mContentWebView.addJavascriptInterface(mJsInterface, "bkDesign");
    }

    /**
     * All openFileChooser overloads write the same mUploadCallBack, so a second request that comes
     * before the first is answered replaces the first callback.
     */
    private class ChromeClient extends WebChromeClient
    {
        public void openFileChooser(ValueCallback valueCallback, String acceptType)
        {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback)
        {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
        {
            mUploadCallBack = valueCallback;
            showFileChooser();
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
            if(mListener != null)
            {
                mListener.onReceivedWebTitle(title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            mUploadCallBackAboveL = filePathCallback;
            showFileChooser();
            // Returning true tells the WebView this client answers filePathCallback itself, so the
            // chooser result handler must call it, with null on cancel.
            return true;
        }

        private void showFileChooser()
        {
            Intent intExt = new Intent(Intent.ACTION_GET_CONTENT);
            intExt.addCategory(Intent.CATEGORY_OPENABLE);
            intExt.setType("image/*");

            Intent i = new Intent(Intent.ACTION_CHOOSER);
            i.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            i.putExtra(Intent.EXTRA_INTENT, intExt);

            if(mActivity != null)
            {
                mActivity.startActivityForResult(i, Const.REQUEST_CODE_FILE_CHOOSER);
            }
        }
    }

    private class ViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Cancelling stops loading the page that has the certificate error; the listener is
            // only told about it and cannot make the load go on.
            handler.cancel();
            if(mListener != null)
            {
                mListener.onReceivedWebSslError(error);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The value returned by the base method is ignored; the checks below decide the
            // result.
            super.shouldOverrideUrlLoading(view, url);

            // An empty url returns false, so the WebView handles it itself.
            if(TextUtils.isEmpty(url))
            {
                return false;
            }

            try
            {
                // The custom scheme goes to whichever app handles it; because it starts from the
                // application context, FLAG_ACTIVITY_NEW_TASK is required.
                if(url.startsWith("androidchineseallh5://"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseApplication.getDefaultApplication().startActivity(intent);
                    return true;
                }
                // 处理微信特殊地址
                if(url.startsWith("weixin://"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // weixin links start from the WebView's own context, so no new-task flag is
                    // added.
                    view.getContext().startActivity(intent);
                    return true;
                }
            }
            catch(Exception e)
            {
                // Any failure, such as no app for the scheme (ActivityNotFoundException), still
                // returns true, so the WebView does not try to load the scheme as a page.
                return true;
            }
            // Every other URL, including http and https, loads inside this WebView.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if(mListener != null)
            {
                mListener.onWebPageFinished(url);
            }
        }
    }

    private void fixedAccessibilityInjectorException()
    {
    }

    private boolean isAccessibilityEnabled()
    {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.isEnabled();
    }

    private void setAccessibilityEnabled(boolean enabled)
    {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        try
        {
            Method setAccessibilityState = accessibilityManager.getClass().getDeclaredMethod("setAccessibilityState", boolean.class);
            setAccessibilityState.setAccessible(true);
            setAccessibilityState.invoke(accessibilityManager, enabled);
            setAccessibilityState.setAccessible(false);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    // 加载页面
    public void loadUrl(String url)
    {
        if(TextUtils.isEmpty(url))
        {
            return;
        }

        if(mContentWebView != null)
        {
            mContentWebView.loadUrl(url);
        }
    }

    /**
     * The body is encoded with String.getBytes and the platform default charset. A null body or an
     * empty url does nothing, but an empty body is still posted.
     */
    public void postUrl(String url, String postData)
    {
        if(TextUtils.isEmpty(url) || postData == null)
        {
            return;
        }

        if(mContentWebView != null)
        {
            mContentWebView.postUrl(url, postData.getBytes());
        }
    }

    // 调用js函数
    public void callJsMethod(String methodName)
    {
        if(TextUtils.isEmpty(methodName))
        {
            return;
        }
        if(mContentWebView != null)
        {
            // methodName is run as a whole JavaScript expression, e.g. "refresh()" with its
            // parentheses, and not just a function name. The empty callback discards the result,
            // and evaluateJavascript must be called on the UI thread.
            mContentWebView.evaluateJavascript(methodName, new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value)
                {
                }
            });
        }
    }

    public void clearCache()
    {
        if(mContentWebView != null)
        {
            // Passing true also deletes the disk cache files, and the cache is per application, so
            // every WebView in the app loses it.
            mContentWebView.clearCache(true);
        }

    }

    /**
     * Must run before the page opens a file chooser; it also hands the activity to the JavaScript
     * bridge.
     */
    public void setParentActivity(Activity activity)
    {
        mActivity = activity;
        if(mJsInterface != null)
        {
            mJsInterface.attachActivity(activity);
        }
    }

    /**
     * Call after answering the pending callback so a later chooser result is not sent to an old
     * request.
     */
    public void resetUploadCallBack()
    {
        mUploadCallBack = null;
    }

    public void resetUploadCallBackAboveL()
    {
        mUploadCallBackAboveL = null;
    }

    public ValueCallback<Uri> getUploadCallBack()
    {
        return mUploadCallBack;
    }

    public ValueCallback<Uri[]> getUploadCallBackAboveL()
    {
        return mUploadCallBackAboveL;
    }

    public void resume()
    {
        if(mContentWebView != null)
        {
            mContentWebView.onResume();
        }
    }

    /**
     * WebView.onPause pauses things such as animations, but not JavaScript timers.
     */
    public void pause()
    {
        if(mContentWebView != null)
        {
            mContentWebView.onPause();
        }
    }

    /**
     * Called from the WebView clients on the UI thread; the events are dropped when no listener is
     * set.
     */
    public interface OnActiveWebViewListener
    {
        void onWebPageFinished(String currentUrl);

        void onReceivedWebSslError(SslError error);

        void onReceivedWebTitle(String title);
    }

    /**
     * Only one listener is held, so each call replaces the previous one.
     */
    public void setOnActiveWebViewListener(OnActiveWebViewListener listener)
    {
        mListener = listener;
    }

    /**
     * False when there is no history or no web view.
     */
    public boolean canGoBack()
    {
        if(mContentWebView != null)
        {
            return mContentWebView.canGoBack();
        }
        return false;
    }

    public void goBack()
    {
        if(mContentWebView != null)
        {
            mContentWebView.goBack();
        }
    }
}
