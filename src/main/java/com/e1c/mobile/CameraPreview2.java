/*
 * Shows a legacy camera preview on a SurfaceView. The constructor may pick a preview size that
 * matches the picture size, and records the picture's short-to-long ratio as targetAspect.
 * onMeasure stores the size the parent offers in viewSize. When the surface changes,
 * surfaceChanged fits the preview into viewSize, enlarges the fit if its ratio is off from
 * targetAspect, applies the preview size, starts the preview and requests layout so onMeasure
 * reports layoutSize. surfaceCreated attaches the holder to the camera first.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Last size offered by the parent; surfaceChanged fits into this, not into the surface size it
     * is given.
     */
    private Point viewSize = new Point();
    private Point layoutSize;
    private Camera camera;
    private Camera.Size previewSize;

    /**
     * Short-to-long ratio the laid-out view should have; it stays 1 when no picture size was
     * given.
     */
    private float targetAspect = 1.0f;

    public CameraPreview2(Context context, Camera camera, Camera.Size pictureSize) {
        super(context);

        this.camera = camera;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (pictureSize != null) {
            List<Camera.Size> availableSizes = camera.getParameters().getSupportedPreviewSizes();
            this.previewSize = choosePreviewSize(availableSizes,
                pictureSize.width, pictureSize.height);

            if (pictureSize.width > pictureSize.height) {
                targetAspect = (float) pictureSize.height / (float) pictureSize.width;
            }
            else {
                targetAspect = (float) pictureSize.width / (float) pictureSize.height;
            }
        }
    }

    /**
     * Same fit as CameraPreview.computeLayoutSize: the preview is turned to the view's
     * orientation, scaled by the smaller axis factor, and returned with the shorter side in x.
     */
    private static Point fitPreviewRect(Camera.Size previewSize, float width, float height) {
        float previewWidth = (float) previewSize.width;
        float previewHeight = (float) previewSize.height;

        if (previewHeight < previewWidth && height > width ||
                previewHeight > previewWidth && height < width) {
            previewWidth = previewSize.height;
            previewHeight = previewSize.width;
        }

        float scaleV = height / previewHeight;
        float scaleH = width / previewWidth;

        float minScale = scaleV < scaleH ? scaleV : scaleH;
        float fitHeight = previewHeight * minScale;
        float fitWidth = previewWidth * minScale;

        Point result;
        if (fitHeight < fitWidth) {
            result = new Point((int) fitHeight, (int) fitWidth);
        } else {
            result = new Point((int) fitWidth, (int) fitHeight);
        }

        return result;
    }

    /**
     * Returns the first size whose short-to-long ratio is nearest the target's. A later size with
     * an equal gap does not replace it, and an empty list gives null.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> availableSizes, float width, float height) {
        float targetAspect;
        if (width > height) {
            targetAspect = height / width;
        }
        else {
            targetAspect = width / height;
        }
        float minAbsDiff = Float.MAX_VALUE;
        Camera.Size bestSize = null;

        for (Camera.Size size : availableSizes) {
            float ratio;
            if (size.height > size.width) {
                ratio = (float) size.width / (float) size.height;
            } else {
                ratio = (float) size.height / (float) size.width;
            }
            float absDiff = Math.abs(targetAspect - ratio);
            if (absDiff < minAbsDiff) {
                minAbsDiff = absDiff;
                bestSize = size;
            }
        }

        return bestSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recorded on every measure so surfaceChanged can use it.
        viewSize.x = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.y = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;
        if (layoutSize == null) {
            width = viewSize.x;
            height = viewSize.y;
        } else {
            width = layoutSize.x;
            height = layoutSize.y;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (camera != null) {
            // Computed once per surface; surfaceDestroyed clears layoutSize so the next surface
            // recomputes and starts the preview again.
            if (layoutSize == null) {
                Camera.Parameters parameters = camera.getParameters();

                float viewWidth = viewSize.x;
                float viewHeight = viewSize.y;

                if (previewSize == null) {
                    List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes();
                    previewSize = choosePreviewSize(availableSizes,
                        viewWidth, viewHeight);
                }

                layoutSize = fitPreviewRect(previewSize, viewWidth, viewHeight);
                // layoutSize.x is never larger than y, so this ratio lies in (0, 1] like
                // targetAspect.
                float layoutAspect = (float) layoutSize.x / (float) layoutSize.y;
                float diff = Math.abs(targetAspect - layoutAspect);

                float EPSILON = 0.01f;

                // Scales both sides up by 1 plus the gap. For targetAspect 0.75 and a 1080×1920
                // fit, the gap is 0.1875 and the size grows to 1282×2280, larger than the parent
                // offered.
                if (diff > EPSILON) {
                    float error = diff + 1.0f;
                    layoutSize.set((int) (layoutSize.x * error),
                        (int) (layoutSize.y * error));
                }

                // The preview size is set on the camera before startPreview.
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(parameters);
                camera.startPreview();

                // onMeasure then reports layoutSize.
                requestLayout();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // An IOException is only printed, and surfaceChanged still goes on to start the
            // preview.
            camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // previewSize is kept, so the next surface reuses it.
        layoutSize = null;
    }
}
