/*
 * Saves the image argument into a folder named after the app under the public Pictures directory,
 * showing a horizontal progress dialog while an AsyncTask copies the bytes. init runs after
 * injection, so the image argument is already set when the task starts, and onCreateDialog builds
 * the dialog that the task later updates. The bar stays indeterminate until the first percentage
 * arrives. When the copy ends, a toast reports the saved path or an error and the dialog dismisses
 * itself. Cancelling the dialog cancels the task, which then deletes the partial file instead of
 * reporting.
 */
package com.norbezo.chiveon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.JarvisDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

@EFragment
public class DownloadFragment extends JarvisDialogFragment {

	@FragmentArg
	public ImageProvider.Image image;

	private ProgressDialog dialog;
	private DownloadTask task;
	private File downloadPath;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = new ProgressDialog(getJarvisActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(true);

		return dialog;

	}

	@AfterInject
	public void init() {

		downloadPath = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				getString(R.string.app_name));
		// Creates the folder on first use and does nothing when it already exists.
		downloadPath.mkdirs();

		task = new DownloadTask();
		// The reference is kept so that onCancel can stop this task.
		task.execute(image);

	}

	public class DownloadTask extends AsyncTask<ImageProvider.Image, Integer, Boolean> {

		File downloadTo;

		@Override
		protected Boolean doInBackground(ImageProvider.Image... params) {

			ImageProvider.Image image = params[0];

			try {

				// step 1: create downloadTo file
				URL url = new URL(image.getUrl());
				// Keeps the last path segment with its slash, e.g. /a/b/pic.jpg gives /pic.jpg,
				// placed under downloadPath.
				downloadTo = new File(downloadPath, url.getFile().substring(
						url.getFile().lastIndexOf("/")));
				// An existing file with that name is kept here and overwritten by the stream
				// below.
				downloadTo.createNewFile();

				URLConnection connection = url.openConnection();

				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int totSize = connection.getContentLength();

				InputStream is = connection.getInputStream();
				FileOutputStream fos = new FileOutputStream(downloadTo);
				byte buffer[] = new byte[4096];
				int len, totRead = 0;

				// step 2: read
				while ((len = is.read(buffer)) > 0 && !isCancelled()) {

					fos.write(buffer, 0, len);

					totRead += len;
					// Percentage of content length, e.g. 2048 of 8192 bytes gives 25; multiplying
					// first keeps integer division from rounding to 0. No length, no percentage.
					if (totSize > 0)
						publishProgress(totRead * 100 / totSize);

				}

				is.close();
				fos.close();

			} catch (Exception e) {

				e.printStackTrace();
				return false;

			}

			return true;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// The first update switches the bar from indeterminate to a real percentage.
			dialog.setIndeterminate(false);
			dialog.setProgress(values[0]);

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// onCancelled also routes here, so this branch reports only runs that were not
			// cancelled.
			if (!this.isCancelled()) {

				if (result) {

					Toast.makeText(
							getJarvisActivity(),
							getString(R.string.saved_to,
									downloadTo.getAbsolutePath()),
							Toast.LENGTH_LONG).show();

				} else {

					Toast.makeText(getJarvisActivity(), R.string.save_error,
							Toast.LENGTH_LONG).show();

				}

				// Allowing state loss avoids an exception when the task finishes after the
				// activity has saved its state.
				dismissAllowingStateLoss();

			} else {

				// clear a potentially half-downloaded file
				downloadTo.delete();

			}

		}

		@Override
		protected void onCancelled(Boolean result) {

			// A cancelled task gets onCancelled instead of onPostExecute.
			onPostExecute(result);

		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		if (task != null) {

			// Passing true also interrupts the worker thread, and the read loop checks isCancelled
			// before each chunk.
			task.cancel(true);
			task = null;

		}

	}

}
