package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;

/**
 * A sticker showing one or more lines of text in a TextStyle, a font and a color. The lines are
 * laid out centered at a fixed reference size and scaled uniformly to fit the sticker's rect,
 * whose aspect ratio follows the text block.
 */
public class TextStickerDrawable extends StickerDrawable {
    public static final StickerKind KIND = StickerKind.Text;

    /**
     * Colors of the multi-color palette; the color 0x012345 (any alpha) selects it.
     */
    public static final int[] paletteColors = {
            0xFFF28B08, 0xFFCC1D16, 0xFF00B0AB,
            0xFF8E24AA, 0xFFFDD835, 0xFF1E88E5,
            0xFF43A047, 0xFFEC407A, 0xFF6D4C41};

    /**
     * Text is measured and drawn only at this size; the canvas scale sets the on-screen size, so
     * the layout fields are in these units.
     */
    private static final float REFERENCE_TEXT_SIZE = 100f;
    private static final String SAVED_TEXT = "text";
    private static final String SAVED_TEXT_COLOR = "text_color";
    private static final String SAVED_TYPEFACE = "assets_typeface_id";
    private static final String SAVED_TEXT_STYLE = "text_style";

    private String text;
    public int color;
    public String fontName;
    public TextStyle style;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Filled by measure and read by drawContent. lineWidths[i] belongs to lines[i].
     */
    private String[] lines = new String[0];
    private float[] lineWidths = new float[0];
    private float layoutWidth;
    private float layoutHeight;
    private float lineHeight;
    private final Path linePath = new Path();
    private final RectF lineBounds = new RectF();
    private final RectF pixelRect = new RectF();
    private final PointF displayPixelSize = new PointF();

    public TextStickerDrawable(Context context, String text, TextStyle style) {
        super(context);
        // setStyle runs while text is still null. A setTextFont call from stylize therefore
        // reaches setFontName, which skips measuring until measure runs just below.
        setStyle(style);
        this.text = text == null ? "" : text;
        measure();
        // Keeps the default width and gives the rect the proportions of the text block.
        RectF r = getRect();
        // Example: a rect 300 wide with a 400x200 text block gets a height of 150, centered on the
        // old center.
        float height = layoutWidth > 0 ? r.width() * layoutHeight / layoutWidth : r.height();
        setRectCoords(r.left, r.centerY() - height / 2f, r.right, r.centerY() + height / 2f);
        setAspectRatio(layoutWidth / layoutHeight);
    }

