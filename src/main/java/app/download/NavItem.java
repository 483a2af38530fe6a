/*
 * Immutable navigation entry made of an icon resource id, a title and a URL, compared by value on
 * all three fields.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class NavItem {
    public final int icon;
    public final String title;
    public final String url;

    public NavItem(int icon, String title, String url) {
        this.title = title;
        this.url = url;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NavItem)) {
            return false;
        }
        NavItem navItem = (NavItem) obj;
        return Intrinsics.areEqual(this.title, navItem.title) && Intrinsics.areEqual(this.url, navItem.url) && this.icon == navItem.icon;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as `(title.hashCode()*31 + url.hashCode())*31 + icon`, which matches
        // the fields used by `equals`. It needs a non-null title and url, while `equals` also
        // accepts nulls through `areEqual`.
        return Integer.hashCode(this.icon) + ((this.url.hashCode() + (this.title.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NavItem(title=" + this.title + ", url=" + this.url + ", icon=" + this.icon + ')';
    }
}
