/*
 * Keeps the slot index for the next bottle on the bottle screen. addIndex wraps after SLOTS, so
 * five calls from 0 give 1, 2, 3, 4, 0. reduceIndex stops at 0 and never wraps.
 */
package jiguang.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The bottle screen. Keeps the index of the slot the next bottle takes.
 */
public class BottleView extends ConstraintLayout {
    /**
     * As many as BottleController.initData fills.
     */
    private static final int SLOTS = 5;
    private int index;

    public BottleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getIndex() {
        return index;
    }

    public void addIndex() {
        index = (index + 1) % SLOTS;
    }

    public void reduceIndex() {
        if (index > 0) {
            index--;
        }
    }
}
