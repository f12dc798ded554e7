/*
 * Hosts a ZXing scanner view limited to QR codes and returns the first decoded text to the caller
 * under QR_RESULT with RESULT_OK; the cancel button and back press return a cancel message with
 * RESULT_CANCELED instead. The camera starts in onResume when permission is already held;
 * otherwise onCreate asks for it and RuntimePermissionsUtil reports back through
 * permissionGranted, permissionDenied or permissionBlocked. A denial shows a dialog that asks
 * again, and a blocked permission sends the user to this app's settings screen.
 */
package com.zalsatix.utils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.utils.RuntimePermissionsUtil;

import java.util.ArrayList;
import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, RuntimePermissionsUtil.PermissionActions {
    /**
     * Request code passed to askPermission and to receivedPermissionResult; the permission
     * callbacks act only when they get it back.
     */
    private static final int QR_CAMERA_PERMISSION = 357;
    /**
     * Extra key under which the scanned text or the cancel message is put into the returned
     * intent.
     */
    public static final String QR_RESULT = "qrResult";

    private ZXingScannerView scannerView;
    private Button button_cancelScan;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        ViewGroup v = (ViewGroup) findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        // Restricting the decoder to QR_CODE keeps other barcode types from producing results.
        scannerView.setFormats(new ArrayList<>(Collections.singletonList(BarcodeFormat.QR_CODE)));
        v.addView(scannerView);
        button_cancelScan = (Button) findViewById(R.id.button_cancelScan);
        button_cancelScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is a message rather than scan content, so
                // callers must check the result code.
                sendResult(RESULT_CANCELED, "Scanning code cancelled.");
                finish();
            }
        });

        // Only the request is made here; the camera starts later from onResume or
        // permissionGranted.
        if (RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA))
            askCameraPermission();

    }

    private void sendResult(int result, String text) {
        Log.v("avocado", text);
        // The launching intent is reused as the result, so any extras the caller sent come back
        // along with QR_RESULT.
        Intent i = getIntent();
        i.putExtra(QR_RESULT, text);
        setResult(result, i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is where the camera first starts when
        // permission is already held.
        if (!RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA))
            startCameraForScanning();
    }


    private void askCameraPermission() {
        RuntimePermissionsUtil.askPermission(this, Manifest.permission.CAMERA, QR_CAMERA_PERMISSION);
    }

    /***
     * Triggers the scanner View to report results back to the receiving Activity.
     * Used in {@link #onResume()} and once the camera permission is granted.
     */
    private void startCameraForScanning() {
        // The handler is set before the camera starts so that every decoded result reaches
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    /***
     * Stops the Camera view from hogging the phone's camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same permission check as onResume, so the camera is stopped only when it could
        // have been started.
        if (!RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA))
            scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The result is set before finish so the caller receives it.
        sendResult(RESULT_OK, rawResult.getText());
        finish();
    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed, which finishes the activity.
        sendResult(RESULT_CANCELED, "Scanning code cancelled.");
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera is requested, so just the first permission is passed on. An interrupted
        // request answers with empty arrays, which counts as cancelled: nothing is passed on.
        if (permissions.length > 0)
            RuntimePermissionsUtil.receivedPermissionResult(this, QR_CAMERA_PERMISSION, permissions[0], this);
    }

    @Override
    public void permissionGranted(int requestCode) {
        // Starting here covers the case where permission arrives while the activity is already
        // resumed.
        if (requestCode == QR_CAMERA_PERMISSION)
            startCameraForScanning();
    }

    @Override
    public void permissionDenied(int requestCode) {
        if (requestCode == QR_CAMERA_PERMISSION) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissionRequired))
                    .setMessage(getString(R.string.cameraPermissionRequired))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requesting again repeats the system prompt, so the cycle continues
                            // until the user grants or blocks the permission.
                            askCameraPermission();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    public void permissionBlocked(int requestCode) {
        // A blocked permission no longer shows the system prompt, so this non-cancelable dialog
        // opens the app settings screen instead.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permissionRequired))
                .setMessage(getString(R.string.cameraPermissionRequired))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IliHelperMethods.goToThisAppSettings(QRCodeScannerActivity.this);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
