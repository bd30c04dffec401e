// Stand-in for the YouTube Android Player API: it needs the YouTube app's service, which is not on these machines.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    /** A view intent for the video's watch page; whichever app handles it (YouTube or a browser) plays it. */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        // fullscreen and finishOnEnd are ignored, unlike the library.
        Uri uri = new Uri.Builder().scheme("https").authority("www.youtube.com").path("watch").appendQueryParameter("v", videoId).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
