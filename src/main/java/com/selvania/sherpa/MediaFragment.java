/*
 * Shows the videos listed under the "videos" setting as a scrolling list and opens the chosen one
 * in the external player app. newInstance stores that array and registers the fragment with the
 * main activity, and onCreateView builds the list. Each newly inflated row starts asynchronous
 * initialization of its thumbnail view, with the video id carried on the view's tag. When
 * onInitializationSuccess arrives, the loader is recorded in loaders, keyed by the view, and loads
 * that thumbnail. onDestroyView releases every recorded loader and drops the activity's reference
 * to the fragment.
 */
package com.selvania.sherpa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.HashMap;
import java.util.Map;

public class MediaFragment extends SherpaFragment implements YouTubePlayer.OnInitializedListener,
		YouTubeThumbnailView.OnInitializedListener {

	/**
	 * Assigned the context passed to the MediaListAdapter constructor whenever an adapter is
	 * built.
	 */
	public Context mContext;
	private Handler flipDelayHandler;

	// A request code for use when recovering from a failure to initialize the
	// YouTubeThumbnailView or YouTubePlayerView.
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	// The YouTubePlayer playing the selected video.
	private YouTubePlayer player;

	View rootView;
	/**
	 * Set only in newInstance; it may be null, and getCount then reports zero rows.
	 */
	NSArray mediaArray;
	ListView listView;

	private Dialog errorDialog;

	/**
	 * The player view, hidden once video playback ends.
	 */
	private View playerView;

	// The YoutubeThumbnailLoader to retrieve thumbnails
	private YouTubeThumbnailLoader thumbnailLoader;

	// This holds a YouTubeThumbnailLoader for each thumbnail view. This is used
	// to release all thumbnail loaders when the view is destroyed.
	HashMap<View, YouTubeThumbnailLoader> loaders;

	private enum State {
		UNINITIALIZED, LOADING_THUMBNAILS, VIDEO_FLIPPED_OUT, VIDEO_LOADING, VIDEO_CUED, VIDEO_PLAYING, VIDEO_ENDED, VIDEO_BEING_FLIPPED_OUT
	}

	// This is the current playback state.
	private State state;

	/**
	 * The shared context is set before the fragment is built, and the "videos" setting is cast to
	 * an NSArray whose entries the adapter reads as dictionaries with videoId, name, duration and
	 * creator keys.
	 */
	public static SherlockFragment newInstance(Context context) {
		SherpaFragment.setContext(context);
		MediaFragment fragment = new MediaFragment();
		fragment.mediaArray = (NSArray) SettingsHelper.sharedInstance.getSetting("videos");
		SherpaApplication.getApp().getMainActivity().mediaFragment = fragment;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SherpaApplication) getActivity().getApplication()).trackCurrentScreen("Latest Vids Screen");
		super.onCreateView(inflater, container, savedInstanceState);
		// A retained instance survives activity re-creation, so mediaArray, which only newInstance
		// fills, is still there when the view is rebuilt.
		setRetainInstance(true);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_media, container, false);
		// Must run after rootView is assigned, since setupListView looks up the list inside it.
		setupListView();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	public void setupListView() {
		listView = (ListView) rootView.findViewById(R.id.media_list_view);
		// A new map is made for every view; onDestroyView releases and clears the loaders of the
		// previous one.
		loaders = new HashMap<View, YouTubeThumbnailLoader>();
		listView.setAdapter(new MediaListAdapter(theContext));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Release all thumbnail loaders.
		for (Map.Entry<View, YouTubeThumbnailLoader> loader : loaders.entrySet()) {
			YouTubeThumbnailLoader theLoader = loader.getValue();
			theLoader.release();
		}
		// Clearing drops the keys, which are views of the destroyed layout.
		loaders.clear();
		// Undoes the registration made in newInstance.
		SherpaApplication.getApp().getMainActivity().mediaFragment = null;
	}

	@Override
	public void onInitializationSuccess(YouTubeThumbnailView provider, YouTubeThumbnailLoader loader) {
		// When the thumbnail loader has initialized successfully, add it to a
		// HashMap.
		// This will be used to release all thumbnail loaders when the view
		// is destroyed.
		// The thumbnail view is used as the key for the HashMap; its tag holds
		// the video id to load.

		String videoId = (String) provider.getTag();

		// Keying by the view lets getView find this loader when the row is recycled and switch its
		// video instead of initializing again.
		loaders.put(provider, loader);
		// getView sets the tag just after calling initialize, and this callback arrives later, so
		// the id is present; if the row was recycled before now, the tag already holds the newer
		// row's id.
		loader.setVideo(videoId);
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView provider, YouTubeInitializationResult error) {
		if (error.isUserRecoverableError()) {
			// Attempt to use any available recovery.
			if (errorDialog == null || !errorDialog.isShowing()) {
				errorDialog = error.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST);
				errorDialog.show();
			}
		} else {
			// Errors with no recovery are formatted into the string resource and shown as a long
			// toast.
			String errorMessage = String.format(getString(R.string.error_thumbnail_view), error.toString());
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		this.player = player;

		// The listener reads the player field set on the line before when it starts playback.
		player.setPlayerStateChangeListener(new VideoListener());
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		if (error.isUserRecoverableError()) {
			// Attempt to use any available recovery.
			if (errorDialog == null || !errorDialog.isShowing()) {
				errorDialog = error.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST);
				errorDialog.show();
			}
		} else {
			String errorMessage = String.format(getString(R.string.error_player), error.toString());
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * YouTubePlayer.PlayerStateChangeListener implementation
	 */
	private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onLoading() {
		}

		@Override
		public void onLoaded(String videoId) {
			// Once a video is cued, the list is hidden and playback starts right away.
			state = State.VIDEO_CUED;
			listView.setVisibility(View.GONE);
			player.play();
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onVideoStarted() {
		}

		@Override
		public void onVideoEnded() {
			state = State.VIDEO_ENDED;
			playerView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {
			if (reason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
				flipDelayHandler.removeCallbacksAndMessages(null);
				state = State.UNINITIALIZED;
				thumbnailLoader.release();
				thumbnailLoader = null;
				player = null;

			} else {
				state = State.VIDEO_ENDED;
			}
		}
	}

	/*
	 * A no-op YouTubeThumbnailLoader.OnThumbnailLoadedListener
	 */
	private final class ThumbnailListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {

		@Override
		public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {

		}

		@Override
		public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {

		}
	}

	/**
	 * One row per entry in mediaArray; rows are recycled, so every view field is rewritten for the
	 * current position.
	 */
	private class MediaListAdapter extends BaseAdapter {

		public MediaListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mediaArray != null) {
				count = mediaArray.count();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by their position; the dictionary is read from mediaArray in
			// getView instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			NSDictionary mediaObject = (NSDictionary) mediaArray.objectAtIndex(position);
			String videoId = mediaObject.get("videoId").toString();

			// A null convertView means a new row that needs its thumbnail initialized and its
			// click listener attached; a recycled row already has both.
			if (view == null) {
				// create a new view of my layout and inflate it in
				// the row
				LayoutInflater inflater = (LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.media_row_video, null);

				YouTubeThumbnailView listViewRow = (YouTubeThumbnailView) view.findViewById(R.id.video_thumbnail);

				// Initialization is asynchronous; the result comes back to this fragment's
				// onInitializationSuccess or onInitializationFailure.
				listViewRow.initialize("YOUR_YOUTUBE_API_KEY", MediaFragment.this);
				listViewRow.setTag(videoId);


				ImageButton playButton = (ImageButton) view
						.findViewById(R.id.media_playbutton);
				// The position is kept as a string tag so the single listener can look up
				// whichever entry the row currently shows; recycled rows overwrite it below.
				playButton.setTag("" + position);
				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageButton button = (ImageButton) v;

						// If the tag does not parse as a number, the NumberFormatException is
						// caught and both values stay empty strings.
						String videoId = "";
						String videoName = "";
						try {
							NSDictionary mediaObject = (NSDictionary) mediaArray.objectAtIndex(Integer
									.parseInt((String) button.getTag()));
							videoId = mediaObject.get("videoId").toString();
							videoName = mediaObject.get("name").toString();

						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						
						SherpaApplication app = (SherpaApplication) getActivity().getApplication();
						app.trackEvent("video", "play", "video name: " + videoName + ", video id: " + videoId);
						
						// The flags ask for full-screen playback and for the player not to finish
						// when the video ends.
						Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), videoId, true,
								false);
						startActivity(intent);
					}
				});

			} else {

				YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.video_thumbnail);
				// If the loader for this view has not finished initializing, there is none in the
				// map yet. Updating the tag then makes onInitializationSuccess load the current
				// id. Example: a row made for position 0 and reused for position 9 before
				// initialization finishes will load the video for position 9.
				YouTubeThumbnailLoader loader = loaders.get(thumbnail);
				if (loader == null) {
					thumbnail.setTag(videoId);
				} else {
					loader.setVideo(videoId);
				}
				
				ImageButton playButton = (ImageButton) view
						.findViewById(R.id.media_playbutton);
				playButton.setTag("" + position);
			}
			// Retrieve the TextView Object
			TextView name = (TextView) view.findViewById(R.id.media_item_name);
			// Each text field is forced to one line so long names and creators do not change the
			// row height.
			name.setSingleLine();

			String videoName = mediaObject.get("name").toString();
			name.setText(videoName);

			TextView duration = (TextView) view.findViewById(R.id.media_item_duration);
			duration.setSingleLine();
			duration.setText(mediaObject.get("duration").toString());

			TextView creator = (TextView) view.findViewById(R.id.media_item_creator);
			creator.setSingleLine();
			creator.setText(mediaObject.get("creator").toString());

			return view;
		}
	}
}
