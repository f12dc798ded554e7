package com.zalsatix.utils.vimeo;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.CountDownLatch;

public class UploadService extends IntentService
{
	private static final String TAG = UploadService.class.getName();

	private File upFile;
	private String jsonDataToServer;
	private Exception exception;
	private boolean showProgress;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder notiBuilder;
	private int notificationId;
	private static int notificationIdGen = 0;
	private CountDownLatch uploadDone;
	/** The upload link of the upload task that ended last. */
	private volatile String endedUploadLink;

	public UploadService()
	{
		super("VimeoUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Each handled intent takes the next id (0, 1, 2, ...), so each upload gets its own
		// notification. The static counter restarts at 0 with the process.
		notificationId = notificationIdGen;
		notificationIdGen += 1;
		exception = null;
		mNotificationManager =
			(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Log.e("Vimeo video upload", "Service Started");

		Bundle bundle = intent.getExtras();

		jsonDataToServer = bundle.getString(IliVimeoUploader.JSON_TO_SERVER_KEY);
		showProgress = bundle.getBoolean(IliVimeoUploader.SHOW_PROGRESS_KEY);

		String upFilePath = bundle.getString(IliVimeoUploader.FILE_PATH_KEY);
		upFile = new File(upFilePath);
		notiBuilder = new NotificationCompat.Builder(this);
		Log.e("Vimeo video upload", "onHandleIntent():  - " + upFile.getAbsolutePath()
			+ " - " + jsonDataToServer + " - " + showProgress);
		uploadDone = new CountDownLatch(1);
		startUpload();
		// The upload goes on in callbacks and threads of its own. The next intent waits for its
		// end (emdUpload), so that it does not take over the fields this upload still uses.
		try
		{
			uploadDone.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	protected void startUpload()
	{
		Log.e("Vimeo video upload", "startUpload(): start");
		generateUploadTicket();
	}

	private void generateUploadTicket()
	{
		// fSize stays null when the file is missing, is a directory or is empty, and
		// createVimeoUploadTicket then receives null.
		Long fSize = null;

		if (upFile != null && upFile.exists() && upFile.isFile() && upFile.length() != 0)
		{
			fSize = upFile.length();
		}

		IliApplication.getInstance().getIliRequester().createVimeoUploadTicket(fSize,
			new NetworkResponseHandler<UploadTicket>()
			{
				@Override
				public void onSuccess(UploadTicket uploadTicket)
				{
					// This RemoteViews is built once per ticket and reused by every updateProgress
					// call for that upload.
					RemoteViews views = new RemoteViews(getPackageName(), R.layout.upload_progress_not_done_notification);
					notiBuilder.setSmallIcon(R.drawable.ic_launcher)
						.setContent(views);
					uploadVideo(uploadTicket, views);
				}

				@Override
				public void onRequestAddedToQueue(int requestId)
				{
				}

				@Override
				public void handleCommonErrorBehaviour()
				{
					exception = new Exception("ERROR creating the upload ticket");
					emdUpload();
				}
			}
		);
	}

	private void uploadVideo(final UploadTicket uploadTicket, final RemoteViews views)
	{
		// Polls the upload status once a second until the whole file has arrived or the upload task
		// has ended
		Runnable checkUpdateDisplay = new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					// Read before the check, so that a check after the task's end sees all it sent.
					boolean ended = endedUploadLink != null && endedUploadLink.equals(uploadTicket.getUploadLink());
					Long uploadedSize = null;
					try
					{
						uploadedSize = IliApplication.getInstance().getIliRequester().checkVimeoUpload(
							uploadTicket.getUploadLink());
					}
					catch (IOException e)
					{
						Log.e("Vimeo Video Upload", e.getMessage() + "asd", e);
					}

					// A null size (an IOException, e.g. a dropped connection) is checked again on the
					// next round while the upload task runs. A complete size, or any once the task
					// has ended, ends the loop; the server refuses to complete a partial file.
					// Either way, finalizeVimeoUpload runs exactly once.
					if (uploadedSize != null && !uploadedSize.equals(upFile.length()) && !ended)
					{
						Log.e("Vimeo Video Upload", "IliActivity.onVimeoProgressUpdate.onPostExec(): " + uploadedSize);
						updateProgress(uploadedSize, views);
					}
					else if (uploadedSize != null || ended)
					{
						Log.e("Vimeo Video Upload", "IliActivity.onVimeoProgressUpdate.onPostExec(): cancel");
						finalizeVimeoUpload(uploadTicket.getCompletePayload());
						break;
					}

					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}
		};

		// Polling starts before the upload task and runs alongside it. The task's end is seen
		// through endedUploadLink; only the polling loop decides when to finalize.
		new Thread(checkUpdateDisplay).start();

		UploadVideoAsyncTask uploadVideoAsyncTask = new UploadVideoAsyncTask(uploadTicket.getUploadLink());
		uploadVideoAsyncTask.execute();
	}

	private class UploadVideoAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private String uploadUrl;

		UploadVideoAsyncTask(String uploadUrl)
		{
			this.uploadUrl = uploadUrl;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			IliApplication.getInstance().getIliRequester().uploadVideo(uploadUrl, upFile);
			endedUploadLink = uploadUrl;
			return null;
		}
	}

	private void finalizeVimeoUpload(String completeUrl)
	{
		IliApplication.getInstance().getIliRequester().completeVimeoUpload(completeUrl,
			new NetworkResponseHandler<String>()
			{
				@Override
				public void onSuccess(String videoUrl)
				{
					uploadVideoInformationToIliServer(videoUrl);
				}

				@Override
				public void onRequestAddedToQueue(int requestId)
				{
				}

				@Override
				public void handleCommonErrorBehaviour()
				{
					exception = new Exception("ERROR completing the upload");
					emdUpload();
				}
			}
		);
	}

	private void uploadVideoInformationToIliServer(String videoUrl)
	{
		IliApplication.getInstance().getIliRequester().uploadVideoInformationToIliServer(jsonDataToServer, videoUrl,
			new NetworkResponseHandler<Boolean>()
			{
				@Override
				public void onSuccess(Boolean response)
				{
					// A false response is turned into an error so that emdUpload broadcasts
					// error=true. handleCommonErrorBehaviour does the same with an exception of
					// its own, so a DONE_ACTION is always sent.
					if (!response)
					{
						exception = new Exception("ERROR uploading video data to main server");
					}
					emdUpload();
				}

				@Override
				public void onRequestAddedToQueue(int requestId)
				{
				}

				@Override
				public void handleCommonErrorBehaviour()
				{
					Log.e(TAG, "uploadVideoInformationToIliServer error");
					exception = new Exception("ERROR uploading video data to main server");
					emdUpload();
				}
			}
		);
	}

	private void updateProgress(Long uploadedSize, RemoteViews views)
	{
		// Example: 5242880 of 20971520 bytes gives 25.0 and the text "5.00MB / 20.00MB (25.0%)".
		long totalSize = upFile.length();
		double progress = 1.0 * uploadedSize / totalSize * 100;

		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		String formattedFileSize = decimalFormat.format(uploadedSize / 1024. / 1024.) + "MB"
			+ " / "
			+ new DecimalFormat("#0.00").format(totalSize / 1024. / 1024.) + "MB"
			+ " (" + new DecimalFormat("#0.0").format(progress) + "%)";

		// The bar's max is 100, and the int cast truncates, so 99.9% shows as 99.
		views.setProgressBar(R.id.progressBar, 100, (int) progress, false);
		views.setTextViewText(R.id.progressBarText, formattedFileSize);
		mNotificationManager.notify(notificationId, notiBuilder.build());
		// Listeners receive both sizes as longs under CURRENT_UPLOAD and FILE_SIZE_KEY.
		Intent updateIntent = new Intent(IliVimeoUploader.UPDATE_ACTION);
		updateIntent.putExtra(IliVimeoUploader.CURRENT_UPLOAD, uploadedSize);
		updateIntent.putExtra(IliVimeoUploader.FILE_SIZE_KEY, upFile.length());
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
	}

	/**
	 * Reuses notificationId so the final notification replaces the progress one. Then it
	 * broadcasts DONE_ACTION with ERROR_OCCURED_KEY set from exception, and lets onHandleIntent
	 * return.
	 */
	protected void emdUpload()
	{
		Intent intent = new Intent(IliVimeoUploader.DONE_ACTION);
		if (exception != null)
		{
			Log.e("Upload Video", exception.getMessage(), exception);
			intent.putExtra(IliVimeoUploader.ERROR_OCCURED_KEY, true);
		}
		else
		{
			Log.e("Upload Video", "Upload Complete");
			intent.putExtra(IliVimeoUploader.ERROR_OCCURED_KEY, false);
		}

		Log.e("Vimeo video upload", "UploadService.endUpload()");

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		notiBuilder = new NotificationCompat.Builder(this);

		notiBuilder.setSmallIcon(R.drawable.ic_stat_notification)
			.setLargeIcon(icon)
			.setContentTitle(getString(R.string.videoUpload))
			.setContentText(getString(exception != null ? R.string.uploadFailed : R.string.videoUploadSuccessful));

		mNotificationManager.notify(notificationId, notiBuilder.build());

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		uploadDone.countDown();
	}
}
