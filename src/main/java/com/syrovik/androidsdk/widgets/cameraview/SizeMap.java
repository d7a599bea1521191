package com.syrovik.androidsdk.widgets.cameraview;

import androidx.collection.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps all {@link Size} according to groups of appropriate {@link AspectRatio}
 */
class SizeMap {

    private final ArrayMap<AspectRatio, SortedSet<Size>> ratios = new ArrayMap<>();

    /**
     * Adds a size to the group of its {@link AspectRatio}, creating the group if needed
     *
     * @param size Size
     * @return false if the size was already present, true otherwise
     */
    public boolean add(Size size) {
        // Finds the existing group whose ratio matches the size; otherwise a new group is keyed by
        // the size's own ratio.
        AspectRatio ratio;
        for (AspectRatio key : ratios.keySet()) {
            ratio = key;
            if (ratio.matches(size)) {
                final SortedSet<Size> sizes = ratios.get(ratio);
                // TreeSet membership uses compareTo, so this duplicate test is by area within the
                // group.
                if (sizes.contains(size)) {
                    return false;
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }

        SortedSet<Size> sizes = new TreeSet<>();
        sizes.add(size);
        ratios.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);

        return true;
    }

    public void addAll(SizeMap sizes) {
        // Whole groups for shared ratios are replaced, not merged. The same SortedSet objects end
        // up in both maps, so changes to one show in the other.
        ratios.putAll((java.util.Map<AspectRatio, SortedSet<Size>>) sizes.getRatios());
    }

    /**
     * Get the key set of possible {@link AspectRatio}
     *
     * @return ration keys
     */
    Set<AspectRatio> ratios() {
        return ratios.keySet();
    }

    /**
     * Get a {@link SortedSet} of {@link Size} of appropriate ratio
     *
     * @param aspectRatio A group ration
     * @return sorted set of sizes
     */
    SortedSet<Size> sizes(AspectRatio aspectRatio) {
        // Returns null when no group exists for the ratio.
        return ratios.get(aspectRatio);
    }

    /**
     * Clears the containing info
     */
    void clear() {
        ratios.clear();
    }

    boolean isEmpty() {
        return ratios.isEmpty();
    }

    public void remove(AspectRatio ratio) {
        ratios.remove(ratio);
    }

    public ArrayMap<AspectRatio, SortedSet<Size>> getRatios() {
        // Exposes the internal map itself; changes to it change this SizeMap.
        return ratios;
    }

    public SortedSet<Size> toSet() {
        SortedSet<Size> set = new TreeSet<>();
        for (SortedSet<Size> sizes : ratios.values()) {
            // Groups are merged by area, so sizes of different ratios with equal area keep only
            // the first added.
            set.addAll(sizes);
        }
        return set;
    }

    @Override
    public String toString() {
        return "SizeMap{" +
                "ratios=" + ratios +
                '}';
    }
}
