/*
 * Shows one web page full screen, with the title and URL taken from the extras set by
 * goWebViewActivity. The WebView keeps its default settings, so JavaScript stays off.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.pribevel.wechatrestore.utils.NavigateUtil;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra(NavigateUtil.EXTRA_TITLE));
        webView.loadUrl(getIntent().getStringExtra(NavigateUtil.EXTRA_URL));
    }
}
