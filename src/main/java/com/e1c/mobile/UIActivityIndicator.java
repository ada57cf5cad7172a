/*
 * Draws a 12-line spinner whose state native code sets through doAISync. While animating, a
 * main-thread Handler calls run every 50 ms. Each tick fades all lines, lights the next one,
 * advances and slows the rotation, and asks for a redraw that onDraw renders from alphas and
 * angle. When not animating, progress lights lines from index 0 up to its share of 11, and onDraw
 * draws only those. fresh holds the first tick back until a frame has been drawn.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
    Handler handler;                    // Таймер анимации
    
    float progress;                     // Текущий прогресс
    float maxProgress = 1;              // Максимальный прогресс
    float angle;                        // Текущий угол поворота
    float angularVelocity;              // Угловая скорость
    
    int currentIndex;                   // Текущий индекс самой яркой линии
    /**
     * Alpha 0 to 255 of line i, which is drawn at angle plus i times 30 degrees.
     */
    int[] alphas = new int[12];         // Прозрачность линий
    
    float strokeWidth;                  // Ширина линий
    int color;                          // Цвет линий
    
    boolean reversed;                   // Флаг разворота индикатора
    boolean fresh;                      // Флаг ожидания первой отрисовки
    boolean animating;                  // Флаг анимации  
    
    static Paint strokePaint;           // Рисовальщик
    
    @Keep
    public UIActivityIndicator(long nativePtr) {
        this.nativePtr = nativePtr;
        alphas[0] = 255;
    }
    
    @Keep
    public static IView create(long nativePtr) {
        return new UIActivityIndicator(nativePtr);
    }
    
    /**
     * Запуск или остановка анимации
     * @param animate анимация активна
     */
    public void setAnimating(boolean animate) {
        animating = animate;

        if (animating) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            else handler.removeCallbacks(this);

            handler.postDelayed(this, 50);

            currentIndex = 0;
            angle = reversed ? (float)Math.PI : 0;
            // Falls by pi/720 per tick, so the spin stops after 24 ticks, about 1.2 s, while the
            // lights keep cycling.
            angularVelocity = (float)Math.PI / 30;
            fresh = true;
        }
        else {  // Остановка анимации
            if (handler != null) {
                handler.removeCallbacks(this);
                // run checks handler before reposting, so dropping it also stops a run already
                // under way from posting again.
                handler = null;
            }
            angle = reversed ? (float)Math.PI : 0;
            angularVelocity = 0;

            // All lines go dark; a later progress sync relights them.
            for (int i = 0; i < 12; i++) {
                alphas[i] = 0;
            }
        }
    }


    @Keep
    public void doAISync(boolean syncStrokeWidth, float strokeWidth, boolean syncProgress,
                                float progress, float maxProgress, boolean syncAnimating,
                                boolean animating, boolean syncReversed, boolean reversed,
                                boolean syncColor, int color) {
        // The Paint is static and shared by every indicator, so onDraw sets its width and color
        // again before each draw.
        if (UIActivityIndicator.strokePaint == null) {
            UIActivityIndicator.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            UIActivityIndicator.strokePaint.setStyle(Paint.Style.STROKE);
            UIActivityIndicator.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (syncStrokeWidth) {
            this.strokeWidth = strokeWidth;
        }
        if (syncColor) {
            this.color = color;
        }

        if (syncReversed) {
            this.reversed = reversed;
        }

        // Animating is applied before progress so the progress branch below sees the new state.
        if (syncAnimating) {
            setAnimating(animating);
        }


        if (syncProgress) {
            this.progress = progress;
            this.maxProgress = maxProgress;

            if (!this.animating) {
                // Maps progress onto line indexes 0..11 and lights the run up to it. For example,
                // progress 0.5 of 1 gives index 5.
                int alphaIndex = (int) (this.progress * 11 / this.maxProgress);
                // progress is expected within 0..maxProgress, since a larger value gives an index
                // past 11 and alphas has 12 entries.
                for (int i = 0; i <= alphaIndex; i++)
                    this.alphas[i] = 0xFF;
            }
            else {
                if (progress <= 0)
                    this.alphas[0] = 0xFF;
            }
        }

        this.invalidate();
    }

    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The stroke width is taken off so round caps stay inside the frame; each line runs from a
        // quarter to a half of the rest, measured from the center.
        float width = Math.min(frameWidth, frameHeight) - strokeWidth;
        float radius1 = width / 4;
        float radius2 = width / 2;
        float centerX = frameWidth / 2;
        float centerY = frameHeight / 2;
        // Same index formula as doAISync, plus one to turn the last index into a count.
        int linesCount = animating ? 12 : (int)(progress * 11 / maxProgress) + 1;

        UIActivityIndicator.strokePaint.setStrokeWidth(strokeWidth);

        for (int i = 0; i < linesCount; i++) {
            float lineAngle = angle + i * ((float)Math.PI / 6);
            // Keeps the RGB of color and puts the line's alpha in the top byte; the result is
            // stored back in color.
            color = (alphas[i] << 24) + (color & 0x00FFFFFF);
            UIActivityIndicator.strokePaint.setColor(color);
    
            canvas.drawLine(centerX + (float)Math.sin(lineAngle) * radius1,
                            centerY - (float)Math.cos(lineAngle) * radius1,
                            centerX + (float)Math.sin(lineAngle) * radius2,
                            centerY - (float)Math.cos(lineAngle) * radius2,
                            UIActivityIndicator.strokePaint);
        }

        // Lets run start fading and turning.
        fresh = false;
    }
    
    /**
     * Удаление из родителя с остановкой анимации
     */
    @Override
    public void removeFromParent() {
        super.removeFromParent();
        // Stops the Handler chain so run no longer fires for a removed view.
        setAnimating(false);
    }

    
    /** Runnable interface implementation */

    @Override
    public void run() {
        if (!fresh) {
            for (int i = 0; i < 12; i++) {
                // 255 fades to 0 in 13 ticks, so a line lit 12 ticks ago is down to 15 when it is
                // lit again, which leaves a fading trail.
                alphas[i] = Math.max(0, alphas[i] - 20);
            }

            alphas[currentIndex] = 0xFF;
            currentIndex = (currentIndex == 11) ? 0 : currentIndex + 1;
            angle += angularVelocity;
            angularVelocity = Math.max(0, angularVelocity - (float)Math.PI / 720);
            
            postInvalidate();
        }

        if (handler != null) {
            // Reposts itself; a null handler ends the chain.
            handler.postDelayed(this, 50);
        }
    }

    @Keep
    public void syncHourglassAI(boolean syncAnimating, boolean animating) {
        if (syncAnimating) {
            setAnimating(animating);
        }

        invalidate();
    }
}
