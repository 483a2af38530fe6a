package app.download;

/**
 * A download caught from a web view, waiting to become a DownloadItem (MainActivity.startDownload).
 */
public final class DownloadRequest {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final String referer;
    public final String cookies;
    // Set once the storage permission has been asked for this request.
    public boolean permissionAsked;

    public DownloadRequest(String url, String userAgent, String contentDisposition, String mimeType, String referer, String cookies) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.referer = referer;
        this.cookies = cookies;
    }
}
