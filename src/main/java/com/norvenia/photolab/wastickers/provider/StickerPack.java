package com.norvenia.photolab.wastickers.provider;

import java.util.List;

/**
 * One sticker pack as the provider serves it to WhatsApp (the metadata columns of
 * WAWhatsAppStickerContentProvider).
 */
class StickerPack {
    final String identifier;
    final String name;
    final String publisher;
    final String trayImageFile;
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicyWebsite;
    /**
     * Not set by WAContentFileParser, so served as null.
     */
    String licenseAgreementWebsite;
    String iosAppDownloadLink;
    String playStoreLink;
    List<Sticker> stickers;

    StickerPack(String identifier, String name, String publisher, String trayImageFile,
                String publisherEmail, String publisherWebsite, String privacyPolicyWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
    }

    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }
}
