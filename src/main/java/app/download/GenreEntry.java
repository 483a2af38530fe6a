package app.download;

/**
 * One tile of the genres overlay: its title, the name of its picture under /images/genres/, and the
 * site path it opens. A blank path closes the overlay.
 */
public final class GenreEntry {
    public final String title;
    public final String slug;
    public final String path;

    public GenreEntry(String title, String slug, String path) {
        this.title = title;
        this.slug = slug;
        this.path = path;
    }
}
