/*
 * Writes a small MP4 with JCodec's encoder, each frame one solid colour computed from its index.
 * It then checks, through DynafaceVideoDecoder and the shadowed MediaMetadataRetriever, the
 * metadata, each frame's colour read forward and then backward, and the null or false results for
 * bad indices, a closed decoder and files that hold no video.
 */
package com.sytanix.dynaface;

import static org.junit.Assert.*;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynafaceVideoDecoderTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static int colour(int frame) {
        // Red steps by 80 with frame % 4, green by 60 per group of four and blue stays 128; frame
        // 5 gives 0xff503c80.
        return 0xff000000 | frame % 4 * 80 << 16 | frame / 4 * 60 << 8 | 128;
    }

    // 20 frames of 64x48 at 10 fps, each a solid colour at least 60 from the others in a channel.
    private String writeVideo() throws Exception {
        File file = folder.newFile("clip.mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int i = 0; i < 20; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] data = picture.getPlaneData(0);
            for (int p = 0; p < data.length; p++)
                data[p] = (byte) ((colour(i) >> (16 - p % 3 * 8) & 0xff) - 128);
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file.getPath();
    }

    @Test
    public void readsEachFramesPixelsForwardAcrossChunksAndBackward() throws Exception {
        DynafaceVideoDecoder decoder = new DynafaceVideoDecoder();
        assertTrue(decoder.open(writeVideo()));
        assertEquals(20, decoder.getFrameCount());
        assertEquals(10f, decoder.getFps(), 0.01f);
        assertEquals(64, decoder.getWidth());
        assertEquals(48, decoder.getHeight());
        // Forward over all 20 frames, past the 16-frame chunk, then back to frame 2.
        for (int n = 0; n <= 20; n++) {
            // The extra pass reads frame 2 after frame 19, forcing a seek backward.
            int i = n < 20 ? n : 2;
            int[] pixels = decoder.readFrame(i);
            assertEquals(64 * 48, pixels.length);
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals("frame " + i, colour(i) >> shift & 0xff, pixels[24 * 64 + 32] >> shift & 0xff, 24);
        }
        decoder.close();
    }

    @Test
    public void givesNullOutOfRangeOrClosedAndRejectsWhatIsNoVideo() throws Exception {
        DynafaceVideoDecoder decoder = new DynafaceVideoDecoder();
        assertTrue(decoder.open(writeVideo()));
        assertNull(decoder.readFrame(-1));
        assertNull(decoder.readFrame(20));
        decoder.close();
        assertNull(decoder.readFrame(0));

        assertFalse(decoder.open(new File(folder.getRoot(), "missing.mp4").getPath()));
        File text = folder.newFile("notes.mp4");
        Files.write(text.toPath(), "no video here".getBytes());
        assertFalse(decoder.open(text.getPath()));
    }
}
