/*
 * An immutable pair of pixel coordinates, fixed at construction and only read afterwards.
 */
package jiguang.chat.controller.vo;

/**
 * A position on the bottle screen, in pixels.
 */
public class LocationVo {
    private final float x;
    private final float y;

    public LocationVo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
