package com.norvenia.stickers.models;

/**
 * Output size of a collage, how many images it holds, and the clip parameters its stickers share.
 */
public class Layout {
    /**
     * Landscape 1200x630 layout for a single image, the size of a shared link preview.
     */
    public static final Layout FACEBOOK = new Layout(1200, 630, 1);

    private final Size size;
    private final int imageCount;
    private ClipParams clipParams;

    public Layout(int width, int height, int imageCount) {
        this.size = new Size(width, height);
        this.imageCount = imageCount;
    }

    public Size getSize() {
        return size;
    }

    public int getImageCount() {
        return imageCount;
    }

    public ClipParams getClipParams() {
        return clipParams;
    }

    public void setClipParams(ClipParams clipParams) {
        this.clipParams = clipParams;
    }
}
