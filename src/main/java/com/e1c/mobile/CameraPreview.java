/*
 * Sizes a TextureView camera preview for the camera object passed in. configure or setSizes supply
 * the camera's preview sizes; when the surface appears or changes, updateLayout picks a preview
 * size by aspect ratio and turns it into a measured size that fits the surface. It then requests
 * layout and asks the camera object to create its preview session. layoutSize is the shared state:
 * while it is null, onMeasure uses the parent's spec and updateLayout computes; once set, both
 * keep it. Surface destruction, configure, setSizes and prepare clear it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class CameraPreview extends TextureView implements
        TextureView.SurfaceTextureListener {

    private CameraNewImpl cameraImpl;
    private Size previewSize;
    // Sizes the camera offers; choosePreviewSize reads them, so configure or setSizes must run
    // before the surface reports a size.
    private Size[] supportedSizes;
    // Measured size to report, with the shorter side in x; null means it is not yet computed for
    // the current surface.
    private Point layoutSize;
    // Surface size from the last updateLayout, reused by prepare.
    private int surfaceWidth, surfaceHeight;

    public CameraPreview(Context context, CameraNewImpl cameraImpl) {
        super(context);

        this.cameraImpl = cameraImpl;
    }

    void updateLayout(int width, int height) {
        // The layout is computed once per surface. Later size changes are ignored until surface
        // destruction, configure, setSizes or prepare clears layoutSize.
        if (layoutSize == null) {
            surfaceWidth = width;
            surfaceHeight = height;

            if (previewSize == null) {
                // Null here only after setSizes or surface destruction cleared it; configure picks
                // one from the camera's current size instead.
                previewSize = choosePreviewSize(supportedSizes, width, height);
            }
            layoutSize = computeLayoutSize(previewSize, width, height);
            // onMeasure reads layoutSize, so the new size takes effect on the next measure pass.
            requestLayout();

            cameraImpl.createPreviewSession();
        }
    }

    // Turns the preview to the view's orientation, scales it by the smaller axis factor so it fits
    // inside width×height, and returns the shorter side in x and the longer in y. A 1280×720
    // preview in a 1080×1920 surface is turned to 720×1280; both factors are 1.5, so the result is
    // 1080×1920. A 1920×1080 surface gives the same 1080×1920. Values are truncated to whole
    // pixels.
    Point computeLayoutSize(Size previewSize, int width, int height) {
        float previewWidth = (float) previewSize.getWidth();
        float previewHeight = (float) previewSize.getHeight();

        if (previewHeight < previewWidth && height > width ||
                previewHeight > previewWidth && height < width) {
            previewWidth = previewSize.getHeight();
            previewHeight = previewSize.getWidth();
        }

        float scaleV = height / previewHeight;
        float scaleH = width / previewWidth;

        float minScale = scaleV < scaleH ? scaleV : scaleH;
        float fitHeight = previewHeight * minScale;
        float fitWidth = previewWidth * minScale;

        Point result = new Point();
        if (fitHeight < fitWidth) {
            result.x = (int) fitHeight;
            result.y = (int) fitWidth;
        } else {
            result.x = (int) fitWidth;
            result.y = (int) fitHeight;
        }

        return result;
    }

    // Picks the supported size whose short-to-long side ratio is nearest the view's, preferring
    // sizes that cover the view.
    Size choosePreviewSize(Size[] supportedSizes, int width, int height) {
        boolean portrait = width < height;

        float aspectRatio;
        if (portrait) {
            // The ratio is always short side over long side, so it lies in (0, 1]; a square view
            // counts as landscape and gives 1.
            aspectRatio = (float) width / (float) height;
        }
        else {
            aspectRatio = (float) height / (float) width;
        }

        List<Size> sizesWithCorrectOrientation = new ArrayList<>();
        List<Size> sizesWithWrongOrientation = new ArrayList<>();
        float bestDiff = Float.MAX_VALUE;

        // First pass: only sizes within 1920×1080 set the best ratio gap.
        for (Size size : supportedSizes) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                boolean sizePortrait = size.getWidth() < size.getHeight();

                float sizeAspectRatio;
                if (sizePortrait) {
                    sizeAspectRatio = (float) size.getWidth() / (float) size.getHeight();
                }
                else {
                    sizeAspectRatio = (float) size.getHeight() / (float) size.getWidth();
                }
                float diff = Math.abs(aspectRatio - sizeAspectRatio);

                if (diff < bestDiff) {
                    bestDiff = diff;
                }
            }
        }

        // The second pass has no size cap, so a larger size with exactly the best gap is kept too.
        // A size goes in the first list when it covers the view as is with the same orientation,
        // or covers it turned.
        for (Size size : supportedSizes) {
            boolean sizePortrait = size.getWidth() < size.getHeight();

            float sizeAspectRatio;
            if (sizePortrait) {
                sizeAspectRatio = (float) size.getWidth() / (float) size.getHeight();
            }
            else {
                sizeAspectRatio = (float) size.getHeight() / (float) size.getWidth();
            }
            float diff = Math.abs(aspectRatio - sizeAspectRatio);

            if (diff == bestDiff) {
                // For a 1080×1920 view, a 1920×1080 size has gap 0 and passes the turned test,
                // since 1920 ≥ 1920 and 1080 ≥ 1080.
                if (portrait == sizePortrait && size.getWidth() >= width && size.getHeight() >= height
                        || size.getWidth() >= height && size.getHeight() >= width) {
                    sizesWithCorrectOrientation.add(size);
                } else {
                    sizesWithWrongOrientation.add(size);
                }
            }
        }

        Size result;
        if (sizesWithCorrectOrientation.size() > 0) {
            // Takes the smallest covering size under SizeAreaComparator; otherwise the largest
            // size that does not cover.
            result = Collections.min(sizesWithCorrectOrientation, new CameraNewImpl.SizeAreaComparator());
        }
        else if (sizesWithWrongOrientation.size() > 0) {
            result = Collections.max(sizesWithWrongOrientation, new CameraNewImpl.SizeAreaComparator());
        }
        else {
            // Reached when no size is within the cap, because bestDiff then stays at
            // Float.MAX_VALUE and no gap equals it; the array must not be empty.
            result = supportedSizes[0];

            for (Size size : supportedSizes) {
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                    result = size;
                    break;
                }
            }
        }

        return result;
    }

    // Registers this view as the surface listener and picks the preview size from the camera's
    // current size rather than the surface's, so it must run before the surface appears.
    public void configure(Size[] supportedSizes, Size currentSize) {
        this.supportedSizes = supportedSizes;
        previewSize = choosePreviewSize(supportedSizes,
            currentSize.getWidth(), currentSize.getHeight());
        layoutSize = null;

        setSurfaceTextureListener(this);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width, height;
        // Until a layout is computed, the view takes the size the parent offers.
        if (layoutSize == null) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            width = layoutSize.x;
            height = layoutSize.y;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                          int width, int height) {
        updateLayout(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Both are cleared so the next surface picks a size anew; returning true lets the
        // TextureView release the SurfaceTexture.
        previewSize = null;
        layoutSize = null;

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                            int width, int height) {
        // Takes effect only while layoutSize is null.
        updateLayout(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void prepare() {
        if (isAvailable()) {
            // The camera has just opened, so the layout is computed again, from the surface size
            // recorded last, and the session is made even when the surface came first.
            layoutSize = null;
            updateLayout(surfaceWidth, surfaceHeight);
        }
    }

    // Unlike configure, this leaves previewSize null, so the next updateLayout chooses it from the
    // surface size.
    public void setSizes(Size[] sizes) {
        supportedSizes = sizes;
        previewSize = null;
        layoutSize = null;

        setSurfaceTextureListener(this);
    }
}
