/*
 * Holds two constant tables built once when the class loads: a set of three font resource names,
 * and an ordered list of GenreEntry values, each made from a display name and two further strings.
 */
package app.download;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class GenreCatalog {

    public static final Set<String> FONT_NAMES;

    public static final List<GenreEntry> GENRES;

    static {
        // setOf returns a read-only set, so membership checks against these names cannot be
        // changed at run time.
        FONT_NAMES = SetsKt.setOf(new String[]{"geomanist_light", "geomanist_medium", "geomanist_regular"});
        // listOf keeps this order. "Top Series" is the only entry whose third string is empty.
        GENRES = CollectionsKt.listOf(new GenreEntry[]{new GenreEntry("New Series", "new-tv-series2", "/new-tv-series"), new GenreEntry("Top Series", "top-tv-series2", ""), new GenreEntry("Action", "action2", "/tv-series-action-genre"), new GenreEntry("Drama", "drama2", "/tv-series-drama-genre"), new GenreEntry("History", "history2", "/tv-series-history-genre"), new GenreEntry("Crime", "crime2", "/tv-series-crime-genre"), new GenreEntry("Thriller", "thriller2", "/tv-series-thriller-genre"), new GenreEntry("Adventure", "adventure2", "/tv-series-adventure-genre"), new GenreEntry("Fantasy", "fantasy2", "/tv-series-fantasy-genre"), new GenreEntry("Comedy", "comedy2", "/tv-series-comedy-genre"), new GenreEntry("Mystery", "mystery2", "/tv-series-mystery-genre"), new GenreEntry("Horror", "horror2", "/tv-series-horror-genre"), new GenreEntry("Romance", "romance2", "/tv-series-romance-genre"), new GenreEntry("Sci-Fi", "sci-fi2", "/tv-series-sci-fi-genre"), new GenreEntry("Music", "music2", "/tv-series-music-genre")});
    }
}
