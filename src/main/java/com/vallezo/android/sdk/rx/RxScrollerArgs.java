package com.vallezo.android.sdk.rx;

import android.graphics.RectF;

/**
 * The parameters of a fling or auto-scroll animation of the viewport origin: start, velocity
 * (px/s), friction per axis (Float.MAX_VALUE locks an axis) and the rect the origin may move in.
 */
public class RxScrollerArgs {
    public enum FlingActionType {
        // A free fling; the type of args nobody tags.
        CONTINUOUS_SCROLL,
        CONTINUOUS_SCROLL_IN_CURRENT_SCREEN,
        NEXT_SCREEN,
        PREV_SCREEN,
        REBOUND_CURRENT_SCREEN
    }

    private float velocityX;
    private float velocityY;
    private float startX;
    private float startY;
    private float frictionX = 1f;
    private float frictionY = 1f;
    private RectF limitRect = new RectF();
    private FlingActionType flingActionType = FlingActionType.CONTINUOUS_SCROLL;
    // Page turns and rebounds switch aborting off, so a plain fling may be aborted.
    private boolean enabledAbortFlingAnimation = true;

    public float getVelocityX() {
        return velocityX;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartY() {
        return startY;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public float getFrictionX() {
        return frictionX;
    }

    public void setFrictionX(float frictionX) {
        this.frictionX = frictionX;
    }

    public float getFrictionY() {
        return frictionY;
    }

    public void setFrictionY(float frictionY) {
        this.frictionY = frictionY;
    }

    /**
     * The stored rect itself, which callers change in place.
     */
    public RectF getLimitRect() {
        return limitRect;
    }

    public void setLimitRect(RectF limitRect) {
        this.limitRect = limitRect;
    }

    public FlingActionType getFlingActionType() {
        return flingActionType;
    }

    public void setFlingActionType(FlingActionType flingActionType) {
        this.flingActionType = flingActionType;
    }

    public boolean isEnabledAbortFlingAnimation() {
        return enabledAbortFlingAnimation;
    }

    public void setEnabledAbortFlingAnimation(boolean enabledAbortFlingAnimation) {
        this.enabledAbortFlingAnimation = enabledAbortFlingAnimation;
    }

    public String getDebugString() {
        return "start = (" + startX + ", " + startY + "), velocity = (" + velocityX + ", " + velocityY
                + "), friction = (" + frictionX + ", " + frictionY + "), limitRect = " + limitRect
                + ", type = " + flingActionType + ", abortable = " + enabledAbortFlingAnimation;
    }
}
