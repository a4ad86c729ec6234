-- The sticker collection of stickers.db, run by AbsDbImpl.runCreateScript (DbStickers.onCreate, onUpgrade):
-- one statement per ';'-ended line group, "--" lines skipped.
-- Groups: "popular" is free, its stickers are bundled (sticker/popular/1000 and /preview); "cats" is paid
-- (stays locked until its in-app product is bought); "hearts" comes as the add-on package
-- com.norvenia.stickers_group.hearts (apk_id_suffix, see StickInstallReceiver).
CREATE TABLE inapp (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
inapp_product_id TEXT NOT NULL UNIQUE,
is_paid_up INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE sticker_collection_group (
_id INTEGER PRIMARY KEY,
g_name TEXT NOT NULL UNIQUE,
title TEXT,
is_loaded INTEGER NOT NULL DEFAULT 0,
is_paid INTEGER NOT NULL DEFAULT 0,
inapp_product_id TEXT,
price TEXT,
g_icon TEXT,
is_new INTEGER NOT NULL DEFAULT 0,
apk_id_suffix TEXT,
_order INTEGER NOT NULL DEFAULT 0,
event TEXT
);
CREATE TABLE sticker_collection (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
name TEXT NOT NULL,
group_id INTEGER NOT NULL REFERENCES sticker_collection_group(_id)
);
INSERT INTO sticker_collection_group (_id, g_name, title, is_loaded, is_paid, inapp_product_id, price, g_icon, is_new, apk_id_suffix, _order, event) VALUES
(1, 'popular', 'Popular', 1, 0, NULL, NULL, '1', 0, NULL, 1, NULL),
(2, 'cats', 'Cats', 0, 1, 'stickers_cats', '$0.99', '1', 1, 'cats', 2, NULL),
(3, 'hearts', 'Hearts', 0, 0, NULL, NULL, '1', 1, 'hearts', 3, NULL);
INSERT INTO inapp (inapp_product_id, is_paid_up) VALUES ('stickers_cats', 0);
INSERT INTO sticker_collection (name, group_id) VALUES
('1', 1), ('2', 1), ('3', 1), ('4', 1),
('1', 2), ('2', 2), ('3', 2),
('1', 3), ('2', 3), ('3', 3);
