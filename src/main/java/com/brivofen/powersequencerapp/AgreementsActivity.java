/*
 * Shows one of four bundled HTML pages in a WebView, chosen once at creation from the static flag
 * and the language byte stored for the current product.
 */
package com.brivofen.powersequencerapp;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivofen.powersequencerapp.struct.DefData;

public class AgreementsActivity extends AppCompatActivity {
    /**
     * Read only in onCreate, so it must be set before the activity starts; true picks the user
     * agreement pages and false the privacy policy pages.
     */
    public static boolean bFlag = true;
    private WebView webBody = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreements);
        webBody = findViewById(R.id.webBody);

        // The two branches read the language from different settings objects and treat different
        // values as the non-_en page: 0 for the S214 product and 1 for every other product, so any
        // other byte loads the _en file.
        if (MsgData.PRODUCT_S214 == DefData.CurProduct) {
            byte shlanguage = DefData.SysData.getLanguage();
            if (bFlag) {
                if (shlanguage == 0)
                    webBody.loadUrl("file:///android_asset/user_agreement.html");
                else
                    webBody.loadUrl("file:///android_asset/user_agreement_en.html");
            } else {
                if (shlanguage == 0)
                    webBody.loadUrl("file:///android_asset/privacy_policy.html");
                else
                    webBody.loadUrl("file:///android_asset/privacy_policy_en.html");
            }
        } else {
            byte shlanguage = DefData.SysData108.getLanguage();
            if (bFlag) {
                if (shlanguage == 1)
                    webBody.loadUrl("file:///android_asset/user_agreement.html");
                else
                    webBody.loadUrl("file:///android_asset/user_agreement_en.html");
            } else {
                if (shlanguage == 1)
                    webBody.loadUrl("file:///android_asset/privacy_policy.html");
                else
                    webBody.loadUrl("file:///android_asset/privacy_policy_en.html");
            }
        }
    }
}
