/*
 * Opens Android's share chooser, either for text or for one image or video file. sendText fills
 * the shared intent and launches the chooser at once. sendPicture and sendVideo only set the MIME
 * type and start a media scan. onScanCompleted then adds the scanner's content URI and launches
 * the chooser. The intent and URI list carry state from a send call to its callback, so a send
 * made before a scan returns changes what that callback shares.
 */
package com.zaltefen.mediasharing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.qtproject.qt5.android.bindings.QtApplication;

public class MediaSharing implements MediaScannerConnection.OnScanCompletedListener {

	public MediaSharing() {
	}

	/**
	 * This is an application context, not an activity, which is why every chooser gets
	 * FLAG_ACTIVITY_NEW_TASK before it is started.
	 */
	private Context mContext = QtApplication.getAppContext();
	/**
	 * This one Intent is reused across calls, so each share removes the other kind's extra.
	 */
	private Intent shareIntent = new Intent();
	/**
	 * Each send call clears this list, and onScanCompleted adds to it.
	 */
	private ArrayList<Uri> imageUris = new ArrayList<Uri>();

	public void sendText(String textParam) {
		imageUris.clear();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.removeExtra(Intent.EXTRA_STREAM);
		shareIntent.putExtra(Intent.EXTRA_TEXT, textParam);

		Intent chooser = Intent.createChooser(shareIntent, "Share media to..");
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(chooser);
	}

	@SuppressWarnings("unused")
	private void copyMedia(String oldPath, String newName) throws IOException {

		File f2 = new File(oldPath);
		InputStream in = new FileInputStream(f2);

		// Copying the file to the new location
		OutputStream outputStream = new FileOutputStream(newName);
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream, which ends the loop.
		while ((length = in.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}
		outputStream.flush();
		outputStream.close();
		in.close();
	}

	@SuppressLint("SdCardPath")
	public void sendPicture(String fileName) {
		if (fileName == null) {
			Log.e("TS5", "sendPicture failed");
			return;
		}
		Log.d("TS5", "send Picture : " + fileName);
		imageUris.clear();
		shareIntent.setType("image/jpeg");

		// The share chooser is opened once the scanner returns a content URI
		String[] paths = { fileName };
		String[] mimeTypes = { "image/jpeg" };
		// This object is the listener, so the scan result arrives in onScanCompleted.
		MediaScannerConnection.scanFile(mContext, paths, mimeTypes, this);
	}

	@SuppressLint("SdCardPath")
	public void sendVideo(String fileName) {
		if (fileName == null) {
			Log.e("TS5", "sendPicture failed");
			return;
		}
		Log.d("TS5", "send Video : " + fileName);
		imageUris.clear();
		shareIntent.setType("video/*");

		// The share chooser is opened once the scanner returns a content URI
		String[] paths = { fileName };
		String[] mimeTypes = { "video/avi" };
		MediaScannerConnection.scanFile(mContext, paths, mimeTypes, this);
	}

	public void sendMediaList(String[] mediaList) {
		Log.d("TS5", "send multiple files, No Action");
		return;
	}

	@Override
	@SuppressLint("ShowToast")
	public void onScanCompleted(String path, Uri uri) {
		Log.d("TS5", "path : " + path + "  uri : " +uri);
		// A null URI means the scanner did not index the file, so nothing is shared.
		if (uri == null) {
			Log.d("TS5", "Media not found");
			return;
		}
		// add image
		imageUris.add(uri);

		// Removing EXTRA_TEXT keeps text from an earlier sendText out of this media share.
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.removeExtra(Intent.EXTRA_TEXT);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		Intent chooser = Intent.createChooser(shareIntent, "Share media to..");
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(chooser);
	}
}
