/*
 * Checks the support chat both ways. An admin voice message seeded before the screen opens must
 * show as a labelled clip. A photo returned to the chat's pick fragment must be stored as a Base64
 * image message from the user and must raise the admin's unread count.
 */
package com.sybevan.raki.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SupportChatTest extends AppTest {

    @Test public void pickedPhotoIsSentAndVoiceClipShows() throws Exception {
        String uid = user("c@b.co", 0);
        db.collection("support_chats").document(uid).collection("messages").add(map("from", "admin", "type", "voice",
                "voice", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), "dur", 65, "text", "", "createdAt", Timestamp.now()));
        SupportChatActivity a = open(SupportChatActivity.class);
        // The clip label shows dur as minutes and seconds: 65 gives 1:05.
        assertNotNull(find(a, "🎤 1:05"));

        File png = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(a, "🖼");
        ChatMedia.PickFragment f = (ChatMedia.PickFragment) a.getFragmentManager().findFragmentByTag("chat_media");
        // The picker result is handed to the fragment directly and points at the 40×30 PNG written
        // above to the cache.
        f.onActivityResult(ChatMedia.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        List<DocumentSnapshot> msgs = db.collection("support_chats").document(uid).collection("messages")
                .whereEqualTo("from", "user").get().getResult().getDocuments();
        // Filtering on from equal to user leaves out the seeded admin message.
        assertEquals(1, msgs.size());
        assertEquals("image", msgs.get(0).getString("type"));
        assertTrue(Base64.decode(msgs.get(0).getString("image"), Base64.DEFAULT).length > 0);
        assertEquals(1L, (long) db.collection("support_chats").document(uid).get().getResult().getLong("unreadAdmin"));
        assertTrue(ChatMedia.mediaFor(a, msgs.get(0), 0, 0) instanceof ImageView);
    }
}
