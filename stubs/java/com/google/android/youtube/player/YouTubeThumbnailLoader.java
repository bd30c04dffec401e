// Stand-in for the YouTube Android Player API: it needs the YouTube app's service, which is not on these machines.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    enum ErrorReason {}

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    void setVideo(String videoId);

    void release();
}
