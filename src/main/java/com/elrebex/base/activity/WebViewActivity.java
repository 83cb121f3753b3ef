/*
 * Opens a URL in an ActiveWebView, configured entirely through Intent extras: an optional title
 * bar and title, an optional token appended to the URL, and a POST body that switches the load
 * from GET to POST. A loading dialog is shown as loading starts and is dismissed when the page
 * finishes, on an SSL error, or when the screen pauses. The back key walks the web history before
 * closing the screen. File-chooser results with request code 3006 go to the web view's upload
 * callback.
 */
package com.elrebex.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.elrebex.base.Const;
import com.elrebex.base.R;
import com.elrebex.base.ui.ActiveWebView;
import com.elrebex.base.ui.common.TitleBar;
import com.elrebex.base.util.ProgressUtils;
import com.elrebex.base.util.UrlUtil;

/*
 *WebView界面
 */
public class WebViewActivity extends BaseFragmentActivity implements ActiveWebView.OnActiveWebViewListener
{
    private TitleBar mTitleBar;
    private ActiveWebView mActiveWebView;
    /**
     * Read from the EXTRA_DATAS extra. It is null when the launcher got an empty value, since the
     * extra is then never put.
     */
    private String mExtraData;

    public static void launchActivity(Context context, String title, String url)
    {
        // Default launch: title bar shown, no token, and empty post data and extra data, so both
        // are left out of the Intent and the page loads with GET.
        launchActivity(context, title, url, true, false, "", "");
    }

    public static void launchActivity(Context context, String title, String url, boolean isShowTitleBar, boolean isAppendTokenToUrl, String postData, String datas)
    {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("EXTRA_WEB_TITLE", title);
        intent.putExtra("EXTRA_WEB_URL", url);
        intent.putExtra("EXTRA_WEB_SHOW_TITLEBAR", isShowTitleBar);
        intent.putExtra("EXTRA_WEB_APPEND_TOKEN_TO_URL", isAppendTokenToUrl);
        // Empty strings are not stored, so the reader sees null for them and handles absent and
        // empty the same way.
        if(!TextUtils.isEmpty(postData))
        {
            intent.putExtra("EXTRA_WEB_POSTDATA", postData);
        }
        if(!TextUtils.isEmpty(datas))
        {
            intent.putExtra("EXTRA_DATAS", datas);
        }
        // Any non-activity context, such as a service or the application, needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if(!(context instanceof Activity))
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void parseAndApplyDatas()
    {
        if(getIntent() != null)
        {
            String url = getIntent().getStringExtra("EXTRA_WEB_URL");
            // A missing or empty URL closes the screen before anything is loaded.
            if(TextUtils.isEmpty(url))
            {
                finish();
                return;
            }

            boolean isAppendTokenToUrl = getIntent().getBooleanExtra("EXTRA_WEB_APPEND_TOKEN_TO_URL", false);

            String postData = getIntent().getStringExtra("EXTRA_WEB_POSTDATA");
            // Post data decides the request method: with none, loadUrl is used; otherwise postUrl
            // is used with the same URL, with the token appended when requested.
            if(TextUtils.isEmpty(postData))
            {
                mActiveWebView.loadUrl(isAppendTokenToUrl ? UrlUtil.appendTokenToUrl(url) : url);
            }
            else
            {
                mActiveWebView.postUrl(isAppendTokenToUrl ? UrlUtil.appendTokenToUrl(url) : url, postData);
            }

            // Defaults to true when the extra is absent, so the title bar shows unless a launcher
            // turns it off.
            boolean isShowTitleBar = getIntent().getBooleanExtra("EXTRA_WEB_SHOW_TITLEBAR", true);
            mTitleBar.setVisibility(isShowTitleBar ? View.VISIBLE : View.GONE);

            if(isShowTitleBar)
            {
                String bannerTitle = getIntent().getStringExtra("EXTRA_WEB_TITLE");
                mTitleBar.setTitleText(bannerTitle);
            }

            mExtraData = getIntent().getStringExtra("EXTRA_DATAS");

            // WBE H5加载
            ProgressUtils.showLoadingDialog(this, "", 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 3006 identifies the file-chooser request; for other codes, only the base class handles
        // the result.
        if(Const.REQUEST_CODE_FILE_CHOOSER == requestCode)
        {
            Uri result = null;
            // A cancelled chooser leaves result as null.
            if(Activity.RESULT_OK == resultCode)
            {
                result = data.getData();
            }

            if (mActiveWebView != null && mActiveWebView.getUploadCallBackAboveL() != null)
            {
                // On cancel the callback is still answered, with null, so the pending web file
                // request is completed.
                if (result == null)
                {
                    mActiveWebView.getUploadCallBackAboveL().onReceiveValue(null);
                }
                else
                {
                    mActiveWebView.getUploadCallBackAboveL().onReceiveValue(new Uri[] {result});
                }

                // Reset after answering, so a later chooser does not reuse a callback that was
                // already answered.
                mActiveWebView.resetUploadCallBackAboveL();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Goes back within the web history while there is any; only when the history is empty does
        // the screen close.
        if (mActiveWebView != null && mActiveWebView.canGoBack())
        {
            mActiveWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mTitleBar = (TitleBar) findViewById(R.id.customv_titlebar);
        mActiveWebView = (ActiveWebView) findViewById(R.id.customv_active_webview);
        mActiveWebView.setParentActivity(this);
        mActiveWebView.setOnActiveWebViewListener(this);

        parseAndApplyDatas();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Repeats the setup from onCreate, reading its extras through getIntent().
        parseAndApplyDatas();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (mActiveWebView != null)
        {
            mActiveWebView.pause();
        }

        // Closing the dialog here keeps it from staying up when the screen is left before the page
        // finishes.
        ProgressUtils.dismissLoadingDialog();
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

    @Override
    public void onReceivedWebTitle(String title)
    {

    }

    @Override
    public void onReceivedWebSslError(SslError sslError)
    {
        // Closes the loading dialog on an SSL error, as on a finished page.
        ProgressUtils.dismissLoadingDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mActiveWebView != null)
        {
            mActiveWebView.resume();
        }
    }

    @Override
    public void onWebPageFinished(String url)
    {
        // The dialog is dismissed only while the activity is not finishing.
        if (!isFinishing())
        {
            ProgressUtils.dismissLoadingDialog();
        }
    }
}
