/*
 * Records, plays back and saves a short audio clip with optional text, either as the user's alert
 * ("chime" capture mode) or as the content of a map marker ("audible"). The creator calls
 * newInstance and then the setters, and captureMode must be set before the dialog is built because
 * onCreateDialog and hookupViews call equalsIgnoreCase on it. onCreateDialog inflates the layout,
 * hookupViews wires every listener, and setData fills the fields and selects any stored recording.
 * The record, play and stop buttons drive a MediaRecorder or MediaPlayer, while a Handler advances
 * the progress wheel every 100 ms. The static mFileName holds the selected recording for the Save
 * handler, and a local "profileSettingsUpdated" broadcast closes the dialog while it is started.
 */
package com.selvania.sherpa.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvania.sherpa.Log;
import com.selvania.sherpa.ParseUtility;
import com.selvania.sherpa.R;
import com.selvania.sherpa.SettingsHelper;
import com.selvania.sherpa.SherpaApplication;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Marker;
import com.selvania.sherpa.data.MarkerDetail;
import com.selvania.sherpa.data.Profile;
import com.google.android.gms.maps.GoogleMap;
import com.j256.ormlite.dao.CloseableIterator;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

public class CaptureAudioFragment extends DialogFragment {
    private static final String LOG_TAG = "CaptureAudioFragment";
    /**
     * Path of the selected recording, or null when none is selected. It is static, so one value is
     * shared by every instance and outlives a dialog. setData, startRecording and reset overwrite
     * it, and both Save and saveNewDroppedMarker branch on whether it is null.
     */
    private static String mFileName = null;
    /**
     * Set by newInstance; being static, each call replaces the value for every instance.
     */
    static Context theContext;

    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    private Handler handler;
    /**
     * These flags record which of the recorder or player is active. The stop button and onPause
     * read them to choose between stopRecording and stopPlaying.
     */
    boolean isRecording = false;
    boolean isPlaying = false;
    String captureMode;
    String audibleMode;
    /**
     * Maximum recording length in milliseconds for each mode. The same value is the progress
     * timer's full span while recording.
     */
    int chimeDuration = 1500;
    int audibleDuration = 8000;
    /**
     * timerDuration is in milliseconds: the recording limit, or the player's reported length
     * during playback. timerProgress is the wheel position that the ticker accumulates.
     */
    int timerDuration;
    int timerProgress;
    /**
     * Text loaded by setData. The chime text watcher and the reset button compare the field
     * against it, ignoring case, to decide whether Save is enabled.
     */
    String chimeTextOriginalValue;
    Marker currentMarker;
    GoogleMap mapView;

    LinearLayout audibleNameInputPanel;
    LinearLayout boundaryInput;
    LinearLayout expirationPanel;

    Switch expirationSwitch;
    EditText audibleNameInput;
    TextView dialogTitle;
    TextView audioInstructions;
    TextView recordAudioPrompt;
    TextView boundaryValue;
    Button boundaryDecreaseButton;
    Button boundaryIncreaseButton;
    ImageButton recordButton;
    ImageButton playButton;
    ImageButton stopButton;
    Button resetButton;
    EditText chimeText;
    ProgressWheel progressWheel;
    ImageButton listenButton;
    TextView textCountTextView;
    Button saveButton;

    /**
     * Closes the dialog for any intent it receives. It only receives intents between onStart and
     * onStop, and only for the action in that filter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(LOG_TAG, intent.getAction());
            closeDialog();
        }
    };

    /**
     * Returns a bare fragment. Mode, marker and map are supplied afterwards through the setters,
     * and setData reads them when the dialog is created.
     */
    public static CaptureAudioFragment newInstance(Context context) {
        theContext = context;
        CaptureAudioFragment f = new CaptureAudioFragment();
        return f;
    }

    /**
     * Either "chime" or something else. Any value other than "chime", ignoring case, takes the
     * audible path throughout.
     */
    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * "drop" makes setData create a new local marker. Any other value edits the marker passed to
     * setCurrentMarker, and Cancel then keeps that marker instead of deleting it.
     */
    public void setAudibleMode(String audibleMode) {
        this.audibleMode = audibleMode;
    }

