/*
 * Selects cache entries for deletion: names that start with wastkr_, have a media extension and
 * are not in the keep set, so wastkr_a with a media extension is accepted unless keep contains it,
 * and an empty name is always rejected.
 */
package com.norvenia.photolab.wastickers.services;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

class WACacheFileFilter implements FilenameFilter {
    final WACacheCheckerCleanerService service;
    final HashSet keep;

    WACacheFileFilter(WACacheCheckerCleanerService service, HashSet keep) {
        this.service = service;
        this.keep = keep;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (Utils.isTextEmpty(name)) return false;
        if (keep.contains(name)) {
            String tag = WACacheCheckerCleanerService.logTag;
        }
        return name.startsWith("wastkr_") && FileExtension.hasMediaExtension(name) && !keep.contains(name);
    }
}
