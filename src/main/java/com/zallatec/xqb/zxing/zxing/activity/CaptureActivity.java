/*
 * Scans a QR code with the default camera. surfaceCreated opens the camera and arms a one-shot
 * preview callback. Each delivered NV21 frame is turned into JPEG, then a Bitmap, then decoded
 * with a QR-only ZXing reader, and a failed frame re-arms the callback for the next one. The first
 * success sets finished, releases the camera and returns the text. The camera is also released on
 * pause and when the surface is destroyed.
 */
package com.zallatec.xqb.zxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zallatec.xqb.R;
import com.zallatec.xqb.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描页面：相机预览的每一帧交给 onFrame 解码，解出设备码后以 RESULT_OK 返回，
 * 结果放在 String extra "result" 里（EquipmentCodeSetActivity 以请求码 0 启动本页面）。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    private Camera camera;
    /**
     * Set once a code is decoded; after that, frames are ignored and the callback is not re-armed.
     */
    private boolean finished = false;
    /**
     * One reader keeps the hints and is reset after every decode, so it is reused across frames.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Only QR codes are searched for, and TRY_HARDER spends more time on each frame to find
        // them.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
        // The camera is opened only once the surface exists, in surfaceCreated.
        preview.getHolder().addCallback(this);

        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button returns RESULT_CANCELED without any data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // This rotates only the on-screen preview; the frame bytes reach onPreviewFrame
            // unrotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // One-shot means only the next frame is delivered, so a slow decode never queues
            // frames; onPreviewFrame re-arms it.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // 没有后置相机或相机被占用
            Log.e(TAG, "open camera failed: " + e.getMessage());
            // On failure camera is released and set to null, so later releaseCamera calls and the
            // re-arm check do nothing.
            releaseCamera();
            ToastUtil.show(getResources().getString(R.string.a2_capture_camera_error), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // releaseCamera checks for null, so it is harmless here and in onPause whichever of the
        // two runs first.
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * 相机预览帧（NV21），转成 Bitmap 后解码；没有解出时再取下一帧。
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (finished || data == null) {
            return;
        }
        try {
            // The preview size is read for every frame so that the YUV image matches the buffer's
            // dimensions.
            Camera.Size size = cam.getParameters().getPreviewSize();
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JPEG round trip at quality 90 yields a Bitmap for decode, which reads RGB
            // pixels.
            yuv.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
            byte[] jpeg = out.toByteArray();
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // A decoded frame returns without re-arming because onFrame has already released the
            // camera.
            if (frame != null && onFrame(frame)) {
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "preview frame error: " + e.getMessage());
        }
        // Re-arms only while a camera is still held and nothing is decoded; after release camera
        // is null, so a released camera never gets a new callback.
        if (camera != null && !finished) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * 解码一帧；解出二维码时返回 RESULT_OK（extra "result"）并关闭页面。
     *
     * @return 是否解出
     */
    public boolean onFrame(Bitmap frame) {
        // An already finished scan counts as decoded, so the caller stops.
        if (finished) {
            return true;
        }
        String code = decode(frame);
        if (code == null) {
            return false;
        }
        // finished is set before the release and finish, so any frame arriving later returns at
        // once.
        finished = true;
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("result", code);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    /**
     * 用 zxing 解出图中的二维码文本，没有二维码时返回 null。
     */
    public String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, e.g. a 1920x1080 frame needs 2,073,600 ints, about 8 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs after both success and ReaderException, so no state carries over to the
            // next frame.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopPreview and release, so no frame is
            // delivered after the camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Setting the field to null makes a second call a no-op.
            camera = null;
        }
    }
}
