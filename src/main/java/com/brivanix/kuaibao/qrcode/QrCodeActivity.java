package com.brivanix.kuaibao.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import app.base.BaseActivity;
import app.core.Logger;

/**
 * Scans a QR code with the camera: each preview frame is decoded until one holds a code, whose
 * text goes back as the extra "data" with RESULT_OK. Extras "layout" (with a title bar and a
 * container for the preview) and "title" (a string id) are optional.
 */
public class QrCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", R.layout.activity_user_scan));
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        findViewById(R.id.back).setOnClickListener(this);
        SurfaceView preview = new SurfaceView(this);
        ((ViewGroup) findViewById(R.id.container)).addView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.error("QrCodeActivity", "camera", e);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The frame's first width x height bytes are its luminance (the default NV21 format).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("data", text));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: the next one is tried
        }
    }
}
