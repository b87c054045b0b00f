/*
 * Shows a fullscreen splash screen with a tiled background and the app's version name, then
 * prepares book data on a background thread through Util: root folder upgrade, book code and image
 * lists, and a copy of the dictionary assets. The thread waits until at least two seconds have
 * passed since it began, then posts message 0 to a handler that holds the activity weakly. The
 * handler warns if the SD card is not ready, opens MainActivity and finishes the splash. Util's
 * session is initialized in onCreate before the thread starts.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class WelcomeActivity extends Activity {

	public static String TAG = "WelcomeActivity";
	
	public static String BookFolder = null;

	/**
	 * Set in onCreate and read by the loading thread, which passes it to the root folder upgrade.
	 */
	private static Context mContext = null;

	long waitTime = 1500;
	long touchTime = 0;
	
	public String NewBoardText = "";
	
	private MyHandler mHandler = null;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		mContext = this;
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.bgwellcome);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
		// Repeating in both directions lets the small image fill the layout at any screen size.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		bitmapDrawable.setDither(true);
		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mLayout.setBackgroundDrawable(bitmapDrawable);

		// Stays empty if the package lookup fails, so the version text is simply blank.
		String versionName = "";
		try {
		    PackageManager packageManager = getPackageManager();
		    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		    versionName = packInfo.versionName; 
		} catch(Exception e) {
			Log.e(TAG, "get version code and name exception: " + e.getMessage());
		}
		TextView versionTextView = (TextView) findViewById(R.id.versiontext);
		versionTextView.setText(versionName);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Util.getInstance().initSession(displayMetrics.widthPixels, displayMetrics.heightPixels,
				getFilesDir().getAbsolutePath());
		// Builds a tag such as "en-US"; a locale with no country gives "en-".
		Util.getInstance().setTranLanguageAndCountry(
				(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
		
		mHandler = new MyHandler(this);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// upgradeNewRootFolder toasts from this thread, which needs a Looper for that.
				Looper.prepare();
				long begin = System.currentTimeMillis();

				// A failure in any step is only logged, and the splash still moves on to the main
				// screen.
				try {
					Util.getInstance().upgradeNewRootFolder(mContext);

					Util.getInstance().getBookCodeList();

					Util.getInstance().getBookImageViewList(getResources(), getAssets());

					// 初始化字典
					Util.getInstance().copyDictAssets(getResources(),
							getAssets());
				} catch (Exception e) {
					Log.e(TAG, "init booklist exception: " + e.getMessage());
				}

				long end = System.currentTimeMillis();
				long elapsed = end - begin;
				// If loading took 500 ms, the thread sleeps 1500 ms more; if it took 2500 ms, it
				// does not sleep.
				if (elapsed < 2000) {
					try {
						Thread.sleep(2000 - elapsed);
					} catch (InterruptedException e) {
					}
				}

				// The handler was created on the main thread in onCreate, so the jump runs on the
				// UI thread.
				mHandler.sendEmptyMessage(0);
			}
		});

		thread.start();
	}

	/**
	 * CLEAR_TOP removes activities above an existing MainActivity, and finish keeps Back from
	 * returning to the splash.
	 */
	private void jump() {
		Intent it = new Intent();
		it.setClass(WelcomeActivity.this, MainActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed, so the user cannot leave while loading; other keys get default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
    static class MyHandler extends Handler {
        
        /**
         * A weak reference keeps a pending message from holding a destroyed activity alive.
         */
        WeakReference<WelcomeActivity> mActivity;
         
        MyHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<WelcomeActivity>(activity);
        }
 
        @Override
        public void handleMessage(Message msg) {
        	WelcomeActivity theActivity = mActivity.get();
            // Skips the jump if the activity was collected or is already closing.
            if(theActivity == null || theActivity.isFinishing()) {
                return;
            }
 
            switch(msg.what) {
                case 0:
                	if (!Util.getInstance().isSDCardReady()) {
    					Toast.makeText(theActivity, R.string.sdcardunavailable, Toast.LENGTH_SHORT).show();
    				}
                	
    				Intent it = new Intent();
    				it.setClass(theActivity, MainActivity.class);
    				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				theActivity.startActivity(it);
    				theActivity.finish();

                    break;
	
                default:
                    break;
            }
        }
    }
}
