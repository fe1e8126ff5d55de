/*
 * Robolectric tests drive the delete-channel-account dialog through its confirm and cancel buttons
 * and read the answer each run gives to an AnswerProbe. open builds and shows a dialog for a user
 * id. confirm waits out the fast-click interval before clicking. unlink steps from the second
 * warning to the unlink request and returns the text view once the server's answer is shown. The
 * main test first logs in against a GHomeServerStub to get a real user id. It then unlinks once
 * with success and once more to see the server's refusal, and after stopping the server checks
 * that cancel needs no request. A second test checks that a bare BaseView logs its page start and
 * end.
 */
package com.galmera.gameplus.deleteaccount;

import static com.velrizo.sdk.common.AnswerProbe.idleUntil;
import static com.velrizo.sdk.common.AnswerProbe.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.deleteaccount.ui.BaseView;
import com.galmera.gameplus.utils.ResourceFinder;
import com.velrizo.ghomeserver.GHomeServerStub;
import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.AnswerProbe;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeleteChannelAccountDialogTest {
    /**
     * The dialog's class name, as it appears after "onPageStart " and "onPageEnd " in the log
     * lines checked with logged.
     */
    private static final String PAGE = DeleteChannelAccountDialog.class.getName();
    /**
     * setup runs the activity through its lifecycle, so every dialog of a test is shown on a
     * resumed activity.
     */
    private final Activity m_activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call builds a new dialog; the probe is its callback and receives the final answer code
     * and message.
     */
    private DeleteChannelAccountDialog open(String userId, AnswerProbe probe) {
        DeleteChannelAccountDialog d = new DeleteChannelAccountDialog(m_activity, ResourceFinder.getStyleId(m_activity, "gl_app_theme_light"));
        d.setUserId(userId);
        d.setChannelKey("YOUR_GHOME_CHANNEL_KEY");
        d.setmCallback(probe);
        d.show();
        return d;
    }

    /**
     * Views are found by their id name through ResourceFinder, so callers pass layout id names as
     * strings.
     */
    private <T extends View> T view(DeleteChannelAccountDialog d, String name) {
        return d.findViewById(ResourceFinder.getId(m_activity, name));
    }

    /** Clicks confirm once the fast-click interval has passed. */
    private void confirm(DeleteChannelAccountDialog d) {
        // Idling the main looper for one second runs pending tasks and moves the clock far enough
        // for the fast-click guard to accept the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(d, "tv_dialog_confirm").performClick();
    }

    /** Confirms twice: the second warning, then the unlink request, and waits for its answer. */
    private TextView unlink(DeleteChannelAccountDialog d) {
        TextView text = view(d, "tv_dialog_text");
        confirm(d);
        assertEquals(ResourceFinder.getString(m_activity, "gl_dele_acct_text2"), text.getText().toString());
        view(d, "tv_dialog_confirm").performClick(); // too fast: dropped
        // statusForView is still 1, so the quick click did not move the dialog on.
        assertEquals(1, d.statusForView);
        confirm(d);
        // This moves only the clock and runs no looper task, so the next click passes the time
        // check while the request is still pending.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view(d, "tv_dialog_confirm").performClick(); // before the answer: ignored
        // The cancel button is hidden once the answer arrives, so the returned view then holds the
        // result message.
        idleUntil(() -> view(d, "tv_dialog_cancel").getVisibility() == View.GONE);
        return text;
    }

    @Test
    public void confirmUnlinksLinkedAccountThenReportsServerRefusal() throws Exception {
        // The stub listens on the port of Config.DOMAIN so the dialog's requests reach it; the
        // finally block stops it even when an assertion fails.
        GHomeServerStub server = GHomeServerStub.start(URI.create(Config.DOMAIN).getPort());
        try {
            // The login answer is preset with code 0, so GHome's login succeeds and reports a
            // userid param.
            MiCommplatform.getInstance().setLoginAnswer(0, new MiAccountInfo(3001, "s"));
            AnswerProbe login = new AnswerProbe();
            GHome.getInstance().login(m_activity, login);
            String userId = login.expect(0, "登录成功").params.get("userid");

            AnswerProbe p = new AnswerProbe();
            // The target SDK is read before and after showing the dialog, so a dialog that changed
            // it would fail the test.
            int targetSdk = m_activity.getApplicationInfo().targetSdkVersion;
            DeleteChannelAccountDialog d = open(userId, p);
            assertEquals(targetSdk, m_activity.getApplicationInfo().targetSdkVersion);
            assertTrue(logged("GalmeRaLog", "onPageStart " + PAGE));
            assertEquals("渠道账号已解除关联!", unlink(d).getText().toString());
            // No answer is given while the result message is still on screen; only the next
            // confirm sends it.
            assertNull(p.code);
            confirm(d);
            p.expect(0, "注销成功");
            assertFalse(d.isShowing());
            assertTrue(logged("GalmeRaLog", "onPageEnd " + PAGE));

            // the account is no longer linked: the server's refusal is reported
            p = new AnswerProbe();
            // A fresh probe and dialog for the same user, whose channel account the first run
            // already unlinked.
            d = open(userId, p);
            assertEquals("渠道账号解除关联失败,请稍后在测试!", unlink(d).getText().toString());
            confirm(d);
            p.expect(-1, "未找到关联的渠道账号");
        } finally {
            server.stop();
        }

        // With the server stopped, cancel still answers -1 and closes, so it sends no request; any
        // user id will do.
        AnswerProbe p = new AnswerProbe();
        DeleteChannelAccountDialog d = open("1", p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(d, "tv_dialog_cancel").performClick();
        p.expect(-1, "取消注销");
        assertFalse(d.isShowing());
    }

    @Test
    public void baseViewLogsPageStartAndEnd() {
        // An anonymous BaseView with an empty init shows that show and hide alone write the page
        // log lines under its own class name.
        BaseView v = new BaseView() {
            @Override
            public void init(Context context, DeleteChannelAccountDialog dialog) {
            }
        };
        v.show();
        assertTrue(logged("GalmeRaLog", "onPageStart " + v.getClass().getName()));
        v.hide();
        assertTrue(logged("GalmeRaLog", "onPageEnd " + v.getClass().getName()));
    }
}