    public TextStickerDrawable(Context context, Bundle savedData) {
        super(context, savedData);
        Object savedStyle = savedData.get(SAVED_TEXT_STYLE);
        // A missing or non-TextStyle value falls back to the default style.
        style = savedStyle instanceof TextStyle ? (TextStyle) savedStyle : TextStyle.getDefaultTextStyle();
        fontName = savedData.getString(SAVED_TYPEFACE, null);
        // Opaque white is used when no color was saved.
        color = savedData.getInt(SAVED_TEXT_COLOR, 0xFFFFFFFF);
        String savedText = savedData.getString(SAVED_TEXT);
        text = savedText == null ? "" : savedText;
        // The rect is not resized here; it stays as the superclass constructor left it.
        measure();
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    public String getText() {
        return text;
    }

    /**
     * Changes the text and resizes the rect around its center so the text keeps its scale; the
     * rect then takes the new text block's proportions.
     */
    public void setText(String newText) {
        if (newText == null) {
            newText = "";
        }
        // Unchanged text returns early, with no new measurement and no resize.
        if (newText.equals(text)) {
            return;
        }
        // The old block size must be read before measure overwrites it, since resizeForLayout
        // scales by the ratio of new to old.
        float oldWidth = layoutWidth;
        float oldHeight = layoutHeight;
        text = newText;
        measure();
        resizeForLayout(oldWidth, oldHeight);
    }

    public void setStyle(TextStyle style) {
        this.style = style;
        if (style != null) {
            style.stylize(this);
        }
    }

    /**
     * Called by TextStyle.stylize.
     */
    public void setTextFont(String font) {
        setFontName(font);
    }

    public void setFontName(String fontName) {
        float oldWidth = layoutWidth;
        float oldHeight = layoutHeight;
        this.fontName = fontName;
        // text is null only during the first constructor's setStyle call.
        if (text != null) {
            measure();
            resizeForLayout(oldWidth, oldHeight);
        }
    }

    /**
     * Called by TextStyle.stylize.
     */
    public void setTextColor(int color) {
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    private void resizeForLayout(float oldWidth, float oldHeight) {
        // With a zero old size, as before any measurement, nothing is resized and no division by
        // zero happens.
        if (oldWidth <= 0 || oldHeight <= 0 || layoutWidth <= 0 || layoutHeight <= 0) {
            return;
        }
        RectF r = getRect();
        // Example: a 200x100 rect with an old block of 400x200 and a new one of 600x200 becomes
        // 300x100 around the same center.
        float width = r.width() * layoutWidth / oldWidth;
        float height = r.height() * layoutHeight / oldHeight;
        setRectCoords(r.centerX() - width / 2f, r.centerY() - height / 2f,
                r.centerX() + width / 2f, r.centerY() + height / 2f);
        setAspectRatio(layoutWidth / layoutHeight);
    }

    private void measure() {
        textPaint.setTypeface(AssetTypefaceManager.getTypeface(context, fontName));
        textPaint.setTextSize(REFERENCE_TEXT_SIZE);
        // A limit of -1 keeps trailing empty strings, so "a\n" gives two lines and a trailing
        // newline adds a line of height.
        lines = text.split("\n", -1);
        lineWidths = new float[lines.length];
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float spacing = style != null ? style.getLineSpacingMultiplier() : 1f;
        lineHeight = (fm.descent - fm.ascent) * spacing;
        float width = 0f;
        for (int i = 0; i < lines.length; i++) {
            lineWidths[i] = textPaint.measureText(lines[i]);
            width = Math.max(width, lineWidths[i]);
        }
        // An empty text still gets a box one space wide.
        layoutWidth = Math.max(width, textPaint.measureText(" "));
        // Kept at least 1 so layoutWidth / layoutHeight never divides by zero.
        layoutHeight = Math.max(lineHeight * lines.length, 1f);
    }

    /**
     * Draws in the pixel space of drawRect: the text block is scaled uniformly to fit it and
     * centered.
     */
    @Override
    protected void drawContent(Canvas canvas, Matrix parentMatrix, Matrix startMatrix, PointF contentSize) {
        if (style == null || layoutWidth <= 0 || layoutHeight <= 0) {
            return;
        }
        parentMatrix.mapRect(pixelRect, drawRect);
        if (pixelRect.width() <= 0 || pixelRect.height() <= 0) {
            return;
        }

        int count = canvas.save();
        // With rotateByMatrix, the canvas draws in drawRect units.
        if (rotateByMatrix) {
            // The canvas is in rect units here; switch to pixels with the origin at the rect's corner.
            canvas.translate(drawRect.left, drawRect.top);
            canvas.scale(drawRect.width() / pixelRect.width(), drawRect.height() / pixelRect.height());
        } else {
            canvas.translate(pixelRect.left, pixelRect.top);
        }
        // A uniform scale keeps the text's proportions. Example: pixelRect 300x300 with a 600x200
        // block gives scale 0.5 and a 300x100 block, offset 100 down to center it.
        float scale = Math.min(pixelRect.width() / layoutWidth, pixelRect.height() / layoutHeight);
        canvas.translate((pixelRect.width() - layoutWidth * scale) / 2f, (pixelRect.height() - layoutHeight * scale) / 2f);
        canvas.scale(scale, scale);

        // One pixel of the block's longer side, in layout units.
        float pixel = 1f / (Math.max(pixelRect.width(), pixelRect.height()) / scale);
        displayPixelSize.set(pixel, pixel);

        // The paint is shared with measure and changed by palette drawing, so its typeface, size
        // and color are set again on each draw.
        textPaint.setTypeface(AssetTypefaceManager.getTypeface(context, fontName));
        textPaint.setTextSize(REFERENCE_TEXT_SIZE);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int rotationDegrees = Math.round(getRotation());
        for (int i = 0; i < lines.length; i++) {
            // Empty lines draw nothing but still take space, because each baseline is placed from
            // the line index i.
            if (lines[i].length() == 0) {
                continue;
            }
            float left = (layoutWidth - lineWidths[i]) / 2f;
            // ascent is negative, so the first line's top sits at 0 and each next line is
            // lineHeight lower.
            float baseline = i * lineHeight - fm.ascent;
            lineBounds.set(left, baseline + fm.ascent, left + lineWidths[i], baseline + fm.descent);
            style.drawBackground(canvas, lineBounds, rotationDegrees, textPaint, displayPixelSize);
            linePath.reset();
            linePath.moveTo(left, baseline);
            // The path is at least one unit long even for a zero-width line.
            linePath.lineTo(left + Math.max(lineWidths[i], 1f), baseline);
            // The style draws each line in getDrawTextStepsCount passes, and each pass gets its
            // step index.
            for (int step = 0; step < style.getDrawTextStepsCount(); step++) {
                if (isPaletteColor(color)) {
                    drawPaletteLine(canvas, lines[i], rotationDegrees, step);
                } else {
                    style.drawTextOnPath(canvas, lines[i], linePath, 0f, 0f, textPaint, displayPixelSize,
                            fontName, rotationDegrees, step);
                }
            }
        }
        // Undoes every translate and scale made in this method.
        canvas.restoreToCount(count);
    }

    static boolean isPaletteColor(int color) {
        // Only the RGB bits are compared, so 0x80012345 and 0xFF012345 both select the palette.
        return (color & 0x00FFFFFF) == 0x00012345;
    }

    /**
     * Palette mode: each character takes the next palette color, keeping the chosen alpha.
     */
    private void drawPaletteLine(Canvas canvas, String line, int rotationDegrees, int step) {
        float offset = 0f;
        int alpha = color & 0xFF000000;
        int n = 0;
        // n counts code points while c moves by chars. offsetByCodePoints keeps a surrogate pair
        // together, so it takes one color. The tenth code point wraps back to paletteColors[0].
        for (int c = 0; c < line.length(); n++) {
            String ch = line.substring(c, line.offsetByCodePoints(c, 1));
            c += ch.length();
            textPaint.setColor(alpha | (paletteColors[n % paletteColors.length] & 0x00FFFFFF));
            style.drawTextOnPath(canvas, ch, linePath, offset, 0f, textPaint, displayPixelSize,
                    fontName, rotationDegrees, step);
            // The offset moves along the path in layout units, so each character starts where the
            // previous one ended.
            offset += textPaint.measureText(ch);
        }
        // Sets the paint back to the chosen color, which the next line's drawBackground receives
        // through textPaint.
        textPaint.setColor(color);
    }

    @Override
    public Bundle saveState() {
        Bundle outState = super.saveState();
        outState.putString(SAVED_TEXT, text);
        outState.putInt(SAVED_TEXT_COLOR, color);
        outState.putString(SAVED_TYPEFACE, fontName);
        // The style is stored as a Parcelable; the Bundle constructor reads it back with a type
        // check.
        outState.putParcelable(SAVED_TEXT_STYLE, style);
        return outState;
    }
}
