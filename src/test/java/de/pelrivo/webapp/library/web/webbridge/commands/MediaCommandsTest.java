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
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.yalantis.ucrop.UCrop;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import camerastub.CameraStandIn;
import microphonestub.MicrophoneStandIn;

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
 * the camera app and uCrop by answering their intents (AppRun.answer).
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
        Field camera = CameraFragment.class.getDeclaredField("instance");
        camera.setAccessible(true);
        camera.set(null, null);
        // The back camera is registered before launch, so the camera screen finds one when it is
        // bound.
        AppRun.addBackCamera();
        controller = AppRun.launch();
        activity = controller.get();
        // Cleared after launch, so only the JavaScript lines caused by the test's own steps are
        // left.
        PageWebViewShadow.LINES.clear();
    }

    @After
    public void tearDown() {
        // Destroying the activity keeps its lifecycle from overlapping with the next test's
        // launch.
        controller.pause().stop().destroy();
    }

    @Test
    public void selectMediaPictureAnswersWithTheChosenImage() throws Exception {
        assertEquals(OK, AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":\"picture\",\"callback\":\"cb\"}"));
        // A picture-only selection is expected under request code 3111.
        ShadowActivity.IntentForResult request = nextRequest(3111);
        File jpeg = jpeg(new File(app.getExternalCacheDir(), "chosen.jpg"));

        AppRun.answer(activity, request.intent, jpeg);

        String js = awaitJs("cb");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"typ\":\"picture\"") && js.contains("\"picurl\""));
        assertTrue(js, number(js, "filesize") > 0);
        // The chosen file is remembered as the last used media file, which is what the upload
        // command later sends.
        assertNotNull(SettingsHelper.getString(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, null));
    }

    @Test
    public void takePictureShowsTheCameraAndAnswersWithTheCroppedShot() throws Exception {
        // Without this feature takepicture answers with error 415, as
        // mediaRequestsCheckParametersAndCamera shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // a tap on the preview and on capture as the screen opens, before the camera is bound, do nothing
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof CameraFragment) {
                    v.findViewById(R.id.camera_capture_button).performClick();
                    View preview = v.findViewById(R.id.viewFinder);
                    // A down at time 0 and an up at 50 ms on the same point, (1,1), form a tap on
                    // the preview.
                    preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    preview.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
                }
            }
        }, false);
        assertEquals(OK, AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\",\"aspectRatio\":\"1:1\"}"));
        AppRun.idle(500);
        assertTrue(cameraFragment() instanceof CameraFragment);
        // The web view is hidden for as long as the camera screen is shown.
        assertEquals(View.GONE, AppRun.webView(activity).getVisibility());
        // Polls up to 50 × 100 ms for the fragment's private "camera" field to be set, which marks
        // the camera as bound.
        for (int i = 0; i < 50 && field(cameraFragment(), "camera") == null; i++) {
            AppRun.idle(100);
        }
        assertNotNull("camera not bound", field(cameraFragment(), "camera"));

        cameraFragment().getView().findViewById(R.id.camera_capture_button).performClick();
        ShadowActivity.IntentForResult request = null;
        // The capture and the copy are asynchronous, so the crop request is polled for up to about
        // 10 s.
        for (int i = 0; i < 100 && request == null; i++) {
            AppRun.idle(100);
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("no crop after the capture", request);
        assertEquals(UCrop.REQUEST_CROP, request.requestCode);
        Intent crop = request.intent;
        File shot = new File(((Uri) crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        // The shot is written to the app's external Pictures directory, and its file name ends in
        // _copy.jpg.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParentFile());
        assertTrue(shot.getName(), shot.getName().endsWith("_copy.jpg") && ImageIO.read(shot) != null);
        // The crop's output URI is the input file itself, so the cropped image overwrites the
        // shot.
        assertEquals(Uri.fromFile(shot), UCrop.getOutput(crop));
        // The aspect ratio "1:1" from the request becomes an X ratio of 1.
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);

        AppRun.answer(activity, crop, shot);
        String js = awaitJs("pic");
        // The reported file size must match the shot as it is on disk after cropping.
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains(shot.getName()) && number(js, "filesize") == shot.length());
        AppRun.idle(300);
        // Once the crop's answer has been handled, the camera fragment is removed and the web view
        // is visible again.
        assertFalse(cameraFragment().isAdded());
        assertEquals(View.VISIBLE, AppRun.webView(activity).getVisibility());
    }

    @Test
    public void cameraGalleryButtonPicksCropsAndAnswers() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        cameraFragment().getView().findViewById(R.id.photo_view_button).performClick();
        // The gallery button starts an ACTION_PICK under its own request code, and not the
        // selectmedia one.
        Intent pick = nextRequest(MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X).intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File gallery = jpeg(new File(app.getExternalCacheDir(), "gallery.jpg"));
        AppRun.answer(activity, pick, gallery);
        Intent crop = nextRequest(UCrop.REQUEST_CROP).intent;
        // The picked file itself is given to uCrop as input.
        assertEquals(Uri.fromFile(gallery), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The crop output is expected in Pictures under the current day formatted as dd-MM-yyyy,
        // followed by "_copy.jpg".
        File cropped = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis()) + "_copy.jpg");
        assertEquals(cropped.getAbsolutePath(), UCrop.getOutput(crop).getPath());

        AppRun.answer(activity, crop, gallery);
        String js = awaitJs("pic");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"typ\":\"picture\"") && js.contains(cropped.getName()));
        AppRun.idle(300);
        assertFalse(cameraFragment().isAdded());
    }

    @Test
    public void takeVideoAnswersWithTheRecording() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals(OK, AppRun.bridge(activity, "media/takevideo", "{\"callback\":\"vid\"}"));
        // A video request is expected as a capture intent under request code 6444.
        Intent record = nextRequest(6444).intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File recorded = new File(app.getExternalCacheDir(), "recorded.mp4");
        Files.write(recorded.toPath(), new byte[4096]);
        AppRun.answer(activity, record, recorded);
        // The helper's private "path" holds where the recording was stored, and its name must
        // appear in the callback.
        File video = new File((String) field(MediaManager.getInstance().getCameraVideoHelper(), "path"));
        String js = awaitJs("vid");
        assertTrue(js, js.contains("\"state\":\"OK\"") && js.contains("\"videourl\"") && js.contains(video.getName()));
        // The reported size is the 4096 bytes of the answered recording.
        assertEquals(4096, number(js, "filesize"));
    }

    @Test
    public void uploadSendsTheLastFileAndReportsProgressAndCompletion() throws Exception {
        File jpeg = jpeg(new File(app.getExternalCacheDir(), "upload.jpg"));
        // The last used file is stored as a file URI string here, and as a plain absolute path in
        // uploadReportsServerErrorsAndCancel.
        SettingsHelper.set(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, Uri.fromFile(jpeg).toString());
        assertEquals(OK, AppRun.bridge(activity, "media/upload",
                "{\"url\":\"http://127.0.0.1:8750/upload\",\"params\":{\"a\":\"1\"},\"callback\":\"up\"}"));
        // The upload only starts once UploadService runs, so this must follow the bridge call.
        runUploadService();
        awaitJsWith("up", "\"state\":\"PROGRESS\"");
        String js = awaitJsWith("up", "READY");
        // The params and file details appear with escaped quotes, that is, as a JSON string inside
        // the callback's JSON, with the size equal to the JPEG's length.
        assertTrue(js, js.contains("\\\"a\\\":\\\"1\\\"") && js.contains("upload.jpg") && js.contains("\\\"size\\\":" + jpeg.length()));
    }

    // The MicrophoneStandIn shadow is added for this test only, on top of the class-level shadows.
    @Test
    @Config(shadows = MicrophoneStandIn.class)
    public void audioRecordsStopsAndPlaysBack() throws Exception {
        assertEquals(OK, AppRun.bridge(activity, "media/startaudiorec", null));
        AppRun.idle(1000);
        ShadowMediaRecorder shadow = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // AAC in an MPEG-4 container at 96000 bit/s and 44100 Hz, written to a fixed file in the
        // external cache directory.
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(96000, shadow.getAudioEncodingBitRate());
        assertEquals(44100, shadow.getAudioSamplingRate());
        File audio = new File(app.getExternalCacheDir(), "audiorecordtest.3gp");
        assertEquals(audio.getAbsolutePath(), shadow.getOutputPath());

        String reply = AppRun.bridge(activity, "media/stopaudiorec", null);
        // Stopping must report a positive length, and a file size equal to the file on disk, which
        // has to be larger than 44 bytes.
        assertTrue(reply, number(reply, "length") > 0);
        assertTrue(reply, audio.length() > 44 && number(reply, "filesize") == audio.length());
        // The recording becomes the last used media file, stored as an absolute path.
        assertEquals(audio.getAbsolutePath(), SettingsHelper.getString(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, null));

        assertEquals(OK, AppRun.bridge(activity, "media/playrecordedaudio", null));
        AppRun.idle(300);
        Object helper = field(MediaManager.getInstance(), "audioRecordHelper");
        // Playback is checked through the helper's private MediaPlayer, and stopping it must bring
        // the helper's state back to None.
        assertTrue(((MediaPlayer) field(helper, "player")).isPlaying());
        assertEquals(OK, AppRun.bridge(activity, "media/stoprecordedaudio", null));
        AppRun.idle(300);
        assertEquals("None", String.valueOf(field(helper, "state")));
    }

    @Test
    public void uploadReportsServerErrorsAndCancel() throws Exception {
        SettingsHelper.set(app, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, jpeg(new File(app.getExternalCacheDir(), "upload.jpg")).getAbsolutePath());
        // an upload URL without http(s): the upload cannot be built
        AppRun.bridge(activity, "media/upload", "{\"url\":\"127.0.0.1:8750/upload\",\"callback\":\"up\"}");
        // The whole line is compared, so a URL without a scheme must give ERROR with no message
        // field.
        assertEquals("JS[local_webview] up({\"state\":\"ERROR\"})", awaitJsWith("up", "ERROR"));

        // Each case clears the lines, so awaitJsWith cannot return the ERROR line of the case
        // before.
        PageWebViewShadow.LINES.clear();
        AppRun.bridge(activity, "media/upload", "{\"url\":\"http://127.0.0.1:8750/no-upload\",\"callback\":\"up\"}");
        runUploadService();
        String js = awaitJsWith("up", "ERROR");
        assertTrue(js, js.contains("\"message\":"));

        PageWebViewShadow.LINES.clear();
        // The test waits for a PROGRESS line before stopping all uploads, so the cancel hits an
        // upload that is running and is reported as ERROR with the cancel message.
        AppRun.bridge(activity, "media/upload", "{\"url\":\"http://127.0.0.1:8750/upload\",\"params\":{\"delayMs\":\"3000\"},\"callback\":\"up\"}");
        runUploadService();
        awaitJsWith("up", "PROGRESS");
        UploadService.stopAllUploads();
        js = awaitJsWith("up", "ERROR");
        assertTrue(js, js.contains("\"message\":\"UPLOAD CANCELED BY USER\""));
    }

    @Test
    public void mediaRequestsCheckParametersAndCamera() throws Exception {
        // allowedmedia is accepted as a string or as an array in any case. A video-only choice
        // gives request code 5333, while picture plus video, or no allowedmedia at all, gives
        // 10888.
        AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":[\"VIDEO\"],\"callback\":\"cb\"}");
        nextRequest(5333);
        AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":[\"picture\",\"video\"],\"callback\":\"cb\"}");
        nextRequest(10888);
        AppRun.bridge(activity, "media/selectmedia", "{\"callback\":\"cb\"}");
        Intent media = nextRequest(10888).intent;
        // The mp4 extension is mapped to video/mp4, so the answered file is classified as a video.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        File video = new File(app.getExternalCacheDir(), "chosen.mp4");
        Files.write(video.toPath(), new byte[1000]);
        AppRun.answer(activity, media, video);
        String js = awaitJs("cb");
        assertTrue(js, js.contains("\"typ\":\"video\"") && js.contains("\"videourl\"") && number(js, "filesize") == 1000);
        // A callback that is not a string and an upload without a URL both get error 400.
        assertTrue(AppRun.bridge(activity, "media/selectmedia", "{\"allowedmedia\":\"picture\",\"callback\":5}").contains("\"error\":\"400\""));
        assertTrue(AppRun.bridge(activity, "media/upload", "{\"callback\":\"up\"}").contains("\"error\":\"400\""));
        AppRun.idle(300);
        // Neither rejected request may have started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // When the device lacks a camera, both camera requests answer error 415.
        assertTrue(AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}").contains("\"error\":\"415\""));
        assertTrue(AppRun.bridge(activity, "media/takevideo", "{\"callback\":\"vid\"}").contains("\"error\":\"415\""));

        // a cancelled crop closes the camera screen without an answer, and it opens again
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        // The crop is started directly with a null third argument, and then no aspect ratio extra
        // is set.
        CropImageUtil.cropImageForCamera(Uri.fromFile(jpeg(new File(app.getExternalCacheDir(), "shot.jpg"))), activity, null);
        Intent crop = nextRequest(UCrop.REQUEST_CROP).intent;
        assertFalse(crop.hasExtra(UCrop.EXTRA_ASPECT_RATIO_X));
        // A cancelled crop is delivered as RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        AppRun.idle(300);
        assertFalse(cameraFragment().isAdded());
        assertEquals(View.VISIBLE, AppRun.webView(activity).getVisibility());
        AppRun.bridge(activity, "media/takepicture", "{\"callback\":\"pic\"}");
        AppRun.idle(500);
        assertTrue(cameraFragment().isAdded());
        // No pic( line may exist at all: the cancel produced no answer, and the reopened screen
        // has not answered yet.
        assertTrue(PageWebViewShadow.LINES.toString(), PageWebViewShadow.LINES.stream().noneMatch(l -> l.contains("pic(")));
    }

    @Test
    public void audioRecordingWaitsForThePermissionAndFailsWithoutAFile() throws Exception {
        File audio = new File(app.getExternalCacheDir(), "audiorecordtest.3gp");
        // Deleted first, so no earlier recording can be played or reported.
        audio.delete();
        // playback before anything was recorded
        assertEquals(OK, AppRun.bridge(activity, "media/stoprecordedaudio", null));
        assertEquals(OK, AppRun.bridge(activity, "media/playrecordedaudio", null));
        AppRun.idle(300);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, the start answers 403 and no recorder is created.
        assertEquals("{\"error\":\"403\"}", AppRun.bridge(activity, "media/startaudiorec", null));
        AppRun.idle(300);
        assertNull(recorder());
        // the page's stop while the permission is asked
        assertTrue(AppRun.bridge(activity, "media/stopaudiorec", null).contains("\"error\":500"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result starts the pending recording, with no new start request from the
        // page.
        activity.onRequestPermissionsResult(MediaManager.REQUEST_CODE_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());

        // the recorder wrote nothing
        assertTrue(AppRun.bridge(activity, "media/stopaudiorec", null).contains("\"error\":500"));
        // nothing recording
        assertTrue(AppRun.bridge(activity, "media/stopaudiorec", null).contains("\"error\":500"));
        // the missing file is not played
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio.getAbsolutePath()), new FileNotFoundException(audio.getPath()));
        assertEquals(OK, AppRun.bridge(activity, "media/playrecordedaudio", null));
        AppRun.idle(300);
        Object helper = field(MediaManager.getInstance(), "audioRecordHelper");
        // After the failed playback the helper is back in state None and keeps no player.
        assertEquals("None", String.valueOf(field(helper, "state")));
        assertNull(field(helper, "player"));
    }

    // Idles 300 ms and then takes the next activity started for a result. It fails if there is
    // none or if its request code differs.
    private ShadowActivity.IntentForResult nextRequest(int requestCode) throws Exception {
        AppRun.idle(300);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no activity started for " + requestCode, request);
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** The first "JS[local_webview] name(...)" line, waited for up to 20 s. */
    private static String awaitJs(String name) throws Exception {
        // The prefix ends in "(", so looking for "cb" does not match a line for "cb3(".
        String prefix = "JS[local_webview] " + name + "(";
        for (int i = 0; i < 200; i++) {
            // The scan holds the list's monitor, and that lock is released before idling so new
            // lines can be added.
            synchronized (PageWebViewShadow.LINES) {
                for (String line : PageWebViewShadow.LINES) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            // 200 rounds of 100 ms give the 20 s limit.
            AppRun.idle(100);
        }
        throw new AssertionError("no " + name + "(...) in " + PageWebViewShadow.LINES);
    }

    private static long number(String js, String key) {
        // The value may be quoted or bare and may be negative. For example "filesize":"1234" and
        // "filesize":1234 both give 1234.
        Matcher m = Pattern.compile("\"" + key + "\":\"?(-?\\d+)").matcher(js);
        assertTrue(key + " in " + js, m.find());
        return Long.parseLong(m.group(1));
    }

    // Looks up the fragment in the camera_fragment container, or null when none is there.
    private Fragment cameraFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    /** UploadService as Android runs it from the app's start. */
    private void runUploadService() throws Exception {
        // Idles 300 ms, then runs the started services through AppRun and asserts that one of them
        // targets UploadService.
        AppRun.idle(300);
        assertTrue("UploadService not started", AppRun.runStartedServices().stream().anyMatch(start ->
                start.getComponent().getClassName().equals(UploadService.class.getName())));
    }

    // Same 20 s poll as awaitJs, but the line must also contain the given text. This lets a test
    // skip past earlier PROGRESS lines from the same callback.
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
        // Null until MediaManager has created its audio helper, for example while the permission
        // is denied.
        return helper == null ? null : (MediaRecorder) field(helper, "recorder");
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** A real JPEG, as a camera or gallery gives. */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64×48 image in two colours split at x = 32, written through ImageIO, so the decoders
        // get a valid JPEG with real content.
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
