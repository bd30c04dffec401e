/*
 * Shows and edits the current user's profile: avatar, skill level, rider type, chime and bio.
 * Buttons either push sub-screens onto the tab stack or open a capture dialog. updateViews
 * repaints every control from DataHelper's current profile each time the fragment starts or
 * resumes. An avatar comes from the camera (saved to temp.jpg) or the gallery (resolved to a file
 * path). saveAvatarImages turns it into a small and a large circular JPEG, both stored on the
 * profile.
 */
package com.selvania.sherpa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.Log;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.SherpaFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Profile;
import com.makeramen.RoundedImageView;

import de.minonor.persistentfragmenttabs.tabsframework.TabInfo;

import java.io.File;
import java.io.FileInputStream;

public class ProfileSettingsFragment extends SherpaFragment {
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a gallery pick
	 * from a camera shot.
	 */
	private final static int SELECT_FILE = 0;
	private final static int REQUEST_CAMERA = 1;
	/**
	 * Set in onCreateView; updateViews and saveAvatarImages both draw into it, so they must run
	 * only after the view exists.
	 */
	RoundedImageView pictureButton;
	private EditText bioText;
	
	public static SherlockFragment newInstance(Context context) {
		// The context is handed to SherpaFragment statically before the fragment is built, instead
		// of through fragment arguments.
		SherpaFragment.setContext(context);
		SherlockFragment f = new ProfileSettingsFragment(); 
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_profile_settings, container, false);
    	
