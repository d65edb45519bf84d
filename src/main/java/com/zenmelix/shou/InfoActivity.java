/*
 * Shows a web page titled from the intent's "TITLE" extra and loads the intent's data URI into the
 * WebViewFragment declared in the activity_info layout.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.webkit.WebViewFragment;

import com.zenmelix.shou.base.BaseActivity;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(getIntent().getStringExtra("TITLE"));
        WebViewFragment fragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.content_frame_fragment);
        fragment.getWebView().loadUrl(getIntent().getData().toString());
    }
}
