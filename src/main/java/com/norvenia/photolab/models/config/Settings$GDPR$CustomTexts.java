package com.norvenia.photolab.models.config;

import static com.norvenia.photolab.utils.Utils.isTextEmpty;

public class Settings$GDPR$CustomTexts {
    public String title;
    public String body1;
    public String body2;
    public String button;

    /**
     * All four texts must be non-empty for the custom texts to count.
     */
    public boolean isValid() {
        return !isTextEmpty(title)
                && !isTextEmpty(body1)
                && !isTextEmpty(body2)
                && !isTextEmpty(button);
    }
}
