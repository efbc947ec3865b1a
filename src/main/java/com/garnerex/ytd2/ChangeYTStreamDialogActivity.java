/*
 * Lets the user pick a different YouTube video: a dialog-sized activity loads YouTube mobile
 * search results for the "query" extra in a WebView. When the select button is pressed on a watch
 * page, it returns that page's URL and title to the caller with a custom result code, then
 * finishes. Analytics events record the page opening and the stream change, and onDestroy tears
 * the WebView down.
 */
package com.garnerex.ytd2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeYTStreamDialogActivity extends AppCompatActivity {

    /**
     * Passed to setResult instead of RESULT_OK, so callers must check for 919 to receive the link
     * and title extras.
     */
    private static final int NEW_YT_SELECTED = 919;

    private WebView webview;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_yt_data_dialog);

        // Orientation is left unspecified only on API 26; every other version is locked to
        // portrait.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        dialogSetup();

        String query = getIntent().getStringExtra("query");

        webview = findViewById(R.id.webView);

        mHandler = new Handler(Looper.myLooper());

        findViewById(R.id.selectSongButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = webview.getUrl();
                // Presses do nothing unless the WebView is on a watch page; search results or a
                // null URL are ignored.
                if(url != null && url.contains("youtube.com/watch?v=")) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("title",webview.getTitle());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    MainApplication.mixpanel.track("StreamChanged",props);
                    setResult(NEW_YT_SELECTED,new Intent().putExtra("link",url).putExtra("title",webview.getTitle()));
                    finish();
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);

        webview.loadUrl("https://m.youtube.com/results?q=" + Uri.encode(query));

        MainApplication.mixpanel.track("ChangeStreamPageOpen");
    }

    private void dialogSetup() {
        // Size the dialog to 90% of the screen height and 80% of its width
        View v = findViewById(R.id.mainView);
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // For example, a screen 800dp tall gives 720dp, which is converted to pixels before being
        // set.
        params.height= (int) Utils.convertDpToPixel((float) (Utils.getDpHeight(this)*0.9),this);
        params.width= (int) Utils.convertDpToPixel((float) (Utils.getDpWidth(this)*0.8),this);
        v.setLayoutParams(params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(true);
        setTitle("");
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped, JavaScript is disabled and the page is blanked before destroy. Any
        // failure is only logged, so super.onDestroy still runs.
        try {
            webview.stopLoading();
            webview.getSettings().setJavaScriptEnabled(false);
            webview.loadData("", "text/html", null);
            webview.freeMemory();
            webview.removeAllViews();
            webview.destroy();
        }catch(Exception e){
            Crashlytics.logException(e);
        }
        super.onDestroy();
    }
}
