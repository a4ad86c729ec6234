/*
 * Implements the abstract text-sticker style together with a static registry of built-in styles
 * keyed by integer id, which the static block fills once and getDefaultTextStyle, getTextStyleById
 * and getId read. Drawing enters through drawTextOnPath for the sticker and drawPreview for a
 * preview rectangle. Each loads a TextStyleDrawer (TextStyleMainDrawer or TextStylePreviewDrawer)
 * with its target and calls draw, which subclasses override to stack outline, shadow or spread
 * passes under the text pass. drawBackground paints the optional TextStyleBack box and builds the
 * LinearGradient that getGradient later puts on a copy of the paint, so the gradient follows the
 * bounds and paint of the latest drawBackground call. Style colours are blended with the caller's
 * paint colour by getOpacityColorByPaint (style RGB) or getPaintColor (paint RGB), both capping
 * alpha at the lower of the two, and because scratch paints, rects and drawers are reused, both
 * drawing entry points lock on TextStyle.class.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Utils;

@SuppressWarnings("WeakerAccess")
public abstract class TextStyle implements Parcelable {

    /**
     * True only on API 26 and 27 exactly; drawBackground then takes the gradient's vertical span
     * from font metrics for the main drawer and leaves the gradient endpoints unrotated.
     */
    private static boolean IS_OREO = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    /**
     * BEVEL when Utils reports Marshmallow-or-later but not Oreo-or-later, ROUND otherwise;
     * setStrokeJoinRound applies this value, so its join is not always ROUND.
     */
    private static final Paint.Join STROKE_JOIN = Utils.isMarshmallowPlus() && !Utils.isOreoPlus() ? Paint.Join.BEVEL : Paint.Join.ROUND;

    /**
     * drawTextOnPath takes a prefix of this string capped at 100 characters, so it must stay at
     * least that long or substring throws.
     */
    private static final String UNDERLINE = "____________________________________________________________________________________________________";
    /**
     * Fixed-length underline drawn under preview text, independent of the preview text's width.
     */
    private static final String UNDERLINE_PREVIEW = "____";
    /**
     * Measured once per draw to work out how many underscores span the text width.
     */
    private static final String UNDERLINE_SYMBOL = "_";

    /**
     * The three COLOR_FLAG bits pick which stored colour getAdjustableColor exposes as the
     * user-editable one: text, in or out colour, checked in that order.
     */
    protected static final int COLOR_FLAG_TEXT = 1;
    protected static final int COLOR_FLAG_IN = 1 << 1;
    protected static final int COLOR_FLAG_OUT = 1 << 2;
    /**
     * The remaining flags are single bits ORed into mFlag and tested with hasFlag; in
     * TextStyleShadowOutline this one translates the canvas by the shadow offset and uses the
     * shadow radius as a spread stroke instead of a blurred shadow layer.
     */
    protected static final int FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW = 1 << 4;
    /**
     * Makes TextStyleOriginal draw the text as a stroke and makes TextStyleShadowOutline draw its
     * spread as an outline-width stroke with a shadow layer.
     */
    protected static final int FLAG_DRAW_FORCE_STROKE = 1 << 5;
    protected static final int FLAG_UNDERLINED = 1 << 6;
    /**
     * drawTextOnPath then draws a band as thick as the text size along the path,
     * TextStyleBackground skips its rectangle, and correctBounds shifts instead of padding
     * vertically.
     */
    protected static final int FLAG_BACKGROUND_SEPARATE = 1 << 7;
    /**
     * TextStyleShadowOutline also draws the outline at the offset position, and its constructor
     * widens the bounds by the outline radius on the offset side.
     */
    protected static final int FLAG_DRAW_OUTLINE_ON_OFFSET = 1 << 8;
    protected static final int FLAG_DRAW_OUTLINE_ONLY = 1 << 9;
    /**
     * drawTextOnPath draws the whole style inside a separate layer with a SRC_OUT transfer mode on
     * the caller's paint.
     */
    protected static final int FLAG_DRAW_XFERMODE = 1 << 10;
    /**
     * The three FROM_PAINT flags take RGB from the caller's paint via getPaintColor instead of the
     * fixed style colour, keeping the style colour's alpha as an upper bound.
     */
    protected static final int FLAG_SHADOW_COLOR_FROM_PAINT = 1 << 12;
    protected static final int FLAG_OUT_COLOR_FROM_PAINT = 1 << 13;
    protected static final int FLAG_TEXT_COLOR_FROM_PAINT = 1 << 14;

    /**
     * Colour roles vary by subclass: mOutColor is the outline stroke in outline styles, the shadow
     * in TextStyleShadow and the box in TextStyleBackground, while mInColor is the spread or
     * shadow fill in TextStyleShadowOutline and the fill of the TextStyleBack box.
     */
    protected final int mInColor;
    protected final int mOutColor;
    /**
     * Subclass constructors pass these through Utils.dpToPxFloat, and every draw scales them again
     * with scaleValue.
     */
    protected final float mShadowRadius;
    protected final float mShadowDx;
    protected final float mShadowDy;
    protected final float mOutlineRadius;
    protected final String mTextFont;
    protected final int mTextColor;
    /**
     * Bitmask of the COLOR_FLAG and FLAG constants above.
     */
    protected final int mFlag;
    protected final TextStyleGradient mGradient;
    protected final TextStyleBack mBack;
    protected final Bundle mOptions;
    /**
     * Pixel extents by which correctBounds grows text bounds; left and top end up zero or negative
     * and right and bottom zero or positive. They are not final because subclass constructors add
     * their own extents after the base constructor has set the back padding; for a 2 dp
     * TextStyleOutline each side moves out by 2 dp in pixels.
     */
    protected float correctionLeft, correctionTop, correctionRight, correctionBottom;

    /**
     * Positive but negligible radius; limitRadius raises every radius to at least 1 before
     * setShadowLayer, so at draw time this behaves the same as 0.
     */
    private static final float ZERO_RADIUS = 0.00001F;
    /**
     * Built by drawBackground and read by getGradient; it holds whatever bounds and paint colour
     * the last drawBackground call saw.
     */
    private LinearGradient linearGradient;
    /**
     * Lazily created copy of the caller's paint that carries the shader, so the caller's own paint
     * never gets it.
     */
    private TextPaint linearGradientPaint;
    /**
     * Cycled one per character by TextStylePreviewDrawer when isDrawPalette matches the paint
     * colour.
     */
    public static final int[] palettePreviewColors = {0xFFF28B08, 0xFFCC1D16, 0xFF00B0AB};
    /**
     * Id-to-style registry: ids 1 to 41 plus 1001 to 1003, filled once by the static block.
     */
    private static final SparseArray<TextStyle> list = new SparseArray<>(43);
    /**
     * Fallback id for lookups; setDefaultTextStyle changes it only to an id present in the
     * registry.
     */
    private static int lastDefaultTextStyleId;

    public static void adoptFontToPreview(TextView textView, TextStyle textStyle) {
        String font = textStyle.mTextFont;
        adoptFontToPreview(textView, font);
    }

    /**
     * Picks a preview text size per font name, 26 for unlisted fonts; a null font throws
     * NullPointerException from the string switch.
     */
    public static void adoptFontToPreview(TextView textView, String font) {
        int sizeSp;
        switch (font) {
            case "Linoleo Script":
                sizeSp = 40;
                break;
            case "Decoder":
                sizeSp = 30;
                break;
            case "Xiomara":
            case "Gogono Cocoa Mochi":
            case "Happy":
                sizeSp = 23;
                break;
            case "TeddyBear":
            case "JMH CRYPT":
                sizeSp = 21;
                break;
            case "Magnolia Sky":
                sizeSp = 15;
                break;
            case "Channel Slanted 1":
                sizeSp = 13;
                break;
            default:
                sizeSp = 26;
        }
        // Applied as COMPLEX_UNIT_DIP, so the user's font scale does not change the preview size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSp);
    }

    static {
        // Constructor argument order differs per subclass: TextStyleOriginal takes (font, text
        // colour), TextStyleBackground (box colour, [outline width,] font, text colour), and sizes
        // and offsets are in dp, converted inside each constructor.
        list.put(1, new TextStyleOriginal("Caviar Dreams", Color.WHITE));
        list.put(2, new TextStyleBackground(0x66000000, "Dalle", 0xFFECD4BC));
        // With FLAG_SHADOW_COLOR_FROM_PAINT the shadow takes the paint's RGB while 0x4C stays the
        // alpha ceiling, so recolouring the text recolours its shadow.
        list.put(3, new TextStyleShadow(ZERO_RADIUS, 18, 0, 0x4CFFFFFF, "BebasNeueBook", 0xFFFFFFFF, FLAG_SHADOW_COLOR_FROM_PAINT | COLOR_FLAG_TEXT));

        // TextStyleShadow takes (blur radius, dx, dy, shadow colour, font, text colour[, flag]);
        // here the shadow sits 8 dp left and 4 dp down.
        list.put(4, new TextStyleShadow(ZERO_RADIUS, -8, 4, 0x66000000, "London", 0xFFFFFFFF));
        // TextStyleOutline takes (outline colour, outline width, font, text colour[, flag,
        // gradient]).
        list.put(5, new TextStyleOutline(0xFFD8A372, 2, "Grand Hotel", 0xFF6B42AA));
        list.put(6, new TextStyleBackground(0x6664CDC8, "frenchy", 0xFFFFFFFF));
        list.put(7, new TextStyleShadow(2, 0, 6, 0x66000000, "Vast Shadow", 0xFFCC1D16));
        list.put(8, new TextStyleBackground(0x66FFFFFF, "HVD Bodedo", 0xFF000000));
        // TextStyleShadowOutline takes (outline colour, outline width, in colour, shadow radius,
        // dx, dy, font, text colour[, flag[, back]]).
        list.put(9, new TextStyleShadowOutline(0xFF000000, 2, 0xFF000000, ZERO_RADIUS, 8, 8, "Lobster", 0xFFE7558C));
        list.put(10, new TextStyleShadow(ZERO_RADIUS, 7, 9, 0xB2485D64, "AA Haymaker", 0xFF9EB9B2));
        list.put(11, new TextStyleShadow(ZERO_RADIUS, 4, 0, 0xBFFFFFFF, "Snell Roundhand", 0xFF000000));
        list.put(12, new TextStyleShadowOutline(0xFFF93958, 1, 0xB2F93958, 6, 0, 0, "Veronica script One", Color.TRANSPARENT,
                FLAG_OUT_COLOR_FROM_PAINT | FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT));
        list.put(13, new TextStyleShadowOutline(0xFF4B2A1A, 1.5F, 0xFF2B1417, ZERO_RADIUS, 0, 0, "Margot", 0x334B2A1A,
                FLAG_TEXT_COLOR_FROM_PAINT | FLAG_OUT_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT));
        // The last stop has alpha 0 and is not editable, so getOpacityColorByPaint keeps it at
        // alpha 0 and the text always fades out at its right end.
        list.put(14, new TextStyleOriginal("Carolina", 0xB2FFFFFF, COLOR_FLAG_TEXT,
                new TextStyleGradient(true, new int[]{0xB2FFFFFF, 0xB2FFFFFF, 0xFFFFFF}, new float[]{0, 0.7F, 1}, new boolean[]{true, true, false})));
        list.put(15, new TextStyleShadow(ZERO_RADIUS, 9, 0, 0x7F1B9C85, "Brusher", 0x99CC1D16));
        list.put(16, new TextStyleShadow(6, 0, 0, 0xFFAC3032, "KB ChopinScript", 0xFFFAC35C));
        list.put(17, new TextStyleOutline(0xFFFFFFFF, 2, "Sprite Graffiti", 0xFF000000));
        // Text colour RGB 0x012345 is the marker isDrawPalette tests, and stylize puts it on the
        // paint, so the preview of this style is drawn in palettePreviewColors; drawTextOnPath
        // also skips underlining for this font.
        list.put(18, new TextStyleOriginal("MPF Kidnapped", 0xFF012345));
        list.put(19, new TextStyleBackground(0xE5CC1D16, "Stereovolna", 0xFFFFFFFF));
        list.put(20, new TextStyleShadowOutline(0xFF000000, 0.5F, 0xFF1B9C85, ZERO_RADIUS, -6, 3, "Xiomara", 0xFF033564));
        list.put(21, new TextStyleShadow(4, 0, 0, 0xBF000000, "Bradobrei", 0xFF1B9C85));
        list.put(22, new TextStyleShadowOutline(0xFF000000, 1.5F, 0xFFAC3032, 0, 6, 0, "Foo", 0xFFFAC35C, FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT));
        // Outline-only: TextStyleOutline draws just the stroke, coloured by the paint, which
        // getAdjustableColor sets from mOutColor under COLOR_FLAG_OUT.
        list.put(23, new TextStyleOutline(0xFF000000, 2, "Certa Sans", Color.TRANSPARENT, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT, null));
        list.put(24, new TextStyleBackground(0xFFAAD47B, 4, "Open Sans", 0xFFAAD47B, FLAG_OUT_COLOR_FROM_PAINT | COLOR_FLAG_TEXT));
        list.put(25, new TextStyleShadowOutline(0xFFAC3032, 3, 0xC5F93958, ZERO_RADIUS, 6, 9, "RumRaisin-Regular", 0xFFFBEABA));
        list.put(26, new TextStyleOriginal("Soul Mission Pro", 0xFFFFFFFF, FLAG_UNDERLINED | COLOR_FLAG_TEXT, null));
        list.put(27, new TextStyleShadowOutline(0xFF2B1417, 1.5F, 0xFF2B1417, ZERO_RADIUS, 6, 8, "Adigiana 2", 0xFFFBB9A3));
        list.put(28, new TextStyleShadow(ZERO_RADIUS, -12, 0, 0x7FF28B08, "Cinzel Decorative", 0xB2AAD47B));
        list.put(29, new TextStyleShadowOutline(0xFFE09AC9, 2, 0xFF9B4885, 0, 2, 2, "TeddyBear", 0xFFFFFFFF, FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT));
        list.put(30, new TextStyleShadow(0, 9, 0, 0x991A2CFF, "Atlantis the lost City", 0x991FFFFF));
        // COLOR_FLAG_IN makes mInColor the user-editable colour for this style.
        list.put(31, new TextStyleShadowOutline(0xFF000000, 1.5F, 0xFFFEE404, 0, 6, 0, "Happy", 0x00000000, FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_IN));
        list.put(32, new TextStyleShadowOutline(0xFF6B2B05, 0.5F, 0xFFED46FC, 0, -6, 0, "Magnolia Sky", 0xFF1FFFFF, FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT));
        list.put(33, new TextStyleShadowOutline(0xFFD800FF, 1F, 0xFFC405FB, 12, 0, 0, "Linoleo Script", 0xFFFFFFFF));
        // The back box uses DEFAULT_PADDING, stroke 4 and corner radius 6; drawBackground fills it
        // from mInColor and borders it from mTextColor, and the padding seeds the correction
        // bounds.
        list.put(34, new TextStyleShadowOutline(0xFFCC1D16, 0.5F, 0xFFCC1D16, 6, 0, 0, "Clip", 0xFFFFFFFF, COLOR_FLAG_TEXT,
                new TextStyleBack(TextStyleBack.DEFAULT_PADDING, 0xFFFFFFFF, 4, 6)));

        // Vertical gradient whose equal colour pairs meet at 0.6 and 0.6001, giving two flat bands
        // with a sharp edge at 60% of the height; only the first band is editable and follows the
        // user colour.
        list.put(35, new TextStyleOriginal("Decoder", 0xFFCC1D16, COLOR_FLAG_TEXT,
                new TextStyleGradient(false,
                        new int[]{0xFFCC1D16, 0xFFCC1D16, 0xFFF28B08, 0xFFF28B08},
                        new float[]{0, 0.6F, 0.6001F, 1},
                        new boolean[]{true, true, false, false})));
        // Null positions make LinearGradient space the colours evenly; with FLAG_DRAW_OUTLINE_ONLY
        // the gradient is put on the outline stroke itself.
        list.put(36, new TextStyleOutline(0xFF1FFFFF, 0.7F, "Vast Shadow", 0xFF1FFFFF, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT,
                new TextStyleGradient(false,
                        new int[]{0xFF1FFFFF, 0xFFFEE404},
                        null, new boolean[]{true, false})
        ));
        list.put(37, new TextStyleShadowOutline(0xFFFEE404, 0.7F, 0xFFF93958, 0, -12, 0, "Channel Slanted 1", 0x00FEE404,
                FLAG_TEXT_COLOR_FROM_PAINT | FLAG_OUT_COLOR_FROM_PAINT | FLAG_DRAW_FORCE_STROKE | COLOR_FLAG_OUT));
        list.put(38, new TextStyleShadow(ZERO_RADIUS, 12, 0, 0xFFCC1D16, "Lovely Home", 0xFFFFFFFF));
        list.put(39, new TextStyleOutline(0xFF000000, 1.5F, "JMH CRYPT", 0xFFFEE404, COLOR_FLAG_TEXT,
                new TextStyleGradient(false, new int[]{0xFF1FFFFF, 0xFFFEE404, 0xFFE804FC}, null, new boolean[]{false, true, false})));

        // This exact instance is the one isPaletteColorEnabled excludes; it is also the only
        // built-in style with FLAG_DRAW_XFERMODE.
        list.put(40, new TextStyleShadowOutline(0xFF8B4A55, 2.5F, 0x4C8B4A55, 7, 4, 4, "Gogono Cocoa Mochi", 0x00FFFFFF,
                FLAG_OUT_COLOR_FROM_PAINT | FLAG_SHADOW_COLOR_FROM_PAINT | FLAG_DRAW_XFERMODE | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_OUT));
        list.put(41, new TextStyleShadowOutline(0xFF4B2A1A, 1.5F, 0xFF3E74C2, ZERO_RADIUS, 4, 5, "Mushy Love", 0xFFF28B08, FLAG_DRAW_OUTLINE_ON_OFFSET | FLAG_DRAW_WITH_OFFSET_INSTEAD_SHADOW | COLOR_FLAG_TEXT));

        // TextStyleKbdLayout15Style takes the same argument order as TextStyleShadowOutline and
        // draws in two steps.
        list.put(1001, new TextStyleKbdLayout15Style(0xFFFFFFFF, 20, 0xFF424242, 1, 0, 0, "Roboto-Black", 0xFF000000, FLAG_DRAW_FORCE_STROKE));
        list.put(1002, new TextStyleOutline(0xFF000000, 0.8F, "Inkfree", 0x0, FLAG_DRAW_OUTLINE_ONLY | COLOR_FLAG_OUT, null));
        // FLAG_BACKGROUND_SEPARATE makes drawTextOnPath draw the band along the path while
        // TextStyleBackground skips its rectangle.
        list.put(1003, new TextStyleBackground(0xFF111111, 0, "PFDinCondensedMedium", 0xFFFFFFFF, FLAG_BACKGROUND_SEPARATE));

        lastDefaultTextStyleId = 1;
    }

    /**
     * Per-instance scratch objects reused on every draw; their sharing is why the drawing entry
     * points lock on TextStyle.class.
     */
    protected final RectF reusedRectF = new RectF();
    protected final TextPaint reusedPaint = new TextPaint();
    /**
     * Each drawer keeps a reference to this style and is reloaded with setFields before every
     * pass.
     */
    private final TextStylePreviewDrawer previewDrawer = new TextStylePreviewDrawer(this);
    private final TextStyleMainDrawer mainDrawer = new TextStyleMainDrawer(this);

    protected final Matrix reusedMatrix = new Matrix();
    private final Paint.FontMetrics reusedFontMetrics = new Paint.FontMetrics();

    /**
     * Aliases reusedPaint, which subclasses also use as their outline paint, so each user sets the
     * attributes it needs before drawing.
     */
    private final TextPaint backgroundPaint = reusedPaint;
    protected final PointF reusedPointF = new PointF();

    /**
     * Static and shared by all styles; drawPreview writes it only while holding the class lock.
     */
    private static final PointF drawPreviewDisplayPixelSize = new PointF();

    public static TextStyle getDefaultTextStyle() {
        return list.get(lastDefaultTextStyleId);
    }

    /**
     * An id not in the registry leaves the current default unchanged.
     */
    public static void setDefaultTextStyle(int defaultTextStyleId) {
        lastDefaultTextStyleId = list.indexOfKey(defaultTextStyleId) < 0 ? lastDefaultTextStyleId : defaultTextStyleId;
    }

    /**
     * SparseArray.indexOfValue compares by ==, so a copy made with the copy constructor or read
     * from a Parcel yields 1 rather than its registry id, even when equals holds.
     */
    public static int getId(TextStyle textStyle) {
        int index = list.indexOfValue(textStyle);
        return index >= 0 ? list.keyAt(index) : 1;
    }

    /**
     * Unknown ids fall back to the current default style instead of returning null.
     */
    public static TextStyle getTextStyleById(int id) {
        return list.get(id, list.get(lastDefaultTextStyleId));
    }

    public TextStyle(int inColor,
                     int outColor,
                     float shadowRadius,
                     float shadowDx,
                     float shadowDy,
                     float outlineRadius,
                     String textFont,
                     int textColor,
                     int flag,
                     TextStyleGradient gradient,
                     TextStyleBack back) {
        this(inColor, outColor, shadowRadius, shadowDx, shadowDy, outlineRadius, textFont, textColor, flag, gradient, back, null);
    }

    /**
     * Only the back padding is applied to the correction bounds here; subclass constructors then
     * add their own shadow or outline extents on top.
     */
    public TextStyle(int inColor,
                     int outColor,
                     float shadowRadius,
                     float shadowDx,
                     float shadowDy,
                     float outlineRadius,
                     String textFont,
                     int textColor,
                     int flag,
                     TextStyleGradient gradient,
                     TextStyleBack back,
                     Bundle options) {
        this.mInColor = inColor;
        this.mOutColor = outColor;
        this.mShadowRadius = shadowRadius;
        this.mShadowDx = shadowDx;
        this.mShadowDy = shadowDy;
        this.mOutlineRadius = outlineRadius;
        this.mTextFont = textFont;
        this.mTextColor = textColor;
        this.mFlag = flag;
        this.mGradient = gradient;
        this.mBack = back;
        this.mOptions = options;
        if (mBack != null) {
            correctionLeft = -mBack.padding;
            correctionTop = -mBack.padding;
            correctionRight = mBack.padding;
            correctionBottom = mBack.padding;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; correction bounds are read
     * back, not recomputed, so a parcelled style keeps the extents computed at construction.
     */
    public TextStyle(Parcel in) {
        this.mInColor = in.readInt();
        this.mOutColor = in.readInt();
        this.mShadowRadius = in.readFloat();
        this.mShadowDx = in.readFloat();
        this.mShadowDy = in.readFloat();
        this.mOutlineRadius = in.readFloat();
        this.mTextFont = in.readString();
        this.mTextColor = in.readInt();
        this.mFlag = in.readInt();
        this.mGradient = in.readParcelable(TextStyleGradient.class.getClassLoader());
        this.mBack = in.readParcelable(TextStyleBack.class.getClassLoader());
        this.mOptions = in.readBundle(Bundle.class.getClassLoader());
        this.correctionLeft = in.readFloat();
        this.correctionTop = in.readFloat();
        this.correctionRight = in.readFloat();
        this.correctionBottom = in.readFloat();
    }

    /**
     * Shallow copy: gradient, back and options objects are shared with the source, while scratch
     * objects and the cached gradient start fresh.
     */
    public TextStyle(TextStyle other) {
        this.mInColor = other.mInColor;
        this.mOutColor = other.mOutColor;
        this.mShadowRadius = other.mShadowRadius;
        this.mShadowDx = other.mShadowDx;
        this.mShadowDy = other.mShadowDy;
        this.mOutlineRadius = other.mOutlineRadius;
        this.mTextFont = other.mTextFont;
        this.mTextColor = other.mTextColor;
        this.mFlag = other.mFlag;
        this.mGradient = other.mGradient;
        this.mBack = other.mBack;
        this.mOptions = other.mOptions;
        this.correctionLeft = other.correctionLeft;
        this.correctionTop = other.correctionTop;
        this.correctionRight = other.correctionRight;
        this.correctionBottom = other.correctionBottom;
    }

    /**
     * Compares by identity with registry entry 40, so a copy of that style still reports true.
     */
    public boolean isPaletteColorEnabled() {
        return mGradient == null && this != list.get(40);
    }

    /**
     * All bits of the argument must be set, so a combined mask matches only if every flag in it is
     * present.
     */
    protected boolean hasFlag(int flag) {
        return (mFlag & flag) == flag;
    }

    /**
     * Text colour wins over in colour, which wins over out colour; with no COLOR_FLAG bit the out
     * colour is returned.
     */
    protected int getAdjustableColor() {
        return hasFlag(COLOR_FLAG_TEXT)
                ? mTextColor
                : (hasFlag(COLOR_FLAG_IN) ? mInColor : mOutColor);
    }

    public void stylize(TextStickerDrawable drawable) {
        drawable.setTextFont(mTextFont);
        drawable.setTextColor(getAdjustableColor());
    }

    /**
     * Sets the paint's colour as well as the view's text colour, so the paint itself carries the
     * style colour.
     */
    public void stylize(TextView view) {
        view.setTypeface(AssetTypefaceManager.getTypeface(view.getContext(), mTextFont));
        view.setTextColor(getAdjustableColor());
        view.getPaint().setColor(getAdjustableColor());
    }

    public float getLineSpacingMultiplier() {
        return 1F;
    }

    /**
     * Draws one sticker text pass along textPath: optional SRC_OUT layer, optional separate band,
     * then the style's draw, then an optional underline through the same draw path.
     */
    public void drawTextOnPath(Canvas canvas, String text, Path textPath, float relativeShiftH, float relativeShiftV,
                               TextPaint textPaint, PointF displayPixelSize, String font, int rotationDegrees, final int stepIdx) {
        synchronized (TextStyle.class) {
            boolean useXfermode = hasFlag(FLAG_DRAW_XFERMODE);
            // Assigned on every call, so a SRC_OUT mode left by a previous style does not linger
            // on the shared paint.
            textPaint.setXfermode(useXfermode ? new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT) : null);
            if (useXfermode) {
                // Grows the path bounds by the font metrics so the layer covers glyphs above and
                // below the path; with ascent -40 and descent 10 the left edge moves 40 px out and
                // the right edge 10 px.
                textPath.computeBounds(reusedRectF, true);
                textPaint.getFontMetrics(reusedFontMetrics);
                reusedRectF.left += reusedFontMetrics.ascent;
                reusedRectF.right += reusedFontMetrics.descent;
                reusedRectF.top += reusedFontMetrics.top;
                reusedRectF.bottom += reusedFontMetrics.bottom;
                // Confines SRC_OUT compositing to pixels this style draws; the matching restore is
                // at the end of the method.
                canvas.saveLayerAlpha(reusedRectF, 0xFF, Canvas.ALL_SAVE_FLAG);
            }
            if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
                textPaint.getFontMetrics(reusedFontMetrics);
                // (descent + ascent) / 2 is the glyph centre relative to the baseline; with ascent
                // -40 and descent 10 the band moves 15 px up, and rotate turns that shift to match
                // the text's rotation.
                float yOffset = (reusedFontMetrics.descent + reusedFontMetrics.ascent) / 2F;
                reusedPointF.set(0, yOffset);
                rotate(reusedPointF, rotationDegrees);
                canvas.save();
                canvas.translate(reusedPointF.x, reusedPointF.y);
                reusedPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                reusedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // A FILL_AND_STROKE stroke as wide as the text size turns the path into a band
                // covering the line of text.
                reusedPaint.setStrokeWidth(textPaint.getTextSize());
                int color = hasFlag(FLAG_OUT_COLOR_FROM_PAINT) ?
                        getPaintColor(textPaint, mOutColor)
                        : getOpacityColorByPaint(textPaint, mOutColor);
                reusedPaint.setColor(color);
                canvas.drawPath(textPath, reusedPaint);
                canvas.restore();
            }
            mainDrawer.setFields(canvas, text, textPath, relativeShiftH, relativeShiftV);
            draw(canvas, mainDrawer, textPaint, displayPixelSize, rotationDegrees, stepIdx);
            if (hasFlag(FLAG_UNDERLINED) && !Utils.isStringEqual(font, "MPF Kidnapped")) {
                // Counts how many underscores cover the text width, capped at 100; 300 px of text
                // with a 20 px underscore gives 15.
                int underLineLength = Math.min(100,
                        Math.round(textPaint.measureText(text) / textPaint.measureText(UNDERLINE_SYMBOL)));
                String underline = UNDERLINE.substring(0, underLineLength);
                // Positive vOffset moves the underline below the path: a text size of 50 shifts it
                // 5 px down, and sizes above 200 shift it up.
                float shiftStroke = (200 - textPaint.getTextSize()) / 30;
                mainDrawer.setFields(canvas, underline, textPath, relativeShiftH, relativeShiftV + shiftStroke);
                draw(canvas, mainDrawer, textPaint, displayPixelSize, rotationDegrees, stepIdx);
            }
            if (useXfermode) {
                canvas.restore();
            }
        }
    }

    /**
     * Draws background, text and optional underline into bounds with a fixed preview scale instead
     * of the sticker's display size.
     */
    public void drawPreview(Context context, Canvas canvas, String text, RectF bounds, TextPaint textPaint) {
        synchronized (TextStyle.class) {
            // Previews never use the SRC_OUT layer, so a mode left on the paint by drawTextOnPath
            // is cleared.
            textPaint.setXfermode(null);
            float density = DisplayDimension.shorterSide;
            // When longerSide is at least shorterSide, max(x, y) is 2 / shorterSide, so scaleValue
            // divides every effect size by 2 (by 4/3 on displays over 6.5 inches).
            drawPreviewDisplayPixelSize.x = 2F / density;
            drawPreviewDisplayPixelSize.y = 2F / DisplayDimension.longerSide;
            // Called before draw so the gradient is rebuilt for these bounds before getGradient
            // uses it.
            drawBackground(canvas, bounds, 0, textPaint, drawPreviewDisplayPixelSize, previewDrawer);
            previewDrawer.setFields(canvas, text, bounds);
            draw(canvas, previewDrawer, textPaint, drawPreviewDisplayPixelSize, 0, 0);
            // Unlike drawTextOnPath, the preview underline is drawn for every font.
            if (hasFlag(FLAG_UNDERLINED)) {
                previewDrawer.setFields(canvas, UNDERLINE_PREVIEW, bounds);
                draw(canvas, previewDrawer, textPaint, drawPreviewDisplayPixelSize, 0, 0);
            }
        }
    }

    /**
     * Matches only RGB 0x012345 and ignores alpha, so a translucent marker colour still switches
     * the preview to palette mode.
     */
    protected static boolean isDrawPalette(TextPaint textPaint) {
        return (textPaint.getColor() & 0x00FFFFFF) == 0x00012345;
    }

    public boolean forceDrawFromBitmap() {
        return false;
    }

    /**
     * Callers pass stepIdx from 0 up to this count; the base draw ignores it.
     */
    public int getDrawTextStepsCount() {
        return 1;
    }

    /**
     * Uses mainDrawer, which selects the main-drawer factor in scaleValue and the API 26/27
     * gradient geometry.
     */
    public void drawBackground(Canvas canvas, RectF bounds, float rotationDegrees, TextPaint textPaint, PointF displayPixelSize) {
        drawBackground(canvas, bounds, rotationDegrees, textPaint, displayPixelSize, mainDrawer);
    }

    /**
     * Paints the TextStyleBack box, if any, then rebuilds the gradient, if any; with neither it
     * does nothing.
     */
    public void drawBackground(Canvas canvas, RectF bounds, float rotationDegrees, TextPaint textPaint, PointF displayPixelSize, TextStyleDrawer drawer) {
        if (mBack != null) {
            backgroundPaint.setFlags(textPaint.getFlags());
            // With a positive back stroke both passes below draw outlines: the wider one in the
            // fill colour with the optional shadow, then the narrower one in the stroke colour on
            // top, giving a two-tone border.
            backgroundPaint.setStyle(mBack.stroke > 0 ? Paint.Style.STROKE : Paint.Style.FILL);

            float stroke = scaleValue(mBack.stroke, displayPixelSize);
            float outlineRadius = scaleValue(mOutlineRadius, displayPixelSize);
            backgroundPaint.setStrokeWidth(stroke + outlineRadius);

            // Border colour takes the paint's RGB capped by mTextColor's alpha, then is capped
            // again by the paint alpha.
            int strokeColor = getOpacityColorByPaint(textPaint, getPaintColor(textPaint, mTextColor));
            int fillColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ?
                    getPaintColor(textPaint, mInColor)
                    : getOpacityColorByPaint(textPaint, mInColor);
            backgroundPaint.setColor(fillColor);

            reusedRectF.set(bounds);
            // Insets outward by the back padding less the outline radius, both scaled for the
            // display.
            float padding = scaleValue(mBack.padding - mOutlineRadius, displayPixelSize);
            reusedRectF.inset(-padding, -padding);

            // True for TextStyleShadowOutline and its subclasses only; the shadow blur uses half
            // the style's shadow radius.
            if (this instanceof TextStyleShadowOutline) {
                int shadowColor = hasFlag(FLAG_SHADOW_COLOR_FROM_PAINT) ?
                        getPaintColor(textPaint, mInColor)
                        : getOpacityColorByPaint(textPaint, mInColor);

                backgroundPaint.setShadowLayer(
                        limitRadius(scaleValue(mShadowRadius / 2F, displayPixelSize)),
                        scaleValue(mShadowDx, displayPixelSize, textPaint, drawer),
                        scaleValue(mShadowDy, displayPixelSize, textPaint, drawer),
                        shadowColor
                );
            }

            float radius = scaleValue(mBack.radius, displayPixelSize);

            if (rotationDegrees != 0F) {
                canvas.save();
                // Rotates about the padded box's centre so the box turns with the text.
                reusedMatrix.setRotate(rotationDegrees, reusedRectF.centerX(), reusedRectF.centerY());
                canvas.concat(reusedMatrix);
            }

            canvas.drawRoundRect(reusedRectF, radius, radius, backgroundPaint);
            // Clears the shadow so the border pass and later users of the shared paint draw
            // without it.
            backgroundPaint.clearShadowLayer();
            backgroundPaint.setStrokeWidth(stroke);
            backgroundPaint.setColor(strokeColor);
            canvas.drawRoundRect(reusedRectF, radius, radius, backgroundPaint);

            if (rotationDegrees != 0F) {
                canvas.restore();
            }
        }

        if (mGradient != null) {
            reusedRectF.set(bounds);

            if (IS_OREO && drawer instanceof TextStyleMainDrawer) {
                textPaint.getFontMetrics(reusedFontMetrics);
                // On API 26/27 with the main drawer the gradient spans from ascent to descent
                // around the baseline at y 0, the coordinates drawTextOnPath draws in, rather than
                // the given bounds.
                reusedRectF.set(0, reusedFontMetrics.ascent, bounds.right, reusedFontMetrics.descent);
            }

            // Horizontal gradients run left to right through the vertical centre, vertical ones
            // top to bottom through the horizontal centre.
            float x0 = mGradient.horizontal ? reusedRectF.left : reusedRectF.centerX();
            float y0 = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.top;
            float x1 = mGradient.horizontal ? reusedRectF.right : reusedRectF.centerX();
            float y1 = mGradient.horizontal ? reusedRectF.centerY() : reusedRectF.bottom;

            // Endpoints are turned with the text except on API 26/27, where the unrotated
            // endpoints are kept.
            if (rotationDegrees != 0F && !IS_OREO) {
                reusedMatrix.setRotate(rotationDegrees, reusedRectF.centerX(), reusedRectF.centerY());

                float[] pts = {x0, y0, x1, y1};
                reusedMatrix.mapPoints(pts);
                x0 = pts[0];
                y0 = pts[1];
                x1 = pts[2];
                y1 = pts[3];
            }

            // In palette mode no stop is editable, so every stop keeps its own RGB.
            boolean drawPalette = isDrawPalette(textPaint);

            int[] colors = new int[mGradient.colors.length];

            for (int i = 0; i < colors.length; ++i) {
                // An editable array shorter than colors leaves the trailing stops fixed; editable
                // stops take the paint's RGB, fixed stops keep their own, and both cap alpha at
                // the paint's.
                boolean editable = !drawPalette &&
                        mGradient.editable != null
                        && mGradient.editable.length > i
                        && mGradient.editable[i];
                int color = mGradient.colors[i];
                colors[i] = editable ?
                        getPaintColor(textPaint, color)
                        : getOpacityColorByPaint(textPaint, color);
            }

            // A new shader is built on every call; null positions spread the colours evenly.
            linearGradient = new LinearGradient(
                    x0, y0, x1, y1,
                    colors, mGradient.positions,
                    Shader.TileMode.CLAMP);
        }
    }

    /**
     * Returns the caller's paint unchanged when there is no gradient or none has been built yet;
     * otherwise returns the per-instance copy with the shader set, valid until the next call.
     */
    public TextPaint getGradient(TextPaint textPaint) {
        if (mGradient != null && linearGradient != null) {
            if (linearGradientPaint == null) {
                linearGradientPaint = new TextPaint(textPaint);
            } else {
                linearGradientPaint.set(textPaint);
            }

            textPaint = linearGradientPaint;
            textPaint.setShader(linearGradient);
        }
        return textPaint;
    }

    /**
     * Base style draws a single pass with the gradient applied and then releases the drawer.
     */
    public void draw(Canvas canvas, TextStyleDrawer drawer,
                     TextPaint textPaint, PointF displayPixelSize, int rotationDegrees, final int stepIdx) {
        drawer.draw(getGradient(textPaint));
        drawer.release();
    }

    /**
     * Left and top corrections are non-positive, so subtracting and adding them widens the bounds.
     * With FLAG_BACKGROUND_SEPARATE, top and bottom both shift down by a sixth of the default text
     * size instead of growing.
     */
    public void correctBounds(RectF bounds, PointF displayPixelSize, float defaultTextSize) {
        if (hasFlag(FLAG_BACKGROUND_SEPARATE)) {
            bounds.set(
                    bounds.left - scaleValue(correctionLeft, displayPixelSize),
                    bounds.top + defaultTextSize / 6,
                    bounds.right + scaleValue(correctionRight, displayPixelSize),
                    bounds.bottom + defaultTextSize / 6
            );
        } else {
            bounds.set(
                    bounds.left - scaleValue(correctionLeft, displayPixelSize),
                    bounds.top - scaleValue(correctionTop, displayPixelSize),
                    bounds.right + scaleValue(correctionRight, displayPixelSize),
                    bounds.bottom + scaleValue(correctionBottom, displayPixelSize));
        }
    }

    /**
     * Keeps the style colour's RGB and takes the lower of the two alphas: paint 0x80AABBCC and
     * colour 0xFF112233 give 0x80112233.
     */
    protected static int getOpacityColorByPaint(TextPaint textPaint, int color) {
        int alpha = (Math.min(textPaint.getColor() >>> 24, color >>> 24));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Takes the paint's RGB and the lower of the two alphas: paint 0x80AABBCC and colour
     * 0x66112233 give 0x66AABBCC.
     */
    protected static int getPaintColor(TextPaint textPaint, int color) {
        int alpha = (Math.min(textPaint.getColor() >>> 24, color >>> 24));
        int color2 = 0x00FFFFFF | (alpha << 24);

        return (textPaint.getColor() | 0xFF000000) & color2;
    }

    protected static float scaleValue(float value, PointF displayPixelSize) {
        return scaleValue(value, displayPixelSize, null, null);
    }

    /**
     * Returns value unchanged when displayPixelSize is null or has a zero component. Otherwise
     * value is multiplied by 1.5 on displays over 6.5 inches and divided by max(x, y) *
     * shorterSide. With a paint and drawer it is also multiplied by 6 (preview) or 3 (main) *
     * max(x, y) * text size, clamped to 0.05..1. In preview with shorterSide 1080 and text size
     * 45, that factor is 6 * 2 / 1080 * 45 = 0.5, so a value of 12 becomes 6 and then 3.
     */
    protected static float scaleValue(float value, PointF displayPixelSize, TextPaint textPaint, TextStyleDrawer drawer) {
        if (displayPixelSize == null || displayPixelSize.x == 0 || displayPixelSize.y == 0) {
            return value;
        }

        float retVal = value;

        retVal *= (DisplayDimension.diagonalInches > 6.5F ? 1.5F : 1F) //increase scale for large displays
                / (Math.max(displayPixelSize.x, displayPixelSize.y) * DisplayDimension.shorterSide);

        if (textPaint != null && drawer != null && textPaint.getTextSize() > 0) {
            retVal *= Math.max(0.05F, Math.min(1F,
                    (drawer instanceof TextStylePreviewDrawer ? 6 : 3)
                            * Math.max(displayPixelSize.x, displayPixelSize.y) * textPaint.getTextSize()
            ));
        }

        return retVal;
    }

    protected static float limitRadius(float radius) { //actual max value is 25
        // The lower bound of 1 means setShadowLayer never receives 0, which would remove the
        // shadow layer.
        return Math.max(1, Math.min(25, radius));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextStyle)) return false;
        if (o.getClass() != this.getClass()) return false;
        TextStyle other = (TextStyle) o;

        if (this.mInColor != other.mInColor) return false;
        if (this.mOutColor != other.mOutColor) return false;
        if (!Utils.isStringEqual(this.mTextFont, other.mTextFont)) return false;
        if (this.mTextColor != other.mTextColor) return false;
        if (this.mFlag != other.mFlag) return false;
        if (this.mGradient != null ? !this.mGradient.equals(other.mGradient) : other.mGradient != null)
            return false;
        if (Float.compare(other.mShadowRadius, this.mShadowRadius) != 0) return false;
        if (Float.compare(other.mShadowDx, this.mShadowDx) != 0) return false;
        if (Float.compare(other.mShadowDy, this.mShadowDy) != 0) return false;
        if (Float.compare(other.mOutlineRadius, this.mOutlineRadius) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = mGradient != null ? mGradient.hashCode() : 0;
        result = 31 * result + mInColor;
        result = 31 * result + mOutColor;
        result = 31 * result + mTextFont.hashCode();
        result = 31 * result + mTextColor;
        result = 31 * result + mFlag;
        result = 31 * result + (mShadowRadius != +0.0f ? Float.floatToIntBits(mShadowRadius) : 0);
        result = 31 * result + (mShadowDx != +0.0f ? Float.floatToIntBits(mShadowDx) : 0);
        result = 31 * result + (mShadowDy != +0.0f ? Float.floatToIntBits(mShadowDy) : 0);
        result = 31 * result + (mOutlineRadius != +0.0f ? Float.floatToIntBits(mOutlineRadius) : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mInColor);
        dest.writeInt(this.mOutColor);
        dest.writeFloat(this.mShadowRadius);
        dest.writeFloat(this.mShadowDx);
        dest.writeFloat(this.mShadowDy);
        dest.writeFloat(this.mOutlineRadius);
        dest.writeString(this.mTextFont);
        dest.writeInt(this.mTextColor);
        dest.writeInt(this.mFlag);
        dest.writeParcelable(this.mGradient, flags);
        dest.writeParcelable(this.mBack, flags);
        dest.writeBundle(this.mOptions);
        dest.writeFloat(this.correctionLeft);
        dest.writeFloat(this.correctionTop);
        dest.writeFloat(this.correctionRight);
        dest.writeFloat(this.correctionBottom);
    }

    /**
     * Rotates a vector about the origin by rotationDegrees; in y-down canvas coordinates, (10, 0)
     * at 90 degrees becomes about (0, 10), turning clockwise on screen.
     */
    static void rotate(PointF point, int rotationDegrees) {
        if (rotationDegrees != 0 && (point.x != 0 || point.y != 0)) {
            double angle = Math.toRadians(rotationDegrees);
            float x = (float) (point.x * Math.cos(angle) - point.y * Math.sin(angle));
            float y = (float) (point.x * Math.sin(angle) + point.y * Math.cos(angle));
            point.x = x;
            point.y = y;
        }
    }

    /**
     * Applies STROKE_JOIN, which is BEVEL on some API levels.
     */
    static void setStrokeJoinRound(TextPaint paint) {
        paint.setStrokeJoin(STROKE_JOIN);
    }
}
