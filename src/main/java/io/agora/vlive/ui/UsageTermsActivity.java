/*
 * Terms-of-use gate shown before the splash screen, with acceptance kept in a boolean preference.
 * When the preference is already true, onCreate calls goOn at once, which starts SplashActivity
 * and finishes this activity, though the rest of onCreate still runs. Otherwise the terms page
 * loads into a WebView, and the page's title is copied into the header when loading finishes.
 * Accept stores the flag and moves on, while Refuse only finishes, so the terms appear again on
 * the next launch.
 */
package io.agora.vlive.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import io.agora.vlive.R;
import io.agora.vlive.util.SharedPrefsUtils;

public class UsageTermsActivity extends Activity {
    private static final String VERIFY_USAGE_TERMS = "verify_usage_terms";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_terms);

        if (SharedPrefsUtils.getBooleanPreference(this, VERIFY_USAGE_TERMS, false)) {
            goOn();
        }

        final TextView title = (TextView) findViewById(R.id.tos_title);
        final WebView content = (WebView) findViewById(R.id.tos_content);
        final Button refuse = (Button) findViewById(R.id.tos_refuse);
        final Button accept = (Button) findViewById(R.id.tos_accept);

        WebSettings settings = content.getSettings();
        // Overview mode with a wide viewport fits the page to the screen width. Pinch zoom stays
        // available while the on-screen zoom buttons are hidden.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        content.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                title.setText(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "mailto" anywhere goes to an email-app chooser, and the
                // WebView does not load it; other links follow the default WebViewClient
                // behaviour.
                if (url.contains("mailto")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    UsageTermsActivity.this.startActivity(Intent.createChooser(i,
                            getString(R.string.label_choose_email_app)));
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        content.loadUrl(getString(R.string.usage_terms_url));

        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageTermsActivity.this.finish();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefsUtils.setBooleanPreference(UsageTermsActivity.this, VERIFY_USAGE_TERMS, true);
                goOn();
            }
        });
    }

    private void goOn() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
