/*
 * Reorders a mixed list of content items and ads in place. sort can first lift new templates to
 * the top through sortNewTemplatesToTop. It then builds a map from target slot to original index
 * out of the sort's position ids and top ids, and rebuilds the list slot by slot from that map
 * while ads stay at their indices. sortNewTemplatesToTop moves items with swapItems, which rotates
 * rather than swaps. When Utils.isFreebieUnlocked is true, it calls shiftAds to pull displaced ads
 * back.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.os.SystemClock;

import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Sort;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Sorter {
    public static final String TAG = Utils.getTag(Sorter.class);

    /**
     * Rearranges {@code list} in place:
     *     1) moves new templates to the top (except for the "recommended" category)
     *     2) places the items of the sort's position ids at their positions
     *     3) moves the items of the sort's top ids to the first free positions
     *     4) keeps ads at their places
     */
    public static void sort(final Context context, final List<TypedContent> list, final Sort sort, final String categoryTag) {
        // new templates to top, except in the "recommended" category
        if(!"recommended".equals(categoryTag)) {
            sortNewTemplatesToTop(context, list);
        }
        // A missing sort still lets the new-template step above run; only the id-based placement
        // below is skipped.
        if(sort == null) return;
        if (Utils.isEmpty(list)) return;

        final List<Long> topIds = sort.getTopIds(context);
        final TreeMap<Integer, Long> posIds = sort.getPosIds(context);

        // Stops when there are no top ids and no position map; an empty but non-null posIds map
        // still continues.
        if (Utils.isEmpty(topIds) && posIds == null) return;

        Utils.isFreebieUnlocked(context);
        final long t1 = SystemClock.uptimeMillis();

        // 1) Map our content id -> position
        final Map<Long, Integer> idPosMap = new HashMap<>(list.size());
        // Ad indices are collected so neither placement loop targets them and the rebuild can copy
        // ads straight through. If two items share an id, idPosMap keeps the later index.
        final Set<Integer> adPosSet = new HashSet<>(list.size() / 4); //approximate
        for (int i = 0; i < list.size(); i++) {
            TypedContent item = list.get(i);
            if(item instanceof AdModel) {
                adPosSet.add(i);
            } else {
                idPosMap.put(item.id, i);
            }
        }

        // 2) Calculate on which positions the target items must be
        final Map<Integer, Integer> dstPosMap = new HashMap<>((topIds != null ? topIds.size() : 0) + (posIds != null ? posIds.size() : 0));

        // posIds is a TreeMap, so slots are claimed in ascending order and an earlier slot wins a
        // clash. Example: list [A, B, Ad, C, D] with posIds {2 -> id of D} gives contentPos 4;
        // slot 2 holds an ad, so dstPos slides to 3 and dstPosMap becomes {3: 4}.
        if (posIds != null) {
            for(Integer dstPos: posIds.keySet()) {
                Integer contentPos = idPosMap.get(posIds.get(dstPos));
                // Ids not in the list and slots past its end are dropped.
                if(contentPos == null || dstPos >= list.size()) continue;

                // Slides to the next slot that is neither an ad nor already claimed, but never
                // past the last index.
                while((adPosSet.contains(dstPos) || dstPosMap.containsKey(dstPos))
                        && dstPos < list.size() - 1 ) {
                    dstPos++;
                }
                // If the slide ended on an ad at the last index there is no room, so this target
                // is dropped.
                if (adPosSet.contains(dstPos)) continue;

                dstPosMap.put(dstPos, contentPos);
            }
        }

        // Top ids fill the lowest free slots in the order given, after position ids have claimed
        // theirs. Continuing the example, topIds [id of C] maps C (index 3) to slot 0, so
        // dstPosMap is {0: 3, 3: 4}.
        if (!Utils.isEmpty(topIds)) {
            int dstPos = 0;
            for(Long id: topIds) {
                Integer contentPos = idPosMap.get(id);
                // An item already given a slot by posIds keeps that slot instead of also moving to
                // the top.
                if(contentPos == null || dstPosMap.containsValue(contentPos)) continue;

                while((adPosSet.contains(dstPos) || dstPosMap.containsKey(dstPos))) {
                    dstPos++;
                }

                dstPosMap.put(dstPos, contentPos);
                // Stepping past the slot just used keeps later top ids after earlier ones.
                dstPos++;
            }
        }

        // 3) Arrange items according dstPosMap
        final List<TypedContent> result = new ArrayList<>(list.size());
        final Deque<TypedContent> top = new ArrayDeque<>();
        final Deque<TypedContent> rest = new ArrayDeque<>();
        // listIterator walks the original items together with their positions
        final ListIterator<TypedContent> listIterator = list.listIterator();
        // Each pass fills slot result.size(). Targeted items wait in top until their slot comes
        // up, while the iterator advances once per non-ad slot and feeds untargeted items into
        // rest in original order. The example yields [C, A, Ad, D, B]: C and D land in slots 0 and
        // 3, the ad stays at 2, and A and B follow in order.
        while (result.size() < list.size()) {
            final int itemPos = result.size();
            Integer topContentPos = dstPosMap.get(itemPos);

            final TypedContent topItem = topContentPos != null ? list.get(topContentPos) : null;

            if (topItem != null) {
                top.add(topItem);
            }

            // Ads are copied at their original index without advancing the iterator; the iterator
            // later passes over them.
            if(list.get(itemPos) instanceof AdModel) {
                result.add(list.get(itemPos));
                continue;
            }

            if (listIterator.hasNext()) {
                final int pos = listIterator.nextIndex();
                final TypedContent nextItem = listIterator.next();
                if(!(nextItem instanceof AdModel)) {
                    // Every item with a target slot is kept out of rest, so it is output only
                    // once, through top.
                    final boolean isPosItem = dstPosMap.containsValue(pos);
                    final boolean isTopItem = nextItem == topItem;
                    if (!isTopItem && !isPosItem) {
                        rest.add(nextItem);
                    }
                }
            }

            // top is drained before rest so a targeted item takes the slot it was queued for.
            if (!Utils.isEmpty(top)) {
                result.add(top.poll());
            } else if (!Utils.isEmpty(rest)) {
                result.add(rest.poll());
            }
        }

        // copy back into the original list instance
        Collections.copy(list, result);

        final long t2 = SystemClock.uptimeMillis();
        new StringBuilder("sort time: ").append(t2 - t1);
    }

    /**
     * Moves new templates to the top of {@code list}, skipping ad positions.
     */
    public static void sortNewTemplatesToTop(final Context context, final List<? extends TypedContent> list) {
        // freebieUnlocked decides whether ads displaced by each move are shifted back afterwards.
        final boolean freebieUnlocked = Utils.isFreebieUnlocked(context);
        final long t1 = SystemClock.uptimeMillis();

        // movedPos is the next top slot to fill; every slot before it holds a new template or an
        // ad.
        int movedPos = 0;

        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof TemplateModel)) continue;

            TemplateModel tm = (TemplateModel) list.get(i);
            if(!tm.isNew) continue;

            final long id = tm.id;

            // No move is needed here; the slot is simply consumed.
            if (i == movedPos) {
                // Already at top position
                new StringBuilder("New on top: ").append(id).append("; pos=").append(movedPos);
                movedPos++;
                continue;
            }

            // skip ads at the target position
            while (list.get(movedPos) instanceof AdModel) {
                movedPos++;
                // If only ads remain from movedPos to the end, no later template can move up, so
                // the method stops.
                if(!Utils.isValidIndex(list, movedPos)) {
                    return; //no space
                }
            }

            new StringBuilder("New move to top: ").append(id).append("; pos=").append(movedPos);
            // Items between movedPos and i shift down by one and keep their order. Example: [X,
            // Ad, N] with N new becomes [N, X, Ad], and movedPos becomes 1.
            swapItems(list, i, movedPos);
            movedPos++;

            if(freebieUnlocked) {
                // For the example, shiftAds(list, 2, 1) walks indices 1..2 and swaps the ad back
                // one step, giving [N, Ad, X] with the ad again at index 1.
                shiftAds(list, i, movedPos);
            }
        }

        final long t2 = SystemClock.uptimeMillis();
        new StringBuilder("New sort time: ").append(t2 - t1);
    }

    // list contains ads; moves them back so they keep their places
    private static void shiftAds(final List list, int current, int dstPos) {
        if(current == dstPos) return;

        // When current > dstPos it walks up and swaps each ad with the item before it, undoing the
        // one-step shift a downward rotation gave it. Otherwise it walks down from dstPos and
        // swaps each ad with the item after it. Out-of-range indices are skipped.
        if(current > dstPos) {
            for (;dstPos <= current && dstPos < list.size(); dstPos++) {
                if(!Utils.isValidIndex(list, dstPos)) {
                    continue;
                }
                if(Utils.isValidIndex(list, dstPos - 1) && list.get(dstPos) instanceof AdModel) {
                    Collections.swap(list, dstPos, dstPos - 1);
                }
            }
        } else {
            for (;dstPos >= current; dstPos--) {
                if(!Utils.isValidIndex(list, dstPos)) {
                    continue;
                }
                if(Utils.isValidIndex(list, dstPos + 1) && list.get(dstPos) instanceof AdModel) {
                    Collections.swap(list, dstPos, dstPos + 1);
                }
            }
        }
    }

    /**
     * Moves the item at pos1 to pos2 by rotating the sublist between them by one; equal or
     * out-of-range indices leave the list unchanged.
     */
    private static void swapItems(final List list, final int pos1, final int pos2) {
        if(pos1 == pos2) return;

        if(!Utils.isValidIndex(list, pos1) || !Utils.isValidIndex(list, pos2)) {
            return;
        }

        if (pos2 < pos1) {
            // Example: [X, Y, N] moving index 2 to 0 rotates subList(0, 3) by 1, giving [N, X, Y];
            // the other branch turns [A, B, C] from 0 to 2 into [B, C, A].
            Collections.rotate(list.subList(pos2, pos1 + 1), 1);
        } else {
            Collections.rotate(list.subList(pos1, pos2 + 1), -1);
        }
    }
}
