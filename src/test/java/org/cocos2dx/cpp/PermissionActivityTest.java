/*
 * Drives PermissionActivity, the launcher entry, through its consent dialog under Robolectric.
 * launch builds the activity with the launcher intent and runs setup. consent takes the newest
 * dialog and fires onPageFinished on its agreement WebView, because that dialog's window stays
 * hidden until the page has loaded. click performs a view's click and idles the main looper so
 * that posted work has run. The first test covers disagree, agree, a later start with consent
 * already saved, and a start over a running game; the second covers links, back and the agreement
 * page dialogs.
 */
package org.cocos2dx.cpp;

import static com.velrizo.sdk.common.AnswerProbe.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.dialog.AgreementDialog;
import com.galmera.gameplus.dialog.AgreementOperationDialog;
import com.galmera.gameplus.utils.ResourceFinder;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static PermissionActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private static <T extends View> T view(Dialog d, String name) {
        return d.findViewById(ResourceFinder.getId(d.getContext(), name));
    }

    /** The consent dialog, its page loaded (its window shows only then). */
    private static Dialog consent() {
        Dialog d = ShadowDialog.getLatestDialog();
        WebView web = view(d, "webview_agreement");
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        return d;
    }

    private static void click(Dialog d, String name) {
        view(d, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentDisagreeAgreeAndGivenEarlier() {
        MiCommplatform mi = MiCommplatform.getInstance();
        // MiCommplatform is a process-wide singleton whose count survives between tests, so the
        // checks compare with the count read here rather than with zero.
        int agreed = mi.getAgreedCount();

        PermissionActivity a = launch();
        Dialog d = consent();
        assertTrue(d instanceof AgreementOperationDialog && d.isShowing());
        assertTrue(logged("GalmeRaLog", "onPageStart 用户服务内页"));
        click(d, "bt_disagree");
        assertEquals("玩家不同意隐私条款", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing() && !d.isShowing());
        // Disagreeing starts no activity and leaves the count unchanged, so consent reaches
        // MiCommplatform only on agree.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(agreed, mi.getAgreedCount());
        assertTrue(logged("GalmeRaLog", "onPageEnd 用户服务内页"));

        a = launch();
        d = consent();
        click(d, "bt_agree");
        assertEquals(AppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing() && !d.isShowing());
        assertEquals(agreed + 1, mi.getAgreedCount());

        // a later run: the saved agree goes straight to the game, with no dialog
        a = launch();
        // The newest dialog is still the one from the previous run, which shows that this launch
        // opened none.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(AppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The saved consent is passed to MiCommplatform again on this start, so the count rises a
        // second time.
        assertEquals(agreed + 2, mi.getAgreedCount());

        // opened over the running game: closes so the game shows
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class);
        // This must be set before create, because the test expects the activity to be finishing as
        // soon as create returns.
        shadowOf(c.get()).setIsTaskRoot(false);
        assertTrue(c.create().get().isFinishing());
    }

    @Test
    public void consentLinksOpenAgreementPages() {
        launch();
        AgreementOperationDialog d = (AgreementOperationDialog) ShadowDialog.getLatestDialog();
        WebView web = view(d, "webview_agreement");
        String link = Config.DOMAIN + "/agreement/user.html";
        // The consent text is loaded as HTML data, not from a URL, and must contain a link to the
        // user agreement under Config.DOMAIN.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"" + link + "\""));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The window stays invisible until onPageFinished; the next two lines check that it then
        // turns visible.
        assertEquals(View.INVISIBLE, d.getWindow().getDecorView().getVisibility());
        client.onPageFinished(web, null);
        assertEquals(View.VISIBLE, d.getWindow().getDecorView().getVisibility());
        // back is consumed, another scheme is left to the WebView
        assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // false leaves the mailto link to the WebView, and no agreement dialog opens, as the
        // following check confirms.
        assertFalse(client.shouldOverrideUrlLoading(web, "mailto:kf@example.com"));
        assertSame(d, ShadowDialog.getLatestDialog());

        // A link to an agreement page is taken over (true) and opens an AgreementDialog that loads
        // the link as a URL.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        AgreementDialog page = (AgreementDialog) ShadowDialog.getLatestDialog();
        WebView pageWeb = view(page, "webview_agreement");
        assertEquals(link, shadowOf(pageWeb).getLastLoadedUrl());
        shadowOf(pageWeb).getWebViewClient().onPageFinished(pageWeb, link);
        assertEquals(View.VISIBLE, page.getWindow().getDecorView().getVisibility());
        click(page, "iv_close");
        assertTrue(shadowOf(page).hasBeenDismissed());

        // The privacy link goes the same way; its return value is not checked here.
        client.shouldOverrideUrlLoading(web, Config.DOMAIN + "/agreement/privacy.html");
        page = (AgreementDialog) ShadowDialog.getLatestDialog();
        pageWeb = view(page, "webview_agreement");
        assertFalse(shadowOf(page).hasBeenDismissed());
        // A finished load reported with an empty URL dismisses the page dialog, whereas the load
        // that reported the link kept it shown; the consent dialog beneath stays up either way.
        shadowOf(pageWeb).getWebViewClient().onPageFinished(pageWeb, "");
        assertTrue(shadowOf(page).hasBeenDismissed());
        assertTrue(d.isShowing());
    }
}
