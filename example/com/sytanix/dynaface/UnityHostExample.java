/*
 * Drives DynafacePhotoPicker and DynafaceVideoDecoder as the Unity game would, inside a
 * Robolectric activity, and prints what comes back. It registers a fake system picker and starts a
 * pick. It then answers the pick with a cancel, or with the named file copied into the media
 * store, and reads the path Unity would get from the UnityPlayer log line. If a video is named, it
 * prints the decoder's metadata and the centre pixel of chosen frames. The main looper is idled
 * after each step so queued picker work runs before its result is read.
 */
package com.sytanix.dynaface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/*
 * Plays the Unity game's part, with Robolectric as the Android host and the user's files:
 * mvn -q test -Dtest=UnityHostExample [-Dphoto=picture.png] [-DincludeVideos=true] [-Dvideo=clip.mp4] [-Dframes=0,10,29]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker reaches its host only through this static field; the picker test shows
        // isAvailable is false while it is null.
        UnityPlayer.currentActivity = activity;
        DynafacePhotoPickerTest.installSystemPicker(activity);
        System.out.println("isAvailable: " + DynafacePhotoPicker.isAvailable());

        DynafacePhotoPicker.pick("Receiver", Boolean.getBoolean("includeVideos"));
        // Runs pending main-looper work so the picker activity has been started before it is
        // fetched; without this there may be no started intent to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        String photo = System.getProperty("photo");
        if (photo == null) {
            // With no file named, the user cancels the picker.
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        }
        else {
            // Takes the text after the last dot, lower-cased, so "Face.JPG" gives "jpg" and then
            // MimeTypeMap gives "image/jpeg".
            String ext = photo.substring(photo.lastIndexOf('.') + 1).toLowerCase();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Video types go into the video collection and everything else into images, so the
            // item sits where the picker would find it.
            Uri collection = mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = DynafacePhotoPickerTest.addToMediaStore(activity, collection, new File(photo).getName(), mime,
                    Files.readAllBytes(new File(photo).toPath()));
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The first UnityPlayer log line is the picker's one message, logged by the stub as
        // "Receiver.OnNativePhotoPicked(path)".
        String message = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
        System.out.println("to Unity: " + message);
        // Keeps the text between the first '(' and the closing ')', so
        // "Receiver.OnNativePhotoPicked(/c/photo_pick.png)" gives "/c/photo_pick.png"; on cancel
        // it is empty, and File("").length() prints 0.
        String path = message.substring(message.indexOf('(') + 1, message.length() - 1);
        System.out.println("bytes at \"" + path + "\": " + new File(path).length());

        String video = System.getProperty("video");
        if (video == null) return;
        DynafaceVideoDecoder decoder = new DynafaceVideoDecoder();
        System.out.println("open: " + decoder.open(video));
        int width = decoder.getWidth(), height = decoder.getHeight();
        System.out.println("frames: " + decoder.getFrameCount() + ", fps: " + decoder.getFps() + ", size: " + width + "x" + height);
        // By default it reads the first and last frames, so 20 frames give "0,19"; -Dframes takes
        // a comma list whose entries are trimmed.
        for (String index : System.getProperty("frames", "0," + (decoder.getFrameCount() - 1)).split(",")) {
            int[] pixels = decoder.readFrame(Integer.parseInt(index.trim()));
            // Pixels are row-major, so the centre is row height/2 times width plus width/2; for
            // 64x48 that is 24*64+32 = 1568.
            System.out.println("frame " + index + " centre ARGB: " + (pixels == null ? "null" : Integer.toHexString(pixels[height / 2 * width + width / 2])));
        }
        decoder.close();
    }
}
