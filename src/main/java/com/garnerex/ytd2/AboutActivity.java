/*
 * Shows an about screen with a fixed version label, records an analytics event when it opens, and
 * opens one of two web pages in an external viewer depending on which view was tapped.
 */
package com.garnerex.ytd2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView)findViewById(R.id.versionText)).setText("v 7.5");
        MainApplication.mixpanel.track("AboutPageOpen");
    }

    public void openLink(View link){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any view other than the Facebook link opens the site address.
        if(link.getId() == R.id.ytd2FbLink) {
            intent.setData(Uri.parse("https://www.facebook.com/exampleapp"));
        }else{
            intent.setData(Uri.parse("http://app.example"));
        }
        startActivity(intent);
    }

}
