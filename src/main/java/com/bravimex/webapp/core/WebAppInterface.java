/*
 * Exposes native Android features to an HTML5 app running in a WebView. Page script calls the
 * @JavascriptInterface methods, which the WebView runs on its bridge thread rather than the UI
 * thread; they do native work (workspace files, cloud copies through aaah, audio, dialogs,
 * sensors, location, TCP sockets, ads, printing, sharing) and answer by posting "javascript:"
 * calls to activity.loadUrlToWebview or activity.callWebviewFunction on the UI thread. The host
 * WebAppActivity constructs the object and forwards onActivityResult, onRequestPermissionsResult
 * and its lifecycle calls, so flows started here can finish after a permission prompt, picker or
 * editor returns. Between a request and its result, pending data sits in fields such as
 * tmpImageSaveData, pendingRingtoneRaw and tmpBackupPathType, matched by the request-code
 * constants. Background work runs in private AsyncTask subclasses, and picked or exported
 * documents are kept as ImportFileHolder objects whose numeric ids the script passes back.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.ColorPickerDialogFragment;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.HeliosHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LANPortScanner;
import com.bravimex.apps.library.NativeDialogFragment;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.NativeListItemOverflow;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.TCPClient;
import com.bravimex.apps.library.TCPServer;
import com.bravimex.apps.library.ThemeSetter;
import com.pelvivia.apeappsbillinglibrary.PremiumHelper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements TextToSpeech.OnInitListener so the constructor can hand this object to new
 * TextToSpeech as the engine's init listener.
 */
public class WebAppInterface implements TextToSpeech.OnInitListener {

    /**
     * Host activity; system services, resources, preferences and every script callback in this
     * class are reached through it.
     */
    private WebAppActivity activity;

    /**
     * Views whose background setTheme paints with a darkened version of the theme color; may be
     * null, in which case setTheme skips that step.
     */
    private ArrayList<View> themmableContainers;

    /**
     * Workspace directory that saveFile, openFile, deleteFile, getFileListing and sendFile resolve
     * plain names against; onActivityResult replaces it when the user picks a new folder.
     */
    private File appFolder;
    /**
     * Cache for remote audio downloaded by AudioDownloadTask, fixed at construction as appFolder +
     * "/audio"; a later workspace move does not change it.
     */
    private File appAudioFolder;

    /**
     * Current theme color as a string accepted by Color.parseColor, "#000000" until setTheme runs;
     * reused for toast action text and the native dialog and picker colors.
     */
    private String appTheme;
    /**
     * Screenshot data URL held while the storage permission prompt is open;
     * onRequestPermissionsResult hands it to saveImageTask when the grant arrives.
     */
    private String tmpImageSaveData;

    /**
     * Image data URL held while the storage prompt opened by editImageFromData is pending.
     */
    private String tmpImageEditData;
    /**
     * Request code for the external image editor started by editImageTask; onActivityResult
     * matches it to read the edited picture back.
     */
    private static final int EDIT_IMAGE_REQUEST = 206;

    /**
     * Wraps the document the activity was launched with; stays null when there was none or when
     * wrapping the Uri threw, which makes doesLaunchFileExist report false.
     */
    private ImportFileHolder launchFileHolder;

    private PremiumHelper ph;
    private BannerAdHelper bah;
    private InterstitialHelper ih;
    private ApeAppsPromotion aap;

    /**
     * Permission request codes; onRequestPermissionsResult compares each one to pick the action
     * that was waiting for the grant. PERMISSION_REQUEST_STORAGE_FOR_RINGTONE is also reused as
     * the result code of the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_IMAGE = 151;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 152;
    private static final int PERMISSION_REQUEST_LOCATION = 153;
    private static final int PERMISSION_REQUEST_LOCATION_LISTENING = 154;
    private static final int PERMISSION_REQUEST_CAMERA_FOR_WEBCAM = 155;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_EDITOR = 156;
    /**
     * Activity result code for the audio picker started by pickSong.
     */
    private static final int PICK_MUSIC_REQUEST = 157;

    /**
     * Text-to-speech engine created in the constructor and shut down in onDestroy.
     */
    private TextToSpeech mTts;
    /**
     * Telephony service; used to listen for ringing calls and, in seeIfAskForRingtoneType, to see
     * whether the device has a phone radio at all.
     */
    private TelephonyManager mgr;
    /**
     * Shared SoundPool for short clips, built in the constructor with at most 12 streams;
     * onDestroy releases it and sets it to null.
     */
    private SoundPool soundClipPool;
    /**
     * Name-to-SoundPool-id table filled as clips are loaded; playSoundClip scans it linearly, so a
     * name loaded twice keeps both entries and the first one wins.
     */
    private ArrayList<SoundClipReference> soundClipReferenceArray;
    /**
     * MediaPlayer pool per clip name: idle players are rewound and reused, and a new player is
     * added when all players for that name are busy.
     */
    private Map<String, ArrayList<MediaPlayer>> soundEffectArray = new HashMap<String, ArrayList<MediaPlayer>>();
    /**
     * One player per name for playAudio; an entry lives until the sound completes or stopAudio
     * runs, and a second playAudio for the same name does nothing meanwhile.
     */
    private Map<String, MediaPlayer> instanceEffectArray = new HashMap<String, MediaPlayer>();
    /**
     * TCP clients and servers are keyed by ids drawn from the same tcpIdCurrent counter, so an id
     * belongs to at most one of the two maps.
     */
    private Map<Integer, TCPClient> socketClientMap = new HashMap<Integer, TCPClient>();
    private Map<Integer, TCPServer> socketServerMap = new HashMap<Integer, TCPServer>();

    /**
     * Set by the first vibratePhone call; stopVibration and onDestroy cancel through it.
     */
    private Vibrator vibrator;
    /**
     * Background music player used by loopAudio, loopAudioFromUri and loopRemoteAudio; stopLoop
     * releases it before a new one is created, so at most one loop plays.
     */
    private MediaPlayer loopingMP;
    /**
     * Player for playMidi; replaced on every call and released by stopMidi.
     */
    private MediaPlayer midiMediaPlayer;
    /**
     * Accelerometer listener built in the constructor and unregistered in onDestroy.
     */
    private final SensorEventListener mSensorListener;
    private SensorManager mSensorManager;
    /**
     * Previous accelerometer reading; each new event is compared with it to measure how much the
     * device moved.
     */
    private float lastShakeX = 0;
    private float lastShakeY = 0;
    private float lastShakeZ = 0;
    /**
     * Shake threshold compared with the scaled movement value; setSensorActivation overrides the
     * default of 3.
     */
    private int shakeSensitivity = 3;
    /**
     * Whether shakes are reported to the page; the listener keeps tracking readings while this is
     * false.
     */
    private boolean reportingShake = false;

    /**
     * Value returned to the page by getHostVersion.
     */
    private static final int WAC_HOST_RELEASE_ID = 4;

    /**
     * Computed once in the constructor by probing for an image editing activity; read by
     * supportsPhotoEditor.
     */
    private boolean hasAnImageEditor = false;

    /**
     * Exists only when the supports_launcher_resource_sharing flag is set; when null, raw printing
     * is reported as unsupported.
     */
    private AALSharedResHelper aalsrh;

    /**
     * Request code for the image source picker launched through ImagePicker.
     */
    private static final int PICK_IMAGE_ID = 140;

    /**
     * Last id handed to a TCP client or server; it is incremented before use, so the first id is
     * 1.
     */
    private int tcpIdCurrent = 0;

    String tmpExportContent;
    byte[] tmpExportBytes;
    boolean isBytes = false;

    /**
     * Rewarded video ad; stays null when the admob_rewarded string is "0" or the device is a TV.
     */
    private RewardedVideoAd mAd;

    /**
     * Torch state as last set by setFlash; read by isFlashOn.
     */
    private boolean torchOn = false;
    /**
     * Acquired lazily by setFlash and cleared again after a camera failure.
     */
    private CameraManager mCameraManager;
    private String mCameraId;

    /**
     * Account helper from the activity; may be null, so several getters try to fetch it again
     * before use.
     */
    private ApeAppsAccountHelper aaah;

