package com.e1c.mobile;

import android.graphics.Canvas;

/**
 * Hands a canvas to native drawing code for the length of one draw call.
 */
class GraphicsImpl {
    Canvas canvas;

    /**
     * The wrapper does not own the canvas; free only drops the reference to it.
     */
    static GraphicsImpl wrap(Canvas canvas) {
        GraphicsImpl gr = new GraphicsImpl();
        gr.canvas = canvas;
        return gr;
    }

    /** After this the wrapper no longer reaches the canvas. */
    void free() {
        canvas = null;
    }
}
