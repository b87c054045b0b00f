/*
 * Lets a signed-in user type feedback and sends it to a web server away from the UI thread, then
 * reports the outcome with a toast. onCreate first checks the session and, if it is invalid,
 * redirects to WelcomeActivity. Otherwise it wires the back and submit buttons. Submit shows a
 * progress dialog and starts a PostFeedbackThread. That thread posts the text and sends message 0
 * or 1 to MyHandler, which was created on the main thread and so calls submitResult there to
 * dismiss the dialog and show the toast.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FeedbackActivity extends Activity {
	public static String TAG = "FeedbackActivity";
	private DisplayMetrics displayMetrics = null;
	private Context mContext = null;
	private MyHandler mHandler = null;
	private Button btnBack;
	private Button btnSubmit;
	private EditText feedbackedittext;
	private ProgressDialog pDialog;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		// The session check runs before any view is wired, and the early return leaves mHandler
		// and the other fields null.
		if(!Util.getInstance().isSessionValid()) {
			backToWelcomeActivity();
			return;
		}

		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		mContext = this;
		mHandler = new MyHandler(this);
		
		/* back button */
		btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				returnToMain();
			}
		});	

		feedbackedittext=(EditText)findViewById(R.id.feedbackedittext);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String fdcontent=feedbackedittext.getText().toString().trim();
				// Empty or whitespace-only input is silently ignored, with no toast and no
				// request.
				if(fdcontent.equals("")){
					return;
				}
				if(!Util.getInstance().isNetworkAvailable(mContext)){
					Toast.makeText(mContext, R.string.networkissue, Toast.LENGTH_SHORT).show();	
				}else{
					// The dialog is indeterminate and not cancelable, so it stays up until
					// submitResult dismisses it.
					pDialog = ProgressDialog.show(mContext,"Submitting feedback...","Please wait",true,false);
					new Thread(new PostFeedbackThread(fdcontent)).start();
				}
			}
		});
		
		// This warning on opening is only informational, because each tap on submit checks the
		// network again.
		if(!Util.getInstance().isNetworkAvailable(mContext)){
			Toast.makeText(mContext, R.string.networkissue, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void returnToMain() {
		Intent i=new Intent();
		// RESULT_CANCELED goes back to the caller with an empty intent.
		setResult(RESULT_CANCELED,i);
		finish();	
	}
	
	private void backToWelcomeActivity() {
		Intent it = new Intent();
		it.setClass(this, WelcomeActivity.class);
		// CLEAR_TOP removes any activities above an existing WelcomeActivity in the task, so the
		// user lands on that instance.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();		
	}

	/**
	 * Only 0 counts as success and clears the text box; any other value keeps the text so the user
	 * can resend it.
	 */
	public void submitResult(int result){
		if(pDialog!=null){
			pDialog.dismiss();
		}
		if(result == 0){
			Toast.makeText(mContext, R.string.feedbacksubmitsuccess, Toast.LENGTH_SHORT).show();
			feedbackedittext.setText("");
		}else{
			Toast.makeText(mContext, R.string.feedbacksubmitfailed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Holds the activity weakly so a pending message doesn't keep it alive, and drops messages
	 * once the activity is gone or finishing.
	 */
	static class MyHandler extends Handler {
		WeakReference<FeedbackActivity> mActivity;

		MyHandler(FeedbackActivity activity) {
			mActivity = new WeakReference<FeedbackActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FeedbackActivity theActivity = mActivity.get();
			if (theActivity == null || theActivity.isFinishing()) {
				return;
			}
			
			// Only codes 0 and 1 are handled; any other code is ignored and the dialog stays up.
			switch (msg.what) {
			case 0:{
				theActivity.submitResult(0);
				break;
			}	
			case 1:{
				theActivity.submitResult(1);
				break;
			}
			}
		}
	}
	
	class PostFeedbackThread implements Runnable {
		String fdcontent;
		public PostFeedbackThread(String infdcontent){
			fdcontent=infdcontent;
		}
		public void run() {
			Looper.prepare();
			// Result starts empty, so an exception, a null entity or an empty body all end in
			// failure message 1.
			String result="";
			HttpParams params = new BasicHttpParams();
			params.setParameter("charset", HTTP.UTF_8);
			HttpClient httpclient = new DefaultHttpClient(params);
			HttpPost httppost = new HttpPost("http://www.reading-app.example/feedback.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("fdcontent",fdcontent));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) { 			  
					InputStream instream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
						// Only the first line of the response body is read and compared.
						result = reader.readLine();
						Log.e(TAG, "result=" + result);
					} catch(Exception ex) {
						Log.e(TAG, "response get result failed " + ex.getMessage());
					} finally {
						instream.close();
					}
				}
			} catch (Exception e) {
				Log.e(TAG,  "submit feedback failed. " + e.getMessage() );
			}
			// The match is exact and case-sensitive with no trimming, so "success" or "Success "
			// counts as failure; putting the literal first also copes with readLine returning
			// null.
			if("Success".equals(result)){
				FeedbackActivity.this.mHandler.sendEmptyMessage(0);
			} else {
				FeedbackActivity.this.mHandler.sendEmptyMessage(1);
			}
		}
	}
}
