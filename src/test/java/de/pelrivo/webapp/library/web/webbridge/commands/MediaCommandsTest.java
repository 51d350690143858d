package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCrop;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import camerastub.CameraStandIn;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.SettingsHelper;

/**
 * The media jobs from the page's bridge request through MainActivity; the test plays the gallery,
 * the camera app and uCrop by answering their intents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CameraStandIn.Session.class, CameraStandIn.Frame.class, CameraStandIn.Screen.class})
public class MediaCommandsTest {

    private static final String OK = "{\"status\":\"ok\"}";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the helpers of an earlier test's app (its files and activity) must not answer here
        Field manager = MediaManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        addBackCamera();
        controller = AppRun.launch();
        activity = controller.get();
        PageWebViewShadow.LINES.clear();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void selectMediaPictureAnswersWithTheChosenImage() throws Exception {
        assertEquals(OK, AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":\"picture\",\"callback\":\"cb\"}"));
        ShadowActivity.IntentForResult request = nextRequest(3111);
        File jpeg = jpeg(new File(app.getExternalCacheDir(), "chosen.jpg"));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        String js = awaitJs("cb");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"typ\":\"picture\"") && js.contains("\"picurl\""));
        assertTrue(js, number(js, "filesize") > 0);
        assertNotNull(SettingsHelper.getString(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, null));
    }

    @Test
    public void takePictureShowsTheCameraAndAnswersWithTheCroppedShot() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals(OK, AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\",\"aspectRatio\":\"1:1\"}"));
        AppRun.idle(500);
        assertTrue(cameraFragment() instanceof CameraFragment);
        assertEquals(View.GONE, AppRun.webView(activity).getVisibility());
        for (int i = 0; i < 50 && field(cameraFragment(), "camera") == null; i++) {
            AppRun.idle(100);
        }
        assertNotNull("camera not bound", field(cameraFragment(), "camera"));

        cameraFragment().getView().findViewById(R.id.camera_capture_button).performClick();
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            AppRun.idle(100);
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("no crop after the capture", request);
        assertEquals(UCrop.REQUEST_CROP, request.requestCode);
        Intent crop = request.intent;
        File shot = new File(((Uri) crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParentFile());
        assertTrue(shot.getName(), shot.getName().endsWith("_copy.jpg") && ImageIO.read(shot) != null);
        assertEquals(Uri.fromFile(shot), UCrop.getOutput(crop));
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(shot)));
        String js = awaitJs("pic");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains(shot.getName()) && number(js, "filesize") == shot.length());
        AppRun.idle(300);
        assertFalse(cameraFragment().isAdded());
        assertEquals(View.VISIBLE, AppRun.webView(activity).getVisibility());
    }

    @Test
    public void cameraGalleryButtonPicksCropsAndAnswers() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        cameraFragment().getView().findViewById(R.id.photo_view_button).performClick();
        Intent pick = nextRequest(MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X).intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        GalleryProvider.file = jpeg(new File(app.getExternalCacheDir(), "gallery.jpg"));
        Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        Intent crop = nextRequest(UCrop.REQUEST_CROP).intent;
        assertEquals(Uri.fromFile(GalleryProvider.file), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        File cropped = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis()) + "_copy.jpg");
        assertEquals(cropped.getAbsolutePath(), UCrop.getOutput(crop).getPath());

        jpeg(cropped);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, UCrop.getOutput(crop)));
        String js = awaitJs("pic");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"typ\":\"picture\"") && js.contains(cropped.getName()));
        AppRun.idle(300);
        assertFalse(cameraFragment().isAdded());
    }

    @Test
    public void takeVideoAnswersWithTheRecording() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals(OK, AppRun.bridge(activity, "media/takevideo", "{\"callback\":\"vid\"}"));
        Intent record = nextRequest(6444).intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File video = new File((String) field(MediaManager.getInstance().getCameraVideoHelper(), "path"));
        Files.write(video.toPath(), new byte[4096]);

        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent());
        String js = awaitJs("vid");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"videourl\"") && js.contains(video.getName()));
        assertEquals(4096, number(js, "filesize"));
    }

    @Test
    public void uploadSendsTheLastFileAndReportsProgressAndCompletion() throws Exception {
        File jpeg = jpeg(new File(app.getExternalCacheDir(), "upload.jpg"));
        SettingsHelper.set(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, Uri.fromFile(jpeg).toString());
        assertEquals(OK, AppRun.bridge(activity, "media/upload",
                "{\"url\":\"http://127.0.0.1:8750/upload\",\"params\":{\"a\":\"1\"},\"callback\":\"up\"}"));
        runUploadService();
        awaitJsWith("up", "\"state\":\"PROGRESS\"");
        String js = awaitJsWith("up", "READY");
        assertTrue(js, js.contains("\\\"a\\\":\\\"1\\\"") && js.contains("upload.jpg") && js.contains("\\\"size\\\":" + jpeg.length()));
    }

    @Test
    public void audioRecordsStopsAndPlaysBack() throws Exception {
        assertEquals(OK, AppRun.bridge(activity, "media/startaudiorec", null));
        AppRun.idle(300);
        ShadowMediaRecorder shadow = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(96000, shadow.getAudioEncodingBitRate());
        assertEquals(44100, shadow.getAudioSamplingRate());
        File audio = new File(app.getExternalCacheDir(), "audiorecordtest.3gp");
        assertEquals(audio.getAbsolutePath(), shadow.getOutputPath());
        Files.write(audio.toPath(), new byte[2048]);

        String reply = AppRun.bridge(activity, "media/stopaudiorec", null);
        assertTrue(reply, number(reply, "length") > 0);
        assertEquals(2048, number(reply, "filesize"));
        assertEquals(audio.getAbsolutePath(), SettingsHelper.getString(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, null));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        assertEquals(OK, AppRun.bridge(activity, "media/playrecordedaudio", null));
        AppRun.idle(300);
        Object helper = field(MediaManager.getInstance(), "audioRecordHelper");
        assertTrue(((MediaPlayer) field(helper, "player")).isPlaying());
        assertEquals(OK, AppRun.bridge(activity, "media/stoprecordedaudio", null));
        AppRun.idle(300);
        assertEquals("None", String.valueOf(field(helper, "state")));
    }

    @Test
    public void uploadReportsServerErrorsAndCancel() throws Exception {
        SettingsHelper.set(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, jpeg(new File(app.getExternalCacheDir(), "upload.jpg")).getAbsolutePath());
        AppRun.bridge(activity, "media/upload", "{\"url\":\"http://127.0.0.1:8750/no-upload\",\"callback\":\"up\"}");
        runUploadService();
        String js = awaitJsWith("up", "ERROR");
        assertTrue(js, js.contains("\"message\":"));

        PageWebViewShadow.LINES.clear();
        AppRun.bridge(activity, "media/upload", "{\"url\":\"http://127.0.0.1:8750/upload\",\"params\":{\"delayMs\":\"3000\"},\"callback\":\"up\"}");
        runUploadService();
        awaitJsWith("up", "PROGRESS");
        UploadService.stopAllUploads();
        js = awaitJsWith("up", "ERROR");
        assertTrue(js, js.contains("\"message\":\"UPLOAD CANCELED BY USER\""));
    }

    @Test
    public void mediaRequestsCheckParametersAndCamera() throws Exception {
        AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":[\"VIDEO\"],\"callback\":\"cb\"}");
        nextRequest(5333);
        AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":[\"picture\",\"video\"],\"callback\":\"cb\"}");
        nextRequest(10888);
        AppRun.bridge(activity, "media/selectmedia", "{\"callback\":\"cb\"}");
        Intent media = nextRequest(10888).intent;
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        File video = new File(app.getExternalCacheDir(), "chosen.mp4");
        Files.write(video.toPath(), new byte[1000]);
        shadowOf(activity).receiveResult(media, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        String js = awaitJs("cb");
        assertTrue(js, js.contains("\"typ\":\"video\"") && js.contains("\"videourl\"") && number(js, "filesize") == 1000);
        assertTrue(AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":\"picture\",\"callback\":5}").contains("\"error\":\"400\""));
        assertTrue(AppRun.bridge(activity, "media/upload", "{\"callback\":\"up\"}").contains("\"error\":\"400\""));
        AppRun.idle(300);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertTrue(AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}").contains("\"error\":\"415\""));
        assertTrue(AppRun.bridge(activity, "media/takevideo", "{\"callback\":\"vid\"}").contains("\"error\":\"415\""));

        // a cancelled crop closes the camera screen without an answer, and it opens again
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        CropImageUtil.cropImageForCamera(Uri.fromFile(jpeg(new File(app.getExternalCacheDir(), "shot.jpg"))), activity, null);
        Intent crop = nextRequest(UCrop.REQUEST_CROP).intent;
        assertFalse(crop.hasExtra(UCrop.EXTRA_ASPECT_RATIO_X));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        AppRun.idle(300);
        assertFalse(cameraFragment().isAdded());
        assertEquals(View.VISIBLE, AppRun.webView(activity).getVisibility());
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        assertTrue(cameraFragment().isAdded());
        assertTrue(PageWebViewShadow.LINES.toString(), PageWebViewShadow.LINES.stream().noneMatch(l -> l.contains("pic(")));
    }

    @Test
    public void audioRecordingWaitsForThePermissionAndFailsWithoutAFile() throws Exception {
        File audio = new File(app.getExternalCacheDir(), "audiorecordtest.3gp");
        audio.delete();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("{\"error\":\"403\"}", AppRun.bridge(activity, "media/startaudiorec", null));
        AppRun.idle(300);
        assertNull(recorder());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MediaManager.REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());

        // the recorder wrote nothing
        assertTrue(AppRun.bridge(activity, "media/stopaudiorec", null).contains("\"error\":500"));
        // nothing recording
        assertTrue(AppRun.bridge(activity, "media/stopaudiorec", null).contains("\"error\":500"));
    }

    private ShadowActivity.IntentForResult nextRequest(int requestCode) throws Exception {
        AppRun.idle(300);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no activity started for " + requestCode, request);
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** The first "JS[local_webview] name(...)" line, waited for up to 20 s. */
    private static String awaitJs(String name) throws Exception {
        String prefix = "JS[local_webview] " + name + "(";
        for (int i = 0; i < 200; i++) {
            synchronized (PageWebViewShadow.LINES) {
                for (String line : PageWebViewShadow.LINES) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            AppRun.idle(100);
        }
        throw new AssertionError("no " + name + "(...) in " + PageWebViewShadow.LINES);
    }

    private static long number(String js, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?(-?\\d+)").matcher(js);
        assertTrue(key + " in " + js, m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * Robolectric's camera service with one back camera, enough for CameraX to bind; CameraStandIn
     * answers its requests and gives the still frames. Stream sizes are HAL formats: BLOB (JPEG),
     * YUV_420_888 and IMPLEMENTATION_DEFINED (preview), within the default display.
     */
    private void addBackCamera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, 0x23, 0x22}) {
            streams.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    private Fragment cameraFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    /** UploadService as Android starts it from the recorded intent. */
    private void runUploadService() throws Exception {
        AppRun.idle(300);
        Intent start = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UploadService.class.getName())) {
                start = intent;
            }
        }
        assertNotNull("UploadService not started", start);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
    }

    private static String awaitJsWith(String name, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            synchronized (PageWebViewShadow.LINES) {
                for (String line : PageWebViewShadow.LINES) {
                    if (line.startsWith("JS[local_webview] " + name + "(") && line.contains(text)) {
                        return line;
                    }
                }
            }
            AppRun.idle(100);
        }
        throw new AssertionError("no " + name + "(..." + text + "...) in " + PageWebViewShadow.LINES);
    }

    private static MediaRecorder recorder() throws Exception {
        Object helper = field(MediaManager.getInstance(), "audioRecordHelper");
        return helper == null ? null : (MediaRecorder) field(helper, "recorder");
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The gallery's media store: one image row whose _data is the file. */
    public static class GalleryProvider extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A real JPEG, as a camera or gallery gives. */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, x < 32 ? 0xCC3322 : 0x2255CC);
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
