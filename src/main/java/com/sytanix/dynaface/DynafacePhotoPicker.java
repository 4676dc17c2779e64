/*
 * Hosts the photo picker in a viewless fragment so the activity result comes back to this class.
 * pick() stores the receiver and video flag on a new instance and adds it with container id 0.
 * onCreate launches the picker, and onActivityResult copies the chosen item before messaging
 * Unity. Each path ends in removeSelf, so one instance serves one pick.
 */
package com.sytanix.dynaface;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Native Android photo picker for Unity. Opens the system photo picker,
 * copies the chosen item into the app cache and sends its absolute path
 * (or an empty string on cancel or failure) to the receiver GameObject's
 * OnNativePhotoPicked method.
 */
public class DynafacePhotoPicker extends Fragment {

    /**
     * Lets onActivityResult ignore results for other requests sent through this fragment.
     */
    private static final int REQUEST_CODE = 44173;

    private String receiverObject;
    private boolean includeVideos;

    /**
     * Needs API 30 and an activity that resolves ACTION_PICK_IMAGES; callers should check this
     * before pick.
     */
    public static boolean isAvailable() {
        Activity activity = UnityPlayer.currentActivity;
        return activity != null && Build.VERSION.SDK_INT >= 30 &&
                new Intent(MediaStore.ACTION_PICK_IMAGES).resolveActivity(activity.getPackageManager()) != null;
    }

    public static void pick(String receiverObject, boolean includeVideos) {
        DynafacePhotoPicker picker = new DynafacePhotoPicker();
        picker.receiverObject = receiverObject;
        picker.includeVideos = includeVideos;
        // Uses commitAllowingStateLoss, so the add still goes through if the activity has already
        // saved its state.
        UnityPlayer.currentActivity.getFragmentManager()
                .beginTransaction()
                .add(0, picker)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are set only in pick and are not saved in the Bundle. An instance made any
        // other way has a null receiver, so it removes itself without opening the picker.
        if (receiverObject == null) {
            removeSelf();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        // Sets a type only to limit the picker to images; videos stay selectable only when
        // includeVideos is true.
        if (!includeVideos)
            intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE)
            return;

        // Stays empty on cancel, null data, null URI or a failed copy, and Unity gets that empty
        // string.
        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                if (uri != null)
                    path = copyToCache(uri);
            }
            catch (Exception e) {
                Log.e("Unity", "DynafacePhotoPicker: copy failed", e);
            }
        }

        // Sends the message before removal, so each finished pick replies once.
        if (receiverObject != null)
            UnityPlayer.UnitySendMessage(receiverObject, "OnNativePhotoPicked", path);
        removeSelf();
    }

    // Streams the picked content:// URI into "photo_pick.<ext>" in the app
    // cache directory and returns its absolute path.
    private String copyToCache(Uri uri) throws Exception {
        String mime = getActivity().getContentResolver().getType(uri);
        String ext = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
        // An unknown MIME type gives photo_pick.jpg. The name is fixed, so each pick overwrites
        // the last copy.
        if (ext == null) ext = "jpg";

        File out = new File(getActivity().getCacheDir(), "photo_pick." + ext);
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out.getAbsolutePath();
    }

    private void removeSelf() {
        // Uses commitAllowingStateLoss so removal still works after onSaveInstanceState.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
