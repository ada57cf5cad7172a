package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;

/**
 * Draws a text wrapped to the given width. format is a Gravity that places the text in the given
 * box; flags are Paint flags such as underline or strike-through.
 */
class TextRenderer {
    CharSequence text;
    TextPaint paint;

    TextRenderer(CharSequence text, TextPaint paint) {
        this.text = text;
        this.paint = paint;
    }

    void draw(Canvas canvas, int width, int height, int format, int flags, int offset) {
        // An empty or negative box draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // A copy, so the extra flags never stick to the shared paint.
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setFlags(paint.getFlags() | flags);
        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL,
                1, 0, false);
        Rect box = new Rect(offset, offset, offset + width, offset + height);
        Rect place = new Rect();
        // Placed by the one-line text width capped at the box and the wrapped height; 300 px of
        // text in a 200 px box is placed as 200 wide.
        Gravity.apply(format, Math.min(width, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint))),
                layout.getHeight(), box, place);
        canvas.save();
        // Text taller than the box is cut at its edge.
        canvas.clipRect(box);
        canvas.translate(place.left, place.top);
        layout.draw(canvas);
        canvas.restore();
    }
}
