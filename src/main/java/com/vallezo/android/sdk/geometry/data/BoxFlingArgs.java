package com.vallezo.android.sdk.geometry.data;

/**
 * The fling that has just ended: its velocity in px/s (positive towards the next page) and where
 * the drag began (viewport origin and current box id).
 */
public class BoxFlingArgs {
    private final float velocityX;
    private final float velocityY;
    private final float scrollBeginX;
    private final float scrollBeginY;
    private final String scrollBeginBoxId;
    private final boolean restoreScrollBegin;

    public BoxFlingArgs(float velocityX, float velocityY, float scrollBeginX, float scrollBeginY,
                        String scrollBeginBoxId, boolean restoreScrollBegin) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.scrollBeginX = scrollBeginX;
        this.scrollBeginY = scrollBeginY;
        this.scrollBeginBoxId = scrollBeginBoxId;
        this.restoreScrollBegin = restoreScrollBegin;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getScrollBeginX() {
        return scrollBeginX;
    }

    public float getScrollBeginY() {
        return scrollBeginY;
    }

    public String getScrollBeginBoxId() {
        return scrollBeginBoxId;
    }

    public boolean isRestoreScrollBegin() {
        return restoreScrollBegin;
    }
}
