package com.norvenia.photolab.fragments;

import java.util.HashMap;

/**
 * A separate HashMap type, so the bus calls can refer to it by class and saved state can store it
 * as Serializable.
 */
public class HackathonTabFragment$LpParams extends HashMap<String, String> {
    protected HackathonTabFragment$LpParams() {
    }
}
