package com.sytanix.dynaface;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.util.List;

/*
 * Native Android video frame extractor for Unity, built on
 * MediaMetadataRetriever. Frames are read in batches (getFramesAtIndex)
 * into a small heap cache bounded by CHUNK_BUDGET_BYTES, and readFrame
 * serves frames out of that cache, loading a new chunk when the requested
 * index falls outside the cached one.
 */
public class DynafaceVideoDecoder {

    // Heap budget for one cached chunk of frames.
    private static final long CHUNK_BUDGET_BYTES = 64L * 1024L * 1024L;

    // Upper bound on frames per batch read.
    private static final int MAX_CHUNK_FRAMES = 16;

    private MediaMetadataRetriever retriever;
    private int frameCount;
    private float fps;
    private int width;
    private int height;

    // The cached chunk: frames [chunkStart, chunkStart + chunkLen).
    private int[][] chunk;
    private int chunkStart = -1;
    private int chunkLen;

    public boolean open(String path) {
        // getFrameAtIndex/getFramesAtIndex need API 28.
        if (Build.VERSION.SDK_INT < 28) return false;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            String countStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            frameCount = countStr != null ? Integer.parseInt(countStr) : 0;
            long durationMs = durationStr != null ? Long.parseLong(durationStr) : 0;
            // Average rate from metadata. For example, 300 frames over 10,000 ms gives 30 fps.
            fps = frameCount > 0 && durationMs > 0 ? frameCount * 1000f / durationMs : 0;

            // Decoding the first frame checks that the source is decodable and
            // gives the frame dimensions.
            Bitmap first = softwareBitmap(retriever.getFrameAtIndex(0));
            // Without a frame count and duration readFrame could serve no index, so the source is
            // rejected.
            if (first == null || frameCount <= 0 || fps <= 0) {
                close();
                return false;
            }
            width = first.getWidth();
            height = first.getHeight();
            first.recycle();
            return true;
        }
        catch (Exception e) {
            Log.e("Unity", "DynafaceVideoDecoder.open failed", e);
            close();
            return false;
        }
    }

    public int getFrameCount() { return frameCount; }
    public float getFps() { return fps; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    // Returns frame `index`'s pixels as ARGB ints (row-major, width*height),
    // or null when the frame cannot be delivered. An index outside the
    // cached chunk loads the chunk starting at that index.
    public int[] readFrame(int index) {
        if (retriever == null || index < 0 || index >= frameCount) return null;
        try {
            // A backward seek, or one past the chunk, reloads starting at the requested index, so
            // forward sequential reads hit the cache.
            if (chunkStart < 0 || index < chunkStart || index >= chunkStart + chunkLen) {
                if (!loadChunk(index)) return null;
            }
            // Returns the cached array itself, so a caller that modifies it alters later reads of
            // this frame until the chunk is replaced.
            return chunk[index - chunkStart];
        }
        catch (Exception e) {
            Log.e("Unity", "DynafaceVideoDecoder.readFrame(" + index + ") failed", e);
            return null;
        }
    }

    private boolean loadChunk(int start) {
        // Drop the old cache first so it isn't held alongside the next
        // batch's allocations.
        chunk = null;
        chunkStart = -1;
        chunkLen = 0;

        int pixels = width * height;
        // Computed in long so that large dimensions don't overflow int.
        long perFrame = (long) width * height * 4L;
        // Frames per chunk fit the byte budget, capped at 16 and never below 1. At 1920x1080 a
        // frame is 8,294,400 bytes, giving 8 frames. At 640x480 it gives 54, capped to 16. At
        // 7680x4320 one frame exceeds 64 MiB, giving 0, which is raised to 1.
        int budgeted = (int)Math.max(1, Math.min(MAX_CHUNK_FRAMES, CHUNK_BUDGET_BYTES / perFrame));
        // Shortened near the end of the video. readFrame's bounds check keeps this at least 1.
        int len = Math.min(budgeted, frameCount - start);

        List<Bitmap> batch = retriever.getFramesAtIndex(start, len);
        if (batch == null || batch.isEmpty()) return false;
        int[][] pixelsOut = new int[batch.size()][];
        for (int i = 0; i < batch.size(); i++) {
            Bitmap bitmap = softwareBitmap(batch.get(i));
            // A missing frame, or one with other dimensions, fails the whole chunk, so readFrame
            // returns null.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                if (bitmap != null) bitmap.recycle();
                return false;
            }
            pixelsOut[i] = new int[pixels];
            bitmap.getPixels(pixelsOut[i], 0, width, 0, 0, width, height);
            bitmap.recycle();
        }
        chunk = pixelsOut;
        chunkStart = start;
        // Taken from the batch, which may hold fewer frames than requested.
        chunkLen = pixelsOut.length;
        return true;
    }

    public void close() {
        if (retriever != null) {
            try { retriever.release(); } catch (Exception ignored) {}
            retriever = null;
        }
        chunk = null;
        chunkStart = -1;
        chunkLen = 0;
    }

    // getPixels cannot read HARDWARE bitmaps, so these are copied to a
    // software ARGB_8888 bitmap and the original is recycled.
    private static Bitmap softwareBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.HARDWARE) return bitmap;
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        return copy;
    }
}
