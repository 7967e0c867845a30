/*
 * Draws an equalizer as a grid of square image dots, 32 columns of 8, stacked from the bottom, and
 * animates it with a Handler task that reposts itself every 250 ms. Each tick shows as many dots
 * in each column as that column's height in _values. It then drops the first height and appends a
 * new one, so the heights move one column to the left per tick. The isEqualizerActive flag decides
 * whether each new height is random or flat at 1.
 */
package com.velrato.CrimeaRadio;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EqualizerView extends LinearLayout {

    public EqualizerView(Context context) {
        super(context);
        createDots();
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createDots();
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createDots();
    }

    /**
     * Children are placed only when the size or position changed. Child i sits in column i / 8 and
     * row i % 8, with row 0 at the bottom. With a 10x10 square and padding 2, child 10 is column
     * 1, row 2: left 12, right 22, top getHeight() - 38 and bottom getHeight() - 24.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if ( changed ) {
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            // Only the bitmap's bounds are read, not its pixels, so outWidth and outHeight give
            // the dot size.
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(this.getResources(), R.drawable.square, dimensions);
            int height = dimensions.outHeight;
            int width = dimensions.outWidth;

            int bottom_line = getHeight();

            for (int i = 0; i < this.getChildCount(); ++i) {
                int column = i / kEqualizerAmplitudeMax;
                int row = i - column * kEqualizerAmplitudeMax;
                View subview = this.getChildAt(i);
                subview.layout((width + kPointPadding) * column,
                            bottom_line - (row + 1) * (height + kPointPadding) - kPointPadding,
                            (column + 1) * (width + kPointPadding) - kPointPadding,
                            bottom_line - (height + kPointPadding) * row);
            }
        }
    }

    /**
     * Children are added column by column, so child index = column * 8 + row, the order that
     * onLayout and the update task rely on. Only the bottom dot of each column starts visible, and
     * each column's height starts at 1.
     */
    private void createDots() {
        for (int column = 0; column < kEqualizerColumnsCount; ++column) {
            for (int row = 0; row < kEqualizerAmplitudeMax; ++row) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.square);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                imageView.setTag(1 + column * kEqualizerAmplitudeMax + row);
                imageView.setVisibility(row == 0 ? View.VISIBLE : View.GONE);
                addView(imageView);
            }
            _values.add(1);
        }

        // The update loop starts here and reposts itself until the view leaves its window.
        handler.postDelayed(runnable, kEqualizerUpdateFrequency);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(runnable);
    }

    public boolean isEqualizerActive = false;
    private List<Integer> _values = new ArrayList<>();
    /**
     * Field initializers run after super() and before the constructor body, so handler and
     * runnable exist when createDots makes the first post.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            for (int i = 0; i < getChildCount(); ++i) {
                int column = i / kEqualizerAmplitudeMax;
                int row = i - column * kEqualizerAmplitudeMax;

                View subview = getChildAt(i);

                if (row < _values.get(column)) {
                    subview.setVisibility(View.VISIBLE);
                } else {
                    subview.setVisibility(View.GONE);
                }
            }

            // Removing the head and appending at the end keeps _values at 32 entries, one per
            // column.
            _values.remove(0);

            if (isEqualizerActive) {
                Random rndValue = new Random();
                // nextInt(7) yields 0 to 6, so new heights range from 1 to 7.
                _values.add(rndValue.nextInt(kEqualizerAmplitudeMax - 1) + 1);
            }
            else {
                _values.add(1);
            }

            handler.postDelayed(this, kEqualizerUpdateFrequency);
        }
    };

    public static final long kEqualizerUpdateFrequency = 250;
    public static final int kEqualizerColumnsCount = 32;
    public static final int kPointPadding = 2;
    public static final int kEqualizerAmplitudeMax = 8;
}
