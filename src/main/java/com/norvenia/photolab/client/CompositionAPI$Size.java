package com.norvenia.photolab.client;

public class CompositionAPI$Size {
    public int height;
    public int width;

    private boolean isValid() {
        return width > 0 && height > 0;
    }

    /**
     * width / height, or 1 when either side is not positive. Example: 1080x1920 gives 0.5625.
     */
    public float getAspect() {
        return isValid() ? (float) width / height : 1f;
    }
}
