/*
 * Loads a fixed set of font files from the app's assets into a process-wide map from display name
 * to Typeface and answers lookups against it. The map is built lazily on first use. getTypeface,
 * hasTypeface and resolveTypefaceName all go through loadTypefaces, so whichever runs first pays
 * for reading every font file. The map is filled completely before it is published and is not
 * changed afterward, so readers need no lock. Names that cannot be loaded still get an entry
 * holding Typeface.DEFAULT.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class AssetTypefaceManager {
    public static final String TAG = "AssetTypefaceManager";

    /**
     * Null until the first loadTypefaces call completes; volatile so other threads see the
     * finished map after it is assigned.
     */
    private static volatile HashMap<String, Typeface> typefaces;

    /**
     * Falls back to Typeface.DEFAULT for an unknown name and for any error while loading, such as
     * a null context, so callers always receive a usable Typeface.
     */
    public static Typeface getTypeface(Context context, String name) {
        try {
            Typeface typeface = loadTypefaces(context).get(name);
            if (typeface != null) {
                return typeface;
            }
        } catch (Throwable typefaceError) {
            //ignore
        }
        return Typeface.DEFAULT;
    }

    /**
     * Uses double-checked locking: the unlocked read serves the common case, and the lock ensures
     * only one thread builds the map.
     */
    private static HashMap<String, Typeface> loadTypefaces(Context context) {
        HashMap<String, Typeface> typefaces = AssetTypefaceManager.typefaces;
        if (typefaces == null) {
            synchronized (AssetTypefaceManager.class) {
                // Read again under the lock because another thread may have built the map while
                // this one waited.
                typefaces = AssetTypefaceManager.typefaces;
                if (typefaces == null) {
                    HashMap<String, String> names = new HashMap<>();
                    names.put("AA Haymaker", "fonts/AA-Haymaker.ttf");
                    names.put("Adigiana 2", "fonts/Adigiana Ultra.ttf");
                    names.put("American Typewriter", "fonts/american-typewriter.ttf");
                    names.put("Atlas Deco B", "fonts/Atlas Deco B.ttf");
                    names.put("BebasNeueBook", "fonts/BebasNeue Book.ttf");
                    names.put("Bradobrei", "fonts/bradobrei.ttf");
                    names.put("Brusher", "fonts/Brusher.ttf");
                    names.put("CAPITALS", "fonts/CAPITALS.ttf");
                    names.put("Carolina", "fonts/Carolina.ttf");
                    names.put("Caviar Dreams", "fonts/CaviarDreams.ttf");
                    names.put("Certa Sans", "fonts/Certa Sans Medium.ttf");
                    names.put("Cinzel Decorative", "fonts/CinzelDecorative-Regular.ttf");
                    names.put("Dalle", "fonts/Dalle_Typeface.ttf");
                    names.put("Foo", "fonts/foo.ttf");
                    names.put("frenchy", "fonts/frenchy.ttf");
                    names.put("Grand Hotel", "fonts/GrandHotel-Regular.ttf");
                    names.put("HVD Bodedo", "fonts/HVD_Bodedo.ttf");
                    names.put("KB ChopinScript", "fonts/KB ChopinScript.ttf");
                    names.put("Lemon", "fonts/Lemon-Regular.ttf");
                    names.put("Lobster", "fonts/Lobster-Regular.ttf");
                    names.put("London", "fonts/London.ttf");
                    names.put("Lunchbox", "fonts/Lunchbox.ttf");
                    names.put("Margot", "fonts/margot_regular.ttf");
                    names.put("MPF Kidnapped", "fonts/MPF Kidnapped.ttf");
                    names.put("Oranienbaum", "fonts/OpenSansCondLight-Regular.ttf");
                    names.put("Open Sans", "fonts/Oranienbaum-Regular.ttf");
                    names.put("Ribeye Marrow", "fonts/RibeyeMarrow-Regular.ttf");
                    names.put("Roboto-Black", "fonts/Roboto-Black.ttf");
                    names.put("RumRaisin-Regular", "fonts/RumRaisin-Regular.ttf");
                    names.put("Snell Roundhand", "fonts/Snell Roundhand Script.ttf");
                    names.put("Soul Mission Pro", "fonts/Soul Mission Pro Book.ttf");
                    names.put("Sprite Graffiti", "fonts/spritegraffitishadow.ttf");
                    names.put("Stereovolna", "fonts/Stereovolna.ttf");
                    names.put("Vast Shadow", "fonts/VastShadow-Regular.ttf");
                    names.put("Veronica script One", "fonts/Veronica script One.ttf");
                    names.put("Xiomara", "fonts/Xiomara_Regular.ttf");
                    names.put("Channel Slanted 1", "fonts/Channel_Slanted1.ttf");
                    names.put("Clip", "fonts/Clip.ttf");
                    names.put("Decoder", "fonts/decoder.ttf");
                    names.put("Gogono Cocoa Mochi", "fonts/gomarice_gogono_cocoa_mochi.ttf");
                    names.put("Happy", "fonts/Happy Happy Joy Joy.ttf");
                    names.put("JMH CRYPT", "fonts/JMH CRYPT.ttf");
                    names.put("Linoleo Script", "fonts/Linoleo Script.ttf");
                    names.put("Lovely Home", "fonts/Lovely Home.ttf");
                    names.put("Magnolia Sky", "fonts/magnolia_sky.ttf");
                    names.put("Mushy Love", "fonts/Mushy Love.ttf");
                    names.put("TeddyBear", "fonts/TeddyBear.ttf");
                    names.put("Atlantis the lost City", "fonts/Atlantis the lost City.ttf");
                    names.put("Inkfree", "fonts/Inkfree.ttf");
                    names.put("PFDinCondensedMedium", "fonts/PFDinCondensedMedium.ttf");
                    // Maps to no file; the loop gives this key Typeface.DEFAULT instead of reading
                    // an asset.
                    names.put("Roboto-Regular", null);

                    typefaces = new HashMap<>(names.size());

                    AssetManager am = context.getApplicationContext().getAssets();

                    for (Map.Entry<String, String> entry : names.entrySet()) {
                        String key = entry.getKey();
                        String fontName = entry.getValue();
                        Typeface typeface;
                        try {
                            typeface = "Roboto-Regular".equals(key) ? Typeface.DEFAULT : Typeface.createFromAsset(am, fontName);
                        } catch (Throwable error) {
                            // A missing or unreadable asset is printed and replaced by
                            // Typeface.DEFAULT, so every name in the table still ends up as a key
                            // and hasTypeface stays true for it.
                            error.printStackTrace();
                            typeface = Typeface.DEFAULT;
                        }
                        typefaces.put(key, typeface);
                    }
                    // Published only after every entry is in place, so no thread can observe a
                    // partly filled map.
                    AssetTypefaceManager.typefaces = typefaces;
                }
            }
        }

        return typefaces;
    }

    /**
     * Tests for the key, not for a real font, so names that fell back to Typeface.DEFAULT also
     * count.
     */
    public static boolean hasTypeface(Context context, String name) {
        return loadTypefaces(context).containsKey(name);
    }

    /**
     * Tries an exact match, then a case-insensitive scan of the keys, then falls back to Caviar
     * Dreams. For example, lobster resolves to Lobster, while an unknown name resolves to Caviar
     * Dreams.
     */
    public static String resolveTypefaceName(Context context, String name) {
        if (hasTypeface(context, name)) {
            return name;
        }

        if (!Utils.isTextEmpty(name)) {
            for (String typefaceName : loadTypefaces(context).keySet()) {
                if (name.equalsIgnoreCase(typefaceName)) {
                    return typefaceName;
                }
            }
        }

        return "Caviar Dreams";
    }
}
