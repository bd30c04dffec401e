/*
 * Shows a web page in a WebView with back, forward and refresh buttons, a progress indicator, a
 * load timeout, image uploads through a system chooser, and a map-sharing mode. newInstance turns
 * a DrawerMenuItem into an address argument (inline HTML for "faq", or a URL with profile tags for
 * "share_media") and sets the mode flags. onCreateView reads that argument and calls loadURL.
 * loadURL starts a WebPageTimer, and MyWebViewClient.onPageFinished marks the page loaded, cancels
 * the timer and hides the progress. The flags set by newInstance, setIsMap and setShareStatsInfo
 * are read when the view is built, so they must be set before onCreateView.
 */
package com.selvania.sherpa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvania.sherpa.data.DataHelper;
import com.selvania.sherpa.data.Profile;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;

public class WebPageFragment extends SherlockFragment {
    /**
     * Alpha for the back and forward buttons on ImageView's 0–255 scale. 70 dims a button whose
     * history step isn't available, and 255 shows it at full strength.
     */
    private static final int DISABLED_ALPHA = 70;
    private static final int ENABLED_ALPHA = 255;

    private static final String ARG_URL = "url";
    private static final String ARG_CODE = "code";
    // The activity result request code
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Set only for the "faq" code. ARG_URL then holds page HTML instead of an address, and loadURL
     * passes it to loadData.
     */
    private boolean internalAppPage = false;
    /**
     * Set only for the "share_media" code. onCreateView then hides the navigation panel.
     */
    private boolean hideNavigationControls = false;

    /* Web View Client */
    protected MyWebViewClient myWebViewClient;

    protected ImageView pageLoadErrorImage;

    public TextView header;
    private ImageView facebookIcon;

    /**
     * False from the start of each network load in loadURL until onPageFinished. WebPageTimer
     * reads it to decide whether the load timed out.
     */
    private boolean webPageHasLoaded;

    private ImageButton backButton;
    private ImageButton forwardButton;

    /**
     * When true, each navigation and page load refreshes the dimmed or full state of the back and
     * forward buttons.
     */
    boolean isRegularWebView = true;

    private RelativeLayout shareButtonPanel;
    private ImageButton shareButton;
    private ImageButton refreshButton;
    private TextView mapTitle;

    /**
     * extraUrl is the ARG_URL argument, kept so refresh can reload it. url is the last value given
     * to loadURL, which onPageFinished compares against.
     */
    protected String extraUrl;
    protected String url;
    protected WebView webView;

    /**
     * Read only in onCreateView, so setIsMap has to be called before the view is created.
     */
    private boolean isMap;
    private String shareStatsInfo;

    /**
     * The drawer menu item this fragment was created for.
     */
    private DrawerMenuItem item;

    public void setIsMap(boolean v) {
        isMap = v;
    };

    public void setShareStatsInfo(String v) { shareStatsInfo = v; };