    /**
     * Navbar callback for account login changes: on login it syncs the workspace listing, records
     * the username on the activity, tells the page and drops the ad container for premium
     * accounts; on logout it clears the recorded id and tells the page.
     */
    private NavbarFragment.onApeAppsLoginStatusChange apeAppsLoginStatusChange = new NavbarFragment.onApeAppsLoginStatusChange() {
        @Override
        public void onApeAppsLoginStatusChanged(boolean loggedIn) {
            if (loggedIn) {
                // do cloud sync
                Log.d("Cloud Sync", "SYNC CLOUD!!!");
                // Syncs against the current appFolder, so a workspace moved earlier is the one
                // compared with the cloud listing.
                aaah.syncCloudListing(appFolder);

                if (activity.getAahs() != null) {
                    activity.getAahs().setApeAppsAccountIdLogged(aaah.getAccountUsername());
                }
                // Passed as a bare word, so the script receives the boolean true, not a string.
                final String retFinal = "true";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacApeAppsLoginStatusChange(" + retFinal + ");");
                        // Ad container is cleared on the UI thread only when aaah exists and
                        // reports a premium account.
                        if (aaah != null && aaah.getIsAccountPremium()) {
                            activity.clearOutAdContainer();
                        }
                    }
                });
            }
            else {
                Log.d("Cloud Sync", "NOT LOGGED IN!!!");
                if (activity.getAahs() != null) {
                    activity.getAahs().setApeAppsAccountIdLogged(null);
                }
                // Bare word again, so the script receives the boolean false.
                final String retFinal = "false";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacApeAppsLoginStatusChange(" + retFinal + ");");
                        if (aaah != null && aaah.getIsAccountPremium()) {
                            activity.clearOutAdContainer();
                        }
                    }
                });
            }
        }
    };

    private String songName;

    /**
     * Most recent item added to nativeListItems; addOverflowToLastListItem attaches overflow
     * entries to it.
     */
    private NativeListItem lastNativeListItem;

    /**
     * Set by onPause only for players it actually paused, so onResume restarts just those and then
     * clears the flags.
     */
    private boolean loopingPaused = false;
    private boolean midiPaused = false;

    /**
     * Stops the music loop and the MIDI player when the phone starts ringing; registered in the
     * constructor and removed in onDestroy.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                stopLoop();
                stopMidi();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Ringtone name and its asset path, held across the storage prompt, the write-settings screen
     * and the type dialog.
     */
    private String pendingRingtoneRaw;
    private String pendingRingtoneFile;

    /**
     * Audio picked in the picker; played by loopAudioFromUri.
     */
    private Uri customSong;

    /**
     * The current input box and its dialog; a new inputBox call replaces both, and the key
     * listener uses them to hide the keyboard and close the dialog.
     */
    private EditText inputBoxEditTextHolder;
    private AlertDialog inputDialogHolder;

    /**
     * Text produced by the last openFile; the page reads it with getOpenedFile after
     * onOpenFileReady fires.
     */
    private String openedFileContent = null;
    /**
     * Name of the file whose cloud copy is being fetched; checkAndConductCloudFile reads it when
     * the cloud reply arrives.
     */
    private String pendingCloudName = null;
    /**
     * Extension passed to importFile; completeImport appends it to imported names that lack it.
     */
    private String tmpBackupPathType;
    /**
     * Name and text of the last import; getImportName and getImportContent fall back to them when
     * no holder matches the id.
     */
    private String tmpImportBackContent;
    private String tmpImportBackName;

    /**
     * Cloud copy kept while a local load runs; used only when the local file is missing or empty,
     * and reset by each openFile.
     */
    private String tmpBackupCloudContent = null;

    /**
     * Whether saveImageTask should open a share sheet after saving; saveImageTask sets it back to
     * false.
     */
    private boolean shareAfter = false;

    /**
     * HTML held for the print WebView created in printDocument.
     */
    private String tmpPrintContent;

    /**
     * Last slider value of the open dialog; reset to 0 for each new showDialogV4 and passed to the
     * choice callbacks.
     */
    private int currentSliderValue = 0;

    /**
     * Non-null while a showDialogV4 dialog is open, which makes further showDialogV4 calls return
     * at once.
     */
    private NativeDialogFragment ndf = null;

    /**
     * List built by beginNativeListDump and the addNativeListItem methods, then shown by
     * showNativeList.
     */
    private ArrayList<NativeListItem> nativeListItems;

    /**
     * Created lazily by gooseUpLocationObject before the first location call.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * True while the page wants continuous updates; onPause removes the updates but keeps this
     * flag so onResume can restart them.
     */
    private boolean mRequestingLocationUpdates = false;
    /**
     * Sends each non-null fix to the page as latitude, longitude, altitude, bearing and speed, in
     * that order.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    final double lat = location.getLatitude();
                    final double lon = location.getLongitude();
                    final double alt = location.getAltitude();
                    final double deg = location.getBearing();
                    final double mps = location.getSpeed();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a fix at 51.5, -0.12, 35 m, bearing 90 and 1.2 m/s
                            // becomes recieveIntervalLocationData(51.5,-0.12,35.0,90.0,1.2).
                            activity.loadUrlToWebview("javascript:recieveIntervalLocationData(" + lat + "," + lon + "," + alt + "," + deg + "," + mps +");");
                        }
                    });
                }
            }
        }
    };

    /**
     * Wires up the helpers, wraps the launch document, makes the audio cache folder, probes for an
     * image editor and starts text-to-speech, call-state listening, the clip pool, shake
     * detection, the rewarded ad and the account listener. Callers must pass a non-null folder,
     * because appFolder.getPath() runs unconditionally.
     */
    WebAppInterface(WebAppActivity c, ArrayList<View> themmgableContainers, File folder, Uri launchFile, InterstitialHelper ih1, PremiumHelper ph1, BannerAdHelper bah1) {

        //gets our main activity
        activity = c;

        themmableContainers = themmgableContainers;

        //gets our app folder
        appFolder = folder;

        ih = ih1;
        ph = ph1;
        bah = bah1;

        appTheme = "#000000";

        // A Uri that cannot be wrapped leaves launchFileHolder null instead of failing
        // construction.
        if (launchFile != null) {
            try {
                launchFileHolder = new ImportFileHolder(launchFile);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                launchFileHolder = null;
            }
        }
        else {
            launchFileHolder = null;
        }

        // The cache sits inside the workspace as it was at construction time.
        appAudioFolder = new File(appFolder.getPath() + "/audio");
        if (!appAudioFolder.exists()) {
            appAudioFolder.mkdirs();
        }

        // Builds a throwaway ACTION_EDIT intent for any image type; if some activity can take it,
        // supportsPhotoEditor reports true to the page.
        Intent ints = new Intent();
        ints.setAction(Intent.ACTION_EDIT);
        ints.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ints.setType("image/*");
        if (HeliosHelper.isIntentAvailable(activity, ints)) {
            hasAnImageEditor = true;
        }

        WebAppApplication application = (WebAppApplication) activity.getApplication();
        aap = application.getApeAppsPromotion();

        // Passing this registers onInit as the engine's init callback; the language is set
        // straight away.
        mTts = new TextToSpeech(activity, this);
        mTts.setLanguage(Locale.US);

        mgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events go to phoneStateListener until onDestroy switches them off with
        // LISTEN_NONE.
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Game usage with sonification content marks the pool's output as short interface-style
        // sounds.
        AudioAttributes.Builder aatb = new AudioAttributes.Builder();
        aatb.setUsage(AudioAttributes.USAGE_GAME);
        aatb.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

        SoundPool.Builder spb = new SoundPool.Builder();
        // Twelve streams are the most the pool can play at once; a play call that gets no stream
        // returns 0, which playSoundClip catches by falling back to a MediaPlayer.
        spb.setMaxStreams(12);
        spb.setAudioAttributes(aatb.build());

        soundClipPool = spb.build();
        soundClipReferenceArray = new ArrayList<SoundClipReference>();

        AudioManager manager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Shake detection: sums how much each axis moved since the last event, scales the sum and
        // reports a shake when it exceeds shakeSensitivity.
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Gravity is taken off z only when z goes past plus or minus g; a reading of 9.9
                // becomes about 0.09, while 9.7 stays 9.7.
                if (z > SensorManager.GRAVITY_EARTH) {
                    z = z - SensorManager.GRAVITY_EARTH;
                }

                if (z < -SensorManager.GRAVITY_EARTH) {
                    z = z + SensorManager.GRAVITY_EARTH;
                }

                // Example: moves of 12, 10 and 8 sum to 30, and 30 * 0.1 rounds to 3, which is not
                // above the default 3; moves summing to 40 give 4 and fire the callback.
                float totalXYZ = Math.round(Math.abs(lastShakeX - x) + Math.abs(lastShakeY - y) + Math.abs(lastShakeZ - z));
                totalXYZ = Math.round(totalXYZ * .1);
                // Readings are stored before the reportingShake check, so once reporting is
                // switched on the first comparison uses a fresh reading rather than an old one.
                lastShakeX = x;
                lastShakeY = y;
                lastShakeZ = z;

                if (!reportingShake) {
                    return;
                }

                if (totalXYZ > shakeSensitivity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback name is spelled sakeEventCallback; the page must define
                            // it under that exact name.
                            activity.loadUrlToWebview("javascript:sakeEventCallback();");
                        }
                    });
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Registers for the default accelerometer at normal delay; onDestroy unregisters.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // An ad id of "0" turns rewarded video off; TV devices are skipped too, so mAd stays null.
        String adId = activity.getString(R.string.admob_rewarded);
        if (!adId.contentEquals("0") && !activity.getIsTvDevice()) {
            mAd = MobileAds.getRewardedVideoAdInstance(activity);
            mAd.setRewardedVideoAdListener(rewardedVideoListener);
            mAd.loadAd(adId, new AdRequest.Builder().build());
        }

        aaah = activity.getAccountHelper();
        // The account helper may already exist here; setNavbarListener hooks its login changes to
        // apeAppsLoginStatusChange.
        setNavbarListener();

        // Launcher resource sharing is opt-in through a boolean resource; without it aalsrh stays
        // null and printing and image picking run without shared resources.
        if (c.getResources().getBoolean(R.bool.supports_launcher_resource_sharing)) {
            aalsrh = new AALSharedResHelper();
        }
    }

    /**
     * Swaps in new ad helpers; setTheme and popInterstitial read these fields on their next call.
     */
    public void setAdHelpers(BannerAdHelper bahInput, InterstitialHelper ihInput) {
        ih = ihInput;
        bah = bahInput;
    }

    /**
     * Does nothing when the activity has no navbar; called again whenever aaah is fetched late.
     */
    private void setNavbarListener() {
        if (activity.getNavbar() != null) {
            activity.getNavbar().setOnApeAppsLoginStatusListener(apeAppsLoginStatusChange);
        }
    }

    /**
     * Dispatches results from activities started here by request code. The checks are independent
     * ifs, and the image-picker branch returns early for its scan events.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // The write-settings screen is started with this request code; if the user granted the
        // permission there, the ringtone flow continues.
        if (Build.VERSION.SDK_INT >= 23) {
            if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE) {
                if (Settings.System.canWrite(this.activity)) {
                    seeIfAskForRingtoneType();
                }
            }
        }

        // Stores the picked audio, loops it right away and then reads its title for the page.
        if (requestCode == PICK_MUSIC_REQUEST) {
            if (intent != null && intent.getData() != null) {
                try {
                    customSong = intent.getData();

                    // The name is only the last segment of the Uri path, which for a content Uri
                    // may not be the real file name.
                    songName = new File(customSong.getPath()).getName();

                    loopAudioFromUri(customSong);

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(this.activity, intent.getData());
                    String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // Backslashes are doubled before quotes are escaped so the title can sit
                    // inside the single-quoted script argument; doing quotes first would let the
                    // backslash pass double the escape.
                    final String safeTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacCustomSongPicked('" + safeTitle + "');");
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "onActivityResult BX", ex.getMessage(), false);
                    }
                }
            }
        }

        // workspace folder picked
        if (requestCode == HeliosHelper.REQUEST_FILEBROWSER_FOLDER) {

            // On success the new folder path is stored under custom_app_folder_location, becomes
            // appFolder and is created if missing; the page gets workspaceChangeCallback(true), or
            // false when the picker was cancelled.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("custom_app_folder_location", uri.getPath());
                editor.apply();
                appFolder = new File(uri.getPath());
                if (!appFolder.exists()) {
                    appFolder.mkdirs();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:workspaceChangeCallback(true);");
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:workspaceChangeCallback(false);");
                    }
                });
            }
        }

        // save-as dialog finished
        if (requestCode == HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            intent.getStringExtra(Intent.EXTRA_TEXT);

            notifyExportDone(uri);
        }

        // import file picked
        if (requestCode == HeliosHelper.REQUEST_FILEBROWSER_FILE && resultCode == Activity.RESULT_OK) {
            // Hands the picked Uri to completeImport, which reads it and tells the page it is
            // ready.
            completeImport(intent.getData());
        }

        // The edited picture is read back from the fixed tmp_edit.png path that editImageTask
        // passed as EXTRA_OUTPUT, not from the returned data; non-null data only signals that
        // editing finished.
        if (requestCode == EDIT_IMAGE_REQUEST) {
            if (intent != null && intent.getData() != null) {
                String imgPath = Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/tmp_edit.png";

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                // ARGB_8888 keeps alpha and full color depth when the edited file is decoded.
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath, bmOptions);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    final String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                    String encodedVersion = null;
                    try {
                        // Base64.DEFAULT inserts line breaks and uses + / =, so the text is
                        // URL-encoded before it goes inside the single-quoted data URL argument.
                        encodedVersion = URLEncoder.encode(image_str, "UTF-8");
                        final String retFunction = "wacEditedImageBack('data:image/png;base64," + encodedVersion + "');";
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.callWebviewFunction(retFunction);
                            }
                        });
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            trackEvent("Android WAC Error", "onActivityResult", ex.getMessage(), false);
                        }
                    }
                }
            }
        }

        // Image picker results: one code shows the scanning overlay, another hides it and passes
        // the shared-resource reply, and any other code is treated as a picked image.
        if (requestCode == PICK_IMAGE_ID) {

            // shared resource lookup started
            if (resultCode == ImagePicker.RESULT_SCAN_STARTED)  {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.VISIBLE);
                    }
                });
                // Returning here leaves the overlay up until the scan-finished result arrives.
                return;
            }

            // shared resource lookup finished
            if (resultCode == ImagePicker.RESULT_SCAN_FINISHED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.GONE);
                    }
                });
                try {
                    // The server reply is escaped for a single-quoted script string; a missing
                    // extra becomes an empty string through escapeForScriptString.
                    final String retFunction = "wacImageBackParseFirst('" + escapeForScriptString(intent.getExtras().getString("data-from-server")) + "');";

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.callWebviewFunction(retFunction);
                        }
                    });
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "onActivityResult XX", ex.getMessage(), false);
                    }
                }
                return;

            }

            // Remaining result codes, including cancel, go to ImagePicker.getImageFromResult; a
            // null bitmap shows the error toast.
            Bitmap bitmap = ImagePicker.getImageFromResult(activity, resultCode, intent);

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byte_arr = stream.toByteArray();
                final String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                String encodedVersion = null;
                try {
                    // Same PNG to Base64 to URL-encoded path as the edited image, delivered to
                    // wacImageBack instead.
                    encodedVersion = URLEncoder.encode(image_str, "UTF-8");
                    final String retFunction = "wacImageBack('data:image/png;base64," + encodedVersion + "');";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.callWebviewFunction(retFunction);
                        }
                    });
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "onActivityResult B", ex.getMessage(), false);
                    }
                }
            } else {
                showToast("Error capturing image, please try again", null, null);
            }
        }
    }

    /**
     * Resumes the action that was waiting for a permission. Only the first entry of grantResults
     * is checked; a denial or an empty array does nothing and sends nothing to the page.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_IMAGE) {

            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the screenshot data stored by saveScreenFromData before the prompt opened.
                new saveImageTask().execute(tmpImageSaveData);
            }
        }

        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE) {

            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage is granted; the flow moves on to the system write-settings permission.
                getWriteSettingsPermission();
            }
        }

        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location is granted; the client was already created by getCurrentLocation before
                // the prompt.
                grabLastLocation();
            }
        }

        if (requestCode == PERMISSION_REQUEST_LOCATION_LISTENING) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationListening();
            }
        }

        if (requestCode == PERMISSION_REQUEST_CAMERA_FOR_WEBCAM) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Tells the page through gotCameraPermission that the camera can now be used.
                returnWebcamPermission();
            }
        }

        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_EDITOR) {

            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the image stored by editImageFromData before the prompt opened.
                new editImageTask().execute(tmpImageEditData);
            }
        }
    }

    /**
     * Releases native resources: the ad, speech engine, call listener, vibration, accelerometer
     * listener, music loop and clip pool.
     */
    public void onDestroy() {
        if (mAd != null) {
            mAd.destroy(activity);
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "onDestroy", ex.getMessage(), false);
                }
            }
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        // Stopping the loop also gives up audio focus through the activity.
        stopLoop();
        // The pool is released and cleared, so playSoundClip cannot use it after this point.
        soundClipPool.release();
        soundClipPool = null;
    }

    public void onStart() {

    }

    /**
     * Pauses what should not play in the background and removes location updates while the
     * activity is hidden.
     */
    public void onPause() {
        if (mAd != null) {
            mAd.pause(activity);
        }
        if (loopingMP != null) {
            try {

                // Only a looping player is paused and flagged; a loop that never finished
                // preparing is left as it is.
                if (loopingMP.isLooping()) {
                    loopingMP.pause();
                    loopingPaused = true;
                }
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "onPause", ex.getMessage(), false);
                }
                // A player that throws here is dropped; onResume then has nothing to restart.
                loopingMP  = null;
            }
        }
        if (midiMediaPlayer != null) {
            // A MIDI player counts as active when looping or playing, and only then is it paused
            // and flagged.
            if (midiMediaPlayer.isLooping() || midiMediaPlayer.isPlaying()) {
                midiMediaPlayer.pause();
                midiPaused = true;
            }
        }
        // On TV devices the one-shot instance sounds are stopped and reported as ended rather than
        // paused.
        if (activity.getIsTvDevice()) {
            stopAllInstanceSounds();
        }
        // The flag stays true so onResume starts listening again.
        if (mRequestingLocationUpdates) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

    }

    /**
     * Restarts players that onPause paused and resumes continuous location when the page had asked
     * for it.
     */
    public void onResume() {
        if (mAd != null) {
            mAd.resume(activity);
        }
        if (loopingMP != null) {
            if (loopingPaused) {
                try {
                    loopingMP.start();
                    // Looping is set again after start in case the player dropped it.
                    loopingMP.setLooping(true);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "onResume", ex.getMessage(), false);
                    }
                }
            }
            // Cleared even when the restart failed, so a later resume does not retry it.
            loopingPaused = false;
        }
        if (midiMediaPlayer != null) {
            if (midiPaused) {
                try {
                    midiMediaPlayer.start();
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "onResume B", ex.getMessage(), false);
                    }
                }
            }
            midiPaused = false;
        }
        // mRequestingLocationUpdates is only set by startLocationListening, which needs a created
        // client, so the client exists here.
        if (mRequestingLocationUpdates) {
            startLocationListening();
        }
    }

    public void onStop() {
    }

    /**
     * Shows a custom toast on the UI thread. With no actionTag it is short and plain; with one it
     * lasts longer and shows the tag in upper case, in the theme color, and a tap calls
     * onToastActionPressed in the page. tmpimg may be null, a data URL, an http(s) URL or a name
     * relative to the app's asset folder.
     */
    @JavascriptInterface
    public void showToast(final String toast, final String tmpimg, final String actionTag) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(R.layout.wac_custom_toast, (ViewGroup) activity.findViewById(R.id.ll_wac_custom_toast_container));

                TextView textView = (TextView) layout.findViewById(R.id.wac_custom_toast_text);

                // The parameter toast is still in scope here; the local Toast created below
                // shadows it afterwards.
                textView.setText(toast);

                Toast toast = new Toast(activity.getApplicationContext());

                TextView tvAction = (TextView) layout.findViewById(R.id.wac_custom_toast_action);

                if (actionTag == null) {
                    toast.setDuration(Toast.LENGTH_SHORT);
                    tvAction.setVisibility(View.GONE);
                }
                else {
                    toast.setDuration(Toast.LENGTH_LONG);
                    tvAction.setVisibility(View.VISIBLE);
                    tvAction.setText(actionTag.toUpperCase());
                    // Uses appTheme as it is when the toast is built; an unparsable theme string
                    // makes Color.parseColor throw here.
                    tvAction.setTextColor(Color.parseColor(appTheme));
                    tvAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.loadUrlToWebview("javascript:onToastActionPressed();");
                                }
                            });
                        }
                    });
                }

                // The view and URL are kept in fields so the nested runnable can read them; a
                // second toast built before that runnable runs replaces both.
                ivToastTmp = (ImageView) layout.findViewById(R.id.wac_custom_toast_image);
                if (tmpimg == null) {
                    ivToastTmp.setVisibility(View.GONE);
                } else {
                    ivToastTmp.setVisibility(View.VISIBLE);
                    if (!tmpimg.startsWith("http") && !tmpimg.startsWith("data")) {
                        ivToastImageURL = "assets://html5/app/" + tmpimg;
                    } else {
                        ivToastImageURL = tmpimg;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ivToastImageURL.startsWith("data")) {
                                // Only the PNG data-URL prefix is stripped; spaces become '+',
                                // because Base64 text has no space character but does use '+'.
                                String base64 = ivToastImageURL.replace("data:image/png;base64,", "");
                                base64 = base64.replace(" ", "+");
                                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(base64.getBytes(), Base64.DEFAULT)));
                                ivToastTmp.setImageBitmap(bitmap);
                            }
                            else {
                                // Remote and asset images go through the shared ImageLoader
                                // instance, which fills the view asynchronously.
                                ImageLoader.getInstance().displayImage(ivToastImageURL, ivToastTmp);
                            }
                        }
                    });
                }
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Fields used by showToast's nested runnable; they hold the most recent toast's image.
     */
    private String ivToastImageURL;
    private ImageView ivToastTmp;

    /**
     * Applies a theme color: stores it in appTheme and on the activity at once, recolors bars,
     * toolbar, containers and the banner on the UI thread, then saves it under app_theme unless
     * the stored value is already equal.
     */
    @JavascriptInterface
    public void setTheme(String color) {
        appTheme = color;

        activity.currentThemeColor = color;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toolbar is themed only when use_toolbar is "1" and the device is not a TV;
                // the home button is re-enabled each time.
                if (activity.getString(R.string.use_toolbar).contentEquals("1") && !activity.getIsTvDevice()) {
                    ThemeSetter.setActionBar(activity, color);
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setHomeButtonEnabled(true);
                    activity.setToolbarTextColor(color);
                }
                if (!activity.getIsTvDevice()) {
                    ThemeSetter.setNavAndStatusBar(activity, color);
                }
                // Returning here also skips the banner blend below when no containers were given.
                if (themmableContainers == null) {
                    return;
                }
                for (int i = 0; i < themmableContainers.size(); i++) {
                    // Containers get a darker shade of the color, computed by
                    // ThemeSetter.darkenColor and parsed for each view.
                    themmableContainers.get(i).setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(color)));
                }
                // Banners are blended only for non-premium users outside demo mode with banners
                // enabled.
                if (!getIsPremium() && activity.getString(R.string.demo_mode).contentEquals("N") &&
                        activity.getString(R.string.disable_banners).contentEquals("N")) {

                    if (bah != null) {
                        bah.updateBlend(color);
                    }
                }
            }
        });

        SharedPreferences prefs = this.activity.getSharedPreferences("prefs",  Context.MODE_PRIVATE);

        // This local shadows the field and holds the stored preference for comparison.
        String appTheme = prefs.getString("app_theme", "#000000");

        // Skips a redundant preference write when the color has not changed.
        if (color.contentEquals(appTheme)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_theme", color);
        editor.apply();
    }

    @JavascriptInterface
    public void aleartAppIsRunning() {
        activity.setAppIsRunning(true);
    }

    /**
     * Returns the names in appFolder joined by "|", e.g. "a.txt|b.txt"; an empty or unreadable
     * folder gives "". listFiles also returns subfolders, such as the audio cache made in the
     * constructor, so their names appear too.
     */
    @JavascriptInterface
    public String getFileListing() {
        File[] files = appFolder.listFiles();

        if(files != null){
            String theListing = "";

            // A file_listing_order of "1" sorts newest first; otherwise the listing keeps whatever
            // order listFiles returned.
            if (activity.getString(R.string.file_listing_order).contentEquals("1")) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file, File otherFile) {
                        // Comparing the other file's time to this one reverses the order, so a
                        // file modified later comes first.
                        return Long.valueOf(otherFile.lastModified()).compareTo(file.lastModified());
                    }
                });
            }

            for(int i = 0; i < files.length; i++) {
                if (theListing.length() == 0) {
                    theListing = files[i].getName();
                }
                else {
                    theListing = theListing + "|" + files[i].getName();
                }
            }
            return theListing;
        } else {
            return "";
        }
    }

    @JavascriptInterface
    public String getOpenedFile() {
        return openedFileContent;
    }

    /**
     * Loads a document for the page, which reads it with getOpenedFile once onOpenFileReady fires.
     * Names ending in .wvp, a missing account helper or a logged-out account load locally;
     * otherwise the cloud copy is fetched first and compared with the local save time.
     */
    @JavascriptInterface
    public void openFile(final String openName) {

        // Cleared first, so a load that fails leaves "" instead of the previous file's text.
        openedFileContent = "";

        if (openName == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:onOpenFileReady();");
                }
            });
            return;
        }

        // Cleared so a cloud copy from an earlier open cannot fill in for this one.
        tmpBackupCloudContent = null;

        if (openName.toLowerCase().endsWith(".wvp") || aaah == null || !aaah.getIsAccountLoggedIn()) {
            conductLocalFileLoad(openName);
        }
        else {
            pendingCloudName = openName;
            aaah.openFileFromCloud(openName, new ApeAppsAccountHelper.onCloudRequestCompleteListener() {
                @Override
                public void onCloudRequestComplete(ApeAppsAccountHelper.CloudResult cloudResult) {
                    checkAndConductCloudFile(cloudResult);
                }
            });
        }
    }

    /**
     * Chooses between the cloud copy and the local file by save time. Example: a stored local time
     * of 1000 and a cloud time of 900 load the local file, keeping the cloud text as fallback; a
     * stored 0 (never saved here, or deleted) and a cloud time of 900 use the cloud text directly.
     * A failed cloud request falls back to the local file.
     */
    private void checkAndConductCloudFile(ApeAppsAccountHelper.CloudResult cloudResult) {
        if (cloudResult.cloudSuccess()) {
            long resultFileTime = cloudResult.getResultFileTime();

            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Key pattern wac-save-time-<name>-boosh, the same one setCloudSaveTime writes and
            // deleteFile resets to 0.
            long theTime = prefs.getLong("wac-save-time-" + pendingCloudName + "-boosh", 0);

            if (theTime >= resultFileTime) {
                tmpBackupCloudContent = cloudResult.getResultFileContent();
                conductLocalFileLoad(pendingCloudName);
            }
            else {
                openedFileContent = cloudResult.getResultFileContent();
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:onOpenFileReady();");
                    }
                });
            }
        } else {
            conductLocalFileLoad(pendingCloudName);
        }
    }

    /**
     * Reads appFolder/openName into openedFileContent, falls back to tmpBackupCloudContent when
     * that leaves it empty, then signals onOpenFileReady in every case, so the page always gets an
     * answer.
     */
    private void conductLocalFileLoad(String openName) {
        File toOpen = new File(appFolder + "/" + openName);
        if (toOpen.exists()) {
            try {
                // A read error leaves the "" set by openFile, which lets the cloud fallback below
                // apply.
                openedFileContent = getStringFromFile(toOpen);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "conductLocalFileLoad", ex.getMessage(), false);
                }
            }
        } else {
            openedFileContent = "";
        }

        if (openedFileContent == null || openedFileContent.contentEquals("")) {
            if (tmpBackupCloudContent != null) {
                openedFileContent = tmpBackupCloudContent;
            }
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrlToWebview("javascript:onOpenFileReady();");
            }
        });
    }

    /**
     * Writes raw bytes to appFolder/saveName, replacing any earlier content, and reports
     * onSaveDone(callbackid) whether the write succeeded, failed or the name was blank.
     */
    @JavascriptInterface
    public void saveFileBytesWithCallbackid(final String saveName, byte[] bytes, final int callbackid) {
        if (saveName == null || saveName.trim().length() == 0) {
            alertSaveFileDone(callbackid);
            return;
        }

        File saveToFile = new File(appFolder + "/" + saveName);
        try {

            if (!saveToFile.exists()) {
                saveToFile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(saveToFile);
            fOut.write(bytes);
            fOut.flush();
            fOut.close();
            alertSaveFileDone(callbackid);
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "saveFileBytesWithCallbackid", ex.getMessage(), false);
            }
            alertSaveFileDone(callbackid);
        }
    }

    @JavascriptInterface
    public void saveFileBytes(final String saveName, byte[] bytes) {
        // Saves without a caller-chosen id; the page receives onSaveDone(0).
        saveFileBytesWithCallbackid(saveName, bytes, 0);
    }

    /**
     * Records the save time the cloud reported under wac-save-time-<raw result>-boosh so later
     * opens can compare it; a failed request writes nothing.
     */
    private void setCloudSaveTime(ApeAppsAccountHelper.CloudResult cloudResult) {

        if (cloudResult.cloudSuccess()) {
            long resultFileTime = cloudResult.getResultFileTime();
            Log.d("SAVED FILE", cloudResult.getRawResult());

            SharedPreferences prefs = activity.getSharedPreferences("prefs",  Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("wac-save-time-" + cloudResult.getRawResult() + "-boosh", resultFileTime);
            editor.apply();
        }

    }

    /**
     * Tells the page that save number callbackid has finished.
     */
    private void alertSaveFileDone(final int callbackid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrlToWebview("javascript:onSaveDone(" + callbackid + ");");
            }
        });
    }

    /**
     * Saves text to appFolder/saveName and, unless cloudBypass is set, uploads it when an account
     * is logged in. With an upload pending, onSaveDone waits for the cloud reply, which also
     * stores the cloud save time; otherwise it fires after the local write.
     */
    @JavascriptInterface
    public void saveFileWithCallbackid(final String saveName, final String fileContent, boolean cloudBypass, final int callbackid) {
        if (saveName == null || saveName.trim().length() == 0) {
            alertSaveFileDone(callbackid);
            return;
        }

        boolean cloudRequested = false;

        if (!cloudBypass && aaah != null && aaah.getIsAccountLoggedIn()) {
            cloudRequested = true;
            // The upload starts before the local write, and its listener runs whenever the cloud
            // replies.
            aaah.saveFileToCloud(saveName, fileContent, new ApeAppsAccountHelper.onCloudRequestCompleteListener() {
                @Override
                public void onCloudRequestComplete(ApeAppsAccountHelper.CloudResult cloudResult) {
                    setCloudSaveTime(cloudResult);
                    alertSaveFileDone(callbackid);
                }
            });
        }

        File saveToFile = new File(appFolder + "/" + saveName);
        try {

            if (!saveToFile.exists()) {
                saveToFile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(saveToFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fOut.write(fileContent.getBytes());
            fOut.flush();
            fOut.close();
            if (!cloudRequested) {
                alertSaveFileDone(callbackid);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                // A full disk is shown to the user as a toast; other errors are only tracked.
                if (ex.getMessage().toLowerCase().contains("no space left")) {
                    showToast(ex.getMessage(), null, null);
                }
                else {
                    trackEvent("Android WAC Error", "saveFileWithCallbackid", ex.getMessage(), false);
                }
            }
            alertSaveFileDone(callbackid);
        }
    }

    @JavascriptInterface
    public void saveFile(final String saveName, final String fileContent, boolean cloudBypass) {
        // Saves with callback id -1.
        saveFileWithCallbackid(saveName, fileContent, cloudBypass, -1);
    }

    /**
     * Removes a document locally and, when logged in, from the cloud without waiting for the
     * reply. The stored save time is reset to 0 so that a cloud copy found later counts as newer.
     */
    @JavascriptInterface
    public void deleteFile(final String deleteName) {
        File toDelete = new File(appFolder + "/" + deleteName);
        toDelete.delete();

        SharedPreferences prefs = activity.getSharedPreferences("prefs",  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("wac-save-time-" + deleteName + "-boosh", 0);
        editor.apply();

        if (aaah != null && aaah.getIsAccountLoggedIn()) {
            aaah.deleteFileFromCloud(deleteName, null);
        }
    }

    /**
     * Reads the whole file as text through convertStreamToString.
     */
    private static String getStringFromFile (File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Reads text line by line and rejoins it with "\n", so "a\r\nb" becomes "a\nb\n": CRLF turns
     * into LF and a final newline is added. An empty stream gives "".
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns a value the page stored with saveVar, or null if none. The same prefs file also
     * holds app_theme, custom_app_folder_location and the save-time keys, so those names can be
     * read here too.
     */
    @JavascriptInterface
    public String returnVar(String varName) {
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString(varName, null);
    }

    @JavascriptInterface
    public void saveVar(String varName, String value) {
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(varName, value);
        // apply writes asynchronously; returnVar reads the in-memory copy, so the value is visible
        // at once.
        editor.apply();
    }

    /**
     * Opens the image source picker once the camera permission is held; below API 23 permissions
     * are granted at install and the picker opens directly.
     */
    @JavascriptInterface
    public void pickImage() {
        if (Build.VERSION.SDK_INT < 23) {
            launchImagePicker();
        }
        else {
            if (ContextCompat.checkSelfPermission(this.activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            }
            else {
                // The request uses code 142.
                this.activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        142);
            }
        }
    }

    public void launchImagePicker() {
        // The picker's result returns through onActivityResult with PICK_IMAGE_ID; aalsrh may be
        // null.
        ImagePicker.pickImageSourceUsingNativeList(this.activity, aalsrh, PICK_IMAGE_ID);
    }

    /**
     * Opens any URI the page gives in an external app; a string that no app can handle throws, and
     * the error is tracked rather than raised.
     */
    @JavascriptInterface
    public void navigateExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            activity.startActivity(i);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "navigateExternal", ex.getMessage(), false);
            }
        }
    }

    @JavascriptInterface
    public String getPlatform() {
        return activity.getString(R.string.current_platform);
    }

    @JavascriptInterface
    public String getFeaturePrefix() {
        return aap.getFeaturePrefix();
    }

    @JavascriptInterface
    public void checkForPlayGamesButtion() {
        activity.checkAndSetPlayButtonVisible();
    }

    @JavascriptInterface
    public void doPlayGamesSignIn() {
        activity.doPlayGamesSignIn();
    }

    /**
     * Premium when the purchase check says so, when demo_mode is "Y", or when the logged-in
     * account is premium; the account check runs only if the first two fail and aaah exists.
     */
    @JavascriptInterface
    public boolean getIsPremium() {
        if (ph.getIsPremium()) {
            return true;
        }
        else if (activity.getString(R.string.demo_mode).contentEquals("Y")) {
            return true;
        }
        else if (aaah != null) {
            return aaah.getIsAccountPremium();
        }
        else {
            return false;
        }
    }

    @JavascriptInterface
    public String getApeMarketId() {
        return activity.getString(R.string.ape_market_id);
    }

    /**
     * Shares text through the activity's social share when getFacebookLoginStatus is true,
     * otherwise through a plain-text chooser titled with the app name as subject.
     */
    @JavascriptInterface
    public void nativeShare(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.getFacebookLoginStatus()) {
                    activity.shareTextToFacebook(value);
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, value);
                    sendIntent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(sendIntent, "Share"));
                }
            }
        });
    }

    /**
     * Vibrates for length milliseconds; 0 means vibrate until stopVibration. Errors, including a
     * missing vibrator service, are swallowed.
     */
    @JavascriptInterface
    public void vibratePhone(int length) {
        try {
            vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);

            if (length == 0) {
                // The pattern is off 0 ms, on 100 ms, off 0 ms, repeated from index 0, which
                // amounts to continuous vibration.
                long[] pattern = {0, 100, 0};
                vibrator.vibrate(pattern, 0);
            }
            else {
                vibrator.vibrate(length);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Cancels vibration; before the first vibratePhone the field is null and the resulting
     * exception is swallowed.
     */
    @JavascriptInterface
    public void stopVibration() {
        try {
            vibrator.cancel();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Sends a data-URL image to an external editor through editImageTask once write access to
     * shared storage is held; otherwise the data is kept and the permission requested, and the
     * result handler restarts the task.
     */
    @JavascriptInterface
    public void editImageFromData(String data) {
        if (Build.VERSION.SDK_INT < 23) {
            new editImageTask().execute(data);
        } else {
            int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                new editImageTask().execute(data);
            } else {
                this.tmpImageEditData = data;
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_EDITOR);
            }
        }
    }

    /**
     * Saves a data-URL screenshot to the pictures folder, optionally sharing it afterwards.
     * shareAfter is stored on every path, so it is still set when the task runs after a permission
     * grant.
     */
    @JavascriptInterface
    public void saveScreenFromData(String data, boolean shareAfter) {
        Log.d("Save Image Data", data);
        if (Build.VERSION.SDK_INT < 23) {
            this.shareAfter = shareAfter;
            new saveImageTask().execute(data);
        } else {
            int hasWritePermission = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                this.shareAfter = shareAfter;
                new saveImageTask().execute(data);
            } else {
                this.shareAfter = shareAfter;
                this.tmpImageSaveData = data;

                // When the system says a rationale should be shown, an explanation dialog asks
                // first; Ok requests the permissions, while Deny and cancel leave the screenshot
                // unsaved.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setTitle("External Storage");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
                            }
                        }
                    });

                    builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    });

                    builder.setMessage(this.activity.getString(R.string.app_name) + " requires storage permissions in order to save pictures to your device.");
                    AlertDialog retDialog = builder.create();
                    retDialog.show();
                }
                else {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
                }
            }
        }
    }

    /**
     * QUEUE_FLUSH drops whatever is being spoken and speaks value at once; errors are swallowed.
     */
    @JavascriptInterface
    public void doTTS(String value) {
        try {
            mTts.speak(value, TextToSpeech.QUEUE_FLUSH, null);
        }
        catch (Exception ex) {
        }
    }

    /**
     * With a logged-in account the score is tied to its username; otherwise the activity submits
     * it with no name.
     */
    @JavascriptInterface
    public void submitHighScore(String value, String tag) {
        if (aaah != null && aaah.getIsAccountLoggedIn()) {
            activity.submitAccountHighScore(value, tag, aaah.getAccountUsername());
        }
        else {
            activity.submitHighScore(value, tag, null);
        }
    }

    @JavascriptInterface
    public void viewHighScores(String tag) {
        activity.viewHighScores(tag);
    }

    /**
     * Runs on the UI thread and tracks errors instead of passing them to the page.
     */
    @JavascriptInterface
    public void submitAchievement(final String value, final int increment) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (aaah != null && aaah.getIsAccountLoggedIn()) {
                        activity.submitAccountAchievement(value, increment, aaah.getAccountUsername());
                    }
                    else {
                        activity.submitAchievement(value, increment);
                    }
                }
                catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "submitAchievement", ex.getMessage(), false);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void viewAchievements() {
        activity.viewAchievements();
    }

    /**
     * Finishes the activity on the UI thread, then four seconds later calls finish again unless
     * activity.getDidResume() is true. The Handler is created inside the runnable, so it posts to
     * the UI thread.
     */
    @JavascriptInterface
    public void doFinish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(activity.getString(R.string.app_name), "interface: doFinish()");
                activity.finish();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            if (!activity.getDidResume()) {
                                activity.finish();
                            }
                        }
                    }
                }, 4000);
            }
        });
    }

    @JavascriptInterface
    public void log(String value) {
        // Lets the page write to logcat under the app's name.
        Log.d(activity.getString(R.string.app_name), "interface:" + value);
    }

    @JavascriptInterface
    public void clearNavbar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resetNavbar();
            }
        });
    }

    @JavascriptInterface
    public void setPremiumText(final String promoText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setPremiumText(promoText);
            }
        });
    }

    @JavascriptInterface
    public void setCategoryText(final String catTitle, final String imageName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setCategoryText(catTitle, imageName);
            }
        });
    }

    @JavascriptInterface
    public void addNavbarItem(final String title, final String icon, final String detail, final String tag) {
        // Adds a regular navbar entry, isAd false.
        addNavbarItem(title, icon, detail, tag, false);
    }

    @JavascriptInterface
    public void addNavbarItem(final String title, final String icon, final String detail, final String tag, final boolean isAd) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.addNavbarItem(title, icon, detail, tag, isAd);
            }
        });
    }

    /**
     * Fetches the account helper if it is still missing, hooking its login listener, and shows the
     * login dialog; with no helper available it does nothing.
     */
    @JavascriptInterface
    public void showApeLogin() {

        if (aaah == null) {
            aaah = activity.getAccountHelper();
            setNavbarListener();
        }

        if (aaah == null) {
            return;
        }

        aaah.presentLoginDialog();
    }

    /**
     * Opens the audio picker; PICK_MUSIC_REQUEST handling loops the chosen song and reports its
     * title. With no picker installed, the page gets wacCustomSongPicked(null) at once.
     */
    @JavascriptInterface
    public void pickSong() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, PICK_MUSIC_REQUEST);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:wacCustomSongPicked(null);");
                }
            });
        }
    }

    /**
     * Premium users skip interstitials unless isForce is true; TV devices use the TV variant.
     */
    @JavascriptInterface
    public void popInterstitial(boolean isForce) {
        Log.d(activity.getString(R.string.app_name), "interface: popInterstitial()");
        if (!isForce && getIsPremium()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ih.setShowNoMessages(false);

                if (activity.getIsTvDevice()) {
                    ih.showTvInterstitial();
                }
                else {
                    ih.showInterstitial();
                }
            }
        });
    }

    @JavascriptInterface
    public boolean checkIfUpgradeAvailable() {
        return activity.checkIfUpgradeAvailable();
    }

    /**
     * Hides the action bar for the splash when a toolbar is in use; clearSplash shows it again.
     */
    @JavascriptInterface
    public void showSplash(final String imageName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar ab = activity.getSupportActionBar();
                    if (ab != null) {
                        ab.hide();
                    }
                }
                activity.showSplash(imageName);
            }
        });
    }

    @JavascriptInterface
    public void clearSplash() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar ab = activity.getSupportActionBar();
                    if (ab != null) {
                        ab.show();
                    }
                }
                activity.clearSplash();
            }
        });
    }

    /**
     * Gives up audio focus even when no loop exists, then stops and releases the loop player so
     * the next loop starts fresh.
     */
    @JavascriptInterface
    public void stopLoop() {
        activity.loseAudioFocus();
        if (loopingMP != null) {
            try {
                loopingMP.stop();
            }
            catch (Exception ex) {
                // stopping a player that isn't prepared yet can throw; it gets released anyway
            }
            loopingMP.release();
            loopingMP  = null;
        }
    }

    /**
     * Loops audio from a Uri once audio focus is granted; without focus it returns before touching
     * the current loop. Preparation is asynchronous, and playback and looping begin in onPrepared.
     */
    @JavascriptInterface
    public void loopAudioFromUri(Uri audioUri) {
        activity.gainMusicFocus();
        if (!activity.getHadAudioFocus()) return;
        stopLoop();

        if (audioUri == null) {
            return;
        }

        try {
            loopingMP = new MediaPlayer();
            loopingMP.setDataSource(this.activity, audioUri);
            loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    mp.setLooping(true);
                }
            });
            loopingMP.prepareAsync();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "loopAudioFromUri", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Loops an http(s) URL through loopRemoteAudio, or otherwise the asset
     * html5/app/audio/mp3/<name>.mp3, e.g. "theme" loads html5/app/audio/mp3/theme.mp3. Without
     * audio focus nothing changes.
     */
    @JavascriptInterface
    public void loopAudio(String audioFile) {
        activity.gainMusicFocus();
        if (!activity.getHadAudioFocus()) return;
        stopLoop();
        if (audioFile.startsWith("http")) {
            loopRemoteAudio(audioFile);
            return;
        }
        String audioNamePath = audioFile + ".mp3";
        AssetFileDescriptor afd = null;
        String assetPath = "html5/app/audio/mp3/" + audioNamePath;
        Log.d("Loop Audio", assetPath);
        try {
            loopingMP = new MediaPlayer();
            afd = activity.getAssets().openFd(assetPath);
            loopingMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns, since MediaPlayer keeps its
            // own reference.
            afd.close();
            loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    mp.setLooping(true);
                }
            });
            loopingMP.prepareAsync();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "loopAudio", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    private void loopRemoteAudio(String urlString) {
        String mediaSourceFile = urlString.substring(urlString.lastIndexOf("/"));

        File audioToCheck = new File(appAudioFolder.getPath() + mediaSourceFile);
        boolean useAudioFileInstead = false;
        if (audioToCheck.exists()) {
            useAudioFileInstead = true;
        }

        if (useAudioFileInstead) {
            try {
                Log.d("Web App Core", "interface: looping from local!");
                loopingMP = new MediaPlayer();
                loopingMP.setDataSource(audioToCheck.getPath());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        else {
            // The download runs alongside the stream, so a later call finds the cached copy once
            // it completes.
            new AudioDownloadTask().execute(urlString, audioToCheck.getPath());
            try {
                Log.d("Web App Core", "interface: looping from server!");
                loopingMP = new MediaPlayer();
                loopingMP.setDataSource(urlString);
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "loopRemoteAudio", ex.getMessage(), false);
                }
                return;
            }
        }

        loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
            }
        });

        loopingMP.prepareAsync();
    }

    @JavascriptInterface
    public void toggleMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Web App Core", "interface: opening navbar!");
                activity.toggleNavbar();
            }
        });
    }

    /**
     * Creates a new MediaPlayer for a clip name, adds it to that name's pool and plays it once
     * prepared. Remote names use the cache or stream while downloading; other names load the
     * matching mp3 asset.
     */
    private void addAndPlaySoundEffect(String audioFile, float volume) {
        if (!soundEffectArray.containsKey(audioFile)) {
            ArrayList<MediaPlayer> mpList = new ArrayList<MediaPlayer>();
            // The list is created before setup, so a failed setup leaves an empty list that the
            // next call passes through before adding a player again.
            soundEffectArray.put(audioFile, mpList);
        }
        MediaPlayer newPlayer = new MediaPlayer();

        try {

            Log.d("WAC", "New Player");
            String audioNamePath = audioFile + ".mp3";
            AssetFileDescriptor afd = null;
            String assetPath = "html5/app/audio/mp3/" + audioNamePath;

            if (audioFile.startsWith("http")) {

                String mediaSourceFile = audioFile.substring(audioFile.lastIndexOf("/"));
                File audioToCheck = new File(appAudioFolder.getPath() + mediaSourceFile);
                boolean useAudioFileInstead = false;
                if (audioToCheck.exists()) {
                    useAudioFileInstead = true;
                }

                if (useAudioFileInstead) {
                    Log.d("WAC", "setting source from local");
                    newPlayer.setDataSource(audioToCheck.getPath());
                }
                else {
                    Log.d("WAC", "setting source from server");
                    new AudioDownloadTask().execute(audioFile, audioToCheck.getPath());
                    newPlayer.setDataSource(audioFile);
                }
            }
            else {
                afd = activity.getAssets().openFd(assetPath);
                newPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }

            newPlayer.setVolume(volume, volume);

            newPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            // On completion the player is paused rather than released, so playSoundClipMediaPlayer
            // can rewind and reuse it.
            newPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            });

            newPlayer.prepareAsync();
            // The player joins the pool only after setup succeeded; a failed setup leaves it out.
            soundEffectArray.get(audioFile).add(newPlayer);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays a clip through the MediaPlayer pool: the first player not playing is rewound, set to
     * the new volume and started; when every player is busy or the one tried throws, a new player
     * is added. Example: two players both playing lead to a third.
     */
    public void playSoundClipMediaPlayer(String audioFile, float volume) {
        if (!soundEffectArray.containsKey(audioFile)) {
            addAndPlaySoundEffect(audioFile, volume);
        }
        else {
            for (MediaPlayer eachMP : soundEffectArray.get(audioFile)) {
                if (!eachMP.isPlaying()) {
                    try {
                        eachMP.seekTo(0);
                        eachMP.setVolume(volume, volume);
                        eachMP.start();
                        return;
                    }
                    catch(Exception ex) {
                        if (ex.getMessage() != null) {
                            trackEvent("Android WAC Error", "playSoundClipMediaPlayer", ex.getMessage(), false);
                        }
                        ex.printStackTrace();
                    }
                }
            }
            addAndPlaySoundEffect(audioFile, volume);
        }
    }

    /**
     * Plays a short clip through SoundPool, or through the MediaPlayer pool when
     * mediaplayer_audio_only is "1". Clips are keyed by name for assets and by the URL's last
     * segment without "/" for remote audio.
     */
    @JavascriptInterface
    public void playSoundClip(String audioFile, float volume) {

        if (activity.getString(R.string.mediaplayer_audio_only).contentEquals("1")) {
            playSoundClipMediaPlayer(audioFile, volume);
            return;
        }

        String audioNamePath = audioFile + ".mp3";
        String sourceName = audioFile;
        if (audioFile.startsWith("http")) {
            audioNamePath = audioFile.substring(audioFile.lastIndexOf("/"));
            sourceName = audioNamePath.replace("/", "");
        }
        AssetFileDescriptor afd = null;
        String assetPath = "html5/app/audio/mp3/" + audioNamePath;

        for (SoundClipReference scr : soundClipReferenceArray) {
            if (scr.soundName.contentEquals(sourceName)) {
                Log.d("Web App Core", "interface: playing sound effect!");
                // Left and right volume, priority 99, no repeat, normal rate; a return of 0 means
                // no stream could start, and the clip then plays through a MediaPlayer instead.
                int streamId = soundClipPool.play(scr.soundPoolId, volume, volume, 99, 0, 1f);
                if (streamId == 0) {
                    playSoundClipMediaPlayer(audioFile, volume);
                }
                return;
            }
        }

        // Remote clips not yet in the pool go to playRemoteSoundClip, which uses the cache or
        // streams it.
        if (audioFile.startsWith("http")) {
            playRemoteSoundClip(audioFile, volume);
            return;
        }

        try {

            afd = activity.getAssets().openFd(assetPath);

            // SoundPool loads asynchronously, so this first request plays through a MediaPlayer
            // and later calls use the pool once the id is registered.
            int soundId = soundClipPool.load(afd, 99);
            afd.close();
            SoundClipReference scr = new SoundClipReference();
            scr.soundName = sourceName;
            scr.soundPoolId = soundId;

            soundClipReferenceArray.add(scr);

            playSoundClipMediaPlayer(audioFile, volume);
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "playSoundClip", ex.getMessage(), false);
            }
        }
    }

    /**
     * Registers a cached remote clip in the pool and plays it once through the MediaPlayer pool;
     * without a cached copy it streams through a one-off player and starts a download, leaving the
     * pool entry for a later call once the file exists.
     */
    private void playRemoteSoundClip(String urlString, final float volume) {
        String mediaSourceFile = urlString.substring(urlString.lastIndexOf("/"));

        String sourceName = mediaSourceFile.replace("/", "");

        File audioToCheck = new File(appAudioFolder.getPath() + mediaSourceFile);
        boolean useAudioFileInstead = false;
        if (audioToCheck.exists()) {
            useAudioFileInstead = true;
        }

        if (useAudioFileInstead) {
            try {
                int soundId = soundClipPool.load(audioToCheck.getPath(), 99);
                SoundClipReference scr = new SoundClipReference();
                scr.soundName = sourceName;
                scr.soundPoolId = soundId;
                soundClipReferenceArray.add(scr);
                playSoundClipMediaPlayer(urlString, volume);
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "playRemoteSoundClip", ex.getMessage(), false);
                }
            }
        }
        else {
            new AudioDownloadTask().execute(urlString, audioToCheck.getPath());

            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(urlString);

                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The streaming player is released on completion because it is not kept in
                        // any pool.
                        mp.release();
                    }
                });

                mp.prepareAsync();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "playRemoteSoundClip B", ex.getMessage(), false);
                }
            }
        }
    }

    @JavascriptInterface
    public void trackEvent(final String category, final String action, final String label, final boolean fatal) {
        // Forwards analytics events to the activity; the error reports throughout this class use
        // it.
        activity.trackEvent(category, action, label, fatal);
    }

    @JavascriptInterface
    public boolean getIsTvDevice() {
        return this.activity.getIsTvDevice();
    }

    /**
     * Looks up a string resource by name; an unknown name gives id 0, for which getString throws
     * Resources.NotFoundException.
     */
    @JavascriptInterface
    public String getPackageString(String stringName) {
        final String packageName = activity.getPackageName();
        final int stringId = this.activity.getResources().getIdentifier(stringName, "string", packageName);
        return activity.getString(stringId);
    }

    @JavascriptInterface
    public String getWebAppId() {
        return activity.getString(R.string.web_app_server_id);
    }

    @JavascriptInterface
    public String getAppVersion() {
        return activity.getAppVersion();
    }

    @JavascriptInterface
    public String getShareUrl() {
        return activity.getShareURL();
    }

    /**
     * Reports the menu as hidden when use_toolbar is "1", otherwise returns the native_hide_menu
     * flag.
     */
    @JavascriptInterface
    public boolean getHidesMenu() {
        Resources res = this.activity.getResources();

        final String useToolbar = res.getString(R.string.use_toolbar);

        res.getBoolean(R.bool.native_hide_menu);

        if (useToolbar.contentEquals("1")) {
            return true;
        } else {
            return res.getBoolean(R.bool.native_hide_menu);
        }
    }

    @JavascriptInterface
    public void sendChatMessage(String chatContent) {
        activity.sendChatMessage(chatContent);
    }

    /**
     * A failure in the activity is tracked and reported as false.
     */
    @JavascriptInterface
    public boolean isChatOpen() {
        try {
            return activity.isChatOpen();
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "isChatOpen", ex.getMessage(), false);
            }
        }
        return false;
    }

    /**
     * Returns the default locale's language code, for example "en".
     */
    @JavascriptInterface
    public String getLanguageCode() {
        Locale l = Locale.getDefault();
        return l.getLanguage();
    }

    @JavascriptInterface
    public void showAlert(String msg) {
        showAlertWithTitle(msg, null);
    }

    /**
     * Changes the toolbar title only when a toolbar is in use and the device is not a TV.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        if (!activity.getString(R.string.use_toolbar).contentEquals("1") || activity.getIsTvDevice()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getSupportActionBar().setTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void showAlertWithTitle(String msg, String title) {
        // A null message shows nothing; "<br />" in the text becomes a line break.
        if (msg == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg.replace("<br />", "\n"));
        //add ok button
        builder.setPositiveButton("Ok", null);

        //set title if given
        if (title != null) {
            builder.setTitle(title);
        }
        //show dialog
        AlertDialog alert = builder.create();

        alert.show();
    }

    @JavascriptInterface
    public boolean getDidRecoverFromCrash() {
        return this.activity.getDidRecoverFromCrash();
    }

    /**
     * Ignored when the text is null or no showDialogV4 dialog is open; failures updating the
     * slider are tracked.
     */
    @JavascriptInterface
    public void setDialogSliderText(final String msg) {
        if (msg == null) return;
        if (ndf == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ndf.updateSliderText(msg);
                }
                catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "setDialogSliderText", ex.getMessage(), false);
                    }
                }
            }
        });
    }

    /**
     * Shows the native dialog with up to two colored buttons, an optional icon and an optional
     * slider. Only one may be open; calls made while ndf is set return at once. A press calls
     * wacChoice1 or wacChoice2 with the current slider value, and the default Ok button calls
     * nothing.
     */
    @JavascriptInterface
    public void showDialogV4(String msg, String title, String op1, String op2, String button1color, String button2color, String icon, int sliderMin, int sliderMax, int sliderDefault, String sliderText) {
        if (ndf != null) return;

        if (icon != null) {
            Log.d("THEICON", icon);
        }

        if (msg != null ) {
            // "<br />" markup becomes a real line break for the native text view.
            msg = msg.replaceAll("<br />", "\n");
        }

        currentSliderValue = 0;

        ndf = NativeDialogFragment.newInstance(title, msg, false, appTheme);
        ndf.setCancelable(false);
        ndf.setOnDialogButtonClickedListener(new NativeDialogFragment.onDialogButtonClickedListener() {
            @Override
            public void onDialogButtonClicked(String buttonTag) {
                // ndf is cleared before the callback runs, so the page may open another dialog
                // from it.
                ndf.dismiss();
                ndf = null;
                if (buttonTag != null) {
                    if (buttonTag.contentEquals("op1")) {
                        activity.loadUrlToWebview("javascript:wacChoice1(" + currentSliderValue + ");");
                    }
                    if (buttonTag.contentEquals("op2")) {
                        activity.loadUrlToWebview("javascript:wacChoice2(" + currentSliderValue + ");");
                    }
                }
            }
        });

        ndf.setOnDialogSliderListener(new NativeDialogFragment.onDialogSliderListener() {
            @Override
            public void onDialogSlider(int value) {
                // Kept so the choice callback can pass the last slider position.
                currentSliderValue = value;
                activity.loadUrlToWebview("javascript:wacSliderCallback(" + value + ");");
            }
        });

        ndf.setOnDialogCreatedListener(new NativeDialogFragment.onDialogCreatedListener() {
            @Override
            public void onDialogCreated() {
                // Buttons, icon and slider are added here, after the fragment reports its dialog
                // was created.
                if (op1 != null)
                    ndf.addButton(op1, button1color, "op1");
                if (op2 != null)
                    ndf.addButton(op2, button2color, "op2");

                // With no labels given, a single Ok button with tag "ok" is added; its press
                // dismisses the dialog without a callback.
                if (op1 == null && op2 == null) {
                    ndf.addButton("Ok", null, "ok");
                }

                if (icon != null) {
                    // Icons of one character or less are ignored.
                    if (icon.trim().length() > 1) {
                        ndf.setIcon(icon);
                    }
                }

                // A sliderMax of 0 or less means no slider.
                if (sliderMax > 0) {
                    ndf.setSlider(sliderMin, sliderMax, sliderDefault, sliderText);
                }
            }
        });

        ndf.show(activity.getSupportFragmentManager(), "dialogv4");
    }

    /**
     * Shows a blocking two-choice dialog. A null positiveMsg gives a plain Ok that calls nothing;
     * the negative button appears only when negativeMsg is given. Choices call wacChoice1 or
     * wacChoice2.
     */
    @JavascriptInterface
    public void showDialog(String msg, String title, String positiveMsg, String negativeMsg, String button1color, String button2color) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        msg = msg.replace("<br />", "\n");
        builder.setMessage(msg);
        if (positiveMsg == null) {
            builder.setPositiveButton("Ok", null);
        }
        else {
            builder.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacChoice1();");
                        }
                    });
                    dialogInterface.dismiss();
                }
            });
        }

        if (negativeMsg != null) {
            builder.setNegativeButton(negativeMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacChoice2();");
                        }
                    });
                    dialogInterface.dismiss();
                }
            });
        }

        if (title != null) {
            builder.setTitle(title);
        }

        final AlertDialog alertDialog = builder.create();

        // Button colors are set in onShow because getButton returns the buttons only once the
        // dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (button1color != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(button1color));
                }
                if (button2color != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(button2color));
                }
            }
        });

        // Neither back nor an outside tap closes it, so the page gets an answer only through a
        // button.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Like showDialog but both labels are required; a failure to show is tracked.
     */
    @JavascriptInterface
    public void showChoice(String msg, String positiveMsg, String negativeMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        msg = msg.replace("<br />", "\n");
        builder.setMessage(msg);
        builder.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacChoice1();");
                    }
                });
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(negativeMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacChoice2();");
                    }
                });
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        try {
            alert.show();
        }
        catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "showChoice", e.getMessage(), false);
            }
        }
    }

    @JavascriptInterface
    public void showFanmail() {
        FanmailHelper.PresentFanmail(activity, activity.getString(R.string.app_name));
    }

    /**
     * Asks the user for text. Ok, the keyboard Done action or Enter send the trimmed text to
     * wacInputReturn; Cancel sends null. isPassword masks the input.
     */
    @JavascriptInterface
    public void inputBox(String msg, String title, boolean isPassword) {

        inputBoxEditTextHolder = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        msg = msg.replace("<br />", "\n");
        builder.setMessage(msg);
        builder.setView(inputBoxEditTextHolder);

        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text is escaped so quotes, backslashes and line breaks cannot end
                        // the single-quoted argument early.
                        activity.loadUrlToWebview("javascript:wacInputReturn('" + escapeForScriptString(inputBoxEditTextHolder.getText().toString().trim()) + "')");
                    }
                });

                if (inputBoxEditTextHolder != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                }

                dialogInterface.dismiss();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacInputReturn(null)");
                    }
                });
            }
        });

        inputBoxEditTextHolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
                Log.d("WebAppInterface", "ActionID: " + i);
                if (keyEvent != null) {
                    Log.d("WebAppInterface", "KeyEvent: " + keyEvent.getKeyCode());
                }
                // A null event means an editor action from the soft keyboard; only Done is
                // handled, and other actions fall through to default handling.
                if(keyEvent==null){
                    if(i==EditorInfo.IME_ACTION_DONE){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacInputReturn('" + escapeForScriptString(textView.getText().toString().trim()) + "')");
                            }
                        });
                        // Hide the keyboard.
                        if (inputBoxEditTextHolder != null) {
                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                        }
                        if (inputDialogHolder != null) {
                            inputDialogHolder.dismiss();
                        }
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacInputReturn('" + escapeForScriptString(textView.getText().toString().trim()) + "')");
                        }
                    });
                    // Hide the keyboard.
                    if (inputBoxEditTextHolder != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                    }
                    if (inputDialogHolder != null) {
                        inputDialogHolder.dismiss();
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // Makes the soft keyboard show a Done action, which the listener above handles.
        inputBoxEditTextHolder.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (isPassword) {
            inputBoxEditTextHolder.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputBoxEditTextHolder.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Stored so the key listener can dismiss the dialog after Done or Enter.
        inputDialogHolder = builder.create();
        inputDialogHolder.setCancelable(false);
        inputDialogHolder.setCanceledOnTouchOutside(false);
        inputDialogHolder.show();
    }

    @JavascriptInterface
    public boolean getUsesToolbar() {
        final String theToolbarSetup = activity.getResources().getString(R.string.use_toolbar);
        if (theToolbarSetup.contentEquals("1")) {
            return true;
        }
        else {
            return false;
        }
    }

    @JavascriptInterface
    public void requestFacebookLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestFacebookLogin();
            }
        });
    }

    @JavascriptInterface
    public boolean getAllowInlineMenu() {
        final String theInlineMenuSetup = activity.getResources().getString(R.string.allow_inline_menu);
        if (theInlineMenuSetup.contentEquals("1")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Records a premium impression through the activity, then calls ph.removeAds with the
     * configured premium_price string.
     */
    @JavascriptInterface
    public void goPremium() {
        activity.trackPremiumImpression();
        ph.removeAds(activity.getString(R.string.premium_price));
    }

    /**
     * Hands text and margin back to the page's printContent, which prints through the page itself;
     * both values are escaped for single-quoted arguments.
     */
    private void sendRawTextPrintToScript(final String rawText, final String rawMargin) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrlToWebview("javascript:printContent('" + escapeForScriptString(rawText) + "','" + escapeForScriptString(rawMargin) + "')");
            }
        });
    }

    /**
     * Sends raw print data to a printer shared by the launcher, or falls back to the page's own
     * printing. With exactly one share and no system option it prints there directly; otherwise a
     * list of raw printers, plus an optional system entry, lets the user choose. When raw printing
     * is unsupported, the text goes back to the page if both text and margin are given.
     */
    @JavascriptInterface
    public void printRaw(final String rawPrintJson, boolean includeSystemPrinter, final String rawText, final String rawMargin) {

        if (supportsRawPrinting() && this.aalsrh != null) {
            final ArrayList<AALSharedResHelper.LauncherSharedResource> sharedResources = this.aalsrh.getFoundShares();

            if (sharedResources.size() == 0) {
                if (rawText != null && rawMargin != null) {
                    sendRawTextPrintToScript(rawText, rawMargin);
                }
                return;
            }

            // supportsRawPrinting has already found a share with a raw printer, so a single share
            // must be that one.
            if (sharedResources.size() == 1 && !includeSystemPrinter) {
                this.aalsrh.printRaw(sharedResources.get(0).getHostAddress(), rawPrintJson);
                return;
            }

            //time to show a native list dialog
            ArrayList<NativeListItem> nli = new ArrayList<NativeListItem>();

            for (int i = 0; i < sharedResources.size(); i++) {
                AALSharedResHelper.LauncherSharedResource lsr = sharedResources.get(i);
                if (lsr.getHasRawPrinter()) {
                    // The host address is the item's tag, so the selected item names the printer
                    // to send to.
                    NativeListItem nli2 = new NativeListItem(0, lsr.getRawPrinterName(), null, lsr.getHostName(), lsr.getHostAddress(), null, null, lsr.getHostAddress());
                    nli.add(nli2);
                }
            }

            if (includeSystemPrinter) {
                NativeListItem nli2 = new NativeListItem(0, "Android System", null, "Print using your devices native system printing dialog.", null, null, null, "SYSTEMPRINTER");
                nli.add(nli2);
            }

            NativeListDialog nld = NativeListDialog.newInstance("Print Text", "Dismiss", false, appTheme, false);
            nld.setList(nli);
            nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
                @Override
                public void onDialogOptionSelected(NativeListItem item) {
                    if (item != null) {
                        final String tmpTag = item.getTag();
                        // The SYSTEMPRINTER tag routes the job to the page; any other tag is a
                        // host address.
                        if (tmpTag.contentEquals("SYSTEMPRINTER")) {
                            sendRawTextPrintToScript(rawText, rawMargin);
                        } else {
                            aalsrh.printRaw(tmpTag, rawPrintJson);
                        }
                    }
                }
            });
            nld.show(activity.getSupportFragmentManager(), "dialog");
            return;
        }

        if (rawText != null && rawMargin != null) {
            sendRawTextPrintToScript(rawText, rawMargin);
        }
    }

    /**
     * Returns the Base64 config of the first shared raw printer, or null when there is none or
     * sharing is off.
     */
    @JavascriptInterface
    public String getEncodedPrinterConfig() {
        if (this.aalsrh == null) {
            return null;
        }

        final ArrayList<AALSharedResHelper.LauncherSharedResource> sharedResources = this.aalsrh.getFoundShares();

        for (int i = 0; i < sharedResources.size(); i++) {
            AALSharedResHelper.LauncherSharedResource lsr = sharedResources.get(i);
            if (lsr.getHasRawPrinter()) {
                return lsr.getRawPrinterConfigBase64();
            }
        }

        return null;
    }

    /**
     * True when sharing is on and at least one found share has a raw printer.
     */
    @JavascriptInterface
    public boolean supportsRawPrinting() {
        if (this.aalsrh == null) {
            return false;
        }

        final ArrayList<AALSharedResHelper.LauncherSharedResource> sharedResources = this.aalsrh.getFoundShares();

        boolean supportRawPrinting = false;

        for (int i = 0; i < sharedResources.size(); i++) {
            AALSharedResHelper.LauncherSharedResource lsr = sharedResources.get(i);
            if (lsr.getHasRawPrinter()) {
                supportRawPrinting = true;
                break;
            }
        }

        return supportRawPrinting;
    }

    @JavascriptInterface
    public boolean getFacebookLogged() {
        return activity.getFacebookLoginStatus();
    }

    @JavascriptInterface
    public String getFacebookLoggedId() {
        return activity.getFacebookLoggedId();
    }

    @JavascriptInterface
    public String getFacebookAccessToken() {
        return activity.getFacebookAccessToken();
    }

    @JavascriptInterface
    public String getFacebookLoggedName() {
        return activity.getFacebookLoggedName();
    }

    private void copyAsset(String oldPath, String newPath) {
        AssetManager assetManager = activity.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(oldPath);
            out = new FileOutputStream(newPath);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "copyAsset", e.getMessage(), false);
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Prints HTML through the system print service by loading it into an off-screen WebView; the
     * job is created only when the page has finished loading, so the adapter sees rendered
     * content.
     */
    @JavascriptInterface
    public void printDocument(String htmlContent) {
        tmpPrintContent = htmlContent;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {

                    // Returning false lets the print WebView load links itself rather than handing
                    // them to another app.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    public void onPageFinished(WebView view, String url) {
                        createWebPrintJob(view);
                    }
                });
                webView.loadDataWithBaseURL(null, tmpPrintContent, "text/HTML", "UTF-8", null);
            }
        });
    }

    /**
     * Starts a job named "<app name> Document" with default print attributes.
     */
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = activity.getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

    }

    /**
     * True when the external file manager helper is installed; otherwise false, after optionally
     * showing the prompt to install it.
     */
    @JavascriptInterface
    public boolean fileDialogsSupported(boolean showNag) {
        if (HeliosHelper.isHeliosInstalled(activity)) {
            return true;
        }
        else {
            if (showNag) {
                HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "File Management", activity.getAh());
            }
            return false;
        }
    }

    /**
     * Opens the folder picker, whose result arrives in onActivityResult as
     * REQUEST_FILEBROWSER_FOLDER and moves appFolder.
     */
    @JavascriptInterface
    public void moveWorkspace() {
        if (HeliosHelper.isHeliosInstalled(activity)) {
            HeliosHelper.launchFolderPicker(activity, appTheme);
        }
        else {
            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Move Workspace", activity.getAh());
        }
    }

    /**
     * Sends one location fix to the page. Only coarse permission is checked, but both coarse and
     * fine are requested, and the grant handler calls grabLastLocation.
     */
    @JavascriptInterface
    public void getCurrentLocation() {
        // The client must exist before either grabLastLocation or the permission result uses it.
        gooseUpLocationObject();
        if (Build.VERSION.SDK_INT < 23) {
            this.grabLastLocation();
        }
        else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.grabLastLocation();
            }
            else {
                this.activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_LOCATION);
            }
        }
    }

    /**
     * Creates the fused location client on first use; later calls keep the same one.
     */
    private void gooseUpLocationObject() {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        }
    }

    /**
     * Starts continuous updates for the page, asking for permission first on API 23 and up.
     */
    @JavascriptInterface
    public void listenForLocation() {
        gooseUpLocationObject();
        if (Build.VERSION.SDK_INT < 23) {
            this.startLocationListening();
        }
        else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.startLocationListening();
            }
            else {
                this.activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_LOCATION_LISTENING);
            }
        }
    }

    /**
     * Returns true when the camera can be used; otherwise requests it and returns false, and a
     * later grant calls gotCameraPermission in the page.
     */
    @JavascriptInterface
    public boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_FOR_WEBCAM);
            return false;
        }
    }

    private void returnWebcamPermission() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrlToWebview("javascript:gotCameraPermission();");
            }
        });
    }

    /**
     * Requests high-accuracy updates every second, delivered to mLocationCallback. The flag is set
     * first, so onResume retries even if this request throws for lack of permission.
     */
    private void startLocationListening() {
        try {
            mRequestingLocationUpdates = true;
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        } catch (SecurityException ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "startLocationListening", ex.getMessage(), false);
            }
        }
    }

    /**
     * Stops continuous updates; doing nothing when none were requested avoids touching a client
     * that may not exist.
     */
    @JavascriptInterface
    public void stopLocationListening() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Asks for the last known fix and sends it to recieveLocationData; when the provider has none,
     * the page is told to call tryLocationOneMoreTime.
     */
    private void grabLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                final double lat = location.getLatitude();
                                final double lon = location.getLongitude();
                                final double alt = location.getAltitude();
                                final double deg = location.getBearing();
                                final double mps = location.getSpeed();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadUrlToWebview("javascript:recieveLocationData(" + lat + "," + lon + "," + alt + "," + deg + "," + mps +");");
                                    }
                                });
                            }
                            else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadUrlToWebview("javascript:tryLocationOneMoreTime();");
                                    }
                                });
                            }
                        }
                    });
        }
        catch (SecurityException ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "grabLastLocation", ex.getMessage(), false);
            }
        }
    }

    /**
     * Opens the color picker and passes the chosen color to colorSelected as a quoted string.
     */
    @JavascriptInterface
    public void pickColor(final String payload) {
        ColorPickerDialogFragment cpdf = new ColorPickerDialogFragment();
        cpdf.setOnColorSelectedListener(new ColorPickerDialogFragment.onColorSelectedListener() {
            @Override
            public void onColorSelected(final String theColor) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:colorSelected('" + theColor + "');");
                    }
                });
            }
        });
        cpdf.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Puts plain text on the clipboard, labelled with the app name.
     */
    @JavascriptInterface
    public void copyText(String copyString) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), copyString);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reports the editor probe made in the constructor.
     */
    @JavascriptInterface
    public boolean supportsPhotoEditor() {
        return hasAnImageEditor;
    }

    /**
     * Shares a saved workspace file through the content provider named by wac_file_provider,
     * granting the receiving app read access; a missing file shows an alert in the page instead.
     */
    @JavascriptInterface
    public void sendFile(String fileName) {
        final String filePath = appFolder.getPath() + "/" + fileName;
        File fileToSend = new File(filePath);
        if (fileToSend.exists()) {
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("text/plain");
            intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), fileToSend));
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, fileName);

            activity.startActivity(Intent.createChooser(intentShareFile, "Send File"));
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");");
                }
            });
        }
    }

    /**
     * Writes the bytes to appFolder/tmpexport.tmp, overwriting any earlier export, then opens the
     * save-as dialog on it. The chosen location returns through onActivityResult and
     * notifyExportDone. Without the file manager helper only the install prompt appears.
     */
    @JavascriptInterface
    public void exportFileBytes(String fileName, byte[] content) {
        if (!HeliosHelper.isHeliosInstalled(activity)) {
            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Export File", activity.getAh());
            return;
        }

        File tmpFile = new File(appFolder + "/tmpexport.tmp");
        try {

            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(tmpFile);
            fOut.write(content);
            fOut.flush();
            fOut.close();

            HeliosHelper.launchSaveAsDialog(activity, fileName, appTheme, null, tmpFile, activity.getString(R.string.wac_file_provider));

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "exportFileBytes", ex.getMessage(), false);
            }
            showToast("Unable to save file!", null, null);
        }
    }

    @JavascriptInterface
    public void exportFile(String fileName, String content) {
        // Converts text with the platform default charset, UTF-8 on Android.
        exportFileBytes(fileName, content.getBytes());
    }

    /**
     * Opens the file picker filtered to one extension and remembers it for naming the result in
     * completeImport.
     */
    @JavascriptInterface
    public void importFile(String fileExtension) {
        if (HeliosHelper.isHeliosInstalled(activity)) {
            tmpBackupPathType = fileExtension;

            ArrayList<String> types = new ArrayList<String>();
            types.add(fileExtension);

            HeliosHelper.launchFilePicker(activity, appTheme, types);
        }
        else {
            HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Import File", activity.getAh());
        }
    }

    private ArrayList<ImportFileHolder> importFiles = null;
    /**
     * Source of ImportFileHolder ids; it starts at 1 and only increases, so 0 and below never name
     * a holder.
     */
    private int fileIdCounter = 1;

    /**
     * Registers a save-as destination as a holder and gives its id to notifySaveAsDone; the page
     * then writes through saveImportFileData.
     */
    private void notifyExportDone(Uri fileDescriptor) {
        if (importFiles == null) {
            importFiles = new ArrayList<ImportFileHolder>();
        }
        try {
            ImportFileHolder thisFile = new ImportFileHolder(fileDescriptor);
            final int fileId = thisFile.getFileId();
            importFiles.add(thisFile);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        activity.callWebviewFunction("javascript:notifySaveAsDone(" + fileId + ");");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showToast("Import Failed ex4", null, null);
                    }
                }
            });
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "notifyExportDone", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Reads a picked file and tells the page through notifyImportReady. Content Uris become
     * holders with a real id; plain file Uris are read directly and get id 0, so the page's later
     * lookups use the tmpImportBack fields.
     */
    private void completeImport(Uri fileDescriptor) {
        if (importFiles == null) {
            importFiles = new ArrayList<ImportFileHolder>();
        }

        int fileId = 0;
        String fileContent;
        String fileName;

        Log.d("Import File", fileDescriptor.getPath());
        if (fileDescriptor.getScheme().contentEquals("content")) {
            Log.d("Import File", "content");
            try {
                ImportFileHolder thisFile = new ImportFileHolder(fileDescriptor);
                fileContent = thisFile.getFileContent();
                fileName = thisFile.getFileName();
                fileId = thisFile.getFileId();
                importFiles.add(thisFile);
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "completeImport", ex.getMessage(), false);
                }
                ex.printStackTrace();
                showToast("Import Failed ex2", null, null);
                return;
            }

        }
        else {
            Log.d("Import File", "file");
            try {
                fileContent = getStringFromFile(new File(fileDescriptor.getPath()));
                fileName = new File(fileDescriptor.getPath()).getName();
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "completeImport B", ex.getMessage(), false);
                }
                showToast("Import Failed ex3", null, null);
                return;
            }
        }

        // Names are completed with the picked extension: with "txt", a blank name becomes
        // "importfile.txt" and "42" becomes "42.txt", while "notes.txt.bak" already contains
        // ".txt" and stays as it is.
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = "importfile." + tmpBackupPathType;
        }
        if (!fileName.contains("." + tmpBackupPathType)) {
            fileName += "." + tmpBackupPathType;
        }

        tmpImportBackContent = fileContent;

        tmpImportBackName = fileName;

        final int importFileId = fileId;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    activity.callWebviewFunction("javascript:notifyImportReady(" + importFileId + ");");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("Import Failed ex4", null, null);
                }
            }
        });
    }

    /**
     * Linear search of importFiles; null when none was registered or no holder has the id.
     */
    private ImportFileHolder getFileHolderById(int fileId) {
        if (importFiles == null) {
            return null;
        }
        for (ImportFileHolder thisIFH : importFiles) {
            if (thisIFH.getFileId() == fileId) {
                return thisIFH;
            }
        }
        return null;
    }

    /**
     * Writes text into a saved-as or imported document by id. Ids of 0 or less are ignored without
     * a reply; an unknown id gets notifySaveImportDataDone(false), and a successful write gets the
     * id back.
     */
    @JavascriptInterface
    public void saveImportFileData(final String fileData, final int fileId) {
        if (fileId <= 0) return;

        try {
            ImportFileHolder importFileUri = getFileHolderById(fileId);
            if (importFileUri == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            activity.callWebviewFunction("javascript:notifySaveImportDataDone(false);");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                return;
            }

            // The holder opens the Uri in "wt" mode, so the new text replaces the old content.
            importFileUri.saveFileContent(fileData);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        activity.callWebviewFunction("javascript:notifySaveImportDataDone(" + fileId + ");");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "saveImportFileData", ex.getMessage(), false);
            }
        }
    }

    /**
     * Returns the holder's name, or the last import's name when the id is 0 or less, unknown, or
     * the lookup fails.
     */
    @JavascriptInterface
    public String getImportName(int fileId) {
        if (fileId <= 0) return tmpImportBackName;

        try {
            ImportFileHolder importFileUri = getFileHolderById(fileId);
            if (importFileUri == null) return tmpImportBackName;

            return importFileUri.getFileName();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "getImportName", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
        return tmpImportBackName;
    }

    /**
     * Reads the holder's content from its Uri again on each call; ids of 0 or less or unknown ids
     * return the text captured at import.
     */
    @JavascriptInterface
    public String getImportContent(int fileId) {
        if (fileId <= 0) return tmpImportBackContent;

        try {
            ImportFileHolder importFileUri = getFileHolderById(fileId);
            if (importFileUri == null) return tmpImportBackContent;

            return importFileUri.getFileContent();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "getImportName", ex.getMessage(), false);
                showToast(ex.getMessage(), null, null);
            }
            ex.printStackTrace();
        }
        return tmpImportBackContent;
    }

    /**
     * Turns shake reporting on or off and sets the threshold the accelerometer listener compares
     * against.
     */
    @JavascriptInterface
    public void setSensorActivation(boolean reportSensor, int sensitivity) {
        this.reportingShake = reportSensor;
        this.shakeSensitivity = sensitivity;
    }

    /**
     * Forgets the launch document here and on the activity, so doesLaunchFileExist then reports
     * false.
     */
    @JavascriptInterface
    public void clearOutLaunchFile() {
        launchFileHolder = null;
        activity.clearLaunchFile();
    }

    @JavascriptInterface
    public boolean doesLaunchFileExist() {
        if (launchFileHolder != null) {
            Log.d("Web App Core", "Returning launch file exists!");
            return true;
        }
        else {
            Log.d("Web App Core", "Returning launch file DOES NOT exist!");
            return false;
        }
    }

    /**
     * Returns the launch document's text, or "" when there is none or reading fails.
     */
    @JavascriptInterface
    public String openLaunchFile() {
        if (launchFileHolder == null) {
            return "";
        }

        String fileContent = "";

        try {
            fileContent = launchFileHolder.getFileContent();
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "openLaunchFile", ex.getMessage(), false);
            }
        }

        return fileContent;
    }

    @JavascriptInterface
    public String getLaunchFileName() {
        if (launchFileHolder == null) {
            return "";
        }

        Log.d("Web App Core", "Returning launch file name: " + launchFileHolder.getFileName());

        return launchFileHolder.getFileName();
    }

    @JavascriptInterface
    public void toggleToolbar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * Overwrites the launch document through its Uri; without one it only logs, and failures are
     * tracked.
     */
    @JavascriptInterface
    public void saveLaunchFile(String fileContent) {
        if (launchFileHolder == null) {
            Log.d("WebAppCore", "NO LAUNCH FILE!");
            return;
        }

        try {
            launchFileHolder.saveFileContent(fileContent);
            Log.d("WebAppCore", "LAUNCH FILE SUPPOSIDELY SAVED");
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "saveLaunchFile", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void addToolbarItem(final String title, final String tag, final String icon, final boolean ignoresMax) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.addToolbarItem(title, tag, icon, ignoresMax);
            }
        });
    }

    @JavascriptInterface
    public void resetToolbar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resetToolbar();
            }
        });
    }

    /**
     * Starts a new native list; the add methods append to it, so this must run before them.
     */
    @JavascriptInterface
    public void beginNativeListDump() {
        nativeListItems = new ArrayList<NativeListItem>();
    }

    /**
     * Adds a list item with a progress percentage. Icon names without an http or data prefix
     * become asset URLs under html5/app/, and "<br />" in the message becomes a line break.
     */
    @JavascriptInterface
    public void addNativeListItemV4(String icon, String theTitle, String theDetail, String theMessage, String actionTitle, String actionMessage, String tag, int progress) {
        //first, check if the icon is local, and if it is, set the assets path
        if (icon != null) {
            if (!icon.startsWith("http") && !icon.startsWith("data")) {
                icon = "assets://html5/app/" + icon;
            }
        }

        if (theMessage != null ) {
            theMessage = theMessage.replace("<br />", "\n");
        }

        NativeListItem nli = new NativeListItem(icon, theTitle, theDetail, theMessage, actionTitle, actionMessage, null, tag);
        nli.setProgressPercent(progress);
        lastNativeListItem = nli;
        nativeListItems.add(nli);
    }

    /**
     * Same as addNativeListItemV4 without progress.
     */
    @JavascriptInterface
    public void addNativeListItem(String icon, String theTitle, String theDetail, String theMessage, String actionTitle, String actionMessage, String tag) {

        //first, check if the icon is local, and if it is, set the assets path
        if (icon != null) {
            if (!icon.startsWith("http") && !icon.startsWith("data")) {
                icon = "assets://html5/app/" + icon;
            }
        }

        if (theMessage != null ) {
            theMessage = theMessage.replace("<br />", "\n");
        }

        NativeListItem nli = new NativeListItem(icon, theTitle, theDetail, theMessage, actionTitle, actionMessage, null, tag);
        lastNativeListItem = nli;
        nativeListItems.add(nli);
    }

    /**
     * Adds an overflow entry to the last item added; ignored before any item exists. Relative icon
     * names are mapped to asset URLs as for items.
     */
    @JavascriptInterface
    public void addOverflowToLastListItem(String overflowTitle, String overflowTag, String theDetail, String icon) {
        if (lastNativeListItem == null) return;

        if (icon != null) {
            if (!icon.startsWith("http") && !icon.startsWith("data")) {
                icon = "assets://html5/app/" + icon;
            }
        }
        else {
            icon = null;
        }

        NativeListItemOverflow nliv = new NativeListItemOverflow(overflowTitle, overflowTag, theDetail, icon);
        lastNativeListItem.addOverflowItem(nliv);
    }

    /**
     * Shows the built list and reports the tapped item's tag, or -1 when dismissed without a
     * choice. The tag goes into wacListCallback without quotes, so it reaches the script as a
     * literal, e.g. tag "3" calls wacListCallback(3).
     */
    @JavascriptInterface
    public void showNativeList(String title, String message) {
        NativeListDialog nli = NativeListDialog.newInstance(title, message, getIsTvDevice() ? true : false, appTheme, false);
        nli.setList(nativeListItems);
        nli.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem theItem) {
                if (theItem == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacListCallback(-1);");
                        }
                    });
                    return;
                }

                final String theTag = theItem.getTag();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacListCallback(" + theTag + ");");
                    }
                });

            }
        });
        nli.show(activity.getSupportFragmentManager(), "dialog");
    }

    @JavascriptInterface
    public String getExternalParameter() {
        return activity.getExternalParameter();
    }

    @JavascriptInterface
    public String getWacVersion() {
        return this.activity.getString(R.string.web_app_core);
    }

    /**
     * Plays a MIDI file once, replacing any MIDI already playing. http(s) names are streamed;
     * others load html5/app/audio/midi/<name>.mid. wacMidiPlaybackComplete fires when playback
     * ends, and without audio focus nothing changes.
     */
    @JavascriptInterface
    public void playMidi(String midiName) {
        activity.gainMusicFocus();
        if (!activity.getHadAudioFocus()) return;

        try {
            if (midiMediaPlayer != null) {
                if (midiMediaPlayer.isPlaying() || midiMediaPlayer.isLooping()) {
                    // The old player's completion listener is removed before it is stopped and
                    // released.
                    midiMediaPlayer.setOnCompletionListener(null);
                    midiMediaPlayer.stop();
                }
                midiMediaPlayer.release();
                midiMediaPlayer = null;
            }
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "playMidi", ex.getMessage(), false);
            }
        }

        if (midiName.startsWith("http")) {
            try {
                midiMediaPlayer = new MediaPlayer();
                midiMediaPlayer.setDataSource(midiName);
                midiMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                midiMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
                            }
                        });
                    }
                });
                midiMediaPlayer.prepareAsync();
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "playMidi B", ex.getMessage(), false);
                }
            }
            return;
        }

        String midiNamePath = midiName + ".mid";

        String assetPath = "html5/app/audio/midi/" + midiNamePath;

        try {

            midiMediaPlayer = new MediaPlayer();

            AssetFileDescriptor afd = activity.getAssets().openFd(assetPath);
            midiMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            midiMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            midiMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
                        }
                    });
                }
            });

            midiMediaPlayer.prepareAsync();
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "playMidi V", ex.getMessage(), false);
            }
        }
    }

    @JavascriptInterface
    public void stopMidi() {
        activity.loseAudioFocus();
        if (midiMediaPlayer != null) {
            try {
                midiMediaPlayer.stop();
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "stopMidi", ex.getMessage(), false);
                }
            }
            midiMediaPlayer.release();
            midiMediaPlayer = null;
        }
    }

    /**
     * Asks the launcher to add a home-screen shortcut through the INSTALL_SHORTCUT broadcast. The
     * shortcut opens WebAppActivity with the extra wac_shortcut_intent, and it uses an asset icon
     * when one decodes, otherwise the launcher icon.
     */
    @JavascriptInterface
    public void createShortcut(String name, String shortcutIntentString, String appIconAsset) {
        Intent shortcutIntent = new Intent(activity, WebAppActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        Bitmap appIcon = getAssetIcon(appIconAsset);

        if (appIcon == null) {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.mipmap.ic_launcher));
            Log.d("Web App Core", "using normal icon");
        }
        else {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIcon);
        }

        shortcutIntent.putExtra("wac_shortcut_intent", shortcutIntentString);

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        activity.sendBroadcast(addIntent);
    }

    /**
     * Loads html5/app/<assetName> and scales it to a square of the system app icon size; returns
     * null when the asset is missing or not an image.
     */
    private Bitmap getAssetIcon(String assetName) {
        AssetManager am = this.activity.getAssets();
        try {
            InputStream inputStream = am.open("html5/app/" + assetName);
            if (inputStream != null) {
                Bitmap img = BitmapFactory.decodeStream(inputStream);
                if (img != null) {
                    final int height = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
                    return Bitmap.createScaledBitmap(img, height, height, true);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "getAssetIcon", ex.getMessage(), false);
            }
        }
        return null;
    }

    /**
     * Starts the ringtone flow for an mp3 asset: storage permission, then write-settings
     * permission, then ringtone or notification choice, then copy and register.
     */
    @JavascriptInterface
    public void setRingtone(String ringtoneName) {
        pendingRingtoneRaw = ringtoneName;
        String audioNamePath = ringtoneName + ".mp3";
        pendingRingtoneFile = "html5/app/audio/mp3/" + audioNamePath;
        if (Build.VERSION.SDK_INT < 23) {
            getWriteSettingsPermission();
        }
        else {
            int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                getWriteSettingsPermission();
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
            }
        }
    }

    /**
     * On API 23 and up the system write-settings screen must be granted before a default sound can
     * change; it returns through onActivityResult with the ringtone request code.
     */
    private void getWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            seeIfAskForRingtoneType();
        }
        else {
            if (!Settings.System.canWrite(this.activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
            } else {
               seeIfAskForRingtoneType();
            }
        }
    }

    /**
     * Devices without a phone radio cannot use ringtones, so the sound becomes the notification
     * sound without asking.
     */
    private void seeIfAskForRingtoneType() {
        if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            askForRingtoneType();
        }
    }

    /**
     * Lets the user choose ringtone or notification; the dialog's title is the raw ringtone name.
     */
    private void askForRingtoneType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage("Do you want to set the sound as a Ringtone or Notification?");
        builder.setTitle(pendingRingtoneRaw);
        builder.setPositiveButton("Ringtone", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveRingtoneFile(RingtoneManager.TYPE_RINGTONE);
                    }
                });
                dialogInterface.dismiss();
            }
        }).setNegativeButton("Notification", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
                    }
                });
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Copies the pending asset to <external storage>/<app name>/<name>.mp3, registers it in
     * MediaStore as ringtone, notification and alarm, then makes it the default for ringtoneType.
     * If setting the default throws, an alert says the sound was added but must be chosen
     * manually.
     */
    private void saveRingtoneFile(int ringtoneType) {
        String ringtonePath= Environment.getExternalStorageDirectory().toString()
                + File.separator + activity.getString(R.string.app_name) + File.separator + pendingRingtoneRaw + ".mp3";

        File ringtoneFile = new File(ringtonePath);
        // Creates the app's folder on shared storage before the copy writes into it.
        ringtoneFile.getParentFile().mkdirs();

        try {
            // copy the sound out of the assets
            InputStream fIn = activity.getAssets().open(pendingRingtoneFile);

            // Reads the whole asset into one buffer sized by available().
            int size = fIn.available();
            byte[] buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();

            FileOutputStream save = new FileOutputStream(ringtonePath);

            save.write(buffer);
            save.close();
        } catch (Exception ex) {

            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "saveRingtoneFile", ex.getMessage(), false);
            }
        }

        ContentResolver resolver = activity.getContentResolver();

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());

        values.put(MediaStore.MediaColumns.TITLE, pendingRingtoneRaw);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());

        values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        Uri newUri = resolver.insert(uri, values);

        try {
            RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType,
                    newUri);
            if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                showToast("Notification Set!", null, null);
            }
            else {
                showToast("Ringtone Set!", null, null);
            }
        } catch (Exception t) {
            t.printStackTrace();
            showAlert("Sound has been added to your notification library, but " + activity.getString(R.string.app_name) + " was unable to set it as the default sound.  You may have to change it manually in system settings.");
        }
    }

    /**
     * Starts a named one-shot sound from html5/app/audio/mp3/<name>.mp3 unless one with that name
     * is already active. On completion the player is released, removed and reported to the page
     * through wacSoundInstanceDone.
     */
    @JavascriptInterface
    public void playAudio(String audioName) {
        try {

            if (!instanceEffectArray.containsKey(audioName)) {
                Log.d("WAC", "Playing " + audioName + " as new");
                String audioNamePath = audioName + ".mp3";
                AssetFileDescriptor afd = null;
                String assetPath = "html5/app/audio/mp3/" + audioNamePath;
                afd = activity.getAssets().openFd(assetPath);
                MediaPlayer newPlayer = new MediaPlayer();
                newPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                newPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                newPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp.isPlaying()) {
                            mp.stop();
                        }
                        handleStopForInstancePlayer(mp);
                    }
                });

                newPlayer.prepareAsync();

                // The entry is added right after setup, so a second call before the sound ends
                // finds it and does nothing.
                instanceEffectArray.put(audioName, newPlayer);
            }

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "playAudio", ex.getMessage(), false);
            }
        }
    }

    /**
     * Resets and releases every instance sound and reports each one as ended; entries are cleared
     * after the loop, since removing during iteration over keySet would throw
     * ConcurrentModificationException.
     */
    private void stopAllInstanceSounds() {
        Set<String> keys = instanceEffectArray.keySet();

        for (String key : keys) {
            instanceEffectArray.get(key).reset();
            instanceEffectArray.get(key).release();
            sendSoundEnd(key);
        }

        instanceEffectArray.clear();
    }

    /**
     * Finds the name whose player is this exact object, releases it, removes the entry after the
     * loop and reports the end; a player not in the map is left untouched.
     */
    private void handleStopForInstancePlayer(MediaPlayer stoppedPlayer) {
        Set<String> keys = instanceEffectArray.keySet();
        String eventKey = null;
        for (String key : keys) {
            if (instanceEffectArray.get(key) == stoppedPlayer) {
                eventKey = key;
                stoppedPlayer.reset();
                stoppedPlayer.release();
                break;
            }
        }

        if (eventKey != null) {
            instanceEffectArray.remove(eventKey);
            sendSoundEnd(eventKey);
        }
    }

    /**
     * Stops a named instance sound early; the page gets the same wacSoundInstanceDone call as on
     * normal completion.
     */
    @JavascriptInterface
    public void stopAudio(String audioName) {

        if (instanceEffectArray.containsKey(audioName)) {
            if (instanceEffectArray.get(audioName).isPlaying()) {
                instanceEffectArray.get(audioName).stop();
            }
            handleStopForInstancePlayer(instanceEffectArray.get(audioName));
        } else {
            Log.d("WAC", "Sound " + audioName + " does not exist yet");
        }
    }

    /**
     * Tells the page which named sound ended; the name is placed in single quotes.
     */
    private void sendSoundEnd(final String event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadUrlToWebview("javascript:wacSoundInstanceDone('" + event + "');");
            }
        });
    }

    /**
     * Reward state: rewardWatched is set by the reward callbacks and read when the ad closes;
     * rewardReady reports whether an ad has loaded; cameraHasFailed turns the flash off for the
     * rest of this object's life.
     */
    private boolean rewardWatched = false;
    private boolean rewardReady = false;
    private boolean cameraHasFailed = false;

    /**
     * Reports whether the reward was earned, clears both flags and loads the next ad, all on the
     * UI thread.
     */
    private void sendRewardDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardWatched) {
                    activity.loadUrlToWebview("javascript:wacRewardDone(true);");
                }
                else {
                    activity.loadUrlToWebview("javascript:wacRewardDone(false);");
                }
                rewardWatched = false;
                rewardReady = false;
                String adId = activity.getString(R.string.admob_rewarded);
                if (!adId.contentEquals("0")) {
                    mAd.loadAd(adId, new AdRequest.Builder().build());
                }
            }
        });
    }

    /**
     * Shows the rewarded ad if one has loaded; otherwise a toast says no video is available. The
     * outcome reaches the page through sendRewardDone when the ad closes.
     */
    @JavascriptInterface
    public void showRewardedVideo() {
        rewardWatched = false;
        if (mAd == null) {
            showToast("No video available.", null, null);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loaded check and show run on the UI thread, where the Mobile Ads SDK expects
                // these calls.
                if (!mAd.isLoaded()) {
                    showToast("No video available.", null, null);
                    return;
                }
                mAd.show();
            }
        });
    }

    /**
     * Connects the ad's events to the flags above; either a reward or a completed video counts as
     * watched.
     */
    private RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            rewardReady = true;
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            sendRewardDone();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            rewardWatched = true;
        }

        @Override
        public void onRewardedVideoCompleted() {
            rewardWatched = true;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {

        }
    };

    /**
     * Opens a TCP client to host:port. On success it gets the next id, forwards incoming messages
     * to wacRecieveSocketMessage and calls wacTcpSocketConnected with the id and the caller's
     * callbackId; a bad socket is only logged.
     */
    @JavascriptInterface
    public void connectToTcpServer(final String host, final int port, final int callbackId) {

        Log.d("WACNetwork", "Connecting to: " + host);

        final TCPClient socketClient = new TCPClient(host, port);

        Log.d("WACNetwork", "are we freezing here?!?");

        if (!socketClient.getBadSocket()) {
            tcpIdCurrent++;
            socketClient.setTcpServerId(tcpIdCurrent);
            socketClientMap.put(tcpIdCurrent, socketClient);

            socketClient.setMessageRecievedListener(new TCPClient.OnMessageReceived() {
                @Override
                public void messageReceived(int serviceId, String message, String fromHost) {

                    // Message and sender are escaped for the single-quoted arguments; the service
                    // id goes in unquoted as a number.
                    final String executeString = "javascript:wacRecieveSocketMessage(" + serviceId + ",'" + escapeForScriptString(message) + "','" + escapeForScriptString(fromHost) + "');";

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview(executeString);
                        }
                    });
                }
            });

            Log.d("WACNetwork", "starting socket");
            // The client is driven by a TCPServer.SocketThread started here.
            TCPServer.SocketThread sckTThread = new TCPServer.SocketThread(socketClient);
            sckTThread.start();
            Log.d("WACNetwork", "socket connected!!");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:wacTcpSocketConnected(" + socketClient.getTcpServerId() + "," + callbackId + ");");
                }
            });
        }
        else {
            Log.d("WACNetwork", "bad socket!");
        }

    }

    /**
     * Opens a listening TCP server on port, gives it the next id and tells the page through
     * wacTcpSocketCreated; a bad socket is ignored.
     */
    @JavascriptInterface
    public void createTcpSocket(int port) {
        final TCPServer socketServer = new TCPServer(port);
        if (!socketServer.getBadSocket()) {
            tcpIdCurrent++;
            socketServer.setTcpServerId(tcpIdCurrent);
            socketServerMap.put(tcpIdCurrent, socketServer);

            // Runs on the thread pool because the server loop blocks for the socket's lifetime;
            // execute() would run it on the serial executor and hold up the other AsyncTasks here
            // behind it.
            new ServerRunner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socketServer);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:wacTcpSocketCreated(" + socketServer.getTcpServerId() + ");");
                }
            });
        }
    }

    @JavascriptInterface
    public String getLocalIp() {
        // Returns the device's LAN address as found by LANPortScanner.
        return LANPortScanner.getLocalIpAddress();
    }

    /**
     * Escapes text for a single-quoted script string: backslash first, then quote, newline and
     * carriage return, so It's becomes It\'s and a line break becomes \n. Null gives "".
     */
    private static String escapeForScriptString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Runs a TCP server loop off the UI thread and passes each received message to the page
     * through publishProgress.
     */
    private class ServerRunner extends AsyncTask<TCPServer, String, TCPServer> {

        private TCPServer workingServer;

        @Override
        protected TCPServer doInBackground(TCPServer... params) {
            this.workingServer = params[0];

            workingServer.setMessageRecievedListener(new TCPServer.OnMessageReceived() {
                @Override
                public void messageReceived(String message, String fromHost) {
                    publishProgress(message, fromHost);
                }
            });

            // Blocks until the server loop ends; messages arrive meanwhile through the listener
            // set above.
            workingServer.run();
            return workingServer;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // onProgressUpdate already runs on the UI thread, so runOnUiThread here runs the block
            // immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final String thisMessage = escapeForScriptString(values[0]);
                    final String fromHost = escapeForScriptString(values[1]);

                    final String executeString = "javascript:wacRecieveSocketMessage(" + workingServer.getTcpServerId() + ",'" + thisMessage + "','" + fromHost + "');";
                    activity.loadUrlToWebview(executeString);
                }
            });
        }
    }

    /**
     * A client id sends to its server; a server id broadcasts to its peers, labelled "server" with
     * the given fromHost. Unknown ids are ignored.
     */
    @JavascriptInterface
    public void sendTcpSocketMessage(int socketId, String theMessage, String fromHost) {
        if (socketClientMap.containsKey(socketId)) {
            socketClientMap.get(socketId).sendMessage(theMessage);
        }
        else if (socketServerMap.containsKey(socketId)) {
            socketServerMap.get(socketId).broadcastMessage(theMessage, "server", fromHost);
        }
    }

    /**
     * Disconnects and forgets the socket with this id; unknown ids are ignored.
     */
    @JavascriptInterface
    public void closeTcpSocket(int socketId) {
        if (socketClientMap.containsKey(socketId)) {
            socketClientMap.get(socketId).disconnect();
            socketClientMap.remove(socketId);
        }
        else if (socketServerMap.containsKey(socketId)) {
            TCPServer serverToClose = socketServerMap.get(socketId);
            serverToClose.disconnect();
            socketServerMap.remove(socketId);
        }
    }

    @JavascriptInterface
    public boolean isRewardedReady() {
        return rewardReady;
    }

    @JavascriptInterface
    public boolean isFlashOn() {
        return torchOn;
    }

    /**
     * Torch control needs API 23 or later, and a camera failure during setFlash keeps this false
     * afterwards.
     */
    @JavascriptInterface
    public boolean isFlashSupported() {
        if (cameraHasFailed) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        return (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
    }

    /**
     * Turns the torch of the first camera on or off, calling the camera only when the requested
     * state differs from torchOn. The camera manager and id are fetched on first use, and a
     * failure at any step sets cameraHasFailed so later calls return at once.
     */
    @JavascriptInterface
    public void setFlash(boolean on) {
        if (cameraHasFailed) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (mCameraManager == null) {

            mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

            try {
                mCameraId = mCameraManager.getCameraIdList()[0];
            }
            catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "setFlash", ex.getMessage(), false);
                }
                cameraHasFailed = true;
                mCameraManager = null;
                torchOn = false;
            }
        }

        try {
            if (on && !torchOn) {
                mCameraManager.setTorchMode(mCameraId, true);
                torchOn = true;
            }

            if (!on && torchOn) {
                mCameraManager.setTorchMode(mCameraId, false);
                torchOn = false;
            }
        }
        catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "setFlash B", ex.getMessage(), false);
            }
            cameraHasFailed = true;
            mCameraManager = null;
            torchOn = false;
        }
    }

    /**
     * Fetches the account helper if still missing and reports whether it has a logged-in account;
     * false when no helper can be found.
     */
    @JavascriptInterface
    public boolean isApeAppsLoggedIn() {

        if (aaah == null) {
            aaah = activity.getAccountHelper();
            setNavbarListener();
        }

        if (aaah == null) {
            return false;
        }

        return aaah.getIsAccountLoggedIn();
    }

    /**
     * Returns the account profile JSON, or null when no account helper exists.
     */
    @JavascriptInterface
    public String getApeAppsProfile() {

        if (aaah == null) {
            aaah = activity.getAccountHelper();
            setNavbarListener();
        }

        if (aaah == null) {
            return null;
        }
        else {
            String finalValue = aaah.getProfileDataJson();
            Log.d("Ape Apps Profile Return", finalValue);
            return finalValue;
        }
    }

    /**
     * Returns the stored login credentials JSON, or null when no account helper exists.
     */
    @JavascriptInterface
    public String getApeAppsCreds() {

        if (aaah == null) {
            aaah = activity.getAccountHelper();
            setNavbarListener();
        }

        if (aaah == null) {
            return null;
        }
        else {
            return aaah.getLoginCredentialsDataJson();
        }
    }

    /**
     * Opens chat only for a logged-in account that is not blacklisted; other calls are ignored
     * without a reply.
     */
    @JavascriptInterface
    public void loadChat(final String channel, final String username, final boolean doPresent) {
        if (aaah != null && aaah.getIsAccountLoggedIn() && !aaah.getAccountBlacklisted()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadChat(channel, username, doPresent);
                }
            });

        }
    }

    @JavascriptInterface
    public void closeChat() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.closeChat();
            }
        });
    }

    /**
     * JSON text from the last completed scan; null until one finishes.
     */
    private String allPorts = null;

    @JavascriptInterface
    public String returnAllPorts() {
        return allPorts;
    }

    /**
     * Scans the LAN for the given port and stores the results as a JSON array of strings, e.g. two
     * entries A and B give ["A","B"] and none give "[]"; the page then reads it with
     * returnAllPorts after wacAllPortsScanDone.
     */
    @JavascriptInterface
    public void scanLanForPorts(int port) {
        new LANPortScanner(port, 7000, new LANPortScanner.OnScanCompleteListener() {
            @Override
            public void scanComplete(ArrayList<String> ports) {

                Iterator it = ports.iterator();

                String jsonPort = "[";
                int counter = 0;

                while (it.hasNext()) {
                    if (counter > 0) {
                        jsonPort += ",";
                    }
                    jsonPort += "\"" + it.next() + "\"";
                    counter++;
                }

                jsonPort += "]";

                allPorts = jsonPort;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacAllPortsScanDone();");
                    }
                });
            }
        });
    }

    // =============================================================================================
    //
    // Private Classes
    //
    // =============================================================================================

    private class AudioDownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Downloads a URL into the audio cache path, writing the file only for a successful HTTP
         * status, so a failed response leaves no cache file and later calls stream again.
         */
        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            String filePath = params[1];

            File localAudioFile = new File(filePath);

            try {
                HttpRequest request = HttpRequest.get(urlString);
                if (request.ok()) {
                    request.receive(localAudioFile);
                }
            }
            catch (HttpRequest.HttpRequestException ex) {
                // a partial download would be played as the cached sound
                localAudioFile.delete();
            }
            return null;
        }
    }

    /**
     * Fetches a URL off the UI thread and returns the first line of the response to
     * wacNativeGetBack; failures, an empty body or blank text come back as an empty string.
     */
    private class GetCaller extends AsyncTask<String, Void, String> {

        private String url;
        private String callbackId;

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            callbackId = params[1];

            String finalPayload = "fail";

            try {
                URL serverURL = new URL(url);
                URLConnection urlConnection = serverURL.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // Only the first line is read, so the reply cannot contain a line break.
                finalPayload = reader.readLine();
                reader.close();
            }
            catch (Exception ex) {

            }

            return finalPayload;
        }

        @Override
        protected void onPostExecute(String s) {

            // onPostExecute runs on the UI thread, so the script calls below can load the WebView
            // directly.
            adjustAAPUIAfterAPICall();
            if (s == null) {
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            if (s.contentEquals("fail")) {
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            if (s.trim().length() < 1) {
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            // the response is placed inside a quoted script string
            String escaped = s.replace("\\", "\\\\").replace("'", "\\'");
            // Example: a reply of it's is sent as 'it\'s'.
            activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','" + escaped + "');");
        }
    }

    @JavascriptInterface
    public void nativeGet(String callbackId, String url) {
        // Parameters are reordered here to the (url, callbackId) order doInBackground reads.
        new GetCaller().execute(url, callbackId);
    }

    @JavascriptInterface
    public int getHostVersion() {
        return WAC_HOST_RELEASE_ID;
    }

    private void adjustAAPUIAfterAPICall() {
        SharedPreferences prefs = this.activity.getSharedPreferences("aap_prefs", 0);
        SharedPreferences.Editor aapEdit = prefs.edit();
        aapEdit.apply();
    }

    /**
     * Keeps a picked, saved-as or launch Uri with a numeric id for the page. Content is read from
     * the Uri on each request and written back in truncate mode.
     */
    private class ImportFileHolder {

        private ParcelFileDescriptor fileDescriptor;
        private int importFileId = 0;
        private String fileName = null;
        private Uri theUri = null;

        public ImportFileHolder(Uri uri) throws Exception {
            theUri = uri;
            // Ids come from the outer fileIdCounter, so they are unique across all holders of this
            // object.
            importFileId = fileIdCounter++;
            // The name is the last segment of the Uri path; a content path such as /document/42
            // yields "42", which is why completeImport adds the extension.
            fileName = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
        }

        /**
         * Opens a new stream on each call, so the text reflects the document's current content.
         */
        public String getFileContent() throws Exception {
            return convertStreamToString(activity.getContentResolver().openInputStream(theUri));
        }

        public int getFileId() {
            return importFileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void saveFileContent(String fileContent) throws Exception {
            // Mode "wt" opens for writing and truncates, so shorter new text leaves no trailing
            // remainder of the old.
            fileDescriptor = activity.getContentResolver().openFileDescriptor(theUri, "wt");
            FileOutputStream fOut = new FileOutputStream(fileDescriptor.getFileDescriptor());
            fOut.write(fileContent.getBytes());
            fOut.close();
            fileDescriptor.close();
        }

        public void closeFile() throws Exception {
            fileDescriptor.close();
        }
    }

    private class StreamHolder {

        private OutputStream os;

        public StreamHolder(OutputStream os) {
            this.os = os;
        }
    }

    /**
     * Links a clip name to the id SoundPool gave it when loading.
     */
    private class SoundClipReference {
        public String soundName;
        public int soundPoolId;
    }

    /**
     * Decodes a PNG data URL in the background, flattens it onto white and saves it as
     * capture_<millis>.png in the app's Pictures folder, then optionally shares the file.
     */
    private class saveImageTask extends AsyncTask<String,Void,Bitmap> {

        private String fileData;

        protected Bitmap doInBackground(String... strings) {

            fileData = strings[0];

            // Strips the PNG data-URL prefix and turns spaces into '+', a character Base64 uses
            // and spaces are not.
            fileData = fileData.replace("data:image/png;base64,", "");
            fileData = fileData.replace(" ", "+");

            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT)));

            // Drawing onto a white-filled bitmap of the same size turns transparent pixels white
            // in the saved PNG.
            Bitmap bitmapFinal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            bitmapFinal.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmapFinal);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
            return bitmapFinal;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }

            File picsDirectory = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/");
            if (!picsDirectory.exists()) {
                picsDirectory.mkdirs();
            }

            // The millisecond timestamp keeps successive captures from overwriting each other.
            String timestamp = Long.toString(new Date().getTime());

            String fileDataToSave = Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/capture_" + timestamp + ".png";
            try {
                FileOutputStream out = new FileOutputStream(new File(fileDataToSave));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The flag is cleared before sharing, so a later save does not share unless asked
            // again.
            if (shareAfter) {
                shareAfter = false;

                if (activity.getFacebookLoginStatus()) {
                    activity.sharePictureToFacebook(bitmap);
                }
                else {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= 24) {
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                activity,
                                activity.getString(R.string.wac_file_provider),
                                new File(fileDataToSave)));
                    }
                    else {
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(fileDataToSave).getAbsolutePath()));
                    }
                    share.setType("image/png");
                    activity.startActivity(Intent.createChooser(share, "Share Image"));
                }
            }
        }
    }

    /**
     * Prepares an image the same way as saveImageTask but saves it to the fixed tmp_edit.png and
     * opens an external editor on it, asking the editor to write its output to the same file that
     * onActivityResult reads back.
     */
    private class editImageTask extends AsyncTask<String,Void,Bitmap> {

        private String fileData;

        protected Bitmap doInBackground(String... strings) {

            fileData = strings[0];

            Log.d("WACEdit", fileData);

            fileData = fileData.replace("data:image/png;base64,", "");
            fileData = fileData.replace(" ", "+");

            Log.d("WACEdit", fileData);

            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT)));

            Bitmap bitmapFinal = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            bitmapFinal.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmapFinal);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
            return bitmapFinal;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }

            File picsDirectory = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/");
            if (!picsDirectory.exists()) {
                picsDirectory.mkdirs();
            }

            // A fixed name means each edit overwrites the previous temporary image.
            String fileDataToSave = Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/tmp_edit.png";
            try {
                FileOutputStream out = new FileOutputStream(new File(fileDataToSave));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent editIntent = new Intent();
            editIntent.setAction(Intent.ACTION_EDIT);
            editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= 24) {
                Uri uriToImage = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), new File(fileDataToSave));
                editIntent.setDataAndType(uriToImage, "image/*");
                editIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriToImage);

                // Every activity that can handle the edit intent gets read and write access to the
                // provider Uri, since the editor must write its result back to it.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities( editIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, uriToImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

            }
            else {
                editIntent.setDataAndType(Uri.fromFile(new File(fileDataToSave)), "image/*");
                editIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileDataToSave)));
            }

            // Without an editor, a toast reports it, with wording that depends on the
            // current_platform string.
            if (HeliosHelper.isIntentAvailable(activity, editIntent)) {
                activity.startActivityForResult(editIntent, EDIT_IMAGE_REQUEST);
            }
            else {
                if (activity.getString(R.string.current_platform).contentEquals("2")) {
                    showToast("No Image Editor Found!  Try Installing Google Photos.", null, null);
                }
                else {
                    showToast("No Image Editor Found!", null, null);
                }
            }
        }
    }

    @Override
    public void onInit(int i) {

    }
}
