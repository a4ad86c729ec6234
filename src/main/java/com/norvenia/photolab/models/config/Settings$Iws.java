package com.norvenia.photolab.models.config;

import java.util.List;
import java.util.Map;

/**
 * Titles and badges are keyed by provider name.
 */
public class Settings$Iws {
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public Map<String, LocalizedString> titles;

    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public Map<String, Settings$Badge> badges;

    public List<String> forcingDefaultTab;
}
