/*
 * Photos and voice clips for the support chat. A Controller gives the chat its image button, its
 * mic button and the bar shown while recording: a picked photo is shrunk, JPEG-encoded and handed
 * on as base64; a recorded clip is handed on as base64 with its length in seconds. mediaFor builds
 * the view that shows a message's photo or plays its clip, from the fields the chat writes
 * (type "image" with image, type "voice" with voice and dur).
 */
package com.sybevan.raki.app;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.DocumentSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

final class ChatMedia {
    private ChatMedia() {}

    interface Listener {
        void onVoice(String base64, int seconds);
        void onImage(String base64);
    }

    static final int PICK_IMAGE = 7301;
    private static final int MAX_SIDE = 900;
    private static final int MAX_VOICE_SEC = 60;
    private static MediaPlayer player;

    /** Receives the picked photo, since the chat screen itself takes no results. */
    public static class PickFragment extends Fragment {
        Controller owner;
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && owner != null)
                owner.picked(data);
        }
    }

    static final class Controller {
        final TextView imageBtn, micBtn;
        final LinearLayout recBar;
        private final Activity a;
        private final Listener listener;
        private final TextView recTime;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PickFragment picker;
        private LinearLayout inputRow;
        private MediaRecorder recorder;
        private File clip;
        private long recStart;

        Controller(Activity a, Listener listener, int color) {
            this.a = a;
            this.listener = listener;
            imageBtn = button("🖼", color);
            micBtn = button("🎤", color);
            recBar = new LinearLayout(a);
            recBar.setGravity(Gravity.CENTER_VERTICAL);
            recBar.setPadding(UiKit.dp(a, 12), UiKit.dp(a, 8), UiKit.dp(a, 12), UiKit.dp(a, 8));
            recBar.setBackgroundColor(Pal.bg(0xFFFFFFFF));
            recBar.setVisibility(View.GONE);
            recTime = UiKit.textRaw(a, "● 0:00", 15, 0xFFE53935, true);
            recBar.addView(recTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView cancel = UiKit.text(a, "Cancel", 14, 0xFF555566, true);
            TextView send = UiKit.textRaw(a, "Send", 14, 0xFFFFFFFF, true);
            send.setBackground(UiKit.round(a, color, 16, 0, 0));
            send.setPadding(UiKit.dp(a, 16), UiKit.dp(a, 8), UiKit.dp(a, 16), UiKit.dp(a, 8));
            recBar.addView(cancel, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, UiKit.dp(a, 14), 0));
            recBar.addView(send);
            cancel.setOnClickListener(v -> stop(false));
            send.setOnClickListener(v -> stop(true));

            PickFragment f = (PickFragment) a.getFragmentManager().findFragmentByTag("chat_media");
            if (f == null) {
                f = new PickFragment();
                a.getFragmentManager().beginTransaction().add(f, "chat_media").commitNow();
            }
            picker = f;
            picker.owner = this;
            imageBtn.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                picker.startActivityForResult(Intent.createChooser(i, Lang.t("Select a photo")), PICK_IMAGE);
            });
            micBtn.setOnClickListener(v -> record());
        }

        private TextView button(String icon, int color) {
            TextView b = UiKit.textRaw(a, icon, 18, 0xFFFFFFFF, false);
            b.setGravity(Gravity.CENTER);
            b.setBackground(UiKit.round(a, color, 21, 0, 0));
            return b;
        }

        void setInputRow(LinearLayout row) { inputRow = row; }

        void picked(Intent data) {
            try (InputStream in = a.getContentResolver().openInputStream(data.getData())) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b == null) throw new IllegalArgumentException();
                float s = Math.min(1f, (float) MAX_SIDE / Math.max(b.getWidth(), b.getHeight()));
                if (s < 1f) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 70, out);
                listener.onImage(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                Toast.makeText(a, Lang.t("Could not open this photo"), Toast.LENGTH_SHORT).show();
            }
        }

        private final Runnable tick = new Runnable() {
            @Override public void run() {
                int sec = (int) ((System.currentTimeMillis() - recStart) / 1000);
                recTime.setText(String.format(Locale.US, "● %d:%02d", sec / 60, sec % 60));
                if (sec >= MAX_VOICE_SEC) stop(true); else handler.postDelayed(this, 1000);
            }
        };

        private void record() {
            if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7302);
                return;
            }
            try {
                clip = new File(a.getCacheDir(), "chat_voice.m4a");
                recorder = new MediaRecorder(a);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(clip.getAbsolutePath());
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                recorder = null;
                Toast.makeText(a, Lang.t("Could not start recording"), Toast.LENGTH_SHORT).show();
                return;
            }
            recStart = System.currentTimeMillis();
            if (inputRow != null) inputRow.setVisibility(View.GONE);
            recBar.setVisibility(View.VISIBLE);
            tick.run();
        }

        private void stop(boolean send) {
            handler.removeCallbacks(tick);
            if (inputRow != null) inputRow.setVisibility(View.VISIBLE);
            recBar.setVisibility(View.GONE);
            if (recorder == null) return;
            int sec = (int) Math.max(1, (System.currentTimeMillis() - recStart) / 1000);
            try { recorder.stop(); } catch (RuntimeException ignored) { send = false; }
            recorder.release();
            recorder = null;
            try {
                if (send && clip.length() > 0) listener.onVoice(Base64.encodeToString(Files.readAllBytes(clip.toPath()), Base64.NO_WRAP), sec);
            } catch (Exception ignored) {
            }
            clip.delete();
        }

        void release() {
            if (recorder != null) stop(false);
            if (player != null) { player.release(); player = null; }
            picker.owner = null;
        }
    }

    /** The photo or the playable clip of a chat message, or null for a text message. */
    static View mediaFor(Context c, DocumentSnapshot d, int fg, int bg) {
        String type = d.getString("type");
        try {
            if ("image".equals(type) && d.getString("image") != null) {
                byte[] bytes = Base64.decode(d.getString("image"), Base64.DEFAULT);
                ImageView iv = new ImageView(c);
                iv.setAdjustViewBounds(true);
                iv.setMaxWidth(UiKit.dp(c, 220));
                iv.setMaxHeight(UiKit.dp(c, 260));
                iv.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                return iv;
            }
            if ("voice".equals(type) && d.getString("voice") != null) {
                long dur = d.get("dur") instanceof Number ? ((Number) d.get("dur")).longValue() : 0;
                String len = String.format(Locale.US, "%d:%02d", dur / 60, dur % 60);
                TextView row = UiKit.textRaw(c, "▶  🎤 " + len, 15, fg, true);
                row.setBackground(UiKit.round(c, bg, 14, 0, 0));
                row.setPadding(UiKit.dp(c, 12), UiKit.dp(c, 8), UiKit.dp(c, 12), UiKit.dp(c, 8));
                String b64 = d.getString("voice");
                row.setOnClickListener(v -> play(c, b64));
                return row;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    private static void play(Context c, String b64) {
        try {
            if (player != null) player.release();
            File f = new File(c.getCacheDir(), "chat_play.m4a");
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(Base64.decode(b64, Base64.DEFAULT)); }
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Toast.makeText(c, Lang.t("Could not play this voice message"), Toast.LENGTH_SHORT).show();
        }
    }
}
