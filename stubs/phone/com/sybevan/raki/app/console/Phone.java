/*
 * Console stand-in for the phone. It boots KheloApp and MainActivity under Robolectric, as Android
 * would, and follows the app to each activity it starts. After every command it prints the screen
 * (or the dialog over it): texts, inputs and clickable views, the last two numbered. Commands from
 * standard input: click N, type N TEXT, back, wait SECONDS (runs the app's timers; an alarm fires
 * once the seconds waited reach its time), shot FILE (PNG of the screen), verify EMAIL (opens the mailed verification link), pick FILE
 * (answers an open file picker), allow / deny (answers a permission request), quit. The phone's id
 * (Settings.Secure.ANDROID_ID) is DEVICE_ID, notifications are allowed in its settings, and its
 * microphone hears silence: the recorder's output file gets a short clip of zeros. Its speaker plays
 * any source the app gives MediaPlayer and prints "(sound) playing SOURCE" when a player starts.
 * Run: mvn -q test-compile exec:java -Dexec.args=sample/seed.json  (the seed fills Firestore).
 */
package com.sybevan.raki.app.console;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.sybevan.raki.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Phone {
    public static final String DEVICE_ID = "c0ffee0042d1e5e1";

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("khelo.seed", new java.io.File(args[0]).getAbsolutePath());
        org.junit.runner.Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * finishAffinity also closes the activities below it in the task, as Android does. A recreated
     * activity's window gets its first frame before it is focused, as on a phone: Robolectric focuses
     * it at once, and frames here wait for the clock (see run()).
     */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        static Activity affinityFinished;
        static final Set<ActivityController<?>> recreating = new HashSet<>();
        @RealObject Activity self;
        private ActivityController<?> controller;
        @ForType(Activity.class) interface Real { @Direct void makeVisible(); }
        @Override public <T extends Activity> void attachController(ActivityController controller) { super.attachController(controller); this.controller = controller; }
        @Implementation @Override protected void finishAffinity() { super.finishAffinity(); affinityFinished = self; }
        @Implementation @Override protected void recreate() { recreating.add(controller); super.recreate(); }
        @Implementation protected void makeVisible() {
            reflector(Real.class, self).makeVisible();
            if (recreating.remove(controller)) ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        }
    }

    /** The phone's microphone: it hears silence, a clip of zeros for each second recorded. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;
        @Implementation @Override protected void start() { super.start(); started = System.currentTimeMillis(); }
        @Implementation @Override protected void stop() {
            super.stop();
            try (FileOutputStream f = new FileOutputStream(getOutputPath())) {
                // Three and a half seconds of recording give 3 × 2000 = 6000 bytes, and less than
                // a second still gives 2000. The bytes carry no container header, unlike a real
                // recorder's file.
                f.write(new byte[(int) Math.max(1, (System.currentTimeMillis() - started) / 1000) * 2000]);
            } catch (java.io.IOException e) { throw new RuntimeException(e); }
        }
    }

    /** The phone's speaker: it plays any source the app gives MediaPlayer and tells when a player starts. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        private String source;
        @Implementation @Override protected void setDataSource(String path) throws IOException {
            source = path;
            // Robolectric's player fails on a source it has no media info for, so every path gets
            // one before the real call.
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo());
            super.setDataSource(path);
        }
        @Implementation @Override protected void start() {
            super.start();
            if (getState() == State.STARTED) System.out.println("(sound) playing " + source);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {Task.class, Microphone.class, Speaker.class})
    public static class Session {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final List<View> items = new ArrayList<>();
        private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        private Toast lastToast;
        private long waited;
        private Activity picking, asking;
        private Intent picker;
        private ShadowActivity.PermissionsRequest request;

        private Activity top() { return stack.get(stack.size() - 1).get(); }

        private Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getOwnerActivity() != null && d.getOwnerActivity() == top() ? d : d != null && d.isShowing() ? d : null;
        }

        private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

        /** Starts what the app asked for and drops what it finished. */
        @SuppressWarnings("unchecked")
        private void follow() {
            // Each round idles the main looper, drops finishing activities and starts at most one
            // new intent. It stops at the first round with no change, or after 20 rounds.
            for (int round = 0; round < 20; round++) {
                idle();
                boolean changed = false;
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get() == Task.affinityFinished) {
                        Task.affinityFinished = null;
                        // The loop runs downward, so the activities finished here are removed
                        // later in this same pass.
                        for (int j = 0; j < i; j++) stack.get(j).get().finish();
                    }
                    if (stack.get(i).get().isFinishing()) {
                        boolean wasTop = i == stack.size() - 1;
                        stack.remove(i).pause().stop().destroy();
                        // Resumes the new top only when the top itself was removed.
                        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
                        changed = true;
                    }
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    changed = true;
                    Class<?> cls = null;
                    try { cls = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName()); } catch (ClassNotFoundException ignored) {}
                    Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                    // A chooser wrapping GET_CONTENT is kept for the pick command instead of being
                    // started. Its result goes to the activity that was on top at that moment.
                    if (inner != null && Intent.ACTION_GET_CONTENT.equals(inner.getAction()) && !stack.isEmpty()) {
                        picking = top();
                        picker = next;
                        System.out.println("[file picker open: pick FILE]");
                    } else if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                        // A permission request prints as "(permission) ..." in show().
                        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) System.out.println("[the phone would open: " + next.getAction() + " " + (next.getData() != null ? next.getData() : "")
                                + (next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT) : "") + "]");
                    } else {
                        // Only FLAG_ACTIVITY_CLEAR_TASK is honoured. Other launch flags such as
                        // FLAG_ACTIVITY_CLEAR_TOP are ignored here, unlike Android, so every other
                        // start adds a new activity.
                        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.remove(0).pause().stop().destroy();
                        else if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
                        stack.add(Robolectric.buildActivity((Class<? extends Activity>) cls, next).setup());
                    }
                }
                if (!changed) return;
            }
        }

        private String label(View v) {
            if (v instanceof TextView && !(v instanceof EditText)) return ((TextView) v).getText().toString();
            StringBuilder s = new StringBuilder();
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (c.isShown()) { String t = label(c).trim(); if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t); }
            }
            return s.toString();
        }

        // Items are numbered in depth-first order. A clickable group is not descended into, so its
        // children get no number and their text shows through label().
        private void print(View v, StringBuilder out) {
            if (!v.isShown()) return;
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                items.add(v);
                out.append("[").append(items.size()).append("] input  ").append(e.getHint() == null ? "" : e.getHint())
                        .append(": ").append(e.getText()).append(e.getError() == null ? "" : "   (!) " + e.getError()).append("\n");
            } else if (v.hasOnClickListeners() || v instanceof CheckBox) {
                items.add(v);
                out.append("[").append(items.size()).append("] ").append(v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : "button ")
                        .append(label(v).replace("\n", " ")).append("\n");
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                out.append("    [picture ").append(b.getWidth()).append("x").append(b.getHeight()).append("]\n");
            } else if (v instanceof TextView) {
                String t = ((TextView) v).getText().toString().trim();
                if (!t.isEmpty()) out.append("    ").append(t.replace("\n", " ")).append("\n");
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
            }
        }

        // MATCH_PARENT (-1) gives exactly the display size. WRAP_CONTENT (-2) gives at most the
        // display size, e.g. AT_MOST 1080 on a display 1080 pixels wide.
        private static int spec(int size, int display) {
            return View.MeasureSpec.makeMeasureSpec(size >= 0 ? size : display,
                    size == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
        }

        private View screen() { Dialog d = dialog(); return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(); }

        private void show() {
            follow();
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
                if (seen.add(n)) System.out.println("(notification) " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!stack.isEmpty() && shadowOf(top()).getLastRequestedPermission() != null && shadowOf(top()).getLastRequestedPermission() != request) {
                asking = top();
                request = shadowOf(asking).getLastRequestedPermission();
                System.out.println("(permission) allow the app to use " + String.join(", ", request.requestedPermissions) + "? allow / deny");
            }
            if (stack.isEmpty()) { System.out.println("== the app has closed =="); return; }
            items.clear();
            StringBuilder out = new StringBuilder();
            print(screen(), out);
            System.out.println("== " + top().getClass().getSimpleName() + (dialog() != null ? " (dialog)" : "") + " ==\n" + out);
        }

        @Test public void run() throws Exception {
            // frames come as the clock moves (wait), so timed screens such as the splash are seen
            ShadowChoreographer.setPaused(true);
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            stack.add(Robolectric.buildActivity(MainActivity.class).setup());
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            System.out.print("> ");
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+", 3);
                try {
                    switch (w[0]) {
                        case "quit": return;
                        // N counts from 1 over the items of the last printed screen.
                        case "click": items.get(Integer.parseInt(w[1]) - 1).performClick(); break;
                        case "type": ((EditText) items.get(Integer.parseInt(w[1]) - 1)).setText(w.length > 2 ? w[2] : ""); break;
                        case "back": if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed(); break;
                        case "wait": {
                            long ms = (long) (Double.parseDouble(w[1]) * 1000);
                            // Steps of 16 ms round up: wait 1 runs 63 steps, which is 1008 ms of
                            // looper time.
                            for (long t = ms; t > 0; t -= 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                            // the app reads the real clock, so an alarm (the app sets RTC ones) is due
                            // once the seconds waited reach its time
                            waited += ms;
                            ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
                            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                                if (a.triggerAtTime <= System.currentTimeMillis() + waited) alarms.fireAlarm(a);
                            break;
                        }
                        case "verify": System.out.println(FirebaseAuth.getInstance().followVerificationLink(w[1]) ? "link opened" : "no link was mailed to " + w[1]); break;
                        case "pick": {
                            if (picker == null) { System.out.println("no file picker is open"); break; }
                            shadowOf(picking).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(w[1]).getAbsoluteFile())));
                            picker = null;
                            break;
                        }
                        case "allow": case "deny": {
                            if (asking == null) { System.out.println("no permission was asked for"); break; }
                            String[] perms = request.requestedPermissions;
                            // The array starts as zeros, which is PERMISSION_GRANTED, so allow
                            // reports every permission as granted.
                            int[] results = new int[perms.length];
                            if (w[0].equals("allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
                            else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                            asking.onRequestPermissionsResult(request.requestCode, perms, results);
                            asking = null;
                            break;
                        }
                        case "shot": {
                            View v = screen();
                            // lays the window out to its size on this display, as the next frame would
                            ViewGroup.LayoutParams lp = v.getLayoutParams();
                            v.measure(spec(lp == null ? -1 : lp.width, v.getResources().getDisplayMetrics().widthPixels),
                                    spec(lp == null ? -1 : lp.height, v.getResources().getDisplayMetrics().heightPixels));
                            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                            // Bitmap.createBitmap rejects a zero width or height, so an empty
                            // window gives a 1×1 picture.
                            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                            v.draw(new Canvas(b));
                            try (FileOutputStream f = new FileOutputStream(w[1])) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
                            System.out.println("saved " + w[1]);
                            break;
                        }
                        case "": break;
                        default: System.out.println("commands: click N, type N TEXT, back, wait SECONDS, shot FILE, verify EMAIL, pick FILE, allow, deny, quit");
                    }
                } catch (RuntimeException e) {
                    System.out.println("? " + e);
                }
                if (stack.isEmpty()) return;
                show();
                if (stack.isEmpty()) return;
                System.out.print("> ");
            }
        }
    }
}
