package com.sytanix.dynaface;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the device's video decoder behind MediaMetadataRetriever, as a Robolectric
 * shadow: it decodes the file in pure Java with JCodec, for the calls DynafaceVideoDecoder makes.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

    private FileChannelWrapper channel;
    private FrameGrab grab;

    @Implementation
    protected void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
        }
        catch (Exception e) {
            release();
            throw new IllegalArgumentException("cannot open " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        // Only frame count and duration are answered; every other key, such as video width or
        // height, gives null in this stub, unlike Android, which returns the values a video file
        // holds.
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT) return String.valueOf(meta.getTotalFrames());
        if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
        return null;
    }

    @Implementation
    protected Bitmap getFrameAtIndex(int index) {
        List<Bitmap> frames = getFramesAtIndex(index, 1);
        return frames.isEmpty() ? null : frames.get(0);
    }

    @Implementation
    protected List<Bitmap> getFramesAtIndex(int start, int count) {
        List<Bitmap> frames = new ArrayList<>();
        try {
            grab.seekToFramePrecise(start);
            Picture picture;
            // A range running past the last frame just returns fewer bitmaps here, unlike Android,
            // which throws IllegalArgumentException for out-of-range indices.
            while (frames.size() < count && (picture = grab.getNativeFrame()) != null)
                frames.add(toBitmap(picture));
        }
        catch (Exception e) {
            throw new IllegalArgumentException("cannot decode frame " + start, e);
        }
        return frames;
    }

    @Implementation
    protected void release() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        grab = null;
    }

    // The coded picture may be larger than the video (a 1080-line H.264 stream is coded 1088 high),
    // so only its cropped area becomes the bitmap.
    private static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int width = picture.getCroppedWidth(), height = picture.getCroppedHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = ((y + picture.getStartY()) * picture.getWidth() + x + picture.getStartX()) * 3;
                argb[y * width + x] = 0xff000000 | (data[p] + 128) << 16 | (data[p + 1] + 128) << 8 | (data[p + 2] + 128);
            }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
