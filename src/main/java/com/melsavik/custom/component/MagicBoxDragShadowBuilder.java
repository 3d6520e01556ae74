package com.melsavik.custom.component;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * The picture dragged from the magic box: its value cell drawn at its own size, held by its
 * centre.
 */
public class MagicBoxDragShadowBuilder extends View.DragShadowBuilder {

    public MagicBoxDragShadowBuilder(View view) {
        super(view);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        // A shadow needs a size of at least 1 x 1.
        int width = view != null ? Math.max(1, view.getWidth()) : 1;
        int height = view != null ? Math.max(1, view.getHeight()) : 1;
        outShadowSize.set(width, height);
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        if (view != null) {
            view.draw(canvas);
        }
    }
}
