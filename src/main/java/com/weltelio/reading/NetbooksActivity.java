/*
 * Lists books from a remote JSON catalogue and downloads a chosen one onto the shelf. onCreate
 * checks the session and network, then starts GetNetbooksThread, which fetches the catalogue and
 * every cover and posts the list to MyHandler on the UI thread. showBooks adds one row per book.
 * Each row's button starts a DownloadBookThread that saves the zip to Util.TmpFolder, unpacks it
 * into Util.ReadingFolder under the book code and posts the outcome, which downloadResult turns
 * into a shelf update and a toast. Back, by key or button, finishes with RESULT_OK.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetbooksActivity extends Activity {
	public static String TAG = "NetbooksActivity";
	public static final String NetbooksUrl = "http://www.reading-app.example/netbooks.json";
	private Context mContext = null;
	private MyHandler mHandler = null;
	private LinearLayout layoutMain;
	private ProgressBar waitBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netbooks);

		// Without a valid session the screen hands over to WelcomeActivity and returns before
		// mHandler and the views are set.
		if (!Util.getInstance().isSessionValid()) {
			backToWelcomeActivity();
			return;
		}

		mContext = this;
		// Created on the UI thread, so the worker threads' messages are handled there.
		mHandler = new MyHandler(this);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnToMain();
			}
		});
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		waitBar = (ProgressBar) findViewById(R.id.waitBar);

		// Offline, no fetch starts and the list stays empty until the screen is opened again.
		if (!Util.getInstance().isNetworkAvailable(mContext)) {
			Toast.makeText(mContext, R.string.networkissue, Toast.LENGTH_SHORT).show();
		} else {
			waitBar.setVisibility(View.VISIBLE);
			// The result comes back through mHandler as message 0 or 1, which also hides waitBar.
			new Thread(new GetNetbooksThread()).start();
		}
	}

	private void returnToMain() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("ReturnFrom", "NetBooks");
		i.putExtras(b);
		// MainActivity reloads the shelf on RESULT_OK from this screen.
		setResult(RESULT_OK, i);
		finish();
	}

	private void backToWelcomeActivity() {
		Intent it = new Intent();
		it.setClass(this, WelcomeActivity.class);
		// CLEAR_TOP removes the screens above an existing WelcomeActivity in the task instead of
		// stacking a new one on them.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key gives the same result as the back button, so the caller always sees
		// RESULT_OK from this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Message 0 carries the book list in obj, 1 means the list could not be fetched, 2 carries
	// the code of a book added to the shelf and 3 the code of a book whose download failed.
	static class MyHandler extends Handler {
		WeakReference<NetbooksActivity> mActivity;

		MyHandler(NetbooksActivity activity) {
			mActivity = new WeakReference<NetbooksActivity>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The weak reference keeps a pending message from holding the activity; results
			// arriving after it is gone or finishing are dropped.
			NetbooksActivity theActivity = mActivity.get();
			if (theActivity == null || theActivity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				theActivity.showBooks((List<NetBook>) msg.obj);
				break;
			case 1:
				// Only the failure path hides waitBar here; on success showBooks hides it.
				theActivity.waitBar.setVisibility(View.GONE);
				Toast.makeText(theActivity, R.string.getnetdatafailed, Toast.LENGTH_SHORT).show();
				break;
			case 2:
			case 3:
				// The book code travels in the message's data bundle, not in obj; what 2 means
				// success.
				theActivity.downloadResult(msg.what == 2, msg.getData().getString("code"));
				break;
			}
		}
	}

	/**
	 * Filled by GetNetbooksThread from one catalogue entry; cover is whatever BitmapFactory
	 * decoded, null when the bytes are no image.
	 */
	static class NetBook {
		String code, enTitle, cnTitle, zipUrl;
		Bitmap cover;
	}

	public void showBooks(List<NetBook> books) {
		waitBar.setVisibility(View.GONE);
		for (final NetBook book : books) {
			View row = getLayoutInflater().inflate(R.layout.netbooklistitem, layoutMain, false);
			((ImageView) row.findViewById(R.id.bookthu)).setImageBitmap(book.cover);
			((TextView) row.findViewById(R.id.entext)).setText(book.enTitle);
			((TextView) row.findViewById(R.id.cntext)).setText(book.cnTitle);
			Button btnDownload = (Button) row.findViewById(R.id.btndownload);
			btnDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The shelf's code list is checked at tap time, so a book added since the rows
					// were drawn is refused.
					if (Util.getInstance().getBookCodeList().contains(book.code)) {
						Toast.makeText(mContext, R.string.alreadyexistinfo, Toast.LENGTH_SHORT).show();
					} else if (!Util.getInstance().isNetworkAvailable(mContext)) {
						Toast.makeText(mContext, R.string.networkissue, Toast.LENGTH_SHORT).show();
					} else {
						new Thread(new DownloadBookThread(book.code, book.zipUrl)).start();
					}
				}
			});
			layoutMain.addView(row);
		}
	}

	/**
	 * Runs on the UI thread via MyHandler after a DownloadBookThread ends.
	 */
	public void downloadResult(boolean success, String code) {
		if (success) {
			// Registers the freshly unpacked folder with the shelf under the book code.
			Util.getInstance().addOrUpdateBook(code, getResources());
			Toast.makeText(mContext, R.string.addedtobookshelf, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.getnetdatafailed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the whole response body into out and closes the input even on failure; out stays open
	 * for the caller to close.
	 */
	private static void copyUrl(String url, OutputStream out) throws IOException {
		InputStream is = new URL(url).openConnection().getInputStream();
		try {
			Util.getInstance().copyFile(is, out);
		} finally {
			is.close();
		}
	}

	class GetNetbooksThread implements Runnable {
		public void run() {
			// Each run is on a new thread, so preparing its looper once here does not throw.
			Looper.prepare();
			List<NetBook> books = new ArrayList<NetBook>();
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				copyUrl(NetbooksUrl, bos);
				// The body is decoded as UTF-8 and must be an object holding a "books" array, or
				// parsing throws and the list fails as message 1.
				JSONArray jsonBooks = new JSONObject(bos.toString("UTF-8")).getJSONArray("books");
				for (int i = 0; i < jsonBooks.length(); i++) {
					JSONObject jsonBook = jsonBooks.getJSONObject(i);
					NetBook book = new NetBook();
					// code, zip and cover are required, as getString throws when one is missing,
					// while the titles fall back to an empty string via optString.
					book.code = jsonBook.getString("code");
					book.enTitle = jsonBook.optString("entitle");
					book.cnTitle = jsonBook.optString("cntitle");
					book.zipUrl = jsonBook.getString("zip");
					ByteArrayOutputStream coverBytes = new ByteArrayOutputStream();
					// Covers load one after another on this thread, so the list appears only after
					// every cover has arrived.
					copyUrl(jsonBook.getString("cover"), coverBytes);
					book.cover = BitmapFactory.decodeByteArray(coverBytes.toByteArray(), 0,
							coverBytes.size());
					books.add(book);
				}
			} catch (Exception e) {
				Log.e(TAG, "Load net books failed: " + e.getMessage());
				mHandler.sendEmptyMessage(1);
				return;
			}
			// The list rides in obj and is handled as message 0.
			mHandler.sendMessage(mHandler.obtainMessage(0, books));
		}
	}

	class DownloadBookThread implements Runnable {
		private String code, zipUrl;

		public DownloadBookThread(String inCode, String inZipUrl) {
			code = inCode;
			zipUrl = inZipUrl;
		}

		public void run() {
			Looper.prepare();
			File zipFile = new File(Util.TmpFolder, code + ".zip");
			boolean success = false;
			try {
				// out is closed in its own finally before unpacking, so the whole file is written
				// out before unpack reads it.
				OutputStream out = new FileOutputStream(zipFile);
				try {
					copyUrl(zipUrl, out);
				} finally {
					out.close();
				}
				Util.getInstance().unpack(zipFile, new File(Util.ReadingFolder, code));
				// Set only after unpack returns, so a failed copy or unpack reports message 3.
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "Download book " + code + " failed: " + e.getMessage());
			} finally {
				// The temporary zip is removed whether the download succeeded or not.
				zipFile.delete();
			}
			// Message 2 on success, 3 on failure, each carrying the code so downloadResult can
			// name the book.
			Message msg = mHandler.obtainMessage(success ? 2 : 3);
			msg.getData().putString("code", code);
			mHandler.sendMessage(msg);
		}
	}
}
