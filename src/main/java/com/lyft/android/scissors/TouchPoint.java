package com.lyft.android.scissors;

/**
 * A mutable point of a touch, also used as a vector between two touches.
 */
class TouchPoint {
    float x;
    float y;

    TouchPoint() {
    }

    TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Distance from the origin, i.e. the length of this as a vector.
     */
    float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    TouchPoint set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    TouchPoint set(TouchPoint other) {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    TouchPoint add(TouchPoint value) {
        this.x += value.x;
        this.y += value.y;
        return this;
    }

    /**
     * lhs - rhs as a new point.
     */
    static TouchPoint subtract(TouchPoint lhs, TouchPoint rhs) {
        return new TouchPoint(lhs.x - rhs.x, lhs.y - rhs.y);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "(%.4f, %.4f)", x, y);
    }
}
