package com.norvenia.photolab.models.config;

import java.util.List;

/**
 * Needs at least four stickers to be valid; a set paidProSku can lock it.
 */
public class Settings$WAStickersTab {
    public List<Settings$WASticker> content;

    public String paidProSku;
}
