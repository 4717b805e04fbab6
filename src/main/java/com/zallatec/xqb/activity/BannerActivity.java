/*
 * Shows a web page inside the app, with its own back, close and optional language controls above
 * the page. onCreate runs initViews, which binds the views and reads the page address and the
 * language-switch flag from the launching Intent, and then initWebView, which configures the
 * WebView and loads that address. Back handling walks the page history first and only closes the
 * screen once the history is empty. Choosing a different language in the popup saves it, applies
 * the new locale and restarts the app from WelcomeActivity.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;

import java.util.Locale;

/**
 * 功能：banner，点击进入html5页面
 */

public class BannerActivity extends Activity
{

    private WebView     ui_webview;
    private ProgressBar ui_progressBar;
    private ImageView   ui_back;
    private TextView    ui_backtext;

    private TextView ui_close;
    private TextView ui_languaTextView;

    /**
     * Page address taken from the "imageurl" extra; initWebView may prefix it with a scheme before
     * loading.
     */
    private String ulr;
    private TextView ui_banner;
    /**
     * A new popup is built each time the language control is tapped; the popup's click handlers
     * read this field only when clicked, after it has been assigned.
     */
    private PopupWindow pop;

    private TextView             ui_chinese;
    private TextView             ui_english;
    private RelativeLayout       ui_layout_languageDialog;
    /**
     * Set from the "isshowlanguage" extra, defaulting to false, and only decides whether the
     * language control is shown.
     */
    private boolean showLanguage = false;

    private void initViews()
    {
        ui_banner = (TextView) findViewById(R.id.banner_view);

        ui_languaTextView = (TextView) findViewById(R.id.txLanguse);
        ui_languaTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLanguageDialog(v);
            }
        });

        ui_back = (ImageView) findViewById(R.id.btnBack);
        ui_back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Steps back through the page history first, so links followed inside the WebView
                // are undone one at a time before the screen closes.
                if(ui_webview.canGoBack())
                {
                    ui_webview.goBack();
                }
                else
                {
                    finish();
                    finishWithAnimation();
                }
            }
        });

        ui_backtext = (TextView) findViewById(R.id.txBack);
        ui_backtext.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(ui_webview.canGoBack())
                {
                    ui_webview.goBack();
                }
                else
                {
                    finish();
                    finishWithAnimation();
                }
            }
        });

        // Close leaves at once, whatever page history the WebView holds.
        ui_close = (TextView) findViewById(R.id.txClose);
        ui_close.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                finishWithAnimation();
            }
        });
        ui_webview = (WebView) findViewById(R.id.activity_banner_webview);
        ui_progressBar = (ProgressBar) findViewById(R.id.banner_progressbar);

        //get ulr from intent.
        ulr = getIntent().getStringExtra("imageurl");
        showLanguage = getIntent().getBooleanExtra("isshowlanguage", false);

        if(showLanguage)
        {
            ui_languaTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            ui_languaTextView.setVisibility(View.GONE);
        }
    }

    private void showLanguageDialog(View view)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popview = inflater.inflate(R.layout.language_dialog, null);

        initLanguageDialog(popview);

        // The popup covers the whole screen and is focusable, so a tap anywhere reaches either a
        // language choice or the surrounding layout, and both dismiss it.
        pop = new PopupWindow(popview, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setAnimationStyle(R.style.mypopwindow_anim_style);
        // The popup is anchored under the banner view with no offset.
        pop.showAsDropDown(ui_banner, 0, 0);
    }

    private void initWebView()
    {
        WebSettings webSettings = ui_webview.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);

        if(!ulr.contains("http"))
        {
            ulr = "https://" + ulr;
        }
        ui_webview.loadUrl(ulr);
        ui_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            // Every link is loaded in this same WebView, and returning true keeps the system from
            // handing it to another app, so the page history grows and the back controls can walk
            // it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                ui_webview.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // When a certificate error occurs, the load is cancelled rather than continued.
                handler.cancel();
            }

        });

        ui_webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // The bar is hidden only at exactly 100; every other value shows it and sets it,
                // so a new page load makes it reappear.
                if(newProgress == 100)
                {
                    ui_progressBar.setVisibility(View.GONE);
                }
                else
                {
                    ui_progressBar.setVisibility(View.VISIBLE);
                    ui_progressBar.setProgress(newProgress);
                }
            }
        });
        LogUtil2.log("banneractivity", "loadurl:" + ulr);
    }

    private void initLanguageDialog(View view)
    {
        ui_chinese = (TextView) view.findViewById(R.id.language_chinese);
        ui_english = (TextView) view.findViewById(R.id.language_english);
        ui_layout_languageDialog = (RelativeLayout) view.findViewById(R.id.language_dialog_rl);
        ui_layout_languageDialog.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pop.dismiss();
            }
        });
        ui_chinese.setOnClickListener(new OnClickListener()
        {//中文
            @Override
            public void onClick(View v)
            {
                pop.dismiss();
                // The saved choice defaults to an empty string, which never equals "china", so the
                // first pick always applies the change.
                String language = PrefsUtil.getString(getApplicationContext(), "islanguse", "");
                if(!language.equals("china"))
                {
                    // set language to china
                    Resources resources = getResources();// 获得res资源对象
                    Configuration config = resources.getConfiguration();// 获得设置对象
                    DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
                    config.locale = Locale.CHINA;
                    // Updating the configuration changes which resources are loaded from now on,
                    // but views that already exist keep their text; that is why the app is
                    // restarted from WelcomeActivity.
                    resources.updateConfiguration(config, dm);
                    PrefsUtil.putString(getApplicationContext(), "islanguse", "china");
                    Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    // NEW_TASK is required here because the Intent is started with an application
                    // context; the current screen and MainActivity.instance are then finished so
                    // that only the restarted flow remains.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    BannerActivity.this.finish();
                    MainActivity.instance.finish();

                }
            }
        });
        ui_english.setOnClickListener(new OnClickListener()
        {// 英文
            @Override
            public void onClick(View v)
            {
                pop.dismiss();

                // Same steps as the Chinese choice, with "english" as the saved value and the
                // English locale.
                String language = PrefsUtil.getString(getApplicationContext(), "islanguse", "");
                if(!language.equals("english"))
                {
                    // set language to english
                    Resources resources = getResources();// 获得res资源对象
                    Configuration config = resources.getConfiguration();// 获得设置对象
                    DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
                    config.locale = Locale.ENGLISH;
                    resources.updateConfiguration(config, dm);
                    PrefsUtil.putString(getApplicationContext(), "islanguse", "english");
                    Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    BannerActivity.this.finish();
                    MainActivity.instance.finish();
                }

            }
        });
    }

    /**
     * Sets only the exit animation; callers invoke it right after finish() so that it applies to
     * this screen's closing transition.
     */
    private void finishWithAnimation()
    {
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_layout);
        // The opening animation is passed as both the enter and exit animation for the transition
        // into this screen.
        overridePendingTransition(R.anim.activity_open, R.anim.activity_open);
        // initViews must run first, because initWebView uses the WebView reference and the address
        // that it sets.
        initViews();
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Mirrors the on-screen back controls: a page that can go back consumes the key and
            // returns true.
            if(ui_webview.canGoBack())
            {
                ui_webview.goBack();
                return true;
            }

            // With no history left, the screen finishes with the close animation, and the key is
            // still passed on to the superclass handler.
            finish();
            finishWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

}
