/*
 * Stand-in for the Baidu ad SDK's AdView, which can't be had here. It loads and shows no ads: it
 * is a plain grey "Ad" strip that keeps the app id and secret it is given and reports a tap on
 * itself to its listener as an ad click.
 */
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {
	static String appSec;
	static String appSid;
	private AdViewListener listener;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setMinHeight(50);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onAdClick(new JSONObject());
			}
		});
	}

	public static void setAppSec(Context context, String sec) {
		appSec = sec;
	}

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}
}
