/*
 * Starts the app the way a phone's launcher would, by resolving the launch intent from the package
 * manager instead of naming the activity, and offers helpers that MainActivityTest reuses to reach
 * views and to feed requests to the WebView's client. view walks child indexes below the content
 * root; in these tests index 0 is the WebView and 1, 0 is the footer button.
 */
package net.selrivio.bananos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app as the phone's launcher does, with Robolectric as the host, and
 * prints what the screen then shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<?> activity = Class.forName(intent.getComponent().getClassName());
    // setup runs create, start and resume and makes the activity visible, so a dialog shown at
    // launch already exists when this returns.
    return Robolectric.buildActivity((Class<MainActivity>) activity, intent).setup();
  }

  /** The view at the given child indexes below the activity's root layout. */
  static View view(Activity a, int... path) {
    View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    // Each index goes down one level; an index past the last child yields null, and a view in the
    // middle that is not a group throws ClassCastException.
    for (int i : path) v = ((ViewGroup) v).getChildAt(i);
    return v;
  }

  static WebResourceRequest request(String url, String method) {
    // Only getUrl and getMethod are answered; every other method returns null, so one that returns
    // a primitive boolean would throw on unboxing.
    return (WebResourceRequest) Proxy.newProxyInstance(Launch.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("getMethod") ? method : null);
  }

  @Test public void launch() throws Exception {
    MainActivity a = start().get();
    WebView web = (WebView) view(a, 0);
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(web.getUrl(), "GET"));
    System.out.println("Page: " + web.getUrl() + " served as " + page.getMimeType() + ", "
        + page.getData().readAllBytes().length + " bytes");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
    System.out.println("Footer button: " + ((Button) view(a, 1, 0)).getText());
  }
}
