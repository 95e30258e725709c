/*
 * Stand-in for me.jessyan.progressmanager.body.ProgressInfo (the ProgressManager library, not served
 * by the registry): one snapshot of a download's progress, made by the downloader and read by the
 * update screen (isFinish, getSpeed, getPercent).
 */
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private final long currentBytes;
    private final long contentLength;
    private final long speed;

    /**
     * @param currentBytes  bytes received so far
     * @param contentLength total bytes, or -1 when unknown
     * @param speed         bytes per second
     */
    public ProgressInfo(long currentBytes, long contentLength, long speed) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.speed = speed;
    }

    public long getSpeed() {
        return speed;
    }

    public int getPercent() {
        if (currentBytes <= 0 || contentLength <= 0) {
            return 0;
        }
        return (int) ((100 * currentBytes) / contentLength);
    }

    public boolean isFinish() {
        return contentLength > 0 && currentBytes >= contentLength;
    }
}
