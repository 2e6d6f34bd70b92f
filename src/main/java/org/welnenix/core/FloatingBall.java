package org.welnenix.core;

public final class FloatingBall {

    public void setSizeDp(int dp) {
    }

    public void setAlphaPercent(int alpha) {
    }
}
