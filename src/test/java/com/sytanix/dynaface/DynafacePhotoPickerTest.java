/*
 * Tests DynafacePhotoPicker under Robolectric: each test gets a fresh activity set as
 * UnityPlayer.currentActivity and registers a fake system photo picker. The private pick helper
 * starts a pick, checks the intent it launched, answers it with a chosen result and returns the
 * one message sent to Unity, read from the log. The two static helpers are shared with the example
 * host. The tests cover availability, a photo copied into the cache, an empty path on cancel or a
 * failed copy, and a recreated fragment removing itself.
 */
package com.sytanix.dynaface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynafacePhotoPickerTest {

    /**
     * Hosts the picker fragment and receives its started intent; a new one is built before each
     * test.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker finds its host only through this static field, so it must point at this
        // test's activity.
        UnityPlayer.currentActivity = activity;
    }

    // The system photo picker is an app on the device that answers ACTION_PICK_IMAGES.
    static void installSystemPicker(Activity activity) {
        // The package and class names only have to exist in the shadow package manager; resolution
        // needs just the filter attached below.
        ComponentName picker = new ComponentName("com.android.providers.media", "PhotoPickerActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_PICK_IMAGES);
        // Implicit intents are resolved with CATEGORY_DEFAULT, so a filter without it would never
        // match and the picker would look missing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    // Puts an item into the media store and returns its content:// URI, as the picker hands it back.
    static Uri addToMediaStore(Activity activity, Uri collection, String name, String mime, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The returned content URI is then written through the same resolver, so a later read
        // through it yields exactly these bytes.
        Uri uri = activity.getContentResolver().insert(collection, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    @Test
    public void isAvailableOnlyWithAnActivityAndTheSystemPicker() {
        // With an activity but no picker registered, the picker is still unavailable.
        assertFalse(DynafacePhotoPicker.isAvailable());
        installSystemPicker(activity);
        assertTrue(DynafacePhotoPicker.isAvailable());
        UnityPlayer.currentActivity = null;
        assertFalse(DynafacePhotoPicker.isAvailable());
    }

    @Test
    public void picksAPhotoIntoTheCacheAndSendsItsPath() throws Exception {
        installSystemPicker(activity);
        // A PNG signature plus three bytes; the test compares them raw, so they need not form a
        // real image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri uri = addToMediaStore(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "face.png", "image/png", png);

        String path = pick(false, Activity.RESULT_OK, new Intent().setData(uri));
        // The cache name gets its extension from the item's type, image/png giving photo_pick.png.
        assertEquals(new File(activity.getCacheDir(), "photo_pick.png").getAbsolutePath(), path);
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void sendsAnEmptyPathOnCancelOrFailedCopyAndJpgForAnUnknownType() throws Exception {
        installSystemPicker(activity);
        assertEquals("", pick(true, Activity.RESULT_CANCELED, null));
        // Clears the log so the next pick's message is the first UnityPlayer line, which pick
        // reads at index 0.
        ShadowLog.clear();
        // Nothing was inserted under id 9999, so the copy fails and an empty path is expected.
        Uri missing = Uri.parse("content://media/external/images/media/9999");
        assertEquals("", pick(false, Activity.RESULT_OK, new Intent().setData(missing)));
        ShadowLog.clear();
        // A file:// item has no content type.
        File file = new File(activity.getFilesDir(), "face");
        Files.write(file.toPath(), new byte[] {7});
        Uri unknown = Uri.fromFile(file);
        assertEquals(new File(activity.getCacheDir(), "photo_pick.jpg").getAbsolutePath(),
                pick(false, Activity.RESULT_OK, new Intent().setData(unknown)));
    }

    @Test
    public void aRecreatedInstanceRemovesItselfWithoutOpeningThePicker() {
        installSystemPicker(activity);
        // Adds the fragment directly, without pick, as a recreated instance would appear; it must
        // neither launch the picker nor stay attached.
        activity.getFragmentManager().beginTransaction().add(0, new DynafacePhotoPicker()).commit();
        // Runs the commit and the fragment's lifecycle, which happen only when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    // Picks with the system picker, answers it with the given result and returns the path sent to Unity.
    private String pick(boolean includeVideos, int resultCode, Intent data) {
        DynafacePhotoPicker.pick("Receiver", includeVideos);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.getAction());
        assertEquals(includeVideos ? null : "image/*", started.getType());
        shadowOf(activity).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // After the result the fragment must have removed itself, so a later pick starts from an
        // empty fragment manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        String message = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
        assertTrue(message, message.startsWith("Receiver.OnNativePhotoPicked("));
        // 29 is the length of "Receiver.OnNativePhotoPicked(", so this is the text up to the
        // closing ')'; "Receiver.OnNativePhotoPicked()" gives "".
        return message.substring(29, message.length() - 1);
    }
}
