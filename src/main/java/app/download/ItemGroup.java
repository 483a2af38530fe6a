/*
 * A titled list of download items for display, with an expanded flag and a set of dimmed entries;
 * the two-argument constructor makes a collapsed group with nothing dimmed.
 */
package app.download;

import kotlin.collections.SetsKt;

public final class ItemGroup {
    public final java.lang.String title;
    public final java.util.List items;
    public final java.util.Set dimmed;
    public final boolean expanded;

    public ItemGroup(java.lang.String title, java.util.List items) {
        this(title, false, items, SetsKt.emptySet());
    }

    public ItemGroup(java.lang.String title, boolean expanded, java.util.List items, java.util.Set dimmed) {
        this.title = title;
        this.expanded = expanded;
        this.items = items;
        this.dimmed = dimmed;
    }
}
