/*
 * Draws a triangle on a 24 by 24 path, scales it to 32 density-independent pixels and shows it as
 * the view's image. setState rebuilds the drawable on every call, so the type can change along
 * with the state.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.widget.ImageView;

/**
 * A vote button drawn in code: type 1 (up) is a green triangle pointing up, type 0 (down) a red
 * one pointing down; state 1 (on) is filled, state 0 (off) outline only.
 */
public class ThumbVoteView extends ImageView {
    private int state;

    public ThumbVoteView(Context context, int type, int state) {
        super(context);
        setState(type, state);
    }

    public int getState() {
        return state;
    }

    /**
     * Only state is kept; type is read here but not stored, so each call must pass it again.
     */
    public void setState(int type, int state) {
        this.state = state;

        Path path = new Path();
        if (type == 1) {
            path.moveTo(12, 2);
            path.lineTo(22, 22);
            path.lineTo(2, 22);
        } else {
            path.moveTo(2, 2);
            path.lineTo(22, 2);
            path.lineTo(12, 22);
        }
        path.close();

        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 24, 24));
        // This is the intrinsic size in pixels. At density 2.0 it gives 64, and the 24-unit path
        // is stretched to fill it.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(type == 1 ? Color.rgb(0x2E, 0x9E, 0x3E) : Color.rgb(0xD0, 0x30, 0x30));
        drawable.getPaint().setStyle(state == 1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        drawable.getPaint().setStrokeWidth(2);
        drawable.getPaint().setAntiAlias(true);
        setImageDrawable(drawable);
    }
}
