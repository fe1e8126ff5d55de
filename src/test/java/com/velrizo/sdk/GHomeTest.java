/*
 * Tests GHome's Xiaomi-backed initialize, login, logout, pay and extension calls against a local
 * GHomeServerStub that is started for each test and stopped after it. Each call gets an
 * AnswerProbe, whose expect checks the answer code and message and gives the answered params; the
 * Xiaomi platform's answers are set beforehand through setLoginAnswer and setPayCode. The tests
 * check how Xiaomi codes map to GHome codes, that server user ids and orders reach the answers and
 * the Xiaomi purchase, and that the lifecycle driven from AppActivity ends by killing the process.
 */
package com.velrizo.sdk;

import static com.velrizo.sdk.common.AnswerProbe.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import com.galmera.gameplus.config.Config;
import com.velrizo.ghomeserver.GHomeServerStub;
import com.velrizo.sdk.common.AnswerProbe;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class GHomeTest {
    private GHomeServerStub m_server;
    /**
     * Both are singletons, so what is set on them carries across calls within a test.
     */
    private final GHome m_ghome = GHome.getInstance();
    private final MiCommplatform m_mi = MiCommplatform.getInstance();
    private Activity m_activity;

    @Before
    public void setUp() throws Exception {
        // The stub listens on the port taken from Config.DOMAIN, so GHome's requests reach it.
        m_server = GHomeServerStub.start(URI.create(Config.DOMAIN).getPort());
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    /** Logs in with the Xiaomi stand-in answering code (and account, for 0). */
    private AnswerProbe login(int code, MiAccountInfo account) {
        m_mi.setLoginAnswer(code, account);
        AnswerProbe p = new AnswerProbe();
        m_ghome.login(m_activity, p);
        return p;
    }

    /**
     * Sets the Xiaomi payment code, then pays with only money and waresid; a null or non-numeric
     * value is passed on as given.
     */
    private AnswerProbe pay(int miCode, String money, String waresid) {
        m_mi.setPayCode(miCode);
        Map<String, String> params = new HashMap<String, String>();
        params.put("money", money);
        params.put("waresid", waresid);
        AnswerProbe p = new AnswerProbe();
        m_ghome.pay(m_activity, params, p);
        return p;
    }

    @Test
    public void initializeAnswersSuccess() {
        AnswerProbe p = new AnswerProbe();
        m_ghome.initialize(m_activity, new HashMap<String, String>(), p);
        p.expect(0, "初始化成功");
    }

    @Test
    public void loginGivesServerUserIdAndMapsCodes() {
        // The server gives the same userid for the same Xiaomi uid across sessions, and a
        // different one for another uid.
        String userId = login(0, new MiAccountInfo(1001, "s1")).expect(0, "登录成功").params.get("userid");
        assertTrue(userId.matches("\\d+"));
        assertEquals(userId, login(0, new MiAccountInfo(1001, "s2")).expect(0, "登录成功").params.get("userid"));
        assertNotEquals(userId, login(0, new MiAccountInfo(1002, "s3")).expect(0, "登录成功").params.get("userid"));

        // Xiaomi -12 maps to -100; -102 and -1 both map to -10869608 and differ only in message.
        login(-12, null).expect(-100, "用户取消登录");
        login(-102, null).expect(-10869608, "登录失败");
        login(-1, null).expect(-10869608, "未知错误");
        // the server refuses a login with no session
        login(0, new MiAccountInfo(1001, "")).expect(-10869608, "参数错误");
        // With -18006 no answer arrives even after the main looper idles, so the probe's code
        // stays null.
        AnswerProbe inProgress = login(-18006, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inProgress.code);
        // With the server stopped, a login Xiaomi accepts still fails.
        m_server.stop();
        login(0, new MiAccountInfo(1001, "s1")).expect(-10869608, "登录失败");
    }

    @Test
    public void logoutAnswersSuccess() {
        login(0, new MiAccountInfo(2001, "s")).expect(0, "登录成功");
        AnswerProbe p = new AnswerProbe();
        m_ghome.logout(m_activity, p);
        p.expect(0, "");
    }

    @Test
    public void payPassesServerOrderToXiaomiAndMapsCodes() {
        pay(0, "6", "gold60").expect(0, "");
        MiBuyInfo buy = m_mi.getLastBuyInfo();
        // The order id the server created is sent to Xiaomi as the CP order id, with the ware as
        // product code and a count of 1.
        assertEquals(m_server.getLastOrderId(), buy.getCpOrderId());
        assertEquals("gold60", buy.getProductCode());
        assertEquals(1, buy.getCount());

        // -18004 and -12 both mean cancel, while -18005 and -18003 map to their own codes.
        pay(-18004, "6", "gold60").expect(-10869609, "用户取消支付");
        // Each pay gets a new server order.
        assertNotEquals(buy.getCpOrderId(), m_mi.getLastBuyInfo().getCpOrderId());
        pay(-12, "6", "gold60").expect(-10869609, "用户取消支付");
        pay(-18005, "6", "gold60").expect(-10869614, "订单已支付，请勿重复购买");
        pay(-18003, "6", "gold60").expect(-10869604, "支付失败");
        // the server refuses an order with no ware: Xiaomi is not reached
        buy = m_mi.getLastBuyInfo();
        pay(0, "6", null).expect(-10869604, "参数错误");
        assertSame(buy, m_mi.getLastBuyInfo());

        // Non-numeric money makes a NumberFormatException escape while the looper is idled, and
        // the probe never gets an answer.
        AnswerProbe p = pay(0, "six", "gold60");
        assertThrows(NumberFormatException.class, () -> AnswerProbe.idleUntil(() -> false));
        assertNull(p.code);
    }

    @Test
    public void extendExitAndUnknownCommand() {
        AnswerProbe p = new AnswerProbe();
        m_ghome.doExtendUI(m_activity, 1005, new HashMap<String, String>(), p);
        // Command 1005 succeeds and command 7 is refused; both answers echo the command as a
        // string.
        assertEquals("1005", p.expect(0, "").params.get("doExtendRequestCommand"));
        p = new AnswerProbe();
        m_ghome.doExtendUI(m_activity, 7, new HashMap<String, String>(), p);
        assertEquals("7", p.expect(-10869613, "不支持的扩展命令").params.get("doExtendRequestCommand"));
    }

    @Test
    public void lifecycleFromAppActivityEndsByKillingProcess() {
        // Kills recorded by earlier tests are cleared so only this activity's can count.
        ShadowProcess.clearKilledProcesses();
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        c.pause();
        assertTrue(logged("GamePlus", "GHome.onCreate() -> end"));
        assertTrue(logged("GamePlus", "GHome.onResume() -> end"));
        assertTrue(logged("GamePlus", "GHome.onPause() -> end"));
        // Pausing does not kill the process; the kill comes once the activity is stopped and
        // destroyed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        c.stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
