package com.selvania.sherpa;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenSlidePageFragment extends Fragment {
	// The argument key for the page number this fragment represents.
	public static final String ARG_PAGE = "page";

	// The fragment's page number, which is set to the argument value for ARG_PAGE.
	private int mPageNumber;
	
	private RelativeLayout playSamplePanel;
	private ImageButton playButton;

	// Factory method for this fragment class. Constructs a new fragment for the given page number.
	public static ScreenSlidePageFragment create(int pageNumber) {
		// Passing the page number through arguments rather than a field keeps it when the system
		// recreates the fragment.
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	// Constructor
	public ScreenSlidePageFragment() {
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This assumes the fragment was built through create(). A fragment made with the bare
		// constructor has no arguments, and this line would fail.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	// Builds the intro page view; some pages show a play sample or close button.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
	    ImageView pageImage = (ImageView) rootView.findViewById(R.id.page_image);
		
		// Pages are zero-based but drawables are one-based, so page 0 loads intro_page_1 and page
		// 6 loads intro_page_7. If no such drawable exists, getIdentifier returns 0.
		int imageResId = SherpaApplication.getApp().getResources().getIdentifier("intro_page_" + (mPageNumber + 1), "drawable", SherpaApplication.getApp().getPackageName());
		pageImage.setImageResource(imageResId);
	    
		playSamplePanel = (RelativeLayout) rootView.findViewById(R.id.play_sample_panel);
		
	    // Only pages 4 and 6 use the shared sample panel. Every other page hides it in the else
	    // branch, because the layout's own visibility is not relied on.
	    if(mPageNumber == 4) { // page with the audio sample
	    	playSamplePanel.setVisibility(View.VISIBLE);
	    	playButton = (ImageButton) rootView.findViewById(R.id.play_sample_button);
	    	playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((SherpaApplication) getActivity().getApplication()).trackEvent("intro", "playSample", null);
					// The spoken text comes from the "intro_sample" entry in settings.plist. It is
					// read at tap time, so settings must already be loaded.
					SherpaApplication.getApp().getGPSHelper().speak(SettingsHelper.sharedInstance.getSetting("intro_sample").toString());
				}
			});
	   } else if(mPageNumber == 6) { // page with close button
		    playSamplePanel.setVisibility(View.VISIBLE);
		    
	    	ImageView playIcon = (ImageView) rootView.findViewById(R.id.play_sample_icon);
	    	playIcon.setVisibility(View.GONE);
	    	
		    TextView playLabel = (TextView) rootView.findViewById(R.id.play_sample_label);
		    playLabel.setText("Close Intro");
		    playLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		    
	    	playButton = (ImageButton) rootView.findViewById(R.id.play_sample_button);
	    	playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Close the intro screen
					getActivity().finish();
				}
			});
	    } else {
	    	playSamplePanel.setVisibility(View.GONE);
	    }
	    
	    return rootView;
	}

	// Returns the page number represented by this fragment object.
	public int getPageNumber() {
		return mPageNumber;
	}
}
