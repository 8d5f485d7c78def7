/*
 * Runs an activity base that plays a muted opening film, fades to a white wordmark stage, and
 * checks a JSON manifest on the site for a newer build. checkForUpdate reads the manifest off the
 * main thread and asks either on the opening through introUpdate, while the opening is up, or in a
 * dialog through offerUpdate. Both paths end in downloadUpdate, which starts or rejoins the static
 * Update worker and polls its volatile fields on the ui handler, because that worker outlives any
 * one activity. A verified file is streamed into a PackageInstaller session, and the result comes
 * back as a broadcast that the receiver from listenForInstall handles. onResume and onPause feed
 * visibility flags that both the worker and the poll wait on.
 */
package com.welviren.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// ---- Opening film + in-app update ----
public class Base extends Activity {
    /**
     * Both the manifest address and every download path are built on this; fetch appends the
     * manifest's apk path to it, which is why checkForUpdate requires that path to sit under the
     * downloads folder.
     */
    static final String SITE = System.getProperty("reader.server", "https://brightpages.example");
    // Broadcast action the installer session reports its result to.
    static final String INSTALL_RESULT = "com.welviren.reader.INSTALL_RESULT";
    // Carried by the result intents of this process's installer sessions; other broadcasts lack it.
    static final String INSTALL_KEY = new java.math.BigInteger(128, new SecureRandom()).toString(16);