    /**
     * Pending callback from the single-Uri file chooser path. It is held until onActivityResult
     * hands it a value, then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. It is handled the same way as the single-Uri
     * callback.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    // handle the file path
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A chooser result with no upload waiting is ignored.
            if (null == mUploadMessage && null == mFilePathCallback)
                return;
            if(mUploadMessage != null) {
                // A cancelled pick or a missing intent gives null, which completes the upload with
                // no file.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                // Cleared so a later activity result can't call the same callback again.
                mUploadMessage = null;
            } else if(mFilePathCallback != null) {
                // Stays null when the pick is cancelled or has no data string, so the page gets
                // null rather than an empty array.
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{ Uri.parse(dataString) };
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
        }
    }

    /**
     * Returns a new instance of this fragment for the given drawer
     * menu item.
     */
    public static WebPageFragment newInstance(DrawerMenuItem item) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, item.code);
        // Codes are compared case-insensitively, so "FAQ" takes the same path as "faq".
        if(item.code.equalsIgnoreCase("faq")) {
            fragment.internalAppPage = true;
            // The text content for the code is stored as ARG_URL. loadURL later feeds it to
            // loadData as HTML.
            args.putString(ARG_URL, SettingsHelper.sharedInstance.getTextContent(item.code));
        } else if(item.code.equalsIgnoreCase("share_media")) {
            fragment.hideNavigationControls = true;
            ParseUser user = ParseUser.getCurrentUser();
            // With no signed-in user, no ARG_URL is stored. extraUrl is then null and onCreateView
            // loads nothing.
            if(user != null) {

                Profile mostRecentProfile = DataHelper.sharedInstance.retrieveCurrentProfile();

                String riderType = mostRecentProfile.getRiderType();
                // Each missing profile value becomes "na", so the query always carries all three
                // tags.
                if(riderType == null) {
                    riderType = "na";
                }
                String riderLevel = mostRecentProfile.getSkillLevel();
                if(riderLevel == null) {
                    riderLevel = "na";
                }
                String riderId = mostRecentProfile.getProfileObjectId();
                if(riderId == null) {
                    riderId = "na";
                }

                // For example, rider type "ski", a null level and id "abc" give
                // "?ridertype=ski&riderlevel=na&riderid=abc&source=sherpa_app". This string is
                // appended straight onto item.url.
                String urlTags = String.format("?ridertype=%s&riderlevel=%s&riderid=%s&source=sherpa_app", riderType, riderLevel, riderId);
                String completeUrl = String.format("%s%s", item.url, urlTags);
                args.putString(ARG_URL, completeUrl);
            }
        } else {
            args.putString(ARG_URL, item.url);
        }

        fragment.setArguments(args);

        // item is kept on the instance, not in the arguments bundle. A fragment made through the
        // empty constructor has a null item, which is why onCreateView checks it.
        fragment.item = item;

        return fragment;
    }

    public WebPageFragment() {
    }

    /**
     * Countdown that loadURL starts for each network load. Its ticks do nothing; only the finish
     * acts, as the page-load timeout.
     */
    public class WebPageTimer extends CountDownTimer{
        public WebPageTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs only if onPageFinished hasn't fired since the load began. It then hides the
            // progress indicator and reports a "timeout"/"pageLoad" event.
            if(webPageHasLoaded == false) {
                SherpaApplication.getApp().dismissProgressDialog();
                // A null activity or item makes this throw. The exception is caught and printed,
                // so the timer callback doesn't crash.
                try {
                    SherpaApplication application = (SherpaApplication)getActivity().getApplication();
                    application.trackEvent("timeout","pageLoad",item.label);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    ProgressDialog progressDialog;

    private WebPageTimer webPageTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // item is null when the fragment wasn't built by newInstance, and then no screen is
        // tracked.
        if(item != null) {
            SherpaApplication application = (SherpaApplication)getActivity().getApplication();
            application.trackCurrentScreen(item.label + " Screen");
        }

        View v = inflater.inflate(R.layout.web_view, container, false);


        backButton = (ImageButton)v.findViewById(R.id.backNavButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
                // Button states are refreshed after every tap, even when there was no history to
                // move through.
                checkForwardButton();
                checkBackButton();
            }
        });

        forwardButton = (ImageButton)v.findViewById(R.id.forwardNavButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                checkForwardButton();
                checkBackButton();
            }
        });

        // Map mode swaps the back and forward buttons for the share panel.
        if(isMap) {
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);

            shareButtonPanel = (RelativeLayout)v.findViewById(R.id.share_button_panel);
            shareButton = (ImageButton)v.findViewById(R.id.share_button);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap bitmap = captureScreenShotOfView(webView);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The screenshot is JPEG-compressed at quality 70 before upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    byte[] byteArray = stream.toByteArray();
                    final ParseFile mapImage = new ParseFile(byteArray);

                    // A "FileStore" object links the uploaded image to the current user's profile
                    // id.
                    final ParseObject fileStoreObject = new ParseObject("FileStore");
                    fileStoreObject.put("profile_id", ParseUtility.sharedInstance.getCurrentUserProfileId());
                    fileStoreObject.put("saved_file", mapImage);

                    // done runs after the background save, and a null exception means success. The
                    // image is then shared through its stored file URL together with
                    // shareStatsInfo; otherwise an alert is shown.
                    fileStoreObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseFile savedFile = fileStoreObject.getParseFile("saved_file");
                                if(savedFile != null) {
                                    SherpaApplication.getApp().getMainActivity().shareMapAndStatsOnFacebook(savedFile.getUrl(), shareStatsInfo, "My Snow Day Summary using Sherpa");
                                } else {
                                    SherpaFragment.showAlert("Sherpa Error", "There was a problem saving the image file.  Please try again.", "OK", null, null, null);
                                }
                            } else {
                                SherpaFragment.showAlert("Sherpa Error", "There was a problem saving the image file.  Please try again.", "OK", null, null, null);
                            }
                        }
                    });
                }
            });

            shareButtonPanel.setVisibility(View.VISIBLE);
        }

        refreshButton = (ImageButton)v.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(webView != null) {
                    pageLoadErrorImage.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Reloads extraUrl, the fragment's starting address, not the page currently
                    // shown. It also shows the WebView again if onReceivedError hid it.
                    loadURL(extraUrl);
                }
            }
        });

        mapTitle = (TextView)v.findViewById(R.id.map_title);

        Bundle bundle = this.getArguments();
        // extraUrl can be null here, for example for "share_media" with no signed-in user.
        extraUrl = bundle.getString(ARG_URL);

        webView = (WebView)v.findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Turning off the wide viewport makes pages lay out to the view's own width.
        webView.getSettings().setUseWideViewPort(false);

        webView.setWebChromeClient(new WebChromeClient() {
            // Legacy file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // Unlike the two other legacy overloads, this one lets the user pick any file type,
            // not only images.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending earlier request is completed with null before the new callback
                // replaces it.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // No extra initial intents are given, so the chooser lists only apps that handle
                // the image GET_CONTENT request.
                Intent[] intentArray = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

                // Returning true tells the WebView the chooser was taken over and the callback
                // will be answered in onActivityResult.
                return true;
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if (webView != null) {
            myWebViewClient = new MyWebViewClient();
            webView.setWebViewClient(myWebViewClient);

        }

        pageLoadErrorImage = (ImageView)v.findViewById(R.id.page_load_error_image);

        // A null or empty address leaves the WebView blank.
        if (extraUrl != null && !extraUrl.isEmpty()) {
            loadURL(extraUrl);
        }

        // With the navigation panel hidden, the bottom margin is set to 0 so the web view takes
        // the panel's space.
        if(internalAppPage || hideNavigationControls) {
            FrameLayout navPanel = (FrameLayout)v.findViewById(R.id.navigation_panel);
            navPanel.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
            lp.bottomMargin = 0;
            webView.setLayoutParams(lp);
        } else {
            // Sets the starting dimmed or full state of the buttons for the page just requested.
            checkForwardButton();
            checkBackButton();
        }

        return v;
    }

    /**
     * Draws the view into a bitmap the size of the view using RGB_565 (16 bits per pixel, no
     * alpha). It copies that region into the returned bitmap and recycles the intermediate one.
     */
    private Bitmap captureScreenShotOfView(View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas cv = new Canvas(bmp);
        view.draw(cv);

        Bitmap screenshot = Bitmap.createBitmap(bmp, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());

        bmp.recycle();

        return screenshot;
    }


    /**
     *  WebViewClient subclass loads all hyperlinks in the existing WebView
     */
    protected class MyWebViewClient extends WebViewClient {
        /**
         * True when the page that last finished is the address last passed to loadURL.
         */
        public boolean primaryPageLoaded = false;

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        handler.cancel();
                    }
                };

                DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        handler.cancel();
                    }
                };

                SherpaFragment.showAlert("Invalid/Untrusted Certificate", "You're accessing a page with an untrusted or invalid certificate. Do you want to continue?", "Continue", "Cancel", okClickListener, cancelClickListener);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handledLoadExternally = true;

            // Every link opens in this same WebView. It is loaded here, so returning true keeps
            // the WebView from loading it a second time.
            SherpaApplication.getApp().showProgress(getResources().getString(R.string.loading_page));

            view.loadUrl(url);

            // Button states are refreshed as soon as a link is followed, and onPageFinished
            // refreshes them again once the page has loaded.
            if (isRegularWebView) {
                checkForwardButton();
                checkBackButton();
            }
            return handledLoadExternally;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SherpaApplication.getApp().showProgress(getResources().getString(R.string.loading_page));
        }


        public void onPageFinished(WebView view, String loadedUrl) {

            // Marking the page as loaded and cancelling the timer both keep a pending timeout from
            // reporting this load.
            webPageHasLoaded = true;

            if(webPageTimer != null) {
                webPageTimer.cancel();
            }

            SherpaApplication.getApp().dismissProgressDialog();

            // url is the last address given to loadURL, and the match ignores case.
            if (loadedUrl.equalsIgnoreCase(url) && backKeyPressed) {
                // This is the condition when we landed from the back button and back to the home page.
                primaryPageLoaded = true;
                backKeyPressed = false;
            } else if (loadedUrl.equalsIgnoreCase(url) && !backKeyPressed) {
                // This is the condition when we have success loading page
                primaryPageLoaded = true;
            } else {
                // This is the condition when we load a new page
                primaryPageLoaded = false;
            }

            // Subclasses receive this after the flags above are set.
            webPageLoaded();

            if (isRegularWebView) {
                checkForwardButton();
                checkBackButton();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // A blank page replaces whatever failed to load. The error image stays shown and the
            // WebView hidden until refresh reverses both.
            view.loadUrl("about:blank");
            pageLoadErrorImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

        }
    }


    private void checkBackButton() {
        // Dims the back button when there is no WebView or no page to go back to.
        if ((webView == null) || (!webView.canGoBack())) {
            backButton.setAlpha(DISABLED_ALPHA);
        } else {
            backButton.setAlpha(ENABLED_ALPHA);
        }
    }

    private void checkForwardButton() {
        // Dims the forward button the same way when there is no page to go forward to.
        if ((webView == null) || (!webView.canGoForward())) {
            forwardButton.setAlpha(DISABLED_ALPHA);
        } else {
            forwardButton.setAlpha(ENABLED_ALPHA);
        }
    }

    private boolean haveInternet(boolean fastShowAlert) {
        return true;
    }

    // Hook for subclasses, called after a page has finished loading
    public void webPageLoaded() {
    }

    /**
     * Stores theUrl in url for onPageFinished's comparison. Inline HTML pages get no progress
     * indicator or timer; network loads get both.
     */
    public void loadURL(String theUrl) {
        url = theUrl;
        if (internalAppPage) {
            webView.loadData(theUrl, "text/html; charset=UTF-8", null);
        } else if (haveInternet(true) && theUrl != null) {
            // The shared progress indicator is shown unless progressDialog exists and is already
            // showing.
            if(progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
                SherpaApplication.getApp().showProgress(getResources().getString(R.string.loading_page));
            }
            // Reset before loading so the timer treats this load as unfinished until
            // onPageFinished runs.
            webPageHasLoaded = false;
            webView.loadUrl(theUrl);

            // The timeout defaults to 15 seconds, and the "webpage_timeout_in_seconds" setting
            // overrides it. A non-numeric setting keeps 15.
            int timeout = 15;
            try {
                timeout = Integer.parseInt(SettingsHelper.sharedInstance.getSetting("webpage_timeout_in_seconds").toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A timer started by an earlier load is cancelled, so it cannot end this load.
            if(webPageTimer != null) {
                webPageTimer.cancel();
            }
            // Seconds are converted to milliseconds with a 100 ms tick. For example, a setting of
            // "20" gives a 20000 ms countdown.
            webPageTimer = new WebPageTimer(timeout * 1000, 100);
            webPageTimer.start();
        }


        if (isRegularWebView) {
            checkForwardButton();
            checkBackButton();
        }
    }

    protected String headerTextValue;

    /**
     * onPageFinished clears this flag once the page loaded from url has finished.
     */
    private boolean backKeyPressed = false;

}
