package com.norvenia.photolab.models.config;

import java.util.ArrayList;
import java.util.Map;

/**
 * action maps an action name to country codes; defaultAction applies when none match.
 */
public class Settings$GoProItem {
    public String defaultAction;
    public Map<String, ArrayList<String>> action;
}
