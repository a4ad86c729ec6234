package com.norvenia.photolab.models.config;

import android.content.Context;
import android.util.SparseArray;

import com.norvenia.photolab.models.TemplateModel;

import java.util.ArrayList;

/**
 * One postprocessing tab: a titled list of effect ids. The counts and proOnly are filled in by
 * correctPostprocessingTabs from the config's effects.
 */
public class PostprocessingTab {
    public String legacyId;
    public LocalizedString title;
    public int[] content;

    /**
     * New effects without face detection, with face detection at version 3 or below, and with
     * face detection above version 3 (the same split as DbHelper.queryTemplatesByIds).
     */
    public int newNoFacesCount;
    public int newV3FacesCount;
    public int newV4FacesCount;
    /**
     * True when every effect of the tab is a paid one.
     */
    public boolean proOnly;

    private boolean hasContent() {
        return content != null && content.length > 0;
    }

    /**
     * Drops null tabs and tabs without content; null when none is left. The face filter itself is
     * applied by the template queries that take the same flags.
     */
    public static PostprocessingTab[] filterPostprocessingTabs(PostprocessingTab[] tabs, int faceFilterFlags) {
        if (tabs == null) {
            return null;
        }
        ArrayList<PostprocessingTab> list = new ArrayList<>(tabs.length);
        for (PostprocessingTab tab : tabs) {
            if (tab != null && tab.hasContent()) {
                list.add(tab);
            }
        }
        return list.isEmpty() ? null : list.toArray(new PostprocessingTab[list.size()]);
    }

    /**
     * Keeps only the ids of known effects, recounts the new effects and proOnly, and drops tabs
     * left empty. Null when no tab is left.
     */
    public static PostprocessingTab[] correctPostprocessingTabs(Context context, PostprocessingTab[] tabs, SparseArray<Effect> effectsMap) {
        if (tabs == null) {
            return null;
        }
        ArrayList<PostprocessingTab> result = new ArrayList<>(tabs.length);
        for (PostprocessingTab tab : tabs) {
            if (tab == null || !tab.hasContent()) {
                continue;
            }
            int[] ids = new int[tab.content.length];
            int count = 0;
            int noFaces = 0, v3Faces = 0, v4Faces = 0;
            boolean allPro = true;
            for (int id : tab.content) {
                Effect effect = effectsMap.get(id);
                if (effect == null) {
                    continue;
                }
                ids[count++] = id;
                allPro &= TemplateModel.isAlwaysPro(effect.type);
                if (effect.isNew) {
                    if (effect.faceDetection == 0) {
                        noFaces++;
                    } else if (effect.version > 3) {
                        v4Faces++;
                    } else {
                        v3Faces++;
                    }
                }
            }
            if (count == 0) {
                continue;
            }
            int[] content = new int[count];
            System.arraycopy(ids, 0, content, 0, count);
            tab.content = content;
            tab.newNoFacesCount = noFaces;
            tab.newV3FacesCount = v3Faces;
            tab.newV4FacesCount = v4Faces;
            tab.proOnly = allPro;
            result.add(tab);
        }
        return result.isEmpty() ? null : result.toArray(new PostprocessingTab[result.size()]);
    }
}