		pictureButton = (RoundedImageView)rootView.findViewById(R.id.avatar_image_button);
		pictureButton.setOnClickListener( new OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});
		
		ImageButton riderTypeButton = (ImageButton)rootView.findViewById(R.id.rider_type_image_button);
		riderTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pushes onto the current tab's stack, so going back returns here and
				// onStart/onResume repaint the rider type icon.
				TabInfo tab = getTabStack().getCurrentTabInfo();			
				SherlockFragment fragment = RiderTypeFragment.newInstance(getActivity());
				getTabStack().pushFragment(tab, fragment);
			}
		});
		ImageButton skilllevelButton = (ImageButton)rootView.findViewById(R.id.skill_level_image_button);
		skilllevelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TabInfo tab = getTabStack().getCurrentTabInfo();			
				SherlockFragment fragment = SkillLevelFragment.newInstance(getActivity());
				getTabStack().pushFragment(tab, fragment);
			}
		});
		ImageButton chimeButton = (ImageButton)rootView.findViewById(R.id.chime_image_button);
		chimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureAudioFragment captureAudioFragment = CaptureAudioFragment.newInstance(getActivity());
				// "chime" tells the shared audio capture dialog which profile field it records
				// into.
				captureAudioFragment.setCaptureMode("chime");
				captureAudioFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "CaptureAudioFragment");				
			}
		});
		bioText = (EditText) rootView.findViewById(R.id.biotext);
		bioText.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the Done action hides the keyboard and saves the bio. Returning false still
		        // lets the editor run its default handling for every action.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager imm = (InputMethodManager)SherpaApplication.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            DataHelper.sharedInstance.updateBio(v.getText().toString());
		        }
		        return false;
		    }
		});


		return rootView;
	}
	
	private void updateViews() {
		// When there is no current profile, every control keeps its layout defaults.
		Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
		if (currentProfile != null) {	
			if (currentProfile.getAvatarSmall() != null) {
		        try {
		        	// The avatar name stored on the profile is resolved against the app's private
		        	// file storage, not external storage.
		        	File filePath =SherpaApplication.getApp().getFileStreamPath(currentProfile.getAvatarSmall());
		        	FileInputStream fi = new FileInputStream(filePath);
		        	pictureButton.setImageBitmap(BitmapFactory.decodeStream(fi));
		        	fi.close();
		        	// Once a picture is shown the placeholder background is cleared, and the
		        	// border takes the colour of the profile type. Any failure to open or decode
		        	// the file is only logged, leaving the previous image.
		        	pictureButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
		        	pictureButton.setBorderColor(SherpaApplication.getApp().getProfileTypeColor(currentProfile.getProfileType()));
		        }
		        catch (Exception ex) {
		            Log.e("getThumbnail() on internal storage", ex.getMessage());
		        }				
			}
			
			ImageButton skillLevelButton = (ImageButton)getView().findViewById(R.id.skill_level_image_button);
			if (currentProfile.getSkillLevel() != null) {
				// Matching is case-insensitive against the same string resources the sub-screens
				// store, so a value that matches none of them leaves the button's background
				// unchanged.
				if (currentProfile.getSkillLevel().equalsIgnoreCase(getActivity().getResources().getString(R.string.skill_level_beginner))) {
					skillLevelButton.setBackground(getActivity().getResources().getDrawable(R.drawable.skill_level_beginner));
				} else if (currentProfile.getSkillLevel().equalsIgnoreCase(getActivity().getResources().getString(R.string.skill_level_intermediate))) {
					skillLevelButton.setBackground(getActivity().getResources().getDrawable(R.drawable.skill_level_intermediate));
				} else if (currentProfile.getSkillLevel().equalsIgnoreCase(getActivity().getResources().getString(R.string.skill_level_advanced))) {
					skillLevelButton.setBackground(getActivity().getResources().getDrawable(R.drawable.skill_level_advanced));
				} else if (currentProfile.getSkillLevel().equalsIgnoreCase(getActivity().getResources().getString(R.string.skill_level_expert))) {
					skillLevelButton.setBackground(getActivity().getResources().getDrawable(R.drawable.skill_level_expert));				
				} else if (currentProfile.getSkillLevel().equalsIgnoreCase(getActivity().getResources().getString(R.string.skill_level_terrain))) {
					skillLevelButton.setBackground(getActivity().getResources().getDrawable(R.drawable.skill_level_terrain));
				} 
			}
			
			ImageButton riderTypeButton = (ImageButton)getView().findViewById(R.id.rider_type_image_button);
			if (currentProfile.getRiderType() != null) {
				if (currentProfile.getRiderType().equalsIgnoreCase(getActivity().getResources().getString(R.string.rider_type_skier))) {
					riderTypeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.rider_type_skier));
				} else if (currentProfile.getRiderType().equalsIgnoreCase(getActivity().getResources().getString(R.string.rider_type_boarder))) {
					riderTypeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.rider_type_boarder));
				} else if (currentProfile.getRiderType().equalsIgnoreCase(getActivity().getResources().getString(R.string.rider_type_other))) {
					riderTypeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.rider_type_other));
				}
			}
			
			ImageButton chimeButton = (ImageButton)getView().findViewById(R.id.chime_image_button);
			// Either a recorded chime or chime text counts as complete, but only when it is
			// non-empty.
			if (currentProfile.getChime() != null || currentProfile.getChimeText() != null) {
				if (currentProfile.getChime() != null && !currentProfile.getChime().isEmpty() || currentProfile.getChimeText() != null && !currentProfile.getChimeText().isEmpty()) {
					chimeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.chime_complete));				
				}
			}
			
			// The bio field shows the profile's tags value; when that value is null or empty, the
			// field keeps whatever text it already has.
			if (currentProfile.getTags() != null && !currentProfile.getTags().equalsIgnoreCase("")) {
				bioText.setText(currentProfile.getTags());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repainting on both start and resume means a value changed on a pushed sub-screen appears
		// as soon as this fragment is shown again.
		updateViews();
	}

	@Override
    public void onStart() {
    	super.onStart();
    	updateViews();
    }

	private void selectImage() {

	    final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };
		
		// The dialog uses the application's main activity as its context rather than this
		// fragment's activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(SherpaApplication.getApp().getMainActivity());
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Options are matched by their label text, so changing a label in the array means
				// changing it here as well.
				if (items[item].equals("Take Photo")) {
					Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its full-size shot to temp.jpg at the root of external
					// storage, and onActivityResult looks for that same name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory(),"temp.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals("Choose from Library")) {
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				File f = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				// Camera results pass a File and no path; saveAvatarImages derives the path and
				// deletes the file afterwards.
				saveAvatarImages(null, f);
			} else if (requestCode == SELECT_FILE) 
			{
				Uri selectedImageUri = data.getData();
				// Gallery results give a content URI, which getPath turns into a file path; no
				// File is passed, so nothing is deleted.
				String tempPath = getPath(selectedImageUri, SherpaApplication.getApp().getMainActivity());
				saveAvatarImages(tempPath, null);
			}			
		}
	}
	
	/**
	 * Decodes in two passes. The first reads only the image dimensions, and the second decodes
	 * with a sample size that shrinks the image toward height by width.
	 */
	public static Bitmap lessResolution (String filePath, int height,int width) {
	    int reqHeight = height;
	    int reqWidth = width;	
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(filePath, options);     
	}
	
	/**
	 * Returns the smaller of the two rounded ratios, so the more constrained side is not
	 * over-shrunk. Example: a 2000-high, 1500-wide image with a 257 by 145 target gives
	 * round(7.78) = 8 and round(10.34) = 10, so 8 is used. An image already within both bounds
	 * keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;    
	    }
	    return inSampleSize;
	}

	private void saveAvatarImages(String path, File imageFile) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			if (path == null) {
				// When called for a camera shot, only imageFile is set.
				path = imageFile.getAbsolutePath();
			}
	
			Profile localProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
			// First pass targets 257 high by 145 wide, enough to be cropped and scaled down to the
			// 145 square.
			Bitmap smallScaledBitmap = lessResolution(path, 257, 145);
	
			Matrix matrix = new Matrix();
			// The EXIF check below rotates the image upright. An image whose orientation asks for
			// no rotation keeps this identity matrix.
			
			ExifInterface exif = new ExifInterface(path);
	         
			// A missing orientation tag reads as 0, which takes no rotation branch.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
	 
			 if (Build.VERSION.SDK_INT >13) {
			     // EXIF orientations 6, 3 and 8: rotate by 90, 180 and 270 degrees
			     if(orientation == 6 || orientation == 3 || orientation == 8) {
			    	 matrix = new Matrix();
			         matrix.preRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : 270);
			         
			     }
			 }
			 // The same rotation matrix is applied to both the small and the large decode, so both
			 // avatars share one orientation.
			 Bitmap rotatedBitmap = Bitmap.createBitmap(smallScaledBitmap , 0, 0, smallScaledBitmap.getWidth(), smallScaledBitmap.getHeight(), matrix, true);
	
			Bitmap processedBitmap = getCroppedBitmap(rotatedBitmap);
	
	
			Bitmap smallBitmap = Bitmap.createScaledBitmap(processedBitmap, 145, 145, true);
			// The avatar_small file is what updateViews later loads. The button shows the cropped
			// bitmap before the final 145 scale.
			DataHelper.sharedInstance.saveProfileFile(localProfile, "avatar_small", "jpg", null, smallBitmap);
			pictureButton.setImageBitmap(processedBitmap);
			pictureButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
			
			// Second pass targets 570 by 320 for the large avatar, scaled to a 320 square after
			// cropping.
			Bitmap largeScaledBitmap = lessResolution(path, 570, 320);
	
			rotatedBitmap = Bitmap.createBitmap(largeScaledBitmap , 0, 0, largeScaledBitmap.getWidth(), largeScaledBitmap.getHeight(), matrix, true);
	
			processedBitmap = getCroppedBitmap(rotatedBitmap);
	
	
			Bitmap largeBitmap = Bitmap.createScaledBitmap(processedBitmap, 320, 320, true);
			DataHelper.sharedInstance.saveProfileFile(localProfile, "avatar_large", "jpg", null, largeBitmap);
			// The profile is saved only after both files are written. Any exception along the way
			// is printed and stops the rest of the steps, including the temp-file delete.
			DataHelper.sharedInstance.saveCurrentProfile(localProfile);
			
			if (imageFile != null) {
				imageFile.delete();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Crops the bitmap to a centered square and masks it to a circle
	public Bitmap getCroppedBitmap(Bitmap srcBmp){
		
		Bitmap extractedBitmap;
		
		if (srcBmp.getWidth() >= srcBmp.getHeight()){

			// extractThumbnail takes the centred square whose side is the shorter edge. For
			// example, 300 by 200 yields 200 by 200.
			extractedBitmap = ThumbnailUtils.extractThumbnail(
					srcBmp,
					srcBmp.getHeight(),
					srcBmp.getHeight()
					);
			}else{
			extractedBitmap = ThumbnailUtils.extractThumbnail(
					srcBmp,
					srcBmp.getWidth(),
					srcBmp.getWidth()
					);
	
		}
		
		// ARGB_8888 keeps an alpha channel, so pixels outside the circle remain transparent.
		Bitmap output = Bitmap.createBitmap(extractedBitmap.getWidth(), extractedBitmap
				.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
	
		final Paint paint = new Paint();
		final android.graphics.Rect rect = new android.graphics.Rect(0, 0, extractedBitmap.getWidth(), extractedBitmap.getHeight());
	
		paint.setAntiAlias(true);
		paint.setColor(0xff424242);
		// The circle is drawn first as the mask. With SRC_IN, the bitmap drawn next keeps only the
		// pixels where the circle is opaque, so the circle's grey never shows.
		canvas.drawCircle(extractedBitmap.getWidth() / 2, extractedBitmap.getHeight() / 2, extractedBitmap.getWidth() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(extractedBitmap, rect, rect, paint);
		return output;
	}
	 
	public String getPath(Uri uri, Activity activity) {
		    // Asks the media provider for the DATA column of the picked item and returns its value
		    // from the first row. managedQuery ties the cursor to the given activity.
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
	}
}
