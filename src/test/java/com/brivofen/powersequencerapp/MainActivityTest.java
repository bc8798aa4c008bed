/*
 * Robolectric tests of the launcher's first-start agreement dialog and of AgreementsActivity. They
 * drive the app through the host inherited from AppTestBase, with host.tick() between steps. Each
 * agreement page is checked through the URL its WebView last loaded, read from the Robolectric
 * shadow. The last test changes the static DefData state that AgreementsActivity reads when it
 * opens.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.brivofen.powersequencerapp.struct.DefData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The first-start agreement dialog and the agreement pages. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherStartsWithItsViewsAndTheAgreementDialog() throws Exception {
        // host.text finds the Agree button right after start, so the dialog must already be
        // showing on a fresh launch.
        assertTrue(host.start() instanceof MainActivity);
        assertTrue(host.view(R.id.listdevice) instanceof GridView);
        assertEquals("Search", ((Button) host.front().findViewById(R.id.btnsearchdevice)).getText().toString());
        assertEquals("Agree", host.text(R.id.btnAgreen));
    }

    @Test
    public void agreeIsStoredSoTheDialogNeverShowsAgain() throws Exception {
        // After startApp no dialog is left, and isFirstUse is stored as false; the default of true
        // passed here makes a missing key fail the check.
        startApp();
        assertNull(host.dialog());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("isFirstUse", 0).getBoolean("isFirstUse", true));
        // A second start after finishing the launcher must read the stored flag and skip the
        // dialog.
        host.front().finish();
        host.tick();
        host.start();
        assertNull(host.dialog());
    }

    @Test
    public void disagreeClosesTheApp() throws Exception {
        host.start();
        host.click(R.id.btnDisagreen);
        // A null front activity means Disagree finished the launcher itself, not only the dialog.
        assertNull(host.front());
    }

    @Test
    public void theDialogsLinksOpenTheAgreementAndThePrivacyPolicy() throws Exception {
        host.start();
        TextView tips = host.view(R.id.txtTips1);
        // The tips text carries its two links as ClickableSpans, and calling onClick directly does
        // what a tap on the linked words would; the first must open the user agreement and the
        // second the privacy policy.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tips);
        host.tick();
        assertEquals("file:///android_asset/user_agreement.html", page());
        // Back on MainActivity, so the second link starts from the same screen as the first.
        host.front().finish();
        host.tick();
        links[1].onClick(tips);
        host.tick();
        assertEquals("file:///android_asset/privacy_policy.html", page());
    }

    @Test
    public void theAgreementPageFollowsProductAndLanguage() throws Exception {
        host.start();
        // Even i sets bFlag and expects the user agreement, odd i the privacy policy; from i = 2
        // both system blocks are parsed from 240 zero bytes (language 0) and the product is 94,
        // which must give the _en pages.
        DefData.CurProduct = 96;
        String[] pages = new String[4];
        for (int i = 0; i < 4; i++) {
            AgreementsActivity.bFlag = i % 2 == 0;
            if (i == 2) {
                DefData.SysData.Byte2Sys(new byte[240]);
                DefData.SysData108.ByteToSys108(new byte[240]);
                DefData.CurProduct = 94;
            }
            pages[i] = open();
        }
        assertEquals("user_agreement.html privacy_policy.html user_agreement_en.html privacy_policy_en.html",
                String.join(" ", pages));
        for (String page : pages) {
            // AssetManager.open throws for a missing file, so each chosen name must exist as an
            // asset, not only as a URL.
            RuntimeEnvironment.getApplication().getAssets().open(page).close();
        }
    }

    /**
     * Opens AgreementsActivity over the front screen, keeps the loaded file name without the asset
     * prefix, and finishes the page so that each call starts from the same screen.
     */
    private String open() throws Exception {
        host.front().startActivity(new android.content.Intent(host.front(), AgreementsActivity.class));
        host.tick();
        String page = page().substring("file:///android_asset/".length());
        host.front().finish();
        host.tick();
        return page;
    }

    private String page() {
        // Fails here when nothing opened, instead of later as a cast error.
        assertTrue(host.front() instanceof AgreementsActivity);
        return shadowOf((WebView) host.front().findViewById(R.id.webBody)).getLastLoadedUrl();
    }
}
