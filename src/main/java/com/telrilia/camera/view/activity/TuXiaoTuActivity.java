/*
 * Shows a fixed web page inside the app under a titled header whose back control closes the
 * screen. JavaScript and DOM storage are enabled for the page, and a custom WebViewClient loads
 * every followed link in this same WebView.
 */
package com.telrilia.camera.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrilia.camera.R;

public class TuXiaoTuActivity extends Activity {

    private TextView titleContent;
    private LinearLayout backLayout;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuxiaotu);
        titleContent = (TextView) findViewById(R.id.id_tv_sample_title);
        titleContent.setText("免小巢");
        backLayout = (LinearLayout) findViewById(R.id.id_ll_sample_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Loading the URL in the same view and returning true means the WebView itself handles
        // each navigation.
        WebViewClient wvc = new WebViewClient(){
          @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              super.shouldOverrideUrlLoading(view, url);
              view.loadUrl(url);
              return true;
          }
        };
        webView.setWebViewClient(wvc);

        webView.loadUrl("https://support.qq.com/product/YOUR_PRODUCT_ID");
    }
}