    public void setCurrentMarker(Marker currentMarker) {
        this.currentMarker = currentMarker;
    }

    public void setMapView (GoogleMap mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(LOG_TAG, "onStart");
        IntentFilter filter = new IntentFilter();
        filter.addAction("profileSettingsUpdated");
        // Registered here and unregistered in onStop, so the receiver only listens while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e(LOG_TAG, "onStop");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
    }

    /**
     * hookupViews must run before setData, because setData writes into the views that hookupViews
     * looks up. Calling setText on chimeText inside setData also fires the text watcher, which
     * compares the text with chimeTextOriginalValue and leaves Save disabled when they match.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_audio_capture, null);
        builder.setView(view);

        if (captureMode.equalsIgnoreCase("audible")) {

        }

        // Add action buttons
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With a selection, the whole file is read into a byte array sized to its
                        // length. A chime stores the trimmed text together with those bytes.
                        // Otherwise the marker is saved, "markerDropped" is broadcast and the
                        // dialog closes. An IOException is only printed, and nothing is saved in
                        // that case.
                        if (mFileName!= null) {
                            File file = new File(mFileName);
                            if(file != null) {
                                int size = (int) file.length();
                                byte[] bytes = new byte[size];
                                try {
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                    if (captureMode.equalsIgnoreCase("chime")) {
                                        DataHelper.sharedInstance.updateChime(chimeText.getText().toString().trim(), bytes);
                                    } else {
                                        saveNewDroppedMarker();
                                        Intent intent = new Intent("markerDropped");
                                        LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);
                                        closeDialog();
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Without a recording, a chime is stored with null audio and just the
                            // trimmed text. An audible is saved as a text detail by
                            // saveNewDroppedMarker.
                            if (captureMode.equalsIgnoreCase("chime")) {
                                DataHelper.sharedInstance.updateChime(chimeText.getText().toString().trim(), null);
                            } else {
                                saveNewDroppedMarker();
                                Intent intent = new Intent("markerDropped");
                                LocalBroadcastManager.getInstance(SherpaApplication.getApp()).sendBroadcast(intent);
                                closeDialog();
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An edited audible stays as it was; only a newly dropped one is deleted.
                        if (!"edit".equalsIgnoreCase(audibleMode)) {
                            DataHelper.sharedInstance.deleteMarker(currentMarker);
                        }
                        closeDialog();
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        hookupViews(view);
        setData();

        return dialog;
    }

    /**
     * Clears the app's dropping-marker flag and asks the map fragment to drop its reference to
     * this dialog. A RuntimeException anywhere in that getter chain is printed so that dismiss
     * still runs.
     */
    private void closeDialog() {
        SherpaApplication.getApp().setDroppingMarker(false);

        try{
            SherpaApplication.getApp().getMainActivity().getMapFragment().clearCaptureAudioFragmentReference();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        dismiss();
    }

    /**
     * Returns the marker's first detail, or null when it has none or the lookup throws a
     * RuntimeException. The iterator is closed explicitly because it is a closeable database
     * cursor.
     */
    private MarkerDetail getMarkerDetail () {
        MarkerDetail markerDetail = null;
        try {
            CloseableIterator<MarkerDetail> markerDetailIterator = currentMarker.getMarkerDetails().closeableIterator();
            if (markerDetailIterator.hasNext()) {
                markerDetail = markerDetailIterator.next();
            }
            try {
                markerDetailIterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (RuntimeException rte) {
            rte.printStackTrace();
        }
        return markerDetail;
    }

    /**
     * Shows a progress dialog, then writes the recording or text, name, and lifespan into the
     * marker's first detail and stores it with "update". When no detail exists, only the marker
     * reference is cleared and the progress dialog is dismissed.
     */
    private void saveNewDroppedMarker() {
        SherpaApplication.getApp().showProgress("Saving Audible...");
        MarkerDetail markerDetail = getMarkerDetail();
        if (markerDetail != null) {
            if (mFileName != null) {
                // mFileName points at the selected recording: "audible.aac" after a recording in
                // this session, or the detail's own file when setData loaded it.
                String newFileName = ParseUtility.sharedInstance.getCurrentUserProfileId() + "_audio_" + markerDetail.getDetailObjectId() + "." +
                        SherpaApplication.getApp().getResources().getString(R.string.audio_file_extension);
                // The selected recording is copied to a name that joins the profile id, "_audio_",
                // the detail object id and the configured extension. A loaded recording that
                // already has that name is kept as it is.
                String oldFileName = new File(mFileName).getName();
                // The || short-circuits, so copyFile is skipped when the names already match. For
                // example, a profile id "p1", detail id "d9" and an extension of "aac" give
                // "p1_audio_d9.aac". A loaded file named exactly that is reused, while
                // "audible.aac" is copied to it. If the copy fails, the detail keeps its previous
                // audio path and type.
                Boolean copySucceeded = oldFileName.equals(newFileName) || DataHelper.sharedInstance.copyFile(oldFileName, newFileName);
                if (copySucceeded) {
                    markerDetail.setAudioPath(newFileName);
                    markerDetail.setType("audio");
                } else {
                    Log.e("ParseUtility", "ERROR COPYING MARKERDETAIL AUDIO FILE");
                }
            } else {
                // With no recording selected, the detail becomes a text detail holding the
                // untrimmed field contents.
                markerDetail.setType("text");
                markerDetail.setDetail(chimeText.getText().toString());
            }
            currentMarker.setName(audibleNameInput.getText().toString());
            // Clears the saved-to-server flag so the change is marked as unsaved.
            currentMarker.setSavedToServer(false);

            // The switch maps to two lifespans: checked gives "unlimited" and unchecked gives
            // "endofday". setData maps back the same way, checking the switch only for
            // "unlimited".
            String lifeSpan = "unlimited";
            if (!expirationSwitch.isChecked()) {
                lifeSpan = "endofday";
            }

            currentMarker.setLifeSpan(lifeSpan);

            DataHelper.sharedInstance.addOrUpdateMarkerDetail(markerDetail, currentMarker, "update");

            // The event label follows audibleMode: "drop" is tracked as created, and every other
            // mode as updated.
            if (audibleMode.equalsIgnoreCase("drop")) {
                SherpaApplication.getApp().trackEvent("marker","created","platform: android");
            }
            else {
                SherpaApplication.getApp().trackEvent("marker","updated","platform: android");
            }
        }
        // Cleared whether or not a detail was found. A later Cancel on this instance would
        // therefore pass null to deleteMarker.
        currentMarker = null;
        SherpaApplication.getApp().dismissProgressDialog();
    }

    /**
     * Fills the dialog from stored data. The chime path reads the current profile, and the audible
     * path reads the marker's first detail. Everything runs inside one RuntimeException catch, so
     * a failure part way through leaves the remaining fields at their layout defaults.
     */
    private void setData() {
        try {
            if (captureMode.equalsIgnoreCase("chime")) {
                recordAudioPrompt.setText("Tap the microphone below to record your alert");
                dialogTitle.setText("My Alert");
            }
            else {
                if (audibleMode.equalsIgnoreCase("drop")) {
                    dialogTitle.setText("Drop Audible");
                    // In drop mode a new local marker and detail are created from the map view,
                    // replacing any marker given through setCurrentMarker.
                    currentMarker = DataHelper.sharedInstance.createLocalMarkerAndDetail(mapView);
                }
                else {
                    dialogTitle.setText("Edit Audible");
                }
                // The label shows twice the stored radius; for example, a radius of 15 displays
                // "30 meters".
                boundaryValue.setText(currentMarker.getProximityRadius() * 2 + " meters");
                updateBoundaryButtons();
                audibleNameInput.setText(currentMarker.getName());
                recordAudioPrompt.setText("Tap the microphone below to record your audible");
                audioInstructions.setVisibility(View.GONE);
                audibleNameInputPanel.setVisibility(View.VISIBLE);
                boundaryInput.setVisibility(View.VISIBLE);
                expirationPanel.setVisibility(View.VISIBLE);
            }
            String audioRecording = null;
            if (captureMode.equalsIgnoreCase("chime")) {
                Profile currentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();
                chimeTextOriginalValue = currentProfile.getChimeText();
                audioRecording = currentProfile.getChime();
            } else {
                //Get markerDetail
                CloseableIterator<MarkerDetail> markerDetailIterator = currentMarker.getMarkerDetails().closeableIterator();
                // Unlike getMarkerDetail, next is called without hasNext, so this path expects the
                // marker to have at least one detail.
                MarkerDetail markerDetail = markerDetailIterator.next();
                try {
                    markerDetailIterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                chimeTextOriginalValue = markerDetail.getDetail();
                audioRecording = markerDetail.getAudioPath();

                if (currentMarker.getLifeSpan().equalsIgnoreCase("unlimited")) {
                    expirationSwitch.setChecked(true);
                }
                else {
                    expirationSwitch.setChecked(false);
                }
            }
            if (chimeTextOriginalValue != null && !chimeTextOriginalValue.isEmpty()) {
                chimeText.setText(chimeTextOriginalValue);
            }
            // A stored recording name is resolved against the app's files directory. Only play and
            // reset are then shown, and the text is locked, matching the state after a recording
            // stops. Otherwise mFileName is explicitly nulled, so the static value from an earlier
            // dialog cannot be saved here.
            if (audioRecording != null) {
                mFileName = SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/" + audioRecording;
                recordButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                progressWheel.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
                chimeText.setEnabled(false);
            } else {
                mFileName = null;
                resetButton.setVisibility(View.INVISIBLE);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bounds come from settings as strings. A radius at or beyond a bound disables the button
     * that would move it further out.
     */
    private void updateBoundaryButtons() {
        int boundary = currentMarker.getProximityRadius();
        int minBoundary = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("min_proximity_radius").toString());
        int maxBoundary = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("max_proximity_radius").toString());

        // For example, with settings of min 5 and max 50: a radius of 5 disables decrease, 50
        // disables increase, and 20 enables both. The outer buttons only move by 1, so a radius
        // that starts inside the bounds stays inside them.
        if (boundary > minBoundary && boundary < maxBoundary) {
            boundaryDecreaseButton.setEnabled(true);
            boundaryIncreaseButton.setEnabled(true);
        } else if (boundary <= minBoundary) {
            boundaryDecreaseButton.setEnabled(false);
            boundaryIncreaseButton.setEnabled(true);
        } else if (boundary >= maxBoundary) {
            boundaryDecreaseButton.setEnabled(true);
            boundaryIncreaseButton.setEnabled(false);
        }
    }

    /**
     * Looks up every view and attaches its listener. saveButton is only assigned when getDialog
     * returns a dialog, and every listener checks it for null, so Save toggling is skipped while
     * it is unset. The progress wheel is looked up last, after the listeners that use it are
     * created; those listeners only run on later clicks.
     */
    private void hookupViews (View rootView) {

        AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            saveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            saveButton.setEnabled(false);
        }

         dialogTitle = (TextView) rootView.findViewById(R.id.dialog_title);
         audioInstructions = (TextView) rootView.findViewById(R.id.audio_instructions);
         audibleNameInputPanel = (LinearLayout) rootView.findViewById(R.id.audible_name_input_panel);
         boundaryInput = (LinearLayout) rootView.findViewById(R.id.boundary_input);
         recordAudioPrompt = (TextView) rootView.findViewById(R.id.record_audio_prompt);
         boundaryValue = (TextView) rootView.findViewById(R.id.boundary_value);
         expirationPanel = (LinearLayout) rootView.findViewById(R.id.expiration_panel);
         expirationSwitch = (Switch) rootView.findViewById(R.id.expiration_switch);
        expirationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
            }
        });
         audibleNameInput = (EditText) rootView.findViewById(R.id.audible_name_input);
        // Audible names are capped at 25 characters on input.
        audibleNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
        audibleNameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
            }
        });

         boundaryDecreaseButton = (Button) rootView.findViewById(R.id.boundary_decrease_button);
        boundaryDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step changes the stored radius by 1, which is 2 meters on the label: a
                // radius of 11 becomes 10 and shows "20 meters". Each change enables Save.
                int boundary = currentMarker.getProximityRadius() - 1;
                currentMarker.setProximityRadius(boundary);

                boundaryValue.setText(boundary * 2 + " meters");
                updateBoundaryButtons();
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
            }
        });
         boundaryIncreaseButton = (Button) rootView.findViewById(R.id.boundary_increase_button);
        boundaryIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int boundary = currentMarker.getProximityRadius() + 1;
                currentMarker.setProximityRadius(boundary);

                boundaryValue.setText(boundary * 2 + " meters");
                updateBoundaryButtons();
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
            }
        });

         listenButton = (ImageButton) rootView.findViewById(R.id.listen_text_button);
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current text aloud through the GPS helper's speak method so it can be
                // heard before saving.
                SherpaApplication.getApp().getGPSHelper().speak(chimeText.getText().toString());
            }
        });
        textCountTextView = (TextView) rootView.findViewById(R.id.chime_character_count);
        chimeText = (EditText) rootView.findViewById(R.id.chime_text);
        // The length cap comes from a mode-specific setting parsed as an integer. The counter
        // below shows the same setting string, for example "12 / 40".
        int maxLength;
        if (captureMode.equalsIgnoreCase("chime")) {
            maxLength = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("chime_max_text_length").toString());
        } else {
            maxLength = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("audible_max_text_length").toString());
        }
        chimeText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        chimeText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (saveButton != null) {
                    // The comparison ignores case, so changing "Hello" to "hello" counts as
                    // unchanged and disables Save. Listen is enabled only for non-empty text, and
                    // only when saveButton is set, because that check is nested inside the null
                    // check.
                    if (s.toString().equalsIgnoreCase(chimeTextOriginalValue)) {
                        saveButton.setEnabled(false);
                    } else {
                        saveButton.setEnabled(true);
                    }
                    if (s.length() > 0) {
                        listenButton.setEnabled(true);
                    } else {
                        listenButton.setEnabled(false);
                    }
                }
                if (captureMode.equalsIgnoreCase("chime")) {
                    textCountTextView.setText(s.length() + " / " + SettingsHelper.sharedInstance.getSetting("chime_max_text_length").toString());
                } else {
                    textCountTextView.setText(s.length() + " / " + SettingsHelper.sharedInstance.getSetting("audible_max_text_length").toString());
                }
            }
        });

        recordButton = (ImageButton) rootView.findViewById(R.id.audio_record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button and wheel are shown before recording starts. If prepare fails,
                // startRecording puts the record button back.
                recordButton.setVisibility(View.INVISIBLE);
                progressWheel.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                startRecording();
            }
        });

        playButton = (ImageButton) rootView.findViewById(R.id.audio_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressWheel.setVisibility(View.VISIBLE);

                playButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                startPlaying();
            }
        });

        stopButton = (ImageButton) rootView.findViewById(R.id.audio_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopButton.setVisibility(View.INVISIBLE);
                progressWheel.setVisibility(View.INVISIBLE);

                // Stops whichever of recording or playback is active. Afterwards play is shown in
                // either case.
                if (isRecording) {
                    stopRecording();
                } else if (isPlaying) {
                    stopPlaying();
                }
                playButton.setVisibility(View.VISIBLE);
            }
        });

        // Unselects the recording by nulling mFileName without deleting the file. The text field
        // is unlocked again. The final state of Save follows the text comparison, so a changed
        // text can still be saved as a text-only entry.
        resetButton = (Button) rootView.findViewById(R.id.audio_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopButton.setVisibility(View.INVISIBLE);
                progressWheel.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.INVISIBLE);

                mFileName = null;
                if (saveButton != null) {
                    saveButton.setEnabled(false);
                }
                chimeText.setEnabled(true);
                if (chimeText.getText().toString().equalsIgnoreCase(chimeTextOriginalValue)) {
                    if (saveButton != null) {
                        saveButton.setEnabled(false);
                    }
                } else {
                    if (saveButton != null) {
                        saveButton.setEnabled(true);
                    }
                }
            }
        });
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.pw_spinner);
    }

    /**
     * Creates a new player on each play, and its completion listener runs stopPlaying to restore
     * the buttons. The wheel's span is the clip length the player reports. If prepare fails, only
     * a log line is written and isPlaying stays false.
     */
    private void startPlaying() {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlaying();
                }
            });
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.setVolume(1, 1);
            mPlayer.start();
            isPlaying = true;
            progressWheel.resetCount();
            timerProgress = 0;

            timerDuration = mPlayer.getDuration();
            handler = new Handler();
            handler.postDelayed(runnable, 100);

            File file = new File(mFileName);
            Log.e(LOG_TAG, "audio file size = " + file.length() + " bytes");
            Log.e(LOG_TAG, "audio file duration = " + timerDuration + " milliseconds");
        } catch (IOException e1) {
            Log.e(LOG_TAG, "prepare() failed");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * isPlaying is cleared outside the try, so it resets even when a NullPointerException, for
     * example from a missing handler, cuts the cleanup short.
     */
    private void stopPlaying() {
        try {
            mPlayer.release();
            mPlayer = null;
            stopButton.setVisibility(View.INVISIBLE);
            progressWheel.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);
            handler.removeCallbacks(runnable);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        isPlaying = false;
    }

    /**
     * Records from the microphone into the app's files directory. A chime goes to "temp_chime.aac"
     * with a 1500 ms limit, and an audible goes to "audible.aac" with an 8000 ms limit. When the
     * limit is reached, the info listener calls stopRecording just as the stop button does.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        // MediaRecorder requires this order: the audio source before the output format, and the
        // output format before the output file and encoder, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (captureMode.equalsIgnoreCase("chime")) {
            mRecorder.setMaxDuration(chimeDuration);
            mFileName = SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/temp_chime.aac";
        } else {
            mRecorder.setMaxDuration(audibleDuration);
            mFileName = SherpaApplication.getApp().getFilesDir().getAbsolutePath() + "/audible.aac";
        }
        Log.e(LOG_TAG, "Filename = " + mFileName);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncodingBitRate(16000);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            // A failed prepare releases the recorder and puts the panel back to its record button,
            // so start below only runs on a prepared recorder.
            mRecorder.prepare();
        } catch (IOException e1) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            mFileName = null;
            recordButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            progressWheel.setVisibility(View.INVISIBLE);
            return;
        }

        mRecorder.start();
        progressWheel.resetCount();
        timerProgress = 0;

        // timerDuration is assigned after the tick is posted. This still works because the first
        // tick runs at least 100 ms later, on this same Handler's thread, after this method has
        // returned.
        handler = new Handler();
        handler.postDelayed(runnable, 100);

        if (captureMode.equalsIgnoreCase("chime")) {
            timerDuration = chimeDuration;
        } else {
            timerDuration = audibleDuration;
        }
        isRecording = true;
    }

    /**
     * Every 100 ms the wheel advances by 360 / (timerDuration / 100), using integer division, and
     * the tick reposts itself until removeCallbacks runs. For a chime, 1500 gives 15 steps, so 24
     * per tick and a full 360 after 1.5 s. For an audible, 8000 gives 80 steps, and 360 / 80
     * truncates to 4, so the wheel reaches 320 after 8 s.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            timerProgress += (360 / (timerDuration / 100));
            progressWheel.setProgress(timerProgress);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Finalizes the file, frees the recorder and shows play and reset. It also locks the text, so
     * a recording is saved with no new text, and it enables Save.
     */
    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        stopButton.setVisibility(View.INVISIBLE);
        progressWheel.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
        chimeText.setEnabled(false);
        handler.removeCallbacks(runnable);
        isRecording = false;
        if (saveButton != null) {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Releasing on pause frees the mic and player. A recording or playback in progress is stopped
     * first, as the stop button does, so its ticker and flag end with it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isRecording) {
            stopRecording();
        } else if (isPlaying) {
            stopPlaying();
        }
        // These null checks release anything the stop calls did not, such as a player whose
        // prepare threw. In that case startPlaying had already assigned mPlayer, but isPlaying was
        // never set.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
