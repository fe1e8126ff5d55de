package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.utils.ResourceFinder;
import com.velrizo.ghomeserver.GHomeServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

/**
 * The app's start under Robolectric (the Android host's stand-in), with the GHome server stand-in
 * on this machine: PermissionActivity launched as the launcher launches it, then what the screen
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GHomeServerStub server = GHomeServerStub.start(URI.create(Config.DOMAIN).getPort());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Robolectric.buildActivity(PermissionActivity.class, launcher).setup();

            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView web = dialog.findViewById(ResourceFinder.getId(dialog.getContext(), "webview_agreement"));
            TextView agree = dialog.findViewById(ResourceFinder.getId(dialog.getContext(), "bt_agree"));
            TextView disagree = dialog.findViewById(ResourceFinder.getId(dialog.getContext(), "bt_disagree"));
            System.out.println("==== " + dialog.getClass().getSimpleName() + " ====");
            System.out.println(Html.fromHtml(shadowOf(web).getLastLoadDataWithBaseURL().data).toString().trim());
            System.out.println("[" + agree.getText() + "]  [" + disagree.getText() + "]");
        } finally {
            server.stop();
        }
    }
}
