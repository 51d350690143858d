/*
 * Stand-in for the camera device: Robolectric shadows (test scope, register them with
 * @Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class, CameraStandIn.Screen.class}))
 * over Robolectric's own camera shadows. The capture session completes every request with a result,
 * a still request (one targeting an ImageReader) also gets a frame in that reader whose only plane
 * is a real JPEG of the reader's size; a SurfaceView has a surface, of the size fixed for it (a
 * frame of 0 x 0 before), and tells of it as soon as its size is fixed.
 */
package camerastub;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class CameraStandIn {

    /** Sensor time of every frame, in the order they are taken. */
    private static final AtomicLong clock = new AtomicLong();
    private static final AtomicInteger sequence = new AtomicInteger();
    /** Sensor times of still frames drawn into a reader, not yet acquired from it. */
    private static final Queue<Long> stills = new ConcurrentLinkedQueue<>();

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private Object session;
        private final Handler main = new Handler(Looper.getMainLooper());
        /** The repeating request's frames, one every 33 ms until it is replaced or the session closes. */
        private Runnable repeating;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return repeat(request, callback, run(handler));
        }

        @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            return repeat(request, callback, executor);
        }

        @Override
        @Implementation
        protected void close() {
            main.removeCallbacks(repeating);
            super.close();
        }

        private int repeat(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Executor executor) {
            main.removeCallbacks(repeating);
            repeating = new Runnable() {
                @Override
                public void run() {
                    complete(Collections.singletonList(request), false, callback, executor);
                    main.postDelayed(this, 33);
                }
            };
            main.post(repeating);
            return sequence.incrementAndGet();
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return complete(Collections.singletonList(request), true, callback, run(handler));
        }

        @Implementation
        protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            return complete(Collections.singletonList(request), true, callback, executor);
        }

        @Implementation
        protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // An empty burst is accepted here and completes a sequence whose last frame is 0.
            // Android's session rejects an empty request list with IllegalArgumentException.
            return complete(requests, true, callback, run(handler));
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            return complete(requests, true, callback, executor);
        }

        private static Executor run(Handler handler) {
            // A null handler runs the callbacks at once, inside the capture call. Android instead
            // delivers them on the calling thread's looper.
            return handler == null ? Runnable::run : handler::post;
        }

        private int complete(List<CaptureRequest> requests, boolean still, CameraCaptureSession.CaptureCallback callback, Executor executor) {
            int id = sequence.incrementAndGet();
            CameraCaptureSession owner = (CameraCaptureSession) session;
            long frame = 0;
            for (CaptureRequest request : requests) {
                // Sensor times here are a counter that steps by one per frame, not nanoseconds of
                // a sensor clock as on a device.
                long time = clock.incrementAndGet();
                frame = time;
                for (Surface target : ReflectionHelpers.<Collection<Surface>>callInstanceMethod(request, "getTargets")) {
                    if (still && target.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
                        stills.add(time);
                        target.unlockCanvasAndPost(target.lockCanvas(null));
                    }
                }
                // Every result reports exposure and white balance converged and focus locked from
                // the first frame, whatever the request asks. A real camera reports these states
                // as they settle.
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_TIMESTAMP, time)
                        .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                        .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                        .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                        .setSequenceId(id)
                        .build();
                ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
                if (callback != null) {
                    executor.execute(() -> {
                        callback.onCaptureStarted(owner, request, time, time);
                        callback.onCaptureCompleted(owner, request, result);
                    });
                }
            }
            long last = frame;
            if (callback != null) {
                executor.execute(() -> callback.onCaptureSequenceCompleted(owner, id, last));
            }
            return id;
        }
    }

    /** An ImageReader's frame: its sensor time, and a JPEG of the reader's size as its plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Override
        public void setTimeStamp(long timestamp) {
            // The oldest queued still time replaces the reader's own timestamp, so a still frame
            // carries the sensor time of the result that drew it.
            Long still = stills.poll();
            super.setTimeStamp(still != null ? still : timestamp);
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            android.media.Image real = (android.media.Image) image;
            BufferedImage picture = new BufferedImage(real.getWidth(), real.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < real.getWidth(); x++) {
                for (int y = 0; y < real.getHeight(); y++) {
                    picture.setRGB(x, y, x < real.getWidth() / 2 ? 0x3366CC : 0xCC9933);
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", jpeg);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray())));
            return planes;
        }
    }

    /** A SurfaceView whose surface appears, at the fixed size, once its size is fixed. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Surface surface;
        private final Rect frame = new Rect();

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public void setFixedSize(int width, int height) {
            frame.set(0, 0, width, height);
            new Handler(Looper.getMainLooper()).post(() -> emitSurfaceChanged(1, width, height));
        }
    }
}