    /**
     * Every row gets CENTER_VERTICAL gravity; callers that want centering on both axes, like the
     * wordmark stack, set it again.
     */
    LinearLayout row(boolean vertical) {
        // A container for a row or a stack.
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Text size is in sp and padding in dp, so each label has 10 dp around its text on every side
     * unless a caller, like the Skip label, replaces it.
     */
    TextView label(String text, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setPadding(dp(10), dp(10), dp(10), dp(10));
        return t;
    }

    /**
     * Converts dp to pixels, rounding to the nearest; at a density of 2.625, dp(10) is 26.25 and
     * becomes 26.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ---- Opening film ----
    MediaPlayer film;
    boolean introDone;        // the opening has been closed
    boolean introWhite;       // the white stage with the wordmark is showing
    boolean introHeld;        // an update question is on the opening: nothing may time it out
    View introSkip;           // hidden once the update question shows on the white stage
    Runnable introToWhite;    // switches the opening to the white stage
    long checkedAt;           // when the last update check started
    /**
     * Every opening timer is posted here on the main thread, so closeOpening can cancel the
     * backstop, the handover to white and introEnd with one removeCallbacksAndMessages call.
     */
    final Handler introClock = new Handler(Looper.getMainLooper());
    /**
     * toWhite posts this 2850 ms after the white stage starts unless an update question holds the
     * opening, and introUpdate removes it if it is already posted.
     */
    final Runnable introEnd = new Runnable() { public void run() {
        closeOpening(750);
    } };

    FrameLayout intro;        // kept for the fade, nulled when removed
    ProgressBar introBar;     // the opening's bar; hidden and its tints reused by the update form
    LinearLayout introBrand;  // the wordmark stack; the update form is added to it
    /**
     * True between onResume and onPause; the download poll waits on it before starting the
     * install.
     */
    boolean onScreen;

    // A season sent by the server within the last three days wins; otherwise Ramadan 2027 is
    // picked by the calendar day in New York.
    String doorTheme() {
        // The server's season lasts three days from when checkForUpdate saved it; with no saved
        // time the default 0 makes the difference huge, so the calendar decides.
        SharedPreferences p = getSharedPreferences("tvm-door", MODE_PRIVATE);
        if (System.currentTimeMillis() - p.getLong("at", 0) < 3 * DateUtils.DAY_IN_MILLIS) return p.getString("door", "");
        // Fixed-width year-month-day text sorts in calendar order, so plain string comparison does
        // the range check; the start bound is inclusive and the end bound exclusive.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("America/New_York"));
        String today = f.format(new java.util.Date());
        if (today.compareTo("2027-02-08") >= 0 && today.compareTo("2027-03-09") < 0) return "ramadan";
        return "";
    }

    // Plays the opening film, then fades to the white wordmark stage.
    void opening() {
        // Chosen once per opening; the film asset, background colour, pace, crop shift and
        // backstop delay all follow this flag.
        final boolean sand = "ramadan".equals(doorTheme());
        // The Ramadan film plays at normal speed, the other one faster.
        final float pace = sand ? 1.0f : 1.6f;
        // Added over the activity's content and made clickable, so touches during the opening do
        // not reach the views beneath it.
        intro = new FrameLayout(this);
        intro.setBackgroundColor(sand ? 0xFFC9A877 : 0xFF0B3A8C);
        intro.setClickable(true);
        final TextureView screen = new TextureView(this);
        intro.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView cr = label("\u00a9 2026 Bright Pages. All Rights Reserved.", 12, 0xCCFFFFFF);
        cr.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams crLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        crLp.bottomMargin = dp(28);
        intro.addView(cr, crLp);
        // White overlay for the second stage.
        final View flash = new View(this);
        flash.setBackgroundColor(0xFFFFFFFF); flash.setAlpha(0);
        intro.addView(flash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The stack fills the whole frame with its content centered and starts invisible;
        // introUpdate later adds its form below the bar in this same stack.
        final LinearLayout w = row(true);
        w.setGravity(Gravity.CENTER);
        w.setAlpha(0);
        final String mark = "Bright Pages";
        android.text.SpannableString ss = new android.text.SpannableString(mark);
        // Only the span from the second word to the end is coloured and bold; indexOf finds where
        // that word starts inside the mark.
        ss.setSpan(new ForegroundColorSpan(0xFF1B74DE), mark.indexOf("Pages"), mark.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), mark.indexOf("Pages"), mark.length(), 0);
        TextView wordmark = new TextView(this);
        wordmark.setText(ss);
        wordmark.setTextSize(34);
        wordmark.setTextColor(0xFF0F1B2D);
        wordmark.setGravity(Gravity.CENTER);
        w.addView(wordmark, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        final ProgressBar introProgress = new ProgressBar(this, null,
            android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 lets both the bar animator here and the download form use permille values.
        introProgress.setMax(1000);
        introProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF1B74DE));
        introProgress.setProgressBackgroundTintList(
            android.content.res.ColorStateList.valueOf(0x331B74DE));
        LinearLayout.LayoutParams bw = new LinearLayout.LayoutParams(dp(220), dp(4));
        bw.topMargin = dp(26);
        w.addView(introProgress, bw);
        introBrand = w; introBar = introProgress;
        intro.addView(w, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView skip = label("Skip", 14, 0xFFFFFFFF);
        skip.setPadding(dp(16), dp(10), dp(16), dp(10));
        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipLp.topMargin = dp(36);
        skipLp.rightMargin = dp(10);
        intro.addView(skip, skipLp);
        // Kept so introUpdate can hide Skip when the question arrives after the white stage has
        // already begun.
        introSkip = skip;
        // While an update question waits, Skip moves on to the white stage instead of closing.
        skip.setOnClickListener(v -> { if (introHeld) introToWhite.run(); else closeOpening(0); });
        // Stage two: fade to white, show the wordmark and run the bar, then close unless held.
        final Runnable toWhite = introToWhite = new Runnable() { public void run() {
            // The film's prepared, completion and error callbacks and the backstop timer can all
            // call this, so only the first call acts, and a closed opening is never revived.
            if (introWhite || introDone) return;
            introWhite = true;
            skip.setTextColor(0xFF334155);
            // With a question already waiting, Skip would only re-run this stage, so it is hidden.
            if (introHeld) skip.setVisibility(View.GONE);
            // Timeline from here: white covers the film over 900 ms, the wordmark fades in from
            // 400 to 1100 ms, and the bar fills from 750 to 2550 ms, so introEnd at 2850 ms shows
            // the full bar for 300 ms before its 750 ms fade.
            flash.animate().alpha(1).setDuration(900).start();
            w.animate().alpha(1).setStartDelay(400).setDuration(700).start();
            android.animation.ObjectAnimator bar = android.animation.ObjectAnimator.ofInt(
                introProgress, "progress", 0, 1000);
            bar.setStartDelay(750); bar.setDuration(1800); bar.start();
            if (!introHeld) introClock.postDelayed(introEnd, 2850);
        } };
        // A Surface for the player can only be made once the TextureView has its SurfaceTexture,
        // so all player setup happens in this callback; an exception anywhere in it goes straight
        // to the white stage.
        screen.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surf, int w, int h) {
                try {
                    AssetFileDescriptor fd = getAssets().openFd(sand ? "opening-ramadan.mp4" : "opening-glow.mp4");
                    // A surface made again after the app returns gets a new player, so the one
                    // made for the earlier surface is released first.
                    if (film != null) { try { film.release(); } catch (Exception ignored) {} }
                    film = new MediaPlayer();
                    film.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // MediaPlayer's setDataSource with a FileDescriptor leaves closing the
                    // descriptor to the caller, and it may be closed as soon as that call returns.
                    fd.close();
                    android.view.Surface out = new android.view.Surface(surf);
                    film.setSurface(out);
                    film.setVolume(0, 0);
                    // Center crop: scale to cover, and on the Ramadan film shift the crop
                    // sideways within the picture's bounds.
                    film.setOnVideoSizeChangedListener((mp, vw, vh) -> {
                        // Until the video size is known both values can be zero, which would
                        // divide by zero below.
                        if (vw == 0 || vh == 0) return;
                        // A TextureView stretches video to the view, so the matrix undoes that
                        // stretch and applies the cover scale s; for a 1080×1920 view and a
                        // 1920×1080 video, s = max(0.5625, 1.778) = 1.778, giving an x scale of
                        // 1.778 / 0.5625 ≈ 3.16 and a y scale of 1, so the height fills and the
                        // sides are cut.
                        float s = Math.max((float) screen.getWidth() / vw, (float) screen.getHeight() / vh);
                        Matrix m = new Matrix();
                        m.setScale(s / ((float) screen.getWidth() / vw), s / ((float) screen.getHeight() / vh),
                            screen.getWidth() / 2f, screen.getHeight() / 2f);
                        if (sand) {
                            // hw is how far the scaled picture overflows the view, and the shift
                            // is clamped to half of it either way so no empty edge shows; in the
                            // example above hw ≈ 3413 − 1080 = 2333, the clamp is ±1167, and 3413
                            // × −0.076 ≈ −259 fits, moving the picture about 259 px left.
                            float hw = vw * s - screen.getWidth();
                            m.postTranslate(Math.max(-hw / 2, Math.min(hw / 2, vw * s * -0.076f)), 0);
                        }
                        screen.setTransform(m);
                    });
                    film.setOnPreparedListener(mp -> {
                        // Preparation is asynchronous, so the opening may already be closed by the
                        // time this runs.
                        if (introDone) return;
                        try {
                            // If changing the speed fails, the film starts at normal speed; the
                            // isPlaying check then starts playback in any case where it is not yet
                            // running.
                            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(pace));
                        } catch (Exception e) {
                            mp.start();
                        }
                        if (!mp.isPlaying()) mp.start();
                        // Hand over to the white stage shortly before the film ends.
                        introClock.postDelayed(toWhite, Math.max(300, (long) (mp.getDuration() / pace) - 550));
                    });
                    film.setOnCompletionListener(mp -> toWhite.run());
                    film.setOnErrorListener((mp, what, extra) -> { toWhite.run(); return true; });
                    film.prepareAsync();
                } catch (Exception e) { toWhite.run(); }
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture surf, int w, int h) {}
            // Returning true lets the TextureView release its SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surf) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture surf) {}
        });
        // Backstop in case the film never starts or never ends.
        introClock.postDelayed(toWhite, sand ? 6500 : 5000);
        // closeOpening later removes this same frame from its parent.
        addContentView(intro, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    void closeOpening(int duration) {
        // Runs once; the flag also stops toWhite and the prepared callback from acting after
        // closing.
        if (introDone) return;
        introDone = true;
        introClock.removeCallbacksAndMessages(null);
        // Captured before any fade, so the end action works on this frame whatever intro holds by
        // then.
        final FrameLayout v = intro;
        // Frees the player and removes the opening, after the fade if there is one.
        Runnable gone = () -> {
            // Release errors are ignored so that removing the view still happens.
            if (film != null) { try { film.release(); } catch (Exception ignored) {} film = null; }
            if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            intro = null;
        };
        // A zero duration or a missing frame removes at once; otherwise removal waits for the
        // alpha fade to end.
        if (duration == 0 || v == null) gone.run();
        else v.animate().alpha(0).setDuration(duration).withEndAction(gone).start();
    }

    // ---- Update question on the opening ----
    boolean offering;

    void introUpdate(final String name, final String apk, final long sizeBytes, final String sha) {
        // Holding means toWhite no longer schedules introEnd, so the opening stays until Later or
        // Cancel, an install result or an install failure closes it; Skip now only leads to the
        // white stage.
        introHeld = true;
        introClock.removeCallbacks(introEnd);
        // Before the white stage Skip stays visible, and toWhite hides it itself once the stage
        // starts.
        if (introWhite) introSkip.setVisibility(View.GONE);
        // The form replaces the opening's bar; hiding the bar keeps its tints, which the form's
        // own bar copies below.
        introBar.setVisibility(View.GONE);
        LinearLayout form = row(true);
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView head = label("Version " + name + " Is Ready", 16, 0xFF334155);
        head.setGravity(Gravity.CENTER);
        form.addView(head, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Progress of a download started from this form.
        final ProgressBar introFill = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Hidden until a download starts, and hidden again when it ends.
        introFill.setMax(1000); introFill.setVisibility(View.GONE);
        introFill.setProgressTintList(introBar.getProgressTintList());
        introFill.setProgressBackgroundTintList(introBar.getProgressBackgroundTintList());
        LinearLayout.LayoutParams fw = new LinearLayout.LayoutParams(dp(220), dp(4));
        fw.topMargin = dp(8); fw.bottomMargin = dp(8);
        form.addView(introFill, fw);
        // Choices read as buttons (rounded and rippled), not a dialog's words.
        TextView yes = label("Update App", 16, 0xFFFFFFFF);
        yes.setGravity(Gravity.CENTER); yes.setTypeface(null, Typeface.BOLD);
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setColor(0xFF1B74DE); pill.setCornerRadius(dp(26));
        yes.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x44FFFFFF), pill, null));
        LinearLayout.LayoutParams yw = new LinearLayout.LayoutParams(dp(220), dp(50));
        yw.topMargin = dp(6);
        form.addView(yes, yw);
        TextView no = label("Later", 15, 0xFF334155);
        no.setGravity(Gravity.CENTER);
        form.addView(no, new LinearLayout.LayoutParams(dp(220), dp(48)));
        // A TextView with a click listener is not a button for keyboard and TV input unless it
        // opts in.
        for (View btn : new View[] {yes, no}) { btn.setClickable(true); btn.setFocusable(true); }
        // Later and Cancel share this listener: it sets the static stop flag so a running download
        // ends, records the version so saidLater skips it for a day, and fades the opening out.
        no.setOnClickListener(v -> {
            Update.stopped = true;
            getSharedPreferences("tvm-update", MODE_PRIVATE).edit().putString("later", name)
                .putLong("at", System.currentTimeMillis()).apply();
            closeOpening(400);
        });
        yes.setOnClickListener(v -> {
            // Each press starts or rejoins the shared download through downloadUpdate; progress
            // arrives in permille, so 437 reads as 43%, and 1000 means every byte is on disk and
            // verification is next.
            yes.setVisibility(View.GONE); introFill.setProgress(0); introFill.setVisibility(View.VISIBLE);
            head.setText("Downloading Update"); no.setText("Cancel");
            downloadUpdate(apk, sizeBytes, sha, new Download() {
                public void at(int per) {
                    introFill.setProgress(per);
                    head.setText(per >= 1000 ? "Getting Ready to Install"
                        : "Downloading Update, " + (per / 10) + "%");
                }
                public void end(String err) {
                    if (Update.stopped) return; // Later or Cancel was pressed
                    no.setText("Later"); introFill.setVisibility(View.GONE);
                    // A null error means the worker verified the build and the install is about to
                    // run; after a failure the same form offers another try, which resumes from
                    // the saved partial.
                    if (err == null) head.setText("Installing Update");
                    else { head.setText(err); yes.setText("Try Again"); yes.setVisibility(View.VISIBLE); }
                }
            });
        });
        LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lw.topMargin = dp(14); lw.leftMargin = lw.rightMargin = dp(24);
        introBrand.addView(form, lw);
        // Reflect what is already on disk for this build.
        if (Update.file(this, sha, true).exists()) {
            head.setText("Version " + name + " Is Ready to Install");
        } else if (Update.file(this, sha, false).length() > 0) yes.setText("Finish Updating");
        // Rejoin a download that is already running.
        if (Update.running) yes.performClick();
    }

    // Later holds for a day for that version.
    boolean saidLater(String name) {
        // Holds only for the exact version name last dismissed and for 24 hours from that press; a
        // different version name asks again at once.
        SharedPreferences p = getSharedPreferences("tvm-update", MODE_PRIVATE);
        return name.equals(p.getString("later", ""))
            && System.currentTimeMillis() - p.getLong("at", 0) < DateUtils.DAY_IN_MILLIS;
    }

    void checkForUpdate() { checkForUpdate(false); }
    void checkForUpdate(final boolean userAsked) {
        checkedAt = System.currentTimeMillis();
        // Network and parsing run on a new thread, and every UI step is posted to the ui handler.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(SITE + "/downloads/android.json").openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Accept", "application/json");
                // Any status other than 200 goes to the catch, which stays silent unless the user
                // asked.
                if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("no answer"); }
                StringBuilder sb = new StringBuilder();
                String l;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    while ((l = r.readLine()) != null) sb.append(l);
                } finally { c.disconnect(); }
                JSONObject o = new JSONObject(sb.toString());
                // The season is saved with a timestamp whenever the manifest carries one, even
                // when no update follows, and doorTheme reads it on the next opening.
                if (o.has("door")) getSharedPreferences("tvm-door", MODE_PRIVATE).edit()
                    .putString("door", o.optString("door")).putLong("at", System.currentTimeMillis()).apply();
                // The manifest's code must be strictly greater than the installed versionCode;
                // getInt and getString throw when a field is missing, which also lands in the
                // catch.
                int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                final String apk = o.getString("apk"), sha = o.getString("sha256");
                if (o.getInt("code") <= current) {
                    // When current, leftover update files are deleted, but not while the worker
                    // may still be writing them.
                    if (!Update.running) Update.clear(this, null);
                    if (userAsked) ui.post(() -> {
                        if (!isFinishing()) Toast.makeText(this,
                            "You have the newest version, " + o.optString("version") + ".", Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                // Only download paths on this site and full SHA-256 fingerprints are accepted.
                if (!apk.startsWith("/downloads/") || apk.contains("..") || sha.length() != 64) return;
                // The version is read inside the posted step, which also returns early if the
                // activity is finishing or destroyed.
                ui.post(() -> {
                    String v = o.optString("version");
                    if (isFinishing() || isDestroyed()) return;
                    // A check the user started ignores an earlier Later.
                    if (!userAsked && saidLater(v)) return;
                    // Ask on the opening while it is up and not already asking, else in a dialog.
                    if (intro == null || introDone) offerUpdate(v, apk, o.optLong("size"), sha);
                    else if (!introHeld) introUpdate(v, apk, o.optLong("size"), sha);
                });
            } catch (Exception e) {
                if (userAsked) ui.post(() -> {
                    if (!isFinishing()) Toast.makeText(this,
                        "Could not check for updates. Check your connection and try again.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    void offerUpdate(final String name, final String apk, final long sizeBytes, final String sha) {
        // The flag keeps a second dialog from stacking on the first; the dismiss listener clears
        // it however the dialog closes.
        if (offering) return;
        offering = true;
        // Shown in decimal megabytes, so 48,300,000 bytes becomes 48 MB; optLong gives 0 for a
        // missing size, which shows nothing.
        String size = sizeBytes > 0 ? " (" + Math.round(sizeBytes / 1e6) + " MB)" : "";
        new AlertDialog.Builder(this)
            .setTitle("Update Available")
            .setOnDismissListener(dialog -> offering = false)
            .setMessage("Version " + name + " of Bright Pages is ready" + size + ". Wi-Fi is best for the download.")
            .setNegativeButton("Later", (d, w) ->
                getSharedPreferences("tvm-update", MODE_PRIVATE).edit().putString("later", name)
                    .putLong("at", System.currentTimeMillis()).apply())
            .setPositiveButton("Update", (d, w) -> downloadUpdate(apk, sizeBytes, sha))
            .show();
    }

    // Download with a progress dialog, used outside the opening.
    void downloadUpdate(final String apk, final long sizeBytes, final String sha) {
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setPadding(dp(24), dp(18), dp(24), dp(6));
        // Back and outside taps cannot dismiss the dialog; Cancel only sets the stop flag, and the
        // worker then ends with an empty problem, which reaches end as null.
        final AlertDialog busy = new AlertDialog.Builder(this)
            .setTitle("Downloading Update")
            .setView(bar)
            .setCancelable(false)
            .setNegativeButton("Cancel", (d, w) -> Update.stopped = true)
            .show();
        downloadUpdate(apk, sizeBytes, sha, new Download() {
            public void at(int permille) { bar.setProgress(permille); }
            public void end(String failure) {
                // dismiss can throw if the activity's window is already gone, so that error is
                // ignored.
                try { busy.dismiss(); } catch (Exception ignored) {}
                if (failure != null && !isFinishing())
                    Toast.makeText(Base.this, failure, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Downloads and verifies an update build in the background, independent of the activity.
    static class Update {
        /**
         * Shared between the worker thread and the UI poll: running lasts as long as the worker
         * thread, stopped is a request to end it, and visible mirrors the activity's resume state.
         */
        static volatile boolean running, stopped, visible;
        /**
         * Written by the worker during fetch and seeded by downloadUpdate from the bytes already
         * on disk.
         */
        static volatile int permille;
        /**
         * Null after a success or before any run ends; an empty string marks a stop, and anything
         * else is a message for the user.
         */
        static volatile String problem;
        // Partial and finished files are named by the build's fingerprint.
        static File file(Context c, String sha, boolean done) {
            // mkdirs makes sure the folder exists; the fingerprint names both files, so a partial
            // belongs to one build only.
            File d = new File(c.getCacheDir(), "update"); d.mkdirs();
            return new File(d, sha + (done ? ".apk" : ".part"));
        }
        // Deletes everything in the update folder except the files of the kept build.
        static void clear(Context c, String keep) {
            // Matching by prefix keeps both the .part and .apk of the kept build; listFiles gives
            // null when the folder is missing.
            File[] d = new File(c.getCacheDir(), "update").listFiles();
            if (d != null) for (File f : d)
                if (keep == null || !f.getName().startsWith(keep)) f.delete();
        }
        // SHA-256 of the file as lowercase hex, read in chunks.
        static String fingerprint(File f) throws Exception {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536]; int k;
            // read returns -1 at the end of the stream, which ends the loop.
            try (InputStream in = new FileInputStream(f)) { while ((k = in.read(b)) > 0) m.update(b, 0, k); }
            StringBuilder s = new StringBuilder();
            // Each byte becomes two lowercase hex digits, 64 in all, matching the manifest's
            // length check.
            for (byte x : m.digest()) s.append(String.format("%02x", x));
            return s.toString();
        }
        // Starts the download unless one is running. A failed fetch is retried after a pause,
        // waiting while the app is not visible, until eight in a row made no progress.
        static synchronized void start(Context context, String apk, long size, String sha) {
            // Cleared even when a worker is already running, so a new start lets that worker carry
            // on if it has not yet seen a stop.
            stopped = false;
            if (running) return;
            // The thread holds the application context, not the activity.
            Context c = context.getApplicationContext();
            running = true; problem = null;
            new Thread(() -> {
                File part = file(c, sha, false), done = file(c, sha, true);
                try {
                    clear(c, sha); // drop files of other builds
                    // Each pass makes one fetch; the loop ends only when the verified file exists
                    // or an exception leaves it.
                    for (int fresh = 0; !done.exists(); ) { // the loop is the reconnect
                        long got = part.length();
                        try { fetch(apk, size, part); }
                        catch (IOException e) {
                            if (stopped) throw e;
                            // While the app is in the background the worker waits, and coming back
                            // resets the failure count.
                            while (!visible && !stopped) { Thread.sleep(300); fresh = 0; }
                            // Failures count up only while the partial does not grow; starting
                            // from 0, nine failures in a row with no new bytes push fresh to 9 and
                            // end the download, and any failure that added bytes sets it back to
                            // 1.
                            fresh = part.length() > got ? 1 : fresh + 1;
                            if (fresh > 8) throw e;
                            for (int i = 0; i < 30 && !stopped; i++) Thread.sleep(100); // three seconds between tries, stoppable
                            continue;
                        }
                        // A full partial with the wrong hash is deleted, so the next try starts
                        // over instead of resuming from bad bytes.
                        if (!fingerprint(part).equalsIgnoreCase(sha)) {
                            part.delete();
                            throw new IOException("The download was damaged. Please try again.");
                        }
                        if (!part.renameTo(done))
                            throw new IOException("The update could not be saved. Check the free space on this phone.");
                    }
                    // Set after the loop so the poll shows a full bar even when the file was
                    // already finished.
                    permille = 1000;
                } catch (Exception e) {
                    // A stop leaves an empty problem; messages without a full stop are not for users.
                    String why = e.getMessage();
                    // Only the worker's own messages end with a full stop; others, such as a
                    // status code, get the general text.
                    problem = stopped ? "" : why != null && why.endsWith(".") ? why
                        : "The download stopped. What you have is saved; try again when you have a connection.";
                }
                // Reached after success and after any failure, so the poll always sees the run
                // end.
                running = false;
            }).start();
        }
        // One request, resuming the partial with a Range header when it has content.
        static void fetch(String apk, long size, File part) throws IOException {
            // Works from whatever the partial holds, so each retry resumes where the last one
            // stopped.
            long have = part.length();
            if (size > 0 && have > size) { part.delete(); have = 0; } // a leftover bigger than the build is garbage
            if (size > 0 && have == size) return; // finished last attempt
            HttpURLConnection c = (HttpURLConnection) new URL(SITE + apk).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Accept-Encoding", "identity"); // byte ranges must match the file on disk
            // An open-ended range asks for every byte after the ones already saved.
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            try {
                int code = c.getResponseCode();
                if (code != 200 && code != 206) throw new IOException("status " + code);
                // A 200 means the server ignored the range, so the file is opened without append
                // and rewritten from the start.
                if (code == 200) have = 0; // 200 is the whole file, so count from zero
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(part, code == 206)) {
                    byte[] b = new byte[65536]; int k;
                    while ((k = in.read(b)) > 0) {
                        // The stop flag is checked once per chunk, so Cancel ends a transfer
                        // within one read.
                        if (stopped) throw new IOException("stopped");
                        out.write(b, 0, k);
                        have += k;
                        // For example, 30,000,000 of 60,000,000 bytes gives 500; with no size
                        // known, permille stays where it was.
                        if (size > 0) permille = (int) (have * 1000 / size);
                    }
                }
                // A short body throws so the caller's loop retries, and the bytes already written
                // stay for the resume.
                if (size > 0 && have < size) throw new IOException("cut short"); // keep the partial for the next pass
            } finally { c.disconnect(); }
        }
    }

    /**
     * Callbacks from the poll in downloadUpdate, always run on the ui handler.
     */
    interface Download {
        void at(int permille);        // 0 to 1000
        void end(String softProblem); // null: the build was verified and is handed to the installer
    }

    // Starts or rejoins the download and polls its state for the given display, then installs
    // once the app is on screen.
    @Override protected void onResume() { super.onResume(); Update.visible = true; onScreen = true; }
    /**
     * Clearing both flags makes the worker hold off retries and the poll hold off the install
     * until the next onResume.
     */
    @Override protected void onPause() { Update.visible = false; onScreen = false; super.onPause(); }
    void downloadUpdate(final String apk, final long sizeBytes, final String sha, final Download show) {
        // permille is seeded from disk before the worker starts, so a rejoined or resumed download
        // first shows what is already saved; 15 MB of 60 MB shows 250.
        long have = Update.file(this, sha, false).length();
        Update.permille = Update.file(this, sha, true).exists() ? 1000
            : sizeBytes > 0 ? (int) (have * 1000 / sizeBytes) : 0;
        Update.start(this, apk, sizeBytes, sha);
        // The poll reposts itself every 200 ms while the worker runs and every 400 ms while the
        // file is ready but the app is off screen, and stops once the activity is finishing or
        // destroyed.
        ui.post(new Runnable() { public void run() {
            if (isFinishing() || isDestroyed()) return;
            if (Update.running) { show.at(Update.permille); ui.postDelayed(this, 200); return; }
            // Checked only once running is false; an empty problem is a stop and is passed on as
            // null, and a null problem falls through to the install.
            if (Update.problem != null) { show.end(Update.problem.isEmpty() ? null : Update.problem); return; }
            if (!onScreen) { // wait to install until the app is back on screen
                show.at(1000); ui.postDelayed(this, 400); return;
            }
            show.end(null);
            install(Update.file(Base.this, sha, true));
        } });
    }

    // Streams the verified build into an installer session; the result arrives by broadcast.
    void install(final File apk) {
        new Thread(() -> {
            PackageInstaller.Session s = null;
            int id = -1;
            try {
                PackageInstaller inst = getPackageManager().getPackageInstaller();
                // A full install of this app's own package with the file's exact size; from API 31
                // the session asks to skip the user prompt, and the receiver handles the case
                // where the system still asks.
                PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                p.setAppPackageName(getPackageName());
                p.setSize(apk.length());
                if (Build.VERSION.SDK_INT >= 31)
                    p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                id = inst.createSession(p);
                s = inst.openSession(id);
                byte[] b = new byte[65536];
                int k;
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("app", 0, apk.length())) {
                    while ((k = in.read(b)) > 0) out.write(b, 0, k);
                    // fsync flushes the written bytes to the session before the stream closes and
                    // the session is committed.
                    s.fsync(out);
                }
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer fills in the result extras, so the intent must be mutable.
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                // The session id doubles as the request code, so each session gets its own
                // PendingIntent instead of updating another's.
                PendingIntent cb = PendingIntent.getBroadcast(this, id,
                    new Intent(INSTALL_RESULT).setPackage(getPackageName())
                        .putExtra(INSTALL_RESULT, INSTALL_KEY), flags);
                s.commit(cb.getIntentSender());
                s.close();
            } catch (Exception e) {
                // The session is abandoned on any failure so it is not left open.
                if (s != null) try { s.abandon(); } catch (Exception ignored) {}
                ui.post(() -> {
                    if (isFinishing()) return;
                    if (intro != null) closeOpening(400);
                    Toast.makeText(this,
                        "The update could not be installed. Check the free space on this phone and try again.",
                        Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    BroadcastReceiver installResult;
    // Opens the installer's confirmation when asked to, otherwise reports a failed install.
    void listenForInstall() {
        installResult = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                // Drops any broadcast whose extra does not carry this process's key.
                if (!INSTALL_KEY.equals(intent.getStringExtra(INSTALL_RESULT))) return;
                // A missing status counts as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The confirmation is started from a receiver callback, so it is given the new
                    // task flag.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) try {
                        startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        // A confirmation that can't open is reported as a failed install.
                        onReceive(c, intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
                    }
                } else {
                    if (intro != null) closeOpening(400);
                    // Success and a user abort end quietly; any other status shows a toast.
                    if (status != PackageInstaller.STATUS_SUCCESS
                        && status != PackageInstaller.STATUS_FAILURE_ABORTED)
                        Toast.makeText(Base.this,
                            "The update could not be installed. You can download it from brightpages.example/app.",
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        // From API 33 a registered receiver must state whether it is exported, and not exported
        // limits it to broadcasts from this app.
        IntentFilter f = new IntentFilter(INSTALL_RESULT);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(installResult, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(installResult, f);
    }

    /**
     * The main-thread handler that every background step posts its UI work to.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Unregisters only when listenForInstall has set up a receiver; an error from unregistering is
     * ignored.
     */
    @Override protected void onDestroy() {
        if (installResult != null) try { unregisterReceiver(installResult); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
