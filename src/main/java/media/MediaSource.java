package media;

/**
 * A playable file: its URI or path and its MIME type.
 */
public final class MediaSource {
    public final String url;
    public final String mime;

    public MediaSource(String url, String mime) {
        this.url = url;
        this.mime = mime;
    }
}
