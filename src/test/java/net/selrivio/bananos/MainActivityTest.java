/*
 * Drives the launched activity through consent, stage ends reported on the game's console,
 * interstitial ads, fetched ad settings, the menu and the lifecycle. Effects on the game are read
 * as the last script the WebView evaluated. A stage end that starts nothing therefore leaves the
 * earlier script in place, or null on a fresh activity. Time rules are met by idling the main
 * looper, while the settings fetch runs apart from it and is awaited in real time.
 */
package net.selrivio.bananos;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import example.publisher.AdsSettingsServer;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String GAME = "https://appassets.androidplatform.net/game/index.html";
  /**
   * The && guard makes each script do nothing until the page defines window.BananosApp.
   */
  private static final String PAUSE = "window.BananosApp && window.BananosApp.pause()";
  private static final String HOLD = "window.BananosApp && window.BananosApp.holdForInterstitial()";
  private static final String ADVANCE = "window.BananosApp && window.BananosApp.advanceAfterInterstitial()";
  private HttpsServer server;

  @After public void stopServer() {
    if (server != null) server.stop(0);
  }

  /**
   * Advances the main looper's clock by the given time and runs every task due by then.
   */
  private static void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  private static WebView web(MainActivity a) {
    return (WebView) Launch.view(a, 0);
  }

  private static String js(MainActivity a) {
    return shadowOf(web(a)).getLastEvaluatedJavascript();
  }

  /**
   * Returns the WebChromeClient's answer, which is true when it consumes the line.
   */
  private static boolean console(MainActivity a, String line) {
    return shadowOf(web(a)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(line, "", 0, ConsoleMessage.MessageLevel.LOG));
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static CharSequence title(AlertDialog d) {
    return shadowOf(d).getTitle();
  }

  private static void click(AlertDialog d, int button) {
    d.getButton(button).performClick();
    idle(Duration.ZERO);
  }

  /**
   * Item indexes: 0 privacy, 1 terms, 2 about, 3 contact, 4 ad privacy choices.
   */
  private static void menu(MainActivity a, int item) {
    Launch.view(a, 1, 0).performClick();
    shadowOf(dialog()).clickOnItem(item);
    idle(Duration.ZERO);
  }

  /** Answers the first launch's consent form with "Consent", then launches again. */
  private static ActivityController<MainActivity> consented() throws Exception {
    // ConsentInformation stores the answer, so the second launch shows no form and may request
    // ads.
    Launch.start();
    click(dialog(), BUTTON_POSITIVE);
    return Launch.start();
  }

  private static SharedPreferences adsConfig() {
    // Mode 0 is MODE_PRIVATE; the activity saves accepted settings here, so an empty file means
    // none were accepted.
    return RuntimeEnvironment.getApplication().getSharedPreferences("bananos_ads_config", 0);
  }

  /** Waits for the settings fetch that the activity has under way, and for what it hands the UI thread. */
  private static void awaitFetch(MainActivity a) throws Exception {
    // The flag is private and is read by reflection. The loop waits up to 400 × 25 ms, about 10
    // seconds of real time, and idles the looper each round so the result posted to the main
    // thread is applied.
    Field fetching = MainActivity.class.getDeclaredField("configFetching");
    fetching.setAccessible(true);
    for (int i = 0; i < 400 && fetching.getBoolean(a); i++) {
      Thread.sleep(25);
      idle(Duration.ZERO);
    }
    assertFalse(fetching.getBoolean(a));
  }

  private void serve(Path settings, String body) throws Exception {
    // The server reads the file at each request, so later writes change the next fetch.
    Files.writeString(settings, body);
    server = AdsSettingsServer.start(settings);
  }

  @Test public void launchShowsTheBundledGameFullScreenAndServesNothingElse() throws Exception {
    MainActivity a = Launch.start().get();
    WebView web = web(a);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("\u2630 Menu", ((Button) Launch.view(a, 1, 0)).getText().toString());

    var page = client.shouldInterceptRequest(web, Launch.request(GAME, "GET"));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("window.BananosApp"));
    // A query or a POST on the same URL gets an empty text/plain response, so only an exact GET of
    // GAME returns the page.
    for (var other : new String[][] {{GAME + "?x", "GET"}, {GAME, "POST"}}) {
      var empty = client.shouldInterceptRequest(web, Launch.request(other[0], other[1]));
      assertEquals("text/plain", empty.getMimeType());
      assertEquals(-1, empty.getData().read());
    }
    assertTrue(client.shouldOverrideUrlLoading(web, Launch.request("https://publisher.example/", "GET")));
  }

  @Test public void firstLaunchAsksForConsentWithTheGamePausedAndConsentStartsAds() throws Exception {
    MainActivity a = Launch.start().get();
    AlertDialog form = dialog();
    assertEquals("Ad consent", title(form));
    assertEquals(PAUSE, js(a));
    click(form, BUTTON_POSITIVE);
    // Index 2 is the third stage, the first one followed by an ad when no settings are served.
    console(a, "BANANOS_STAGE_END:2");
    assertEquals(HOLD, js(a));

    Launch.start();
    // The stored answer means no new form appears, so the latest dialog is still the first one.
    assertSame(form, dialog());
  }

  @Test public void noAdWithoutConsent() throws Exception {
    MainActivity a = Launch.start().get();
    click(dialog(), BUTTON_NEGATIVE);
    console(a, "BANANOS_STAGE_END:2");
    // The script is still the pause from when the form appeared: after Do not consent, a third
    // stage starts no ad.
    assertEquals(PAUSE, js(a));
  }

  @Test public void adAfterEveryThirdStageHeldAndAdvancedWithCooldown() throws Exception {
    MainActivity a = consented().get();
    assertTrue(console(a, "BANANOS_STAGE_END:0"));
    console(a, "BANANOS_STAGE_END:1");
    assertNull(js(a));
    console(a, "BANANOS_STAGE_END:2");
    assertEquals(HOLD, js(a));
    // Answering the HOLD script's callback is what makes the activity show the loaded ad.
    shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    AlertDialog ad = dialog();
    assertEquals("Test ad", title(ad));
    click(ad, BUTTON_POSITIVE);
    assertEquals(ADVANCE, js(a));

    // Stage 5 is the next third stage, but it falls within the cooldown after the ad, and an
    // unreadable index does nothing, so ADVANCE remains; after 90 seconds, stage 8 holds again.
    console(a, "BANANOS_STAGE_END:5");
    assertTrue(console(a, "BANANOS_STAGE_END:x"));
    assertEquals(ADVANCE, js(a));
    idle(Duration.ofSeconds(90));
    console(a, "BANANOS_STAGE_END:8");
    assertEquals(HOLD, js(a));
  }

  @Test public void adsOlderThanAnHourAreReplaced() throws Exception {
    MainActivity a = consented().get();
    idle(Duration.ofHours(1));
    // After an hour the loaded ad is too old: this stage end shows none and loads another, which
    // the stub delivers once the looper idles.
    console(a, "BANANOS_STAGE_END:2");
    assertNull(js(a));
    idle(Duration.ZERO);
    console(a, "BANANOS_STAGE_END:5");
    assertEquals(HOLD, js(a));
  }

  @Test public void servedSettingsAreAppliedSavedAndLoadedAtLaunch() throws Exception {
    Path settings = Files.createTempFile("ads", ".json");
    // levels_per_ad 2 puts an ad after stage index 1; cooldown_seconds 120 is saved as 120000
    // milliseconds.
    serve(settings, "{\"enabled\": true, \"levels_per_ad\": 2, \"cooldown_seconds\": 120}");
    MainActivity a = Launch.start().get();
    awaitFetch(a);
    click(dialog(), BUTTON_POSITIVE);
    console(a, "BANANOS_STAGE_END:1");
    assertEquals(HOLD, js(a));
    assertEquals(120000L, adsConfig().getLong("cooldown", 0));

    // Without the file the server answers 404, so this launch works from the saved settings.
    Files.delete(settings);
    a = Launch.start().get();
    awaitFetch(a);
    console(a, "BANANOS_STAGE_END:1");
    assertEquals(HOLD, js(a));
  }

  @Test public void settingsThatAreIncompleteOutOfRangeTooLargeOrNotServedChangeNothing() throws Exception {
    Path settings = Files.createTempFile("ads", ".json");
    String valid = "{\"enabled\": false, \"levels_per_ad\": 2, \"cooldown_seconds\": 60}";
    serve(settings, valid.replace(", \"cooldown_seconds\": 60", ""));
    // Each launch fetches what the previous pass wrote. The first fetches the body without
    // cooldown_seconds, then come levels_per_ad 21, cooldown_seconds 3601, and valid JSON behind
    // 4096 spaces, which only its size can fail.
    for (String body : new String[] {valid.replace(": 2,", ": 21,"), valid.replace("60", "3601"), " ".repeat(4096) + valid, null}) {
      awaitFetch(Launch.start().get());
      assertTrue(adsConfig().getAll().isEmpty());
      if (body == null) Files.delete(settings); else Files.writeString(settings, body);
    }
  }

  @Test public void disablingAdsAtTheNextPollStopsThem() throws Exception {
    Path settings = Files.createTempFile("ads", ".json");
    serve(settings, "{\"enabled\": true, \"levels_per_ad\": 3, \"cooldown_seconds\": 90}");
    MainActivity a = consented().get();
    awaitFetch(a);
    Files.writeString(settings, "{\"enabled\": false, \"levels_per_ad\": 3, \"cooldown_seconds\": 90}");
    idle(Duration.ofMinutes(15));
    awaitFetch(a);
    assertFalse(adsConfig().getBoolean("enabled", true));
    console(a, "BANANOS_STAGE_END:2");
    assertNull(js(a));
  }

  @Test public void menuOpensLegalPagesAboutContactAndAdPrivacyChoices() throws Exception {
    MainActivity a = Launch.start().get();
    AlertDialog form = dialog();
    // While the form is unanswered, privacy options are not required, so this item shows a plain
    // notice.
    menu(a, 4);
    assertEquals("Ad privacy / Confidentialité publicitaire", title(dialog()));
    menu(a, 0);
    Intent privacy = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertEquals("https://publisher.example/games/banana/privacy.php", privacy.getDataString());
    menu(a, 1);
    assertEquals("https://publisher.example/games/banana/terms.php", shadowOf(a).getNextStartedActivity().getDataString());
    menu(a, 2);
    assertEquals("About BANANOS / À propos", title(dialog()));
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("FRANÇAIS\nBANANOS CLASSIC"));
    menu(a, 3);
    Intent mail = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:support@publisher.example", mail.getDataString());
    assertEquals("BANANOS Android support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

    click(form, BUTTON_NEGATIVE);
    // Once the form is answered, this item reopens the consent form, and switching the answer to
    // Consent starts ads.
    menu(a, 4);
    assertEquals("Ad consent", title(dialog()));
    click(dialog(), BUTTON_POSITIVE);
    console(a, "BANANOS_STAGE_END:2");
    assertEquals(HOLD, js(a));
  }

  @Test public void withoutBrowserOrMailAppTheAddressIsShown() throws Exception {
    MainActivity a = Launch.start().get();
    // With activity checks on, starting an intent that nothing handles throws, so the activity
    // shows the address in a toast or a dialog instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    menu(a, 1);
    assertEquals("No browser available. Visit: https://publisher.example/games/banana/terms.php", ShadowToast.getTextOfLatestToast());
    menu(a, 3);
    assertEquals("Contact / Contact", title(dialog()));
    assertEquals("support@publisher.example", shadowOf(dialog()).getMessage().toString());
  }

  @Test public void backAsksBeforeExit() throws Exception {
    MainActivity a = consented().get();
    a.onBackPressed();
    // Back pauses the game before asking; the negative button keeps the activity and the positive
    // one finishes it.
    assertEquals(PAUSE, js(a));
    assertEquals("Exit BANANOS?", title(dialog()));
    click(dialog(), BUTTON_NEGATIVE);
    assertFalse(a.isFinishing());
    a.onBackPressed();
    click(dialog(), BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
  }

  @Test public void leavingPausesAndReturningDeliversTheHeldAdvance() throws Exception {
    ActivityController<MainActivity> app = consented();
    MainActivity a = app.get();
    console(a, "BANANOS_STAGE_END:2");
    shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    AlertDialog ad = dialog();
    app.pause();
    assertEquals(PAUSE, js(a));
    assertTrue(shadowOf(web(a)).wasOnPauseCalled());
    click(ad, BUTTON_POSITIVE);
    // Closing the ad while paused leaves the advance pending until resume.
    assertEquals(PAUSE, js(a));
    app.resume();
    assertTrue(shadowOf(web(a)).wasOnResumeCalled());
    assertEquals(ADVANCE, js(a));
  }
}
