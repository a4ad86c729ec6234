/*
 * Collects 51 font identifier strings as constants in one interface, so code can name a font
 * through a constant rather than a literal. The interface declares no methods.
 */
package com.norvenia.stickers.models;

/**
 * Interface fields are implicitly public, static and final, so these are compile-time constants
 * that javac copies into the classes using them; changing a value means rebuilding those classes.
 */
public interface Font {
    /**
     * All 51 values differ, so each can serve as a distinct key. Values keep their exact spaces
     * and case, e.g. "Veronica script One", and String.equals is sensitive to both.
     */
    String BEBASNEUE_BOOK_ID                    = "BebasNeueBook";
    String FOO_ID                               = "Foo";
    String LOBSTER_REGULAR_ID                   = "Lobster";
    String ADIGIANA_ULTRA_ID                    = "Adigiana 2";
    String VERONICA_SCRIPT_ONE_ID               = "Veronica script One";
    String KB_CHOPINSCRIPT_ID                   = "KB ChopinScript";
    String AA_HAYMAKER_ID                       = "AA Haymaker";
    String CERTA_SANS_MEDIUM_ID                 = "Certa Sans";
    String CAROLINA_ID                          = "Carolina";
    String DALLE_TYPEFACE_ID                    = "Dalle";
    String ATLAS_DECO_B_ID                      = "Atlas Deco B";
    String STEREOVOLNA_ID                       = "Stereovolna";
    String ROBOTO_BLACK_ID                      = "Roboto-Black";
    String LUNCHBOX_ID                          = "Lunchbox";
    String XIOMARA_REGULAR_ID                   = "Xiomara";
    String BRADOBREI_ID                         = "Bradobrei";
    String LONDON_ID                            = "London";
    String LEMON_REGULAR_ID                     = "Lemon";
    String CINZELDECORATIVE_REGULAR_ID          = "Cinzel Decorative";
    String RIBEYEMARROW_REGULAR_ID              = "Ribeye Marrow";
    String MPF_KIDNAPPED_ID                     = "MPF Kidnapped";
    String SNELL_ROUNDHAND_SCRIPT_ID            = "Snell Roundhand";
    String CAVIARDREAMS_ID                      = "Caviar Dreams";
    /**
     * Unlike the other values, this one starts in lower case; exact-match lookups need it as
     * written.
     */
    String FRENCHY_ID                           = "frenchy";
    String AMERICAN_TYPEWRITER_ID               = "American Typewriter";
    String BRUSHER_ID                           = "Brusher";
    String ROBOTO_REGULAR_ID                    = "Roboto-Regular";
    String VASTSHADOW_REGULAR_ID                = "Vast Shadow";
    String HVD_BODEDO_ID                        = "HVD Bodedo";
    String ORANIENBAUM_REGULAR_ID               = "Open Sans";
    String MARGOT_REGULAR_ID                    = "Margot";
    String OPENSANSCONDLIGHT_REGULAR_ID         = "Oranienbaum";
    String RUMRAISIN_REGULAR_ID                 = "RumRaisin-Regular";
    String INKFREE_ID                           = "Inkfree";
    String GRANDHOTEL_REGULAR_ID                = "Grand Hotel";
    String SOUL_MISSION_PRO_BOOK_ID             = "Soul Mission Pro";
    /**
     * From here some names drop the _ID suffix; they are plain String constants like the rest.
     */
    String ATLANTIS_THE_LOST_CITY               = "Atlantis the lost City";
    String CAPITALS_ID                          = "CAPITALS";
    String SPRITEGRAFFITISHADOW_ID              = "Sprite Graffiti";
    String PFD_IN_CONDENSED_MEDIUM              = "PFDinCondensedMedium";
    String MAGNOLIA_SKY                         = "Magnolia Sky";
    String JMH_CRYPT                            = "JMH CRYPT";
    String CHANNEL_SLANTED1                     = "Channel Slanted 1";
    String DECODER                              = "Decoder";
    /**
     * The value "Clip" is only a string here, with no link to the Clip type.
     */
    String CLIP                                 = "Clip";
    String TEDDYBEAR                            = "TeddyBear";
    /**
     * The value is shorter than the constant name; lookups use the value, not the name.
     */
    String HAPPY_HAPPY_JOY_JOY                  = "Happy";
    String LOVELY_HOME                          = "Lovely Home";
    String LINOLEO_SCRIPT                       = "Linoleo Script";
    String GOMARICE_GOGONO_COCOA_MOCHI          = "Gogono Cocoa Mochi";
    String MUSHY_LOVE                           = "Mushy Love";
}
