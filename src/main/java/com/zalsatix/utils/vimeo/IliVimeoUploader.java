/*
 * Turns an activity result for a recorded or picked video into a started UploadService.
 * uploadVideo finds the file: for TAKE_VIDEO_CODE it is a fixed temp.mp4 in the caller's
 * app-specific movies folder, and for VIDEO_GALLERY_CODE it is the path the media store gives for
 * the returned Uri. The private constructor then puts that path, the JSON data and the progress
 * flag into intent extras and starts the service. The service reports back through local
 * broadcasts that use the action and extra constants declared here.
 */
package com.zalsatix.utils.vimeo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

public class IliVimeoUploader
{
	/**
	 * Extra keys shared with UploadService: this class writes the file path, JSON and progress
	 * flag, and the service sends current and total size with UPDATE_ACTION and the error flag
	 * with DONE_ACTION.
	 */
	public static final String UPLOAD_URL_KEY = "uploadUrl";
	public static final String FILE_PATH_KEY = "filePath";
	public static final String FILE_SIZE_KEY = "fileSize";
	public static final String JSON_TO_SERVER_KEY = "jsonToServer";
	public static final String SHOW_PROGRESS_KEY = "showProgress";
	public static final String ERROR_OCCURED_KEY = "error";
	public static final String CURRENT_UPLOAD = "currentUploadSize";

	public static final String TICKET_GENERATED_ACTION =
		"com.zalsatix.utils.vimeo_upload.IliVimeoUploader.TICKET_GENERATED";

	public static final String UPDATE_ACTION =
		"com.zalsatix.utils.vimeo_upload.IliVimeoUploader.UPDATE";

	public static final String DONE_ACTION =
		"com.zalsatix.utils.vimeo_upload.IliVimeoUploader.DONE";

	public static final int VIDEO_GALLERY_CODE = 54;
	public static final int TAKE_VIDEO_CODE = 53;

	/**
	 * The caller must also be a Context, because it is cast at the query and at the service start.
	 * Any other request code returns without doing anything. For TAKE_VIDEO_CODE, a caller that is
	 * not an AppCompatActivity leaves file null, so no service is started.
	 */
	public static void uploadVideo(Caller caller, int requestCode, Intent data, String jsonDataToServer,
		boolean showProgress)
	{
		File file = null;

		if (requestCode == TAKE_VIDEO_CODE)
		{
			if (caller instanceof AppCompatActivity)
			{
				// The camera must have written temp.mp4 into this same folder, or the method logs
				// and returns.
				File videoFolder = ((AppCompatActivity) caller).getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				file = new File(videoFolder, "temp.mp4");

				if (!file.exists())
				{
					Log.e("Upload Video", "file doesn't exist");
					return;
				}
			}
		}
		else if (requestCode == VIDEO_GALLERY_CODE)
		{
			// data is read only on this branch, so it must be non-null for gallery results.
			Uri selectedImage = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			Cursor cursor = ((Context) caller).getContentResolver().query(
				selectedImage, filePathColumn, null, null, null);

			// No row, no DATA column or no path in it (e.g. a cloud or document provider) leaves
			// picturePath null, and nothing is uploaded.
			String picturePath = null;
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (cursor.moveToFirst() && columnIndex >= 0)
			{
				picturePath = cursor.getString(columnIndex);
			}
			cursor.close();

			if (picturePath == null)
			{
				Log.e("Upload Video", "no file path for " + selectedImage);
				return;
			}
			file = new File(picturePath);
		}
		else
		{
			return;
		}

		Log.e("Vimeo video upload", "before IliVimeoUploader constructor");
		if (file != null)
		{
			// The object is not kept; constructing it only starts the service.
			new IliVimeoUploader((Context) caller, file.getAbsolutePath(), jsonDataToServer, showProgress);
		}
	}

	private IliVimeoUploader(Context context, String filePath, String jsonDataToServer,
		boolean showProgress)
	{
		Log.e("Vimeo video upload", "before startService in IliVimeoUploader constructor");
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(FILE_PATH_KEY, filePath);
		intent.putExtra(JSON_TO_SERVER_KEY, jsonDataToServer);
		intent.putExtra(SHOW_PROGRESS_KEY, showProgress);
		context.startService(intent);
	}

	public static boolean isVideoResult(int requestCode)
	{
		return requestCode == TAKE_VIDEO_CODE || requestCode == VIDEO_GALLERY_CODE;
	}

	public interface Caller
	{
		void onVimeoProgressUpdate(long current, long size);

		void onVimeoUploadDone(boolean error);
	}
}
