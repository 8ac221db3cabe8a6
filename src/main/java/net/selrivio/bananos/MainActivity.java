/*
 * Runs a bundled HTML game in a full-screen WebView and shows interstitial ads between stages,
 * gated by user consent and by an ad configuration fetched from an HTTPS endpoint. The page comes
 * from the app's index.html asset through request interception; every other request gets an empty
 * response, and page navigations are cancelled. The game reports finished stages as console
 * messages with a fixed prefix; these feed maybeShowInterstitial, which asks the page to hold,
 * shows a preloaded ad, then tells the page to advance once the ad closes. Ad settings are cached
 * in shared preferences and refreshed at launch, on resume and by a periodic poll, always applied
 * on the main thread.
 */
package net.selrivio.bananos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String ADS_CONFIG_URL = "https://publisher.example/games/banana/ads/api.php";
  private static final String LEGAL_BASE = "https://publisher.example/games/banana/";
  private static final String SUPPORT_EMAIL = "support@publisher.example";
  /**
   * One hour; a loaded interstitial older than this is discarded instead of shown.
   */
  private static final long AD_MAX_AGE_MS = 3600000L;
  /**
   * Fifteen minutes; both the poll interval and the minimum gap between non-forced config fetches.
   */
  private static final long CONFIG_REFRESH_MS = 900000L;
  /**
   * Ninety seconds; the default gap between shows until a cached or remote cooldown replaces it.
   */
  private static final long INTERSTITIAL_COOLDOWN_MS = 90000L;
  private static final String ADUNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  private static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
  /**
   * Only this URL is served from assets, and stage-end console messages count only while the
   * WebView is at this URL.
   */
  private static final String GAME_URL = "https://appassets.androidplatform.net/game/index.html";
  private ConsentInformation consent; private WebView web; private InterstitialAd interstitial; private boolean initialized;
  private long interstitialLoadedAt;
  private boolean interstitialLoading;
  private boolean interstitialShowing;
  /**
   * Set when an ad closes and cleared once the page has been told to advance, so the advance
   * survives an ad that ends while the activity is paused.
   */
  private boolean pendingLevelAdvance;
  private boolean resumed;
  /**
   * Set by pauseGame; onPageFinished re-pauses a freshly loaded page while it is set.
   */
  private boolean pauseRequested;
  private volatile boolean adsEnabled = true;
  /**
   * A stage qualifies for an ad when level+1 is a multiple of this value.
   */
  private int levelsPerAd = 3;
  private long adCooldownMs = INTERSTITIAL_COOLDOWN_MS;
  /**
   * Zero means no ad has been shown yet, so no cooldown applies.
   */
  private long lastInterstitialShownAt;
  private long lastConfigCheckAt;
  /**
   * Prevents overlapping fetch threads; cleared on the main thread when a fetch ends.
   */
  private boolean configFetching;
  private Button menuButton;
  private final Handler configHandler = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself only while the activity is alive; onDestroy removes any pending run.
   */
  private final Runnable configPoll = new Runnable() { public void run() {
    if (!isFinishing() && !isDestroyed()) {
      fetchRemoteConfig(false);
      configHandler.postDelayed(this, CONFIG_REFRESH_MS);
    }
  }};
  private String interstitialUnitId() {
    // Google's test ad unit on debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return TEST_INTERSTITIAL;
    return ADUNIT;
  }

  @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"}) @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(16,27,42));
    applyImmersiveMode();

    // The settings below allow script and DOM storage but block file, content and mixed-content
    // access.
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        // A pause requested before the page finished loading may have run before BananosApp
        // existed, so it is repeated here.
        if (!resumed || pauseRequested) pauseGame();
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // Only a GET of GAME_URL returns the asset; if opening it throws, the request falls
        // through to the empty response like any other URL, including sub-resources.
        if (GAME_URL.equals(req.getUrl().toString()) && "GET".equals(req.getMethod())) {
          try { return new WebResourceResponse("text/html", "UTF-8", getAssets().open("index.html")); } catch (Exception ignored) {}
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
      // Returning true cancels every navigation the page starts, so links inside the game go
      // nowhere.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) { return true; }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage msg) {
        String text = msg.message();
        if (GAME_URL.equals(web.getUrl()) && text != null && text.startsWith("BANANOS_STAGE_END:")) {
          try {
            // For "BANANOS_STAGE_END:5" this parses 5; a non-numeric suffix is dropped, but the
            // message is still consumed by returning true.
            int level = Integer.parseInt(text.substring("BANANOS_STAGE_END:".length()));
            maybeShowInterstitial(level);
          } catch (NumberFormatException ignored) {}
          return true;
        }
        return super.onConsoleMessage(msg);
      }
    });
    // Zero height with weight 1 makes the WebView fill all space above the footer.
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout footer = new LinearLayout(this); footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    menuButton = button("\u2630 Menu");
    // Sizes are in dp converted by density; at density 2.0 the button is 220 by 72 pixels.
    footer.addView(menuButton,new LinearLayout.LayoutParams(Math.round(110*getResources().getDisplayMetrics().density),Math.round(36*getResources().getDisplayMetrics().density)));
    root.addView(footer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.round(38*getResources().getDisplayMetrics().density)));
    setContentView(root);

    web.loadUrl(GAME_URL);
    // The cache is read before the forced fetch so a successful remote answer overrides it.
    loadCachedConfig();
    fetchRemoteConfig(true);
    configHandler.postDelayed(configPoll, CONFIG_REFRESH_MS);
    // On Android 13 and later back goes through the dispatcher; earlier versions reach confirmExit
    // through onBackPressed.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::confirmExit);
    menuButton.setOnClickListener(v -> showLegalMenu());

    // Request updated consent on every launch. Ask the WebView to pause so audio cannot
    // start while the UMP dialog is visible.
    consent = UserMessagingPlatform.getConsentInformation(this);
    ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
    // Both the form callback and the update failure call startAds, which checks canRequestAds
    // itself, so ads start only once consent allows them.
    consent.requestConsentInfoUpdate(this, params, () -> {
      if (!isDestroyed() && !isFinishing()) {
        if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) pauseGame();
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, error -> startAds());
      }
    }, error -> startAds());
  }

  /**
   * Sets both the legacy fullscreen flags and, on Android 11 and later, the insets controller; it
   * is reapplied on focus and resume because the bars can come back.
   */
  private void applyImmersiveMode() {
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      android.view.WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
  }
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) applyImmersiveMode();
  }
  private Button button(String text){ Button b=new Button(this); b.setText(text); b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(22,107,194))); b.setTextSize(11); return b; }
  private void pauseGame() {
    pauseRequested = true;
    // The guard makes the script a no-op while the page has not defined BananosApp.
    if (web != null) web.evaluateJavascript(
        "window.BananosApp && window.BananosApp.pause()", null);
  }

  private void loadCachedConfig() {
    // Defaults match the field initializers, so a first launch behaves as if nothing were cached.
    SharedPreferences p = getSharedPreferences("bananos_ads_config", MODE_PRIVATE);
    adsEnabled = p.getBoolean("enabled", true);
    levelsPerAd = p.getInt("levels", 3);
    adCooldownMs = p.getLong("cooldown", INTERSTITIAL_COOLDOWN_MS);
  }

  private void fetchRemoteConfig(boolean force) {
    // Example: a check at 1000 ms elapsed blocks non-forced calls until 901000 ms; force skips
    // only this time gate, never an in-progress fetch.
    long now = SystemClock.elapsedRealtime();
    if (configFetching || (!force && now - lastConfigCheckAt < CONFIG_REFRESH_MS)) return;
    // The timestamp is taken before the request, so a failed fetch still counts toward the gap.
    lastConfigCheckAt = now;
    configFetching = true;
    new Thread(() -> {
      HttpsURLConnection c = null;
      try {
        c = (HttpsURLConnection) new URL(ADS_CONFIG_URL).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(4000);
        // A redirect therefore yields a non-200 code and the current config is kept.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          byte[] buf = new byte[512]; int n;
          while ((n = in.read(buf)) != -1) {
            // Responses are capped at 4096 bytes; anything larger leaves the config unchanged.
            if (out.size() + n > 4096) return; // response too large, keep current config
            out.write(buf, 0, n);
          }
        }
        JSONObject o = new JSONObject(out.toString("UTF-8"));
        if (!o.has("enabled") || !o.has("levels_per_ad")
            || !o.has("cooldown_seconds")) return;
        boolean enabled = o.getBoolean("enabled");
        int levels = o.getInt("levels_per_ad"); int seconds = o.getInt("cooldown_seconds");
        // All three values must be present and in range or nothing is applied; cooldown_seconds
        // 120 becomes 120000 ms, while 10 rejects the whole response.
        if (levels < 1 || levels > 20 || seconds < 30 || seconds > 3600) return;
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          adsEnabled = enabled; levelsPerAd = levels; adCooldownMs = seconds * 1000L;
          getSharedPreferences("bananos_ads_config", MODE_PRIVATE).edit()
              .putBoolean("enabled", enabled).putInt("levels", levels)
              .putLong("cooldown", adCooldownMs).apply();
          // Disabling drops any preloaded ad; loadInterstitial and maybeShowInterstitial also
          // check the flag.
          if (!enabled) { interstitial = null; return; }
          // Enabling before ads were initialized starts them here if consent already allows it.
          if (initialized) loadInterstitial();
          else if (consent != null && consent.canRequestAds()) startAds();
        });
      } catch (Exception ignored) {
      } finally {
        if (c != null) c.disconnect();
        // The finally block runs on every exit, early returns included, so the flag is always
        // cleared.
        runOnUiThread(() -> configFetching = false);
      }
    }, "BANANOS-AdsConfig").start();
  }

  /**
   * initialized is set before the SDK finishes initializing so repeated calls cannot start it
   * twice; the first load waits for the init callback.
   */
  private void startAds(){
    if(!isDestroyed()&&consent.canRequestAds()&&adsEnabled){
      if(initialized)loadInterstitial(); else { initialized=true; MobileAds.initialize(this,i->runOnUiThread(this::loadInterstitial)); }
    }
  }
  private void loadInterstitial(){
    // At most one ad is held or loading at a time, and none loads while one is on screen.
    if(!isDestroyed()&&!isFinishing()&&initialized&&adsEnabled&&consent.canRequestAds()&&!interstitialLoading&&interstitial==null&&!interstitialShowing){
      interstitialLoading=true;
      // An ad that arrives after the activity ends, ads are disabled or consent is withdrawn is
      // not kept.
      InterstitialAd.load(this,interstitialUnitId(),new AdRequest.Builder().build(),new InterstitialAdLoadCallback(){@Override public void onAdLoaded(InterstitialAd ad){interstitialLoading=false;if(!isDestroyed()&&!isFinishing()&&adsEnabled&&consent.canRequestAds()){interstitial=ad;interstitialLoadedAt=SystemClock.elapsedRealtime();}}@Override public void onAdFailedToLoad(LoadAdError e){interstitialLoading=false;interstitial=null;}});
    }
  }
  private void maybeShowInterstitial(int level){
    // Displays only between gameplay stages.
    if(level<0||level>500||!adsEnabled||((level+1)%levelsPerAd!=0)||!resumed||interstitialShowing||pendingLevelAdvance||!initialized||!consent.canRequestAds())return;
    long now=SystemClock.elapsedRealtime();
    // With a 90000 ms cooldown and a show at 100000 ms elapsed, the next show can happen from
    // 190000 ms.
    if(lastInterstitialShownAt>0&&now-lastInterstitialShownAt<adCooldownMs)return;
    if(interstitial!=null&&(now-interstitialLoadedAt)>=AD_MAX_AGE_MS)interstitial=null;
    InterstitialAd ready=interstitial;
    // With no ready ad this stage passes without one and a load is started for a later stage.
    if(ready==null){loadInterstitial();return;}
    // The field is cleared first so the ad object is used once and the next load can begin after
    // showing ends.
    interstitial=null;interstitialShowing=true;
    web.evaluateJavascript("window.BananosApp && window.BananosApp.holdForInterstitial()",r->{
      // The show waits for the page's hold script; if the activity ended or ads were disabled
      // meanwhile, the ad is dropped and the showing flag reset.
      if(isDestroyed() || isFinishing() || !adsEnabled){ interstitialShowing=false; return; }
      ready.setImmersiveMode(true);
      ready.setFullScreenContentCallback(new FullScreenContentCallback(){
        @Override public void onAdDismissedFullScreenContent(){finishInterstitial();}
        @Override public void onAdFailedToShowFullScreenContent(AdError e){finishInterstitial();}
      });
      // The cooldown counts from when the show starts, not from dismissal.
      lastInterstitialShownAt=SystemClock.elapsedRealtime();
      ready.show(this);
    });
  }
  /**
   * Dismissal and show failure both end here, so the page advances either way; when paused,
   * onResume delivers the advance.
   */
  private void finishInterstitial(){
    interstitialShowing=false;
    pendingLevelAdvance=true;
    if(resumed)advanceAfterInterstitial();
    loadInterstitial();
  }
  private void advanceAfterInterstitial(){
    // The pending flag makes repeated calls send the advance script at most once per ad.
    if(!pendingLevelAdvance||web==null||isFinishing()||isDestroyed())return;
    pendingLevelAdvance=false;
    web.evaluateJavascript("window.BananosApp && window.BananosApp.advanceAfterInterstitial()",null);
  }
  /**
   * Without an app to open the URL, a toast shows it instead.
   */
  private void openLegalPage(String pathAndQuery) {
    String url = LEGAL_BASE + pathAndQuery;
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (Exception e) { message("No browser available. Visit: " + url); }
  }
  private void openSupportEmail() {
    // ACTION_SENDTO with a mailto URI targets email apps; if none exists, the address is shown in
    // a dialog.
    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
    i.putExtra(Intent.EXTRA_SUBJECT, "BANANOS Android support");
    try { startActivity(i); }
    catch (Exception e) { showInfo("Contact / Contact", SUPPORT_EMAIL); }
  }
  private void showLegalMenu() {
    String[] items = new String[]{
        "Privacy Policy / Confidentialité",
        "Terms of Use / Conditions d'utilisation",
        "About BANANOS / À propos",
        "Contact / Assistance",
        "Ad privacy choices / Choix publicitaires"};
    new AlertDialog.Builder(this)
        .setTitle("BANANOS • PUBLISHER.EXAMPLE")
        .setItems(items, (d, which) -> {
          // which is the index into items, in the order listed above.
          if (which == 0) openLegalPage("privacy.php");
          else if (which == 1) openLegalPage("terms.php");
          else if (which == 2) showInfo("About BANANOS / À propos",
              "ENGLISH\nBANANOS CLASSIC is a free maze game published by PUBLISHER.EXAMPLE. Collect bananas, avoid monsters and advance through the levels. Intended audience: ages 13 and up. No in-app purchases. The game works offline; advertising and external links require internet.\n\nFRANÇAIS\nBANANOS CLASSIC est un jeu de labyrinthe gratuit édité par PUBLISHER.EXAMPLE. Ramassez les bananes, évitez les monstres et progressez dans les niveaux. Public visé : 13 ans et plus. Aucun achat intégré. Le jeu fonctionne hors ligne ; les publicités et les liens externes nécessitent Internet.");
          else if (which == 3) openSupportEmail();
          else if (which == 4) {
            // The privacy form is offered only when the consent library reports it required;
            // afterwards startAds is retried since consent may now permit ads.
            if (consent != null && consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
              UserMessagingPlatform.showPrivacyOptionsForm(this, e -> {
                if (e != null) message(e.getMessage());
                startAds();
              });
            } else {
              showInfo("Ad privacy / Confidentialité publicitaire",
                  "EN: Ad privacy options are not required or available for this session.\n\nFR : Les choix de confidentialité publicitaire ne sont pas requis ou disponibles pour cette session.");
            }
          }
        })
        .setNegativeButton("Close / Fermer", null)
        .show();
  }
  private void showInfo(String title, String body) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("OK", null).show();
  }
  private void message(String t){Toast.makeText(this,t,Toast.LENGTH_LONG).show();}
  /**
   * resumed is cleared before pausing so stage ends reported during the pause show no ad.
   */
  @Override protected void onPause(){ resumed=false; pauseGame(); if(web!=null)web.onPause(); super.onPause(); }
  /**
   * A pending advance is delivered first, then config and the next ad are refreshed, skipping the
   * load while an ad is still showing.
   */
  @Override protected void onResume(){super.onResume(); resumed=true; applyImmersiveMode(); if(web!=null)web.onResume(); advanceAfterInterstitial(); fetchRemoteConfig(false); if(initialized&&!interstitialShowing)loadInterstitial();}
  @Override public void onBackPressed(){confirmExit();}
  private void confirmExit() {
    // The page is paused before the dialog so play stops while the user decides.
    pauseGame();
    new AlertDialog.Builder(this)
      .setTitle("Exit BANANOS?")
      .setNegativeButton("Keep playing", null)
      .setPositiveButton("Exit", (d,w)->finish())
      .show();
  }
  /**
   * Removing the poll stops the handler from running fetches after the activity is gone.
   */
  @Override protected void onDestroy(){ configHandler.removeCallbacks(configPoll); interstitial=null; if(web!=null){web.stopLoading(); web.destroy();} super.onDestroy(); }
}
