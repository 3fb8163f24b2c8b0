/*
 * Renders the camera's SurfaceTexture on a GLSurfaceView. While a recording is active, it draws
 * each frame again, with a rotated watermark, into an H.264 encoder, and a separate thread encodes
 * microphone audio and moves both encoders' output into an mp4 muxer. GL work runs on the renderer
 * thread: onSurfaceCreated builds the textures, the programs and a fresh SurfaceTexture, whose
 * frame callbacks trigger onDrawFrame. The main thread sets the watermark bitmap and starts or
 * stops recordings. The watermark is handed over through a change flag and this object's monitor,
 * and the active VideoRecorder through recordLock. A recorder is published only after it has fully
 * started and is unpublished before it is stopped, so onDrawFrame never draws into a released
 * encoder.
 */
package com.zalvolio.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import com.zalvolio.gongpaipai.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview: the camera draws into a SurfaceTexture (external OES texture) that this view
 * renders. While recording, each frame is drawn again, with the watermark, into a MediaCodec input
 * surface through an EGL context that shares the preview texture; microphone audio goes through
 * an AAC encoder, and MediaMuxer writes both into the mp4.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * Both methods run on the main thread through post. onSurfaceViewCreate fires again whenever
     * the GL context is recreated, handing over a new SurfaceTexture that the camera must switch
     * its output to.
     */
    public interface CameraGLSurfaceViewCallback {
        void onSurfaceViewCreate(SurfaceTexture surface);

        void onSurfaceViewChange(int width, int height);
    }

    /**
     * Cap on the longer side of the recorded video, in pixels; smaller previews keep their own
     * size, rounded to a multiple of 16.
     */
    private static final int MAX_VIDEO_SIZE = 1280;
    /**
     * Used for capture, for the AAC format and for turning the count of recorded samples into
     * timestamps, so all three agree.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * EGL attribute from the Android recordable extension; asking for it yields a config whose
     * window surfaces can be created on a MediaCodec input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Full-viewport quad as a four-vertex triangle strip in clip space; TEXTURE_COORDS lists the
     * matching texture corners in the same order.
     */
    private static final FloatBuffer VERTICES = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEXTURE_COORDS = floatBuffer(0, 0, 1, 0, 0, 1, 1, 1);
    /**
     * Shared by both programs. uMVPMatrix places the quad (identity for the camera, a pixel layout
     * for the watermark) and uTexMatrix maps texture coordinates (the SurfaceTexture transform for
     * the camera, identity for the watermark).
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * SAMPLER is a placeholder that onSurfaceCreated replaces with samplerExternalOES or
     * sampler2D, so one source serves both texture kinds.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform SAMPLER sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private CameraGLSurfaceViewCallback cameraGLSurfaceViewCallback;
    /**
     * Replaced on every onSurfaceCreated and read from the main thread through getSurfaceTexture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Filled in onDrawFrame and reused by the recorder's drawFrame in the same pass, so the
     * preview and the video use the same transform.
     */
    private final float[] textureMatrix = new float[16];
    /**
     * Scratch matrix that drawWatermark rebuilds for every recorded frame.
     */
    private final float[] watermarkMatrix = new float[16];
    private int cameraTextureId;
    private int watermarkTextureId;
    private int cameraProgram;
    private int watermarkProgram;

    // 水印：主线程设置，GL 线程上传为纹理
    private Bitmap watermarkBitmap;
    /**
     * Pending values written by setWatermarkBitmap under this object's monitor; uploadWatermark
     * copies them into the drawn fields below.
     */
    private int watermarkOrientation;
    private int watermarkCorner;
    /**
     * Volatile so onDrawFrame can test it without taking the monitor.
     */
    private volatile boolean watermarkChanged;
    /**
     * Zero means no watermark is uploaded, and drawWatermark then draws nothing.
     */
    private int watermarkWidth;
    private int watermarkHeight;
    /**
     * Orientation and corner that belong to the uploaded texture, so a change takes effect only
     * together with its bitmap.
     */
    private int drawnOrientation;
    private int drawnCorner;

    /**
     * Guards videoRecorder between the main thread, which swaps it, and the GL thread, which draws
     * into it while holding this lock.
     */
    private final Object recordLock = new Object();
    private VideoRecorder videoRecorder;

    public CameraGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only on requestRender, which onFrameAvailable calls for each camera
        // frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCameraGLSurfaceViewCallback(CameraGLSurfaceViewCallback callback) {
        this.cameraGLSurfaceViewCallback = callback;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * The watermark drawn into the recorded video: orientation 0/90/180/270 as the device is held,
     * corner 0 left-bottom, 1 left-top, 2 right-top, 3 right-bottom of the upright video.
     */
    public synchronized void setWatermarkBitmap(int orientation, int corner, Bitmap bitmap) {
        // Synchronized with uploadWatermark, so the GL thread never pairs a new bitmap with an old
        // orientation or corner.
        watermarkOrientation = orientation;
        watermarkCorner = corner;
        watermarkBitmap = bitmap;
        watermarkChanged = true;
    }

    /**
     * Starts writing the mp4; orientation becomes the video's rotation hint, so it plays upright.
     */
    public void startRecord(int orientation, String path) {
        // Built locally and published under recordLock only after start succeeds, so onDrawFrame
        // never sees a half-built recorder.
        VideoRecorder recorder = new VideoRecorder();
        try {
            // The view's current size sets the video's aspect ratio.
            recorder.start(path, orientation, getWidth(), getHeight());
            synchronized (recordLock) {
                videoRecorder = recorder;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // release checks each resource for null, so it can undo a start that failed partway.
            recorder.release();
        }
    }

    /**
     * Returns once the mp4 is finished (or after at most about half a second).
     */
    public void stopRecord() {
        VideoRecorder recorder;
        // Unpublishing first matters: once this block exits, onDrawFrame cannot be inside
        // drawFrame, since it draws while holding the same lock, so the recorder can be stopped
        // and released here.
        synchronized (recordLock) {
            recorder = videoRecorder;
            videoRecorder = null;
        }
        if (recorder != null) {
            // Blocks the caller while the drain thread finishes, for up to about half a second.
            recorder.stop();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        int[] textures = new int[2];
        // New names are needed each time because onSurfaceCreated runs in a fresh GL context,
        // where earlier textures and programs no longer exist.
        GLES20.glGenTextures(2, textures, 0);
        cameraTextureId = textures[0];
        watermarkTextureId = textures[1];
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        setTextureParameters(GLES20.GL_TEXTURE_2D, watermarkTextureId);
        cameraProgram = createProgram("#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT_SHADER.replace("SAMPLER", "samplerExternalOES"));
        watermarkProgram = createProgram(FRAGMENT_SHADER.replace("SAMPLER", "sampler2D"));
        // 新的 GL 上下文里水印纹理需要重新上传
        watermarkChanged = true;

        // The camera keeps writing into the old SurfaceTexture until the main-thread callback
        // switches it. The old one is therefore released only after that callback, inside the same
        // posted runnable.
        final SurfaceTexture oldTexture = surfaceTexture;
        final SurfaceTexture texture = new SurfaceTexture(cameraTextureId);
        texture.setOnFrameAvailableListener(this);
        surfaceTexture = texture;
        // 相机在主线程打开；旧的纹理等相机改接新纹理后再释放
        post(new Runnable() {
            @Override
            public void run() {
                if (cameraGLSurfaceViewCallback != null) {
                    cameraGLSurfaceViewCallback.onSurfaceViewCreate(texture);
                }
                if (oldTexture != null) {
                    oldTexture.release();
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
        // The viewport is state of the preview context; the recorder's shared context sets its own
        // in drawFrame, so neither disturbs the other.
        GLES20.glViewport(0, 0, width, height);
        post(new Runnable() {
            @Override
            public void run() {
                if (cameraGLSurfaceViewCallback != null) {
                    cameraGLSurfaceViewCallback.onSurfaceViewChange(width, height);
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage latches the newest camera frame into cameraTextureId and must come before
        // getTransformMatrix, which describes that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        // Uploaded here because texture calls need the GL thread with its context current.
        if (watermarkChanged) {
            uploadWatermark();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawQuad(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId, IDENTITY, textureMatrix);
        // Held across drawFrame so stopRecord cannot release the encoder while this frame is being
        // drawn into it.
        synchronized (recordLock) {
            if (videoRecorder != null) {
                videoRecorder.drawFrame();
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    /**
     * A null or recycled bitmap leaves watermarkWidth at zero, which turns the recorded watermark
     * off until a new bitmap is set.
     */
    private synchronized void uploadWatermark() {
        watermarkChanged = false;
        watermarkWidth = 0;
        if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTextureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, watermarkBitmap, 0);
            watermarkWidth = watermarkBitmap.getWidth();
            watermarkHeight = watermarkBitmap.getHeight();
            drawnOrientation = watermarkOrientation;
            drawnCorner = watermarkCorner;
        }
    }

    /**
     * Draws on texture unit 0; the sampler uniform is never set and so keeps its default of unit
     * 0. Locations are looked up on each call because the two programs may place their uniforms
     * and attributes differently.
     */
    private static void drawQuad(int program, int target, int texture, float[] mvpMatrix, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Linear filtering and clamp-to-edge, which are also the only settings this code gives the
     * external camera texture.
     */
    private static void setTextureParameters(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Links the shared vertex shader with the given fragment source; both programs therefore have
     * the attribute and uniform names drawQuad looks up.
     */
    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // glVertexAttribPointer needs a direct buffer in native byte order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to zero so GL reads the values from the start.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * One recording: H.264 from the GL thread's frames, AAC from the microphone, drained into the
     * muxer by its own thread.
     */
    private class VideoRecorder implements Runnable {
        /**
         * Video size in pixels, chosen in start; drawFrame and drawWatermark lay out in this
         * space.
         */
        private int width;
        private int height;
        /**
         * Video pixels per view pixel. With a 1080-wide view and a 720-wide video it is about
         * 0.667, which shrinks the watermark bitmap and the margin alike.
         */
        private float scale;
        private float margin;
        private MediaCodec videoEncoder;
        private MediaCodec audioEncoder;
        private Surface inputSurface;
        private AudioRecord audioRecord;
        private MediaMuxer muxer;
        /**
         * Stay -1 until the matching encoder reports its output format; the muxer starts once both
         * are set.
         */
        private int videoTrack = -1;
        private int audioTrack = -1;
        private boolean muxerStarted;
        /**
         * Base for audio timestamps, taken from System.nanoTime like the video frame timestamps,
         * so the two tracks line up.
         */
        private long startNanos;
        /**
         * Count of 16-bit mono samples queued so far.
         */
        private long audioSamples;
        /**
         * Set by stop on the main thread and read by the drain thread.
         */
        private volatile boolean stopping;
        private Thread thread;
        private EGLDisplay eglDisplay;
        private EGLContext eglContext;
        private EGLSurface eglSurface;

        void start(String path, int orientation, int viewWidth, int viewHeight) throws IOException {
            // 与预览同比例，长边不超过 MAX_VIDEO_SIZE，宽高取 16 的倍数
            float fit = Math.min(1f, (float) MAX_VIDEO_SIZE / Math.max(viewWidth, viewHeight));
            // For a 1080x1920 view: fit = 1280 / 1920 ≈ 0.667, width = round(45) * 16 = 720 and
            // height = round(80) * 16 = 1280. A 720x1280 view keeps fit 1 and its own size.
            width = Math.round(viewWidth * fit / 16) * 16;
            height = Math.round(viewHeight * fit / 16) * 16;
            scale = (float) width / viewWidth;
            // The on-screen text margin from resources, converted to video pixels.
            margin = getResources().getDimensionPixelSize(R.dimen.watermark_text_margin) * scale;

            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Four bits per pixel per second: 720 * 1280 * 4 = 3,686,400 bits per second.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // One key frame per second.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface is created between configure and start, as MediaCodec requires;
            // drawFrame renders into it.
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            // Twice the platform minimum, but never under 8192 bytes.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 2, 8192);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();

            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Rotation stored in the mp4 for players, while the frames are drawn as the preview
            // shows them.
            muxer.setOrientationHint(orientation);
            startNanos = System.nanoTime();
            // The drain thread starts last, once the encoders, the microphone and the muxer exist.
            thread = new Thread(this, "VideoRecorder");
            thread.start();
        }

        /**
         * On the GL thread, right after the preview frame: the same texture into the encoder.
         */
        void drawFrame() {
            // The preview's context and surfaces are saved so they can be made current again after
            // drawing to the encoder.
            EGLContext previewContext = EGL14.eglGetCurrentContext();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            // Created lazily on the first frame because it needs the GL thread's current display
            // and context. Sharing the preview context lets the encoder context use
            // cameraTextureId, both programs and the watermark texture.
            if (eglSurface == null) {
                eglDisplay = EGL14.eglGetCurrentDisplay();
                int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
                eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], previewContext,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                        new int[]{EGL14.EGL_NONE}, 0);
            }
            // If the encoder surface cannot be made current, this frame is not recorded.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                return;
            }
            GLES20.glViewport(0, 0, width, height);
            // Same texture and transform that onDrawFrame just used, now at video size.
            drawQuad(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId, IDENTITY, textureMatrix);
            drawWatermark();
            // Stamps the frame with System.nanoTime, the clock that startNanos, and so the audio
            // timestamps, also come from.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, System.nanoTime());
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            // Restores the preview context and surfaces so that later drawing targets the screen
            // again.
            EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, previewContext);
        }

        /**
         * Turned as the watermark view is on screen, in the corner that the rotation hint turns
         * into the chosen one.
         */
        private void drawWatermark() {
            // No watermark bitmap has been uploaded.
            if (watermarkWidth == 0) {
                return;
            }
            float w = watermarkWidth * scale;
            float h = watermarkHeight * scale;
            // At 90 or 270 degrees the drawn box swaps width and height, which the corner
            // placement below uses.
            boolean turned = drawnOrientation == 90 || drawnOrientation == 270;
            float boxWidth = turned ? h : w;
            float boxHeight = turned ? w : h;
            // 角落按顺时针编号（0 左上 1 右上 2 右下 3 左下），再按播放时的旋转倒转回录制画面
            int clockwise = (drawnCorner + 3 - drawnOrientation / 90 + 8) % 4;
            // Corner 0 at orientation 0 gives (0 + 3 - 0 + 8) % 4 = 3, the left-bottom corner; at
            // orientation 90 it gives 10 % 4 = 2, the right-bottom of the recorded frame. Indices
            // 0 and 3 sit on the left edge and 0 and 1 at the top, each inset by the margin plus
            // half the box.
            float centerX = (clockwise == 0 || clockwise == 3) ? margin + boxWidth / 2 : width - margin - boxWidth / 2;
            float centerY = clockwise < 2 ? margin + boxHeight / 2 : height - margin - boxHeight / 2;

            // 像素坐标（y 向下），旋转方向与 View.setRotation 相同
            Matrix.orthoM(watermarkMatrix, 0, 0, width, height, 0, -1, 1);
            // The transforms apply to the quad in reverse order: it is scaled to half the bitmap
            // size (the quad spans -1..1), turned, then moved to the center.
            Matrix.translateM(watermarkMatrix, 0, centerX, centerY, 0);
            // Orientation 90, for example, turns the quad by 270 degrees.
            Matrix.rotateM(watermarkMatrix, 0, (360 - drawnOrientation) % 360, 0, 0, 1);
            Matrix.scaleM(watermarkMatrix, 0, w / 2, h / 2, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE for the source takes colors as already multiplied by alpha, the form in which
            // Android bitmaps are stored.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            drawQuad(watermarkProgram, GLES20.GL_TEXTURE_2D, watermarkTextureId, watermarkMatrix, IDENTITY);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] pcm = new byte[2048];
            boolean audioEnd = false;
            boolean videoEnd = false;
            boolean audioEndQueued = false;
            long deadline = 0;
            try {
                // Runs until both encoders report end of stream, or until 400 ms after stop was
                // first seen, whichever comes first.
                while (!audioEnd || !videoEnd) {
                    boolean end = stopping;
                    // The deadline is set on the first pass that sees stopping and checked on
                    // later passes.
                    if (end && deadline == 0) {
                        deadline = System.currentTimeMillis() + 400;
                    } else if (end && System.currentTimeMillis() > deadline) {
                        break;
                    }
                    if (!audioEndQueued) {
                        // Feeds PCM until the end-of-stream buffer has been queued; after that the
                        // loop only drains.
                        audioEndQueued = feedAudio(pcm, end);
                    }
                    // While recording, drain polls without waiting, so the loop is paced by the
                    // input-buffer wait and the microphone read; once stopping, each drain waits
                    // up to 10 ms.
                    audioEnd = audioEnd || drain(audioEncoder, info, false, end);
                    videoEnd = videoEnd || drain(videoEncoder, info, true, end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Queues one block of microphone PCM, or the end of stream; true once the end is queued.
         */
        private boolean feedAudio(byte[] pcm, boolean end) {
            // Waits up to 10 ms for an input buffer; if none is free, nothing is read on this
            // pass.
            int index = audioEncoder.dequeueInputBuffer(10000);
            if (index < 0) {
                return false;
            }
            // In microseconds: after 44,100 samples, the next buffer is stamped one second after
            // startNanos.
            long presentationUs = startNanos / 1000 + audioSamples * 1000000L / SAMPLE_RATE;
            if (end) {
                audioEncoder.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
            ByteBuffer buffer = audioEncoder.getInputBuffers()[index];
            buffer.clear();
            // Reads at most the buffer's capacity; a negative read result counts as zero bytes, so
            // an empty buffer is queued.
            int length = Math.max(audioRecord.read(pcm, 0, Math.min(pcm.length, buffer.capacity())), 0);
            buffer.put(pcm, 0, length);
            audioEncoder.queueInputBuffer(index, 0, length, presentationUs, 0);
            // Two bytes per 16-bit mono sample: a full 2048-byte read adds 1024 samples, about 23
            // ms.
            audioSamples += length / 2;
            return false;
        }

        /**
         * Moves the encoder's output into the muxer, which starts once both tracks are known; true
         * at the end of stream.
         */
        private boolean drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean video, boolean wait) {
            ByteBuffer[] outputs = codec.getOutputBuffers();
            while (true) {
                // Loops until the codec has nothing ready or reports end of stream.
                int index = codec.dequeueOutputBuffer(info, wait ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return false;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Each encoder reports its format; the muxer starts only after both tracks are
                    // added.
                    int track = muxer.addTrack(codec.getOutputFormat());
                    if (video) {
                        videoTrack = track;
                    } else {
                        audioTrack = track;
                    }
                    if (videoTrack >= 0 && audioTrack >= 0) {
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (index >= 0) {
                    // Output that arrives before the muxer starts is released unwritten. Codec
                    // config buffers are skipped because that data already came with the track
                    // format.
                    if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer data = outputs[index];
                        // The muxer reads the sample from the buffer's position up to its limit.
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
                    }
                    // Every dequeued buffer is returned, written or not, so the encoder can reuse
                    // it.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true;
                    }
                }
            }
        }

        /**
         * On the main thread, after the GL thread has let go of the recorder.
         */
        void stop() {
            // Set before signalling, so the drain thread queues the audio end and starts its 400
            // ms deadline.
            stopping = true;
            try {
                // Ends the video stream that comes through the input surface; audio ends through
                // feedAudio.
                videoEncoder.signalEndOfInputStream();
                // Waits at most 500 ms, a little longer than the thread's own 400 ms deadline.
                thread.join(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not the thread has finished.
            release();
        }

        void release() {
            // The EGL surface and context exist only if drawFrame ran at least once.
            if (eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            if (audioEncoder != null) {
                audioEncoder.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (muxer != null) {
                try {
                    // Only a started muxer is stopped; an IllegalStateException from stop is
                    // logged, and the muxer is still released.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                muxer.release();
            }
        }
    }
}
