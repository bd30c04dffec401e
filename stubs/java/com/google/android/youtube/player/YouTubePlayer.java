// Stand-in for the YouTube Android Player API: it needs the YouTube app's service, which is not on these machines.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    enum ErrorReason { UNEXPECTED_SERVICE_DISCONNECTION }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void play();
}
