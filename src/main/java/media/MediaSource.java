package media;

/**
 * A playable file: its URI or path and its MIME type.
 */
public final class MediaSource {
    public final String uri;
    public final String mime;

    public MediaSource(String uri, String mime) {
        this.uri = uri;
        this.mime = mime;
    }
}
