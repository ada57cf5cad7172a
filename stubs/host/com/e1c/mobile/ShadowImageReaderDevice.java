// Camera device stand-in (see CameraDevices): an ImageReader that the camera fills with JPEG
// frames; acquireNextImage hands each out as an Image with one plane.
package com.e1c.mobile;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowImageReaderDevice extends ShadowImageReader {
    private static final Map<Surface, ImageReader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;

    private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();

    static ImageReader readerOf(Surface surface) {
        return readers.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        readers.put(surface, reader);
        return surface;
    }

    /** Queues the frame and tells the reader's listener, on its handler. */
    void deliver(byte[] jpeg) {
        frames.add(jpeg);
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    protected Image acquireNextImage() {
        // The reader's maxImages limit is never enforced here; a real reader throws
        // IllegalStateException once that many images are open.
        byte[] frame = frames.poll();
        return frame == null ? null : new JpegImage(frame, reader.getWidth(), reader.getHeight());
    }

    private static final class JpegImage extends Image {
        private final Plane[] planes;
        private final int width;
        private final int height;

        JpegImage(byte[] jpeg, int width, int height) {
            this.width = width;
            this.height = height;
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            planes = new Plane[] { new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            } };
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0, where a real image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing, so an image stays readable after close, unlike a real Image, which throws
         * IllegalStateException once closed.
         */
        @Override
        public void close() {
        }
    }
}
