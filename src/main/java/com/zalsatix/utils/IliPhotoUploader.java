package com.zalsatix.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;
import com.zalsatix.eventbrowser.page.sidebar.ProfilePicture;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/***
 * Executes asynchronous calls in order to upload a new profile picture or an image.
 * Can either extract a photo from an external intent (Camera, Gallery) or receive a photo from internal Intent.
 */
public class IliPhotoUploader {
    /**
     * extractFileFromIntent and isPhotoResult recognise only these two request codes.
     */
    private static final int GALLERY_CODE = 46;
    private static final int TAKE_PHOTO_CODE = 52;
    private static final String TAG = IliPhotoUploader.class.getName();
    /**
     * Shared static state written by extractFileFromIntent and read straight after it in
     * uploadPhoto. Another extraction in between would overwrite it.
     */
    private static int detectedAngle;

    /**
     * Weak, so a pending upload does not keep a closed activity alive. Every use checks for null.
     */
    private final WeakReference<IliActivity> context;
    private ProgressDialog progress;
    private String jsonData = null;
    private File imageFile;
    private int rotationAngle;
    private boolean forProfilePicture = false;
    private Exception exception;

    /***
     * Create an uploader that will upload a new photo to the backend.
     *
     * @param activity The activity calling this task
     * @param jsonData The data needed by the backen to validate the image
     * @param photoFile The photo extracted from an activity
     * @param rotatedAngle The image's rotated angle
     * @param forProfilePicture Indicates if the picture should be set as the user's profile picture.
     */
    private IliPhotoUploader(IliActivity activity, String jsonData, File photoFile, int rotatedAngle, boolean forProfilePicture) {
        this.context = new WeakReference<>(activity);
        this.jsonData = jsonData;
        this.imageFile = photoFile;
        this.rotationAngle = rotatedAngle;
        this.forProfilePicture = forProfilePicture;
    }

    public static void uploadPhoto(IliActivity activity, int currentResult, String jsonData, Intent intent, boolean forProfilePicture) throws ImageProcessingException {
        File photoFile = extractFileFromIntent(activity, intent, currentResult);
        new IliPhotoUploader(activity, jsonData, photoFile, detectedAngle, forProfilePicture).upload(forProfilePicture);
    }

    /***
     * Gets the actual file object of an image, as well as possible rotations on the image
     *
     * @param currentResult Either {@link IliPhotoUploader#TAKE_PHOTO_CODE} or {@link IliPhotoUploader#GALLERY_CODE}
     * @param data The Intent data received
     * @return The file object extracted from the result sent from another application
     * @throws ImageProcessingException when the Intent fails to get the image file
     */
    public static File extractFileFromIntent(Context context, Intent data, int currentResult) throws ImageProcessingException {
        File photoFile;
        // The camera result is expected at the fixed path temp.jpg in the app's external pictures
        // folder. The intent data is not read in this branch.
        if (currentResult == TAKE_PHOTO_CODE) {
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = new File(storageDir, "temp.jpg");

            if (!photoFile.exists())
                throw new ImageProcessingException("File does not exist");

        } else if (currentResult == GALLERY_CODE) {
            // Gallery results arrive as content URIs, which are resolved to a file path through
            // the MediaStore DATA column.
            Uri selectedImage = data.getData();

            if (selectedImage == null)
                throw new ImageProcessingException("Selected image was null");

            // Get the path of the image from the content manager.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor.
            Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor == null)
                throw new ImageProcessingException("Cursor was null");

            // Move to the first row from the cursor and get the path of the image. No row, no DATA
            // column or no path in it (e.g. a cloud or document provider) leaves it null.
            String imagePath = null;
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The path is read before the cursor is closed.
            if (cursor.moveToFirst() && columnIndex >= 0)
                imagePath = cursor.getString(columnIndex);
            cursor.close();
            if (imagePath == null)
                throw new ImageProcessingException("Image path was null");
            photoFile = new File(imagePath);

        } else
            throw new ImageProcessingException("Failed to extract image.");

        // Reset so that an orientation read which fails does not reuse an earlier angle. The
        // upload then continues unrotated.
        detectedAngle = 0;
        try {
            detectedAngle = IliBitmapUtils.findPhotoOrientation(photoFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("PHTO ORIENTATIOn", e.toString(), e);
        }

        return photoFile;
    }

    /***
     * Delegates the call to the respective uploading method (profile picture or image from within the app)
     */
    private void upload(boolean forProfilePicture) throws ImageProcessingException {
        // The bitmap is decoded with the rotation applied before either upload path runs.
        Bitmap photo = IliBitmapUtils.getBitmapFromFile(imageFile, rotationAngle);
        if (forProfilePicture)
            uploadProfilePicture(photo);
        else
            uploadImage(photo);
    }

    private void uploadProfilePicture(final Bitmap bitmap) throws ImageProcessingException {
        // The progress dialog opens before the request. Success and common errors both close it
        // through handlePostExecute.
        handlePreExecute();
        IliApplication.getInstance().getIliRequester().uploadProfilePicture(bitmap, new NetworkResponseHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handlePostExecute(bitmap, true);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handlePostExecute(bitmap, false);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error typedValue) {
                super.onServerFailed(typedValue);
                // The toast is shown only while the activity is still reachable.
                if (context.get() != null)
                    Toast.makeText(context.get(), typedValue.getMessage(context.get()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestAddedToQueue(int requestID) {

            }
        });
    }

    private void uploadImage(final Bitmap bitmap) throws ImageProcessingException {
        handlePreExecute();
        IliApplication.getInstance().getIliRequester().uploadImage(jsonData, bitmap, new NetworkResponseHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handlePostExecute(bitmap, true);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                handlePostExecute(bitmap, false);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error typedValue) {
                super.onServerFailed(typedValue);
                if (context.get() != null)
                    Toast.makeText(context.get(), typedValue.getMessage(context.get()), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestAddedToQueue(int requestID) {

            }
        });
    }

    private void handlePreExecute() {
        // No dialog is created when the activity is already gone.
        if (context.get() != null) {
            progress = new ProgressDialog(context.get(), R.style.AppSpecializedDialogs);
            progress.setMessage("Uploading photo");
            progress.show();
        }
    }

    private void handlePostExecute(Bitmap bitmap, boolean operationOk) {
        cancelProgress();
        IliActivity activity = context.get();
        // Dialogs cannot be shown on a finishing or collected activity.
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppSpecializedDialogs)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true);

        if (!operationOk)
            builder.setMessage(R.string.photoUploadError).show();
        else {
            if (forProfilePicture)
                builder.setMessage(R.string.profilePhotoSuccess).show();
            else
                builder.setMessage(R.string.photoUploadSuccessful).show();

            // Only activities implementing ProfilePicture receive the new bitmap directly.
            if (forProfilePicture && activity instanceof ProfilePicture)
                ((ProfilePicture) activity).onProfilePictureChange(bitmap);

            // The profile is refetched after every successful upload, including non-profile
            // images.
            Profile.fetchProfile(activity);
        }
    }


    private void cancelProgress() {
        // No dialog is created when the activity was already gone before the upload started
        if (progress != null && progress.isShowing())
            progress.cancel();
    }

    public static boolean isPhotoResult(int requestCode) {
        return (requestCode == TAKE_PHOTO_CODE || requestCode == GALLERY_CODE);
    }
}
