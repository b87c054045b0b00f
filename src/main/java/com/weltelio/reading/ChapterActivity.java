/*
 * Displays one chapter of a book as a column of paragraph views, and on a tap shows the matching
 * translated paragraph in a resizable footer panel. LoadChapter clears the screen, then a worker
 * thread reads the chapter's paragraphs, the translation file named after the chapter and
 * language, and toc.ncx for the title and the neighbouring chapters. It then posts message 0 so
 * MyHandler calls ShowEnText on the main thread. Block IDs tie the parts together: each paragraph
 * view's id and tag is its index, cnHT maps the same index to translated text, and dictModeList
 * marks paragraphs whose words were made clickable for local dictionary lookups. Settings, reading
 * position and bookmarks live in three preference files, saved words go to the SCB table, and two
 * timers post messages for the ad area and the clock.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.weltelio.reading.Util.DBAccessType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ChapterActivity extends Activity implements OnTouchListener,
		MenuDialogListener {
	/**
	 * Log tag used by every Log.e call in this class. The ad listener logs under an empty tag
	 * instead.
	 */
	public static String TAG = "ChapterActivity";
	/**
	 * Holds the display settings read by LoadSettingValue, plus the footer height written by the
	 * plus and minus buttons.
	 */
	public static final String SETTING_PREFS = "SETTING_PREFS";
	/**
	 * Per-book keys are built by appending the book folder: Chapter_, ScrollY_, ScrollYPercent_
	 * and LAST_READ_DT_.
	 */
	public static final String LAST_READ_PREFS = "LAST_READ_PREFS";
	/**
	 * Holds a single string under the key "BookMarks" that contains every bookmark of every book.
	 */
	public static final String BOOKMARK_PREFS = "BOOKMARK_PREFS";
	private TextView chapterTitleTextView;

	/**
	 * Pixel scroll offset restored once by ScrollYTask and then reset to 0. It is read from
	 * LAST_READ_PREFS only when LoadChapter starts with an empty currChapter.
	 */
	private static int lastScrollYInChapter = 0;
	/**
	 * Child index in mainContainer to scroll to after the next load. It is set before opening
	 * settings or from a bookmark result, and 0 means no target.
	 */
	private static int lastBlockIDInChapter = 0;
	/**
	 * The Settting_ statics are shared by every instance. These initial values are replaced by
	 * LoadSettingValue, which uses its own defaults (for example Linespace 1.0 and Padding 10).
	 */
	public static float Settting_Textsize = 18;
	public static float Settting_Linespace = 0.9f;
	public static int Settting_Padding = 1;
	public static int Settting_Paddinglr = 1;
	public static int Settting_Textindent = 0;
	public static String Settting_Textindent_Str = "";
	public static int Settting_Stylenum = 1;
	/**
	 * Footer height in dp. The plus and minus buttons keep it between 50 and 480 in steps of 10.
	 */
	public static int Settting_CNWinheight = 240;
	public static String Settting_TranslationLanguage = "zh-CN";
	/**
	 * Decides in ShowEnText whether the chapter title header is visible or only invisible, so it
	 * keeps its space either way.
	 */
	public static boolean Settting_IsShowTitleBar = true;

	/**
	 * Static handle to the main scroll view, assigned in onCreate.
	 */
	public static ScrollView scrollViewMain = null;
	public static int tScrollToY = 0;

	private AdView adView;
	LinearLayout mAdContainer;
	private Timer adTimer;
	/**
	 * Becomes true in the ad listener's onAdClick. The next LoadAdView tick then removes the ad
	 * and stops the ad timer.
	 */
	private boolean isAdClicked;

	private static Context mContext = null;

	/**
	 * Full width, wrap height; ShowEnText adds every paragraph view with these params.
	 */
	private LayoutParams LP_FW = new LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Built in onCreate and passed to Html.fromHtml for each paragraph so that img tags load from
	 * the book folder.
	 */
	private ImageGetter imgGetter = null;
	/**
	 * Maps a block ID to its translated paragraph HTML. LoadCNData fills it and ShowLoadingView
	 * clears it at the start of each load.
	 */
	Hashtable<Integer, String> cnHT = new Hashtable<Integer, String>();
	/**
	 * Block whose translation the footer currently shows, -1 before the first tap. The dict and
	 * translation buttons act on this block.
	 */
	private Integer currBlockID = -1;
	private OnClickListener clickHandler = null;
	private OnCreateContextMenuListener paragraphContextMenuListener;
	/**
	 * Sorted by block ID so that ShowEnText adds the views in paragraph order.
	 */
	SortedMap<Integer, TextView> enTextViewMap = new TreeMap<Integer, TextView>();
	private String currBookFolder = "";
	private String currChapter = "";
	private String currChapterTitle = "";
	/**
	 * Chapter sources of the neighbours, set from toc.ncx. An empty string means there is no
	 * neighbour, and no button is shown.
	 */
	private String previousChapter = "";
	private String nextChapter = "";
	public RelativeLayout viewFooter = null;
	private DisplayMetrics displayMetrics = null;
	private AssetManager assetManager = null;
	private Resources resources = null;
	private LinearLayout mainContainer;
	private MyHandler mHandler = null;
	/**
	 * Tag of the paragraph that was long-pressed, or -1 when no context menu action is pending.
	 */
	private int contextMenuViewIndex = -1;
	/**
	 * Touch height in pixels of the top strip that opens the menu dialog; it is computed in
	 * onCreate.
	 */
	private int popOptionMenuTopHeight = -1;
	private RelativeLayout layoutHeader;
	private Button btnShowDict = null;
	private Button btnShowTran = null;
	/**
	 * Block IDs whose views were already rebuilt with clickable words. Keeping this list stops a
	 * rebuild on repeat presses, and it is cleared on each chapter load because the views are new.
	 */
	private List<Integer> dictModeList = null;
	private TextView textViewFoot = null;
	private LinearLayout layoutDict = null;
	private TextView cnWordTextView;
	private TextView moreTranTextView;
	private EditText wordEditText;
	private Button btnMoreNetTran;
	private ImageButton btnCnClose;
	private Button btnCNWinPlus;
	private Button btnCNWinMinus;
	private TextView sysTimeTextView;
	private Timer sysTimeTimer;
	ChapterMenuDialog menuDialog;

	/**
	 * Copies the stored settings into the statics. Call it again after the settings screen
	 * returns, and before LoadChapter, because loading reads these values.
	 */
	public void LoadSettingValue() {
		SharedPreferences settings = getSharedPreferences(SETTING_PREFS,
				Context.MODE_PRIVATE);
		Settting_CNWinheight = settings.getInt("CNWinheight", 240);
		Settting_Textsize = settings.getFloat("Textsize", 18.0f);
		Settting_Linespace = settings.getFloat("Linespace", 1.0f);
		Settting_Padding = settings.getInt("Padding", 10);
		Settting_Paddinglr = settings.getInt("Paddinglr", 10);
		Settting_Textindent = settings.getInt("Textindent", 4);
		Settting_Stylenum = settings.getInt("Stylenum", 3);
		Settting_IsShowTitleBar = settings.getBoolean("IsShowTitleBar", true);

		// Get Translation Language by locale or setting
		String defaultLan = Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry();
		// The Hong Kong locale reuses the zh-TW translation files, since the language code becomes
		// part of the translation file name.
		if (defaultLan.equals("zh-HK"))
			defaultLan = "zh-TW";

		// Any other locale falls back to zh-CN, so en-US gives "zh-CN".
		if (!(defaultLan.equals("zh-CN") || defaultLan.equals("zh-TW"))) {
			defaultLan = "zh-CN";
		}
		// A stored TranslationLanguage wins; the locale-based value is only the default.
		Settting_TranslationLanguage = settings.getString(
				"TranslationLanguage", defaultLan);

		// With a Textindent of 4 this is "&nbsp;&nbsp;&nbsp;&nbsp;".
		StringBuilder sbTextIndent = new StringBuilder();
		for (int i = 0; i < Settting_Textindent; i++) {
			sbTextIndent.append("&nbsp;");
		}
		// This prefix is prepended to every English and every translated paragraph.
		Settting_Textindent_Str = sbTextIndent.toString();

	}

	/**
	 * Appends one row after the paragraphs as the last child of mainContainer. It holds a button
	 * for each neighbour that exists, and a button sets currChapter and reloads.
	 */
	private void addChapterUpDown() {
		LinearLayout.LayoutParams upDownParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		RelativeLayout chapterUpDownLayout = new RelativeLayout(this);
		// The 100 px bottom padding keeps the buttons clear of the bottom edge.
		chapterUpDownLayout.setPadding(2, 20, 2, 100);
		chapterUpDownLayout.setLayoutParams(upDownParams);

		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		Button previousBtn = new Button(this);
		previousBtn.setLayoutParams(leftParams);
		previousBtn.setFocusable(false);
		previousBtn.setText("<< Previous Chapter");
		// currChapter is not empty here, so LoadChapter skips the saved-position branch and the
		// new chapter opens at the top unless lastBlockIDInChapter is set.
		previousBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currChapter = previousChapter;
				LoadChapter();
			}
		});
		if (!previousChapter.equals("")) {
			chapterUpDownLayout.addView(previousBtn);
		}

		Button nextBtn = new Button(this);
		nextBtn.setLayoutParams(rightParams);
		nextBtn.setFocusable(false);
		nextBtn.setText("Next Chapter >>");
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currChapter = nextChapter;
				LoadChapter();
			}
		});
		if (!nextChapter.equals("")) {
			chapterUpDownLayout.addView(nextBtn);
		}

		mainContainer.addView(chapterUpDownLayout);
	}

	/**
	 * Reads the whole stream in 1024-char chunks with the given charset and always closes the
	 * stream, even when reading fails. A null stream returns "".
	 */
	public String convertStreamToString(InputStream is, String encoding)
			throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						encoding));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed here, so callers that close it again close it twice.
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Runs on the main thread through handler message 3 and shows the online result under a fixed
	 * header line.
	 */
	public void ShowNetTran(String netTranTxt) {
		try {
			moreTranTextView.setText("---网络释义由有道词典提供---\n" + netTranTxt);
		} catch (Exception ex) {
			Log.e(TAG, "show net tran text exception:" + ex.getMessage());
		}
	}

	/**
	 * true hides the status bar. false only adds FLAG_FORCE_NOT_FULLSCREEN, which takes precedence
	 * over FLAG_FULLSCREEN, so the bar shows while the options menu is open.
	 */
	private void SwitchFullScreen(boolean isFullScreen) {
		if (isFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Opens a file of the book by path relative to the book folder. The two named folders are read
	 * from the assets; others come from Util.ReadingFolder/bookFolder/source. A missing file
	 * throws IOException, which LoadChapter uses to skip an absent translation.
	 */
	private InputStream getInputStream(String bookFolder, String source)
			throws IOException {
		InputStream is = null;
		if (bookFolder.equals("b0999") || bookFolder.equals("b1000")) {
			// bundled books are read from the assets
			is = assetManager.open(bookFolder + "/" + source);
		} else {
			File sPath = new File(Util.ReadingFolder + File.separator
					+ bookFolder + File.separator + source);
			is = new FileInputStream(sPath);
		}
		return is;
	}

	/**
	 * Returns the first attribute of the first content element inside navMap, taken as the chapter
	 * source. It returns "" when toc.ncx cannot be read or has no such element.
	 */
	private String GetFirstChapter() {
		InputStream inStream = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			inStream = getInputStream(currBookFolder, "toc.ncx");
			parser.setInput(inStream, "UTF-8");

			int eventType = parser.getEventType();
			String tagName = "";
			boolean isBegin = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equals("navMap"))
						isBegin = true;

					if (isBegin && tagName.equals("content")) {
						// Returning from inside try still runs the finally block, so the stream is
						// closed.
						return parser.getAttributeValue(0);
					}
					break;
				default:
					break;
				}

				eventType = parser.next();
			}

		} catch (Exception ex) {
			Log.e(TAG, "Exception in GetFirstChapter msg=" + ex.getMessage());
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					;
				}
			}
		}
		return "";
	}

	/**
	 * Reads toc.ncx and maps each navPoint's play order, taken from its playOrder attribute, to the
	 * src of its content element. It also takes the title of the current chapter from the last
	 * <text> seen before the matching content. Neighbours are then looked up as play order minus
	 * and plus one. If currChapter is not in the map, none of the branches match and the previous
	 * and next values from the last chapter stay. An empty map makes firstKey throw, and the
	 * exception is only logged.
	 */
	private void getPreviousAndNextChapter(InputStream inStream) {
		SortedMap<Integer, String> spineSrcMap = new TreeMap<Integer, String>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			String tagName = "";
			String chapterSrc = "";
			String chapterTitle = "";
			String playOrder = "";
			boolean isBegin = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if (tagName.equals("navMap"))
						isBegin = true;

					// playOrder is captured at navPoint start so that the content element nested
					// under it is stored with that order.
					if (isBegin && tagName.equals("navPoint"))
						playOrder = parser.getAttributeValue(null, "playOrder");

					if (isBegin && tagName.equals("content")) {
						chapterSrc = parser.getAttributeValue(0);
						spineSrcMap.put(Integer.parseInt(playOrder), chapterSrc);
						if (chapterSrc.equals(currChapter)) {
							currChapterTitle = chapterTitle;
						}

					}

					break;
				case XmlPullParser.TEXT:
					// tagName is cleared at every END_TAG, so only text read directly after a
					// <text> start tag becomes the title, and whitespace between tags does not.
					if (isBegin && tagName.equals("text")) {
						chapterTitle = parser.getText();
					}

					break;
				case XmlPullParser.END_TAG:
					tagName = "";
					if (parser.getName().equals("navMap"))
						isBegin = false;
					break;

				default:
					break;
				}

				eventType = parser.next();
			}
			int currChapterKey = -1;
			for (Map.Entry<Integer, String> m : spineSrcMap.entrySet()) {
				if (m.getValue().equals(currChapter)) {
					currChapterKey = m.getKey();
					break;
				}
			}

			// Example: keys 1 to 5 with the current chapter at 3 give previous get(2) and next
			// get(4). Key 1 gives no previous, and key 5 gives no next.
			int firstKey = spineSrcMap.firstKey();
			int lastKey = spineSrcMap.lastKey();
			// A single chapter has no neighbours, whatever currChapterKey is.
			if (firstKey == lastKey) {
				previousChapter = "";
				nextChapter = "";
				return;
			} else if (currChapterKey == firstKey) {
				previousChapter = "";
				nextChapter = spineSrcMap.get(currChapterKey + 1);
				return;
			} else if (currChapterKey > firstKey && currChapterKey < lastKey) {
				previousChapter = spineSrcMap.get(currChapterKey - 1);
				nextChapter = spineSrcMap.get(currChapterKey + 1);
				return;
			} else if (currChapterKey == lastKey) {
				previousChapter = spineSrcMap.get(currChapterKey - 1);
				nextChapter = "";
			}

		} catch (Exception ex) {
			Log.e(TAG, "Exception in readTitleFromOpt msg=" + ex.getMessage());
		}
	}

	/**
	 * Shows the loading view, then loads the chapter on a worker thread. ShowEnText runs
	 * afterwards through message 0. State shared with the thread (cnHT, enTextViewMap,
	 * currChapterTitle, previous and next) is reset before the thread starts.
	 */
	public void LoadChapter() {
		// An empty currChapter means the book was just opened: restore the saved chapter and pixel
		// offset, or fall back to the first toc entry.
		if (currChapter.equals("")) {
			SharedPreferences settings = getSharedPreferences(LAST_READ_PREFS,
					Context.MODE_PRIVATE);
			currChapter = settings.getString("Chapter_" + currBookFolder, "");
			lastScrollYInChapter = settings
					.getInt("ScrollY_" + currBookFolder, 0);
			if (currChapter.equals("")) {
				currChapter = GetFirstChapter();
			}
		}
		// change background image
		int bgid = resources.getIdentifier("read_bg" + Settting_Stylenum,
				"drawable", getPackageName());
		Bitmap bmp1 = BitmapFactory.decodeResource(resources, bgid);
		BitmapDrawable bitmapDrawable1 = new BitmapDrawable(resources, bmp1);
		bitmapDrawable1.setTileModeXY(Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		bitmapDrawable1.setDither(true);
		LinearLayout mContainer = (LinearLayout) findViewById(R.id.LinearLayout01);
		mContainer.setBackgroundDrawable(bitmapDrawable1);

		viewFooter.setBackgroundDrawable(bitmapDrawable1);

		// Text colour follows the style number through SettingActivity and is applied to the
		// footer's three text views.
		int textColor = Color.parseColor(SettingActivity
				.getTextColorByStylenum(Settting_Stylenum));
		textViewFoot.setTextColor(textColor);
		cnWordTextView.setTextColor(textColor);
		moreTranTextView.setTextColor(textColor);

		RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) viewFooter
				.getLayoutParams();
		// A zero ABOVE rule means LoadAdView has not anchored the footer above the ad area, so it
		// is pinned to the bottom instead.
		if (pFooter.getRules()[RelativeLayout.ABOVE] == 0)
			pFooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The dp height is converted to pixels; 240 dp at density 2.0 gives 480 px.
		pFooter.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, Settting_CNWinheight,
				displayMetrics);
		viewFooter.requestLayout();
		viewFooter.setVisibility(View.GONE);

		// The old views are discarded, so their dict-mode marks are dropped too.
		enTextViewMap.clear();
		dictModeList.clear();
		layoutHeader.setVisibility(View.INVISIBLE);

		// Must run before the thread starts, because it clears cnHT and enTextViewMap, which the
		// thread fills.
		ShowLoadingView();

		// Reads English, then translation, then toc.ncx. Message 0 is sent even when a step
		// throws, so ShowEnText shows whatever was loaded.
		Thread loadChapterThread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				InputStream inputStream = null;
				try {
					String enFileName = currChapter;

					// Example: "chapter01.html" with zh-TW gives "chapter01_zh-TW.html". A name
					// without a dot makes substring throw, which the outer catch logs.
					int lastPoint = enFileName.lastIndexOf(".");
					String fileName = enFileName.substring(0, lastPoint);
					String fileNameExt = enFileName.substring(lastPoint);
					String cnFileName = fileName + "_"
							+ Settting_TranslationLanguage + fileNameExt;

					inputStream = getInputStream(currBookFolder, enFileName);
					LoadENData(inputStream);
					inputStream.close();

					// A missing translation file is only logged. The English text still shows, and
					// the footer shows empty text for every block.
					try {
						inputStream = getInputStream(currBookFolder,
								cnFileName);
						LoadCNData(inputStream, cnFileName);
						inputStream.close();
					} catch (IOException ex) {
						Log.e(TAG, cnFileName + " does not exist.");
					}
					// toc.ncx is read last so that the title and neighbours are set before message
					// 0 triggers ShowEnText.
					inputStream = getInputStream(currBookFolder, "toc.ncx");
					getPreviousAndNextChapter(inputStream);
					inputStream.close();

				} catch (Exception ex) {
					Log.e(TAG, "loadChapterThread exception: " + ex.getMessage());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							;
						}
					}
				}

				mHandler.sendEmptyMessage(0);
			}
		});
		loadChapterThread.start();
	}

	/**
	 * The text before the first "<p" is an encoded, encrypted header of comma-separated block IDs.
	 * The i-th paragraph of the file is stored in cnHT under the i-th header ID. The header is
	 * decoded with a password taken from the file name and a salt built from the book folder.
	 */
	public void LoadCNData(InputStream is, String cnFileName) {
		try {
			SortedMap<Integer, Integer> blockIDMap = new TreeMap<Integer, Integer>();
			String allTxt = convertStreamToString(is, "UTF-8");
			String encodedHeader = allTxt.substring(0, allTxt.indexOf("<p"));

			String salt = "P" + currBookFolder.toUpperCase(Locale.US) + "A1";
			String pw = "";
			// The password is the file name up to its first "_", or up to its first "." when there
			// is no "_"; "chapter01_zh-CN.html" gives "chapter01".
			if (cnFileName.indexOf("_") > 0) {
				pw = cnFileName.substring(0, cnFileName.indexOf("_"));
			} else {
				pw = cnFileName.substring(0, cnFileName.indexOf("."));
			}
			byte[] decodeBytes = Util.decrypt(Util.decode(encodedHeader), pw,
					salt.getBytes("ASCII"));
			String headerText = new String(decodeBytes);
			// Example: header "0,2,3" sends the first paragraph to block 0, the second to block 2
			// and the third to block 3.
			String blockIDs[] = headerText.split(",");
			for (int i = 0; i < blockIDs.length; i++) {
				blockIDMap.put(i, Integer.parseInt(blockIDs[i]));

			}

			int blockID = 0;
			int pIndex = 0;
			int tagEnd = 0;
			int paragraphEnd = 0;
			String text = "";
			// Takes the text after each "<p...>" tag up to the next "</p>". The search resumes at
			// "</p>", which does not match "<p", so each paragraph is read once.
			while ((pIndex = allTxt.indexOf("<p", pIndex)) > -1) {
				tagEnd = allTxt.indexOf(">", pIndex);
				paragraphEnd = allTxt.indexOf("</p>", pIndex);
				text = Settting_Textindent_Str
						+ allTxt.substring(tagEnd + 1, paragraphEnd);
				pIndex = paragraphEnd;
				// If there are more paragraphs than header IDs, get returns null and Hashtable.put
				// throws. The catch keeps the entries stored so far.
				cnHT.put(blockIDMap.get(blockID), text);
				blockID++;
			}

			return;
		} catch (Exception ex) {
			Log.e(TAG, "LoadCNData Exception=" + ex.getMessage());
		}
	}

	/**
	 * Splits the chapter into <p> blocks numbered from 0 in file order and builds one TextView per
	 * block. If the scan throws, the blocks parsed so far still get views.
	 */
	public void LoadENData(InputStream is) {

		SortedMap<Integer, String> enMap = new TreeMap<Integer, String>();

		try {
			String allTxt = convertStreamToString(is, "UTF-8");

			int blockID = 0;
			int pIndex = 0;
			int tagEnd = 0;
			int paragraphEnd = 0;
			String text = "";
			while ((pIndex = allTxt.indexOf("<p", pIndex)) > -1) {
				tagEnd = allTxt.indexOf(">", pIndex);
				paragraphEnd = allTxt.indexOf("</p>", pIndex);
				// The indent is a run of &nbsp; entities so that Html.fromHtml keeps it instead of
				// collapsing it like ordinary spaces.
				text = Settting_Textindent_Str
						+ allTxt.substring(tagEnd + 1, paragraphEnd);
				pIndex = paragraphEnd;
				enMap.put(blockID, text);
				blockID++;
			}
		} catch (Exception ex) {
			Log.e(TAG, "LoadENData Exception=" + ex.getMessage());
		}
		// The colour is looked up once for all views of the chapter.
		int textColor = Color.parseColor(SettingActivity
				.getTextColorByStylenum(Settting_Stylenum));
		for (Map.Entry<Integer, String> m : enMap.entrySet()) {

			TextView enTextView = new TextView(this);
			// Both id and tag are the block ID. Because blocks start at 0 and ShowEnText adds them
			// in order, the tag also equals the view's child index in mainContainer.
			enTextView.setId(m.getKey());
			enTextView.setCursorVisible(false);
			enTextView.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
					Settting_Padding);

			enTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);

			enTextView.setTypeface(Typeface.DEFAULT);
			enTextView.setTextColor(textColor);
			// 0.1 px extra spacing plus the line-spacing multiplier from the settings.
			enTextView.setLineSpacing(0.1f, Settting_Linespace);
			enTextView.setTag(m.getKey());
			enTextView.setText(Html.fromHtml(m.getValue(), imgGetter, null));
			// The shared handler reads the tag to show this block's translation.
			enTextView.setOnClickListener(clickHandler);
			enTextView.setOnCreateContextMenuListener(paragraphContextMenuListener);
			// Each paragraph forwards touches to onTouch so that a press in the top strip opens
			// the menu dialog.
			enTextView.setOnTouchListener(this);
			enTextViewMap.put(m.getKey(), enTextView);

		}

	}

	/**
	 * Dispatches a menu id. Every screen is started with request code 10, and onActivityResult
	 * tells them apart by the "ReturnFrom" extra.
	 */
	private void doMenuItem(int item_id) {
		switch (item_id) {
		case R.id.contents_tags_menu:
			Intent i = new Intent(this, TocBmActivity.class);
			Bundle b = new Bundle();

			b.putString("BookFolder", currBookFolder);
			b.putString("CurrChapter", currChapter);
			i.putExtras(b);
			startActivityForResult(i, 10);
			break;
		case R.id.scb_menu:
			i = new Intent(this, ScbActivity.class);
			startActivityForResult(i, 10);
			break;
		// Records which paragraph is at the top of the visible area, so that ScrollYTask can
		// return to it after the settings screen reloads the chapter.
		case R.id.setting_menu:
			Rect r = new Rect();
			mainContainer.getLocalVisibleRect(r);
			int viewIndex = 0;
			for (int idx = 0; idx < mainContainer.getChildCount(); idx++) {
				int viewTop = mainContainer.getChildAt(idx).getTop();
				int viewBottom = mainContainer.getChildAt(idx).getBottom();
				// It takes the first child that either spans the whole visible area or starts at
				// or below its top. Example: with the visible top at 1200, a child with top 1600
				// is picked before one that starts at 1100 but ends inside the view.
				if (viewTop < r.top && viewBottom > r.bottom) {
					viewIndex = idx;
					break;
				} else if ((viewTop >= r.top)) {
					viewIndex = idx;
					break;
				}
			}
			lastBlockIDInChapter = viewIndex;

			i = new Intent(this, SettingActivity.class);
			startActivityForResult(i, 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Called by ChapterMenuDialog through MenuDialogListener with a menu id.
	 */
	public void onMenuClick(int menuIndex) {
		doMenuItem(menuIndex);
	}

	/**
	 * Reported to the menu dialog through MenuDialogListener; this screen always returns false.
	 */
	public boolean getIsCBMode() {
		return false;
	}

	/**
	 * Handles results only when they are RESULT_OK. A bookmark result sets the child index that
	 * ScrollYTask scrolls to; a settings result rereads the settings so that the reload uses them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle b = data.getExtras();
			String returnFrom = b.getString("ReturnFrom");
			if (returnFrom.equals("TOC")) {
				currChapter = b.getString("ChapterSrc");
				LoadChapter();
			} else if (returnFrom.equals("Bookmark")) {
				currChapter = b.getString("ChapterSrc");
				lastBlockIDInChapter = b.getInt("BlockID");
				LoadChapter();
			} else if (returnFrom.equals("Setting")) {
				LoadSettingValue();
				LoadChapter();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * An invalid session sends the user back to the welcome screen and builds nothing else.
	 * Otherwise views, listeners, timers and the menu dialog are set up and the first chapter load
	 * starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapter);

		if (!Util.getInstance().isSessionValid()) {
			backToWelcomeActivity();
		} else {
			// The static context is used by the worker threads and the listeners for toasts,
			// network checks and the database.
			mContext = this;

			// The ad library is configured before LoadAdView creates any AdView.
			AdView.setAppSec(mContext, "YOUR_BAIDU_APP_ID");
			AdView.setAppSid(mContext, "YOUR_BAIDU_APP_ID");

			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			assetManager = getAssets();
			resources = getResources();
			mHandler = new MyHandler(ChapterActivity.this);

			// 50 dp in pixels, rounded; a density of 3.0 gives 150 px.
			popOptionMenuTopHeight = (int) (50 * displayMetrics.density + 0.5f);

			dictModeList = new LinkedList<Integer>();
			// Loads an image for Html.fromHtml from the same place as getInputStream. Images wider
			// than the screen width minus 20 px are scaled down, keeping their aspect ratio. On
			// failure the error is logged and whatever drawable exists is returned, which may be
			// null.
			imgGetter = new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					Drawable drawable = null;
					InputStream is = null;
					try {
						if (currBookFolder.equals("b0999")
								|| currBookFolder.equals("b1000")) {
							// bundled books are read from the assets
							is = getAssets().open(
									currBookFolder + "/" + source);
						} else {
							File imgPath = new File(Util.ReadingFolder
									+ File.separator + currBookFolder
									+ File.separator + source);
							is = new FileInputStream(imgPath);
						}

						drawable = Drawable.createFromStream(is, null);

						Bitmap pBitmap = ((BitmapDrawable) drawable).getBitmap();
						int width = pBitmap.getWidth();
						int height = pBitmap.getHeight();
						// Example: a 1000 px wide image on a 720 px screen targets 700 px, a scale
						// of 0.7 on both axes.
						int newWidth = Util.getInstance().widthPixels - 20;
						if (width > newWidth) {
							float scaleWidth = ((float) newWidth) / width;
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleWidth);
							Bitmap newImgBM = Bitmap.createBitmap(pBitmap, 0,
									0, width, height, matrix, true);
							drawable = new BitmapDrawable(resources, newImgBM);
						}

						// Html.fromHtml needs explicit bounds to give the image its size.
						drawable.setBounds(0, 0, drawable
								.getIntrinsicWidth(), drawable
								.getIntrinsicHeight());
						is.close();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								;
							}
						}
					}

					return drawable;

				}
			};

			// The book folder comes from the launching intent and selects assets or storage and
			// every per-book preference key.
			currBookFolder = getIntent().getStringExtra("BookFolder");

			// saved last read datetime
			SharedPreferences settings = getSharedPreferences(LAST_READ_PREFS,
					Context.MODE_PRIVATE);
			// Records the last read time in milliseconds for this book.
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("LAST_READ_DT_" + currBookFolder,
					new Date().getTime());
			editor.commit();

			mainContainer = (LinearLayout) findViewById(R.id.LinearLayout01);
			viewFooter = (RelativeLayout) findViewById(R.id.RelativeLayoutFoot);
			// Must run before LoadChapter, which reads the style, sizes and language.
			LoadSettingValue();

			// Shared by every paragraph and the footer text. In the folder b0999 it does nothing.
			// A tap on the footer text closes the footer; a tap on a paragraph opens or switches
			// the footer to that block's translation, or to the word panel if the block is in dict
			// mode.
			clickHandler = new View.OnClickListener() {
				public void onClick(View v) {
					if (!currBookFolder.equals("b0999")) {
						if (v.getId() == R.id.TextViewFoot) {
							viewFooter.setVisibility(View.GONE);
							return;
						}
						ScrollView scrollViewFoot = (ScrollView) findViewById(R.id.ScrollViewFoot);
						// The tag is the block ID of the tapped paragraph.
						int cnIndex = (Integer) v.getTag();
						Boolean isDictMode = false;
						if (dictModeList.contains(cnIndex))
							isDictMode = true;
						String cnText = "";
						// With the footer hidden, the tapped block's text is loaded and the footer
						// scrolled to the top. Both inner branches do this and differ only in
						// updating currBlockID.
						if (viewFooter.getVisibility() == View.GONE) {
							if (currBlockID == cnIndex) {
								if (cnHT.containsKey(cnIndex))
									cnText = cnHT.get(cnIndex);
								textViewFoot.setText(Html.fromHtml(cnText));
								if (scrollViewFoot.getScrollY() != 0) {
									scrollViewFoot.scrollTo(0, 0);
								}
							} else {
								currBlockID = cnIndex;
								cnText = "";
								if (cnHT.containsKey(cnIndex))
									cnText = cnHT.get(cnIndex);
								textViewFoot.setText(Html.fromHtml(cnText));
								if (scrollViewFoot.getScrollY() != 0) {
									scrollViewFoot.scrollTo(0, 0);
								}
							}

							if (isDictMode) {
								textViewFoot.setVisibility(View.GONE);
								layoutDict.setVisibility(View.VISIBLE);
							} else {
								textViewFoot.setVisibility(View.VISIBLE);
								layoutDict.setVisibility(View.GONE);
							}
							viewFooter.setVisibility(View.VISIBLE);
						} else {
							// Tapping the block already shown closes the footer, except in dict
							// mode, where it stays open. Tapping another block switches the
							// content without closing.
							if (currBlockID == cnIndex) {
								if (!isDictMode)
									viewFooter.setVisibility(View.GONE);
							} else {
								currBlockID = cnIndex;
								cnText = "";
								if (cnHT.containsKey(cnIndex))
									cnText = cnHT.get(cnIndex);
								textViewFoot.setText(Html.fromHtml(cnText));
								if (scrollViewFoot.getScrollY() != 0) {
									scrollViewFoot.scrollTo(0, 0);
								}
								if (isDictMode) {
									textViewFoot.setVisibility(View.GONE);
									layoutDict.setVisibility(View.VISIBLE);
								} else {
									textViewFoot.setVisibility(View.VISIBLE);
									layoutDict.setVisibility(View.GONE);
								}
							}

						}
						// Redraws the footer after its text or visibility changed.
						viewFooter.invalidate();
					}
				}
			};

			// Offers one item with id 0, save bookmark, and remembers the pressed paragraph's tag
			// for onContextItemSelected, which uses it as a child index.
			paragraphContextMenuListener = new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenuInfo menuInfo) {
					contextMenuViewIndex = (Integer) v.getTag();
					menu.setHeaderTitle("Menu");
					menu.add(0, 0, 0, R.string.savebookmark_menutitle);
				}
			};

			// The footer text uses the same click handler, which closes the footer when it is
			// tapped.
			textViewFoot = (TextView) findViewById(R.id.TextViewFoot);
			textViewFoot.setOnClickListener(clickHandler);
			wordEditText = (EditText) findViewById(R.id.searchWord);
			layoutHeader = (RelativeLayout) findViewById(R.id.LayoutHeaderInChapter);

			scrollViewMain = (ScrollView) findViewById(R.id.ScrollView01);

			// AD
			mAdContainer = (LinearLayout) findViewById(R.id.adcontainer);
			// The ad area stays hidden until LoadAdView creates an ad.
			mAdContainer.setVisibility(View.GONE);

			cnWordTextView = (TextView) findViewById(R.id.CNWordTextView);
			moreTranTextView = (TextView) findViewById(R.id.MoreTranTextView);
			btnMoreNetTran = (Button) findViewById(R.id.btnMoreNetTran);
			btnShowDict = (Button) findViewById(R.id.btnShowDict);
			// Turns the current block's paragraph into clickable words, once per block, then shows
			// the word panel. The view is found by scanning children for a tag equal to
			// currBlockID.
			btnShowDict.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int cnIndex = 0;
					TextView currENTextView = null;
					for (int i = 0; i < mainContainer.getChildCount(); i++) {
						cnIndex = (Integer) mainContainer.getChildAt(i)
								.getTag();
						if (currBlockID == cnIndex) {
							currENTextView = (TextView) mainContainer
									.getChildAt(i);
							break;
						}

					}

					if (currENTextView != null) {
						// A block already in dictModeList keeps its existing spans and only
						// switches the panel.
						if (!dictModeList.contains(currBlockID)) {
							int spaceStart = 0;
							int wordCount = 0;
							String enText = currENTextView.getText().toString();
							String txt = enText.trim();
							int sIndex = 0;
							int pIndex = 0;
							int startIndex = 0;
							char c;
							// Words start at the first ASCII letter, so leading indent and
							// punctuation are skipped.
							for (int i = 0; i < txt.length(); i++) {
								c = txt.charAt(i);
								if (c >= 'A' && c <= 'Z' || c >= 'a'
										&& c <= 'z') {
									startIndex = i;
									break;
								}
							}
							spaceStart = startIndex;

							List<Integer> spaceList = new LinkedList<Integer>();
							while (true) {
								// Records the position of every single space after the first
								// letter; each pair of neighbouring spaces bounds one candidate
								// word.
								sIndex = txt.indexOf(" ", spaceStart);
								if (sIndex < 0)
									break;
								spaceList.add(sIndex);
								spaceStart = sIndex + 1;
							}

							SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
									txt);
							pIndex = startIndex;
							// The extra pass (i equal to size) handles the last word, which ends
							// at the text's end.
							for (int i = 0; i <= spaceList.size(); i++) {
								if (i == spaceList.size())
									sIndex = txt.length();
								else
									sIndex = spaceList.get(i);

								// Moves the start forward to the first letter, so "(word" starts
								// at "w".
								for (int tt = pIndex; tt < sIndex; tt++) {
									c = txt.charAt(tt);
									if (c >= 'A' && c <= 'Z' || c >= 'a'
											&& c <= 'z') {
										pIndex = tt;
										break;
									}
								}

								String word = txt.substring(pIndex, sIndex);
								int lastCharIndex = -1;
								// Trailing non-letters are dropped. Example: in "Hello, world!"
								// the first segment "Hello," becomes "Hello" and the second
								// "world!" becomes "world".
								for (int tt = word.length() - 1; tt >= 0; tt--) {
									c = word.charAt(tt);
									if (c >= 'A' && c <= 'Z' || c >= 'a'
											&& c <= 'z') {
										lastCharIndex = tt;
										break;
									}
								}
								word = word.substring(0, lastCharIndex + 1)
										.trim();
								// Only the trimmed word is checked, so a comma or ampersand inside
								// it (such as "a,b") skips it. The span still covers the segment
								// up to the space, trailing punctuation included.
								if (!word.equals("")
										&& word.indexOf(",") <= -1
										&& word.indexOf("&") <= -1) {
									wordCount++;
									DictSpannable dictSpannable = new DictSpannable(
											word) {

										@Override
										public void onClick(View widget) {
											// A tapped word is copied to the search box and looked
											// up in the local dictionary, and any online result is
											// cleared.
											wordEditText
													.setText(word);
											StarDict starDict = new StarDict(
													Util.DDRootPath
															+ File.separator
															+ "Dict"
															+ File.separator
															+ "dict");
											String cnTxt = starDict
													.getExplanation(word);

											cnWordTextView
													.setText("---本地词典---\n"
															+ cnTxt);

											moreTranTextView.setText("");
											textViewFoot.setVisibility(View.GONE);
											layoutDict.setVisibility(View.VISIBLE);
											moreTranTextView.setVisibility(View.GONE);
										}
									};
									// The spans are laid over the paragraph's plain text, so the
									// rebuilt view keeps only these word spans.
									stringBuilder.setSpan(dictSpannable, pIndex,
											sIndex,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									pIndex = sIndex + 1;
								} else
									pIndex = sIndex + 1;
							}

							// Line spacing is raised to at least 1.5; a setting of 1.2 gives 1.5,
							// and 1.8 stays 1.8. LinkMovementMethod is what delivers taps to the
							// ClickableSpans.
							if (wordCount > 0) {
								float dictLinespace = 1.5f;
								if (Settting_Linespace > dictLinespace)
									dictLinespace = Settting_Linespace;
								currENTextView.setLineSpacing(0.1f, dictLinespace);
								currENTextView.setText(stringBuilder);
								currENTextView
										.setMovementMethod(LinkMovementMethod
												.getInstance());
								// A paragraph with no eligible words is not marked and is retried
								// on the next press.
								dictModeList.add(currBlockID);
							}

						}

						// The word panel is shown even when the paragraph gained no spans.
						textViewFoot.setVisibility(View.GONE);
						layoutDict.setVisibility(View.VISIBLE);
					}

				}
			});
			btnShowTran = (Button) findViewById(R.id.btnShowTran);
			// Switches the footer back from the word panel to the current block's translation,
			// shown as empty text if there is none.
			btnShowTran.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layoutDict.setVisibility(View.GONE);
					textViewFoot.setVisibility(View.VISIBLE);
					String cnText = "";
					if (cnHT.containsKey(currBlockID))
						cnText = cnHT.get(currBlockID);
					textViewFoot.setText(Html.fromHtml(cnText));
				}
			});

			// Starts an online lookup of the search box word on a new thread. The result comes
			// back as message 3 and ShowNetTran shows it.
			btnMoreNetTran.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					String word = wordEditText.getText().toString().trim();
					// trim never returns null, so only the empty check filters input.
					if (word != null && !word.equals("")) {
						if (!Util.getInstance().isNetworkAvailable(mContext)) {// network issue
							Toast.makeText(mContext, R.string.networkissue,
									Toast.LENGTH_SHORT).show();
						} else {
							moreTranTextView.setText("Loading...");
							if (moreTranTextView.getVisibility() != View.VISIBLE)
								moreTranTextView.setVisibility(View.VISIBLE);
							GetNetTranThread getNetTranThread = new GetNetTranThread(
									word);
							new Thread(getNetTranThread).start();
						}
					}
				}
			});
			ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
			// Looks up the typed word in the local dictionary and hides the soft keyboard. It
			// needs the SD card, where the dictionary lives under DDRootPath/Dict.
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String word = wordEditText.getText().toString().trim();
					if (word != null && !word.equals("")) {
						if (!Util.getInstance().isSDCardReady())
							Toast.makeText(mContext, R.string.sdcardunavailable,
									Toast.LENGTH_SHORT).show();
						else {
							StarDict starDict = new StarDict(Util.DDRootPath
									+ File.separator + "Dict" + File.separator
									+ "dict");
							String cnTxt = starDict.getExplanation(word);
							cnWordTextView.setText("---本地词典---\n" + cnTxt);

							moreTranTextView.setText("");
							moreTranTextView.setVisibility(View.GONE);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									wordEditText.getWindowToken(), 0);
						}
					}
				}

			});

			ImageButton btnAddScb = (ImageButton) findViewById(R.id.btnAddScb);
			// Saves the typed word with its explanation to the SCB table unless a row with the
			// same lowercased word exists.
			btnAddScb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String word = wordEditText.getText().toString().trim();
					if (word != null && !word.equals("")) {
						if (!Util.getInstance().isSDCardReady())
							Toast.makeText(mContext, R.string.sdcardunavailable,
									Toast.LENGTH_SHORT).show();
						else {
							StarDict starDict = new StarDict(Util.DDRootPath
									+ File.separator + "Dict" + File.separator
									+ "dict");
							String cnTxt = starDict
									.getExplanationWithoutWord(word);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									wordEditText.getWindowToken(), 0);

							// Lookup above uses the word as typed, while storing and the duplicate
							// check use lowercase, so "Apple" and "apple" count as one entry.
							word = word.toLowerCase();
							SQLiteDatabase db = Util.getInstance().getDatabase(
									mContext, DBAccessType.Read);
							// The parameterised query matches eword exactly.
							Cursor cursor = db.rawQuery(
									"SELECT eword FROM SCB WHERE eword=?",
									new String[] { word });
							int wordCount = cursor.getCount();
							cursor.close();
							db.close();

							if (wordCount > 0) {
								Toast.makeText(mContext,
										R.string.wordalreadyexist,
										Toast.LENGTH_SHORT).show();
							} else {
								// A separate writable connection is opened for the insert and
								// closed right after.
								db = Util.getInstance().getDatabase(mContext,
										DBAccessType.Write);
								ContentValues values = new ContentValues();
								values.put("eword", word);
								values.put("cntxt", cnTxt);
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								values.put("createddt",
										dateFormat.format(new Date()));
								db.insert("SCB", null, values);
								db.close();

								Toast.makeText(mContext, R.string.wordsaved,
										Toast.LENGTH_SHORT).show();
							}

						}
					}

				}

			});
			btnCnClose = (ImageButton) findViewById(R.id.btnCnClose);
			btnCnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewFooter.setVisibility(View.GONE);
				}
			});
			btnCNWinPlus = (Button) findViewById(R.id.btnCNWinPlus);
			// Grows the footer by 10 dp up to 480 and saves the height at once. From 470 it
			// becomes 480; at 480 it stays.
			btnCNWinPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Settting_CNWinheight + 10 <= 480) {
						Settting_CNWinheight += 10;
						RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) viewFooter
								.getLayoutParams();
						pFooter.height = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								Settting_CNWinheight, displayMetrics);
						viewFooter.requestLayout();

						SharedPreferences settings = getSharedPreferences(
								SETTING_PREFS, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("CNWinheight", Settting_CNWinheight);
						editor.commit();
					}
				}
			});
			btnCNWinMinus = (Button) findViewById(R.id.btnCNWinMinus);
			// Shrinks the footer by 10 dp down to 50 and saves it. From 60 it becomes 50; at 50 it
			// stays.
			btnCNWinMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Settting_CNWinheight - 10 >= 50) {
						Settting_CNWinheight -= 10;
						RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) viewFooter
								.getLayoutParams();
						pFooter.height = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								Settting_CNWinheight, displayMetrics);
						viewFooter.requestLayout();

						SharedPreferences settings = getSharedPreferences(
								SETTING_PREFS, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("CNWinheight", Settting_CNWinheight);
						editor.commit();
					}
				}
			});

			layoutDict = (LinearLayout) findViewById(R.id.layoutDict);
			layoutDict.setVisibility(View.GONE);
			// Must stay after every findViewById above, because LoadChapter writes to the footer
			// views and the header.
			LoadChapter();

			// Timer threads must not touch views, so both timers only post messages: 2 every 30 s
			// for the ad area and 4 every 2 s for the clock.
			TimerTask adTimerTask = new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(2);
				}
			};
			adTimer = new Timer();
			adTimer.schedule(adTimerTask, 30000, 30000);

			sysTimeTextView = (TextView) findViewById(R.id.TextViewTimer);
			TimerTask sysTimeTimerTask = new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(4);
				}
			};
			sysTimeTimer = new Timer();
			sysTimeTimer.schedule(sysTimeTimerTask, 1000, 2000);
			chapterTitleTextView = (TextView) this
					.findViewById(R.id.TextViewChapterTitle);
			// One dialog is reused; onTouch recreates it only if it is null.
			menuDialog = new ChapterMenuDialog(this, R.style.MenuDialog, this);
			menuDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Clears the back stack down to the welcome screen, logs the session out and closes this
	 * screen.
	 */
	private void backToWelcomeActivity() {
		Intent it = new Intent();
		it.setClass(ChapterActivity.this, WelcomeActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		Util.getInstance().logout();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chapter_option_menu, menu);
		return true;
	}

	/**
	 * The status bar is shown while the options menu is open and hidden again when it closes.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		SwitchFullScreen(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SwitchFullScreen(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doMenuItem(item.getItemId());
		return true;
	}

	/**
	 * Saves a bookmark for the long-pressed paragraph. The pressed index is cleared after saving,
	 * and nothing happens when no index is pending.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuViewIndex < 0)
			return false;
		else {
			if (item.getItemId() == 0) {
				int viewIndex = contextMenuViewIndex;
				// The tag is used as a child index, which holds because block IDs equal child
				// positions.
				TextView currTextView = (TextView) mainContainer
						.getChildAt(viewIndex);
				String currText = currTextView.getText().toString().trim();
				int tryCount = 0;

				// Up to six following views are tried when the pressed block has no text. The
				// search stops at the last child, the previous/next row.
				while (currText.equals("") && tryCount <= 5) {
					viewIndex++;
					tryCount++;
					if (viewIndex >= mainContainer.getChildCount() - 1)
						break;
					currTextView = (TextView) mainContainer
							.getChildAt(viewIndex);
					currText = currTextView.getText().toString().trim();
				}
				// Newlines become spaces so that the bookmark text stays on one line.
				if (currText.indexOf("\n") > -1) {
					currText = currText.replace("\n", " ");
				}
				// "|" and "@" are the field and record separators of the stored string, so they
				// are blanked out of the text.
				currText = currText.replace("|", " ").replace("@", " ");
				if (currText.length() > 100) {
					currText = currText.substring(0, 100);
				}
				// A bookmark is stored as folder|chapter|index|millis|text, with text of at most
				// 100 characters and no newlines, "|" or "@". All bookmarks share one preference
				// string, separated by "@".
				StringBuffer sb = new StringBuffer();
				sb.append(currBookFolder + "|");
				sb.append(currChapter + "|");
				sb.append(viewIndex + "|");
				sb.append(System.currentTimeMillis() + "|");
				sb.append(currText);

				SharedPreferences settings = getSharedPreferences(
						BOOKMARK_PREFS, Context.MODE_PRIVATE);
				String bookMarksStr = settings.getString("BookMarks", "");
				// New bookmarks are appended without a duplicate check.
				if (bookMarksStr.equals("")) {
					bookMarksStr = sb.toString();
				} else
					bookMarksStr += "@" + sb.toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("BookMarks", bookMarksStr);
				editor.commit();

				Toast.makeText(getApplicationContext(), R.string.bookmark_saved,
						Toast.LENGTH_SHORT).show();
				contextMenuViewIndex = -1;
			}
			// After a save it returns the superclass result rather than true.
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns the static context, which is the last instance created with a valid session.
	 */
	protected Context getContext() {
		return mContext;
	}

	/**
	 * Reapplies the style background to the content area each time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// change background image
		int bgid = resources.getIdentifier("read_bg" + Settting_Stylenum,
				"drawable", getPackageName());
		Bitmap bmp1 = BitmapFactory.decodeResource(resources, bgid);
		BitmapDrawable bitmapDrawable1 = new BitmapDrawable(resources, bmp1);
		bitmapDrawable1.setTileModeXY(Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		bitmapDrawable1.setDither(true);
		mainContainer.setBackgroundDrawable(bitmapDrawable1);
	}

	/**
	 * Saves the chapter, the pixel scroll offset and a ratio for this book. LoadChapter reads back
	 * only the chapter and the pixel offset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// saved current chapter and current scroll y location
		SharedPreferences settings = getSharedPreferences(LAST_READ_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Chapter_" + currBookFolder, currChapter);
		ScrollView scrollView01 = (ScrollView) findViewById(R.id.ScrollView01);
		// The ratio is scroll offset over the scroll view's own height, so 3000 px at a 1500 px
		// view gives 2.0. The float division gives NaN or infinity on a zero height instead of
		// throwing.
		float yPercent = (float) scrollView01.getScrollY()
				/ scrollView01.getHeight();
		editor.putInt("ScrollY_" + currBookFolder, scrollView01.getScrollY());
		editor.putFloat("ScrollYPercent_" + currBookFolder, yPercent);
		editor.commit();
	}

	/**
	 * Runs through message 1 after ShowEnText added the views. The pixel offset is applied first,
	 * then a block target, which overrides it; both are reset so each restore happens once.
	 */
	public void ScrollYTask() {
		if (lastScrollYInChapter > 0) {
			ScrollView scrollView01 = (ScrollView) findViewById(R.id.ScrollView01);
			scrollView01.scrollTo(0, lastScrollYInChapter);
			lastScrollYInChapter = 0;
		}
		if (lastBlockIDInChapter > 0) {
			// A block index beyond the child count is ignored but still reset.
			if (mainContainer.getChildAt(lastBlockIDInChapter) != null) {
				int viewTop = mainContainer.getChildAt(lastBlockIDInChapter)
						.getTop();
				ScrollView scrollView01 = (ScrollView) findViewById(R.id.ScrollView01);
				scrollView01.scrollTo(0, viewTop);
			}
			lastBlockIDInChapter = 0;
		}

	}

	/**
	 * Replaces the loading view with the paragraphs in block order, adds the chapter navigation
	 * row last, requests a scroll restore when one is pending, and shows the title.
	 */
	public void ShowEnText() {
		if (mainContainer.getChildCount() > 0)
			mainContainer.removeAllViewsInLayout();

		for (Map.Entry<Integer, TextView> m : enTextViewMap.entrySet()) {
			mainContainer.addView(m.getValue(), LP_FW);
		}

		addChapterUpDown();

		// The restore is posted rather than done here, so it runs as a later message after this
		// method returns.
		if (lastScrollYInChapter > 0 || lastBlockIDInChapter > 0) {
			mHandler.sendEmptyMessage(1);
		}

		chapterTitleTextView.setText(currChapterTitle);
		if (Settting_IsShowTitleBar)
			layoutHeader.setVisibility(View.VISIBLE);
		else
			layoutHeader.setVisibility(View.INVISIBLE);

		SwitchFullScreen(true);

	}

	/**
	 * Called every 30 s by the ad timer. The first call with network and no click creates one ad,
	 * shows its area and anchors the footer above it. Later calls tear it all down once the
	 * network is gone or the ad was clicked.
	 */
	public void LoadAdView() {
		// While an ad exists and the network is up, a tick changes nothing.
		if ((adView == null) && (!isAdClicked)) {
			if (Util.getInstance().isNetworkAvailable(mContext)) {
				isAdClicked = false;
				adView = new AdView(this);

				adView.setListener(new AdViewListener() {
					@Override
					public void onAdSwitch() {
						Log.w("", "onAdSwitch");
					}

					@Override
					public void onAdShow(JSONObject info) {
						// 广告展示的成功事件
						Log.w("", "onAdShow " + info.toString());
					}

					@Override
					public void onAdReady(AdView adView) {
						Log.w("", "onAdReady " + adView);
					}

					@Override
					public void onAdFailed(String reason) {
						Log.w("", "onAdFailed " + reason);
					}

					@Override
					public void onAdClick(JSONObject info) {
						// 广告被点击的事件
						Log.w("", "onAdClick " + info.toString());
						isAdClicked = true;
					}

					@Override
					public void onVideoStart() {
						// 视频开始播放
						Log.w("", "onVideoStart");
					}

					@Override
					public void onVideoFinish() {
						Log.w("", "onVideoFinish");
					}

					@Override
					public void onVideoClickAd() {
						Log.w("", "onVideoFinish");
					}

					@Override
					public void onVideoClickClose() {
						Log.w("", "onVideoFinish");
					}

					@Override
					public void onVideoClickReplay() {
						Log.w("", "onVideoFinish");
					}

					@Override
					public void onVideoError() {
						Log.w("", "onVideoFinish");
					}
				});
				mAdContainer.addView(adView);
				mAdContainer.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) viewFooter
						.getLayoutParams();
				// Passing anchor 0 removes the bottom rule so that the ABOVE rule alone places the
				// footer.
				pFooter
						.addRule(
								RelativeLayout.ALIGN_PARENT_BOTTOM,
								0);
				pFooter.addRule(RelativeLayout.ABOVE, mAdContainer.getId());
				viewFooter.requestLayout();
				viewFooter.invalidate();
			}
		} else {
			// Cancelling the timer here means no further ticks, so the ad is not recreated.
			if (!Util.getInstance().isNetworkAvailable(mContext) || isAdClicked) {
				if (adView != null)
					adView = null;
				if (adTimer != null) {
					adTimer.cancel();
					adTimer = null;
				}
				mAdContainer.setVisibility(View.GONE);

				RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) viewFooter
						.getLayoutParams();
				// Clearing ABOVE lets LoadChapter's check see 0 and pin the footer to the bottom
				// again.
				pFooter.addRule(RelativeLayout.ABOVE, 0);
				pFooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				viewFooter.requestLayout();
				viewFooter.invalidate();
			}
		}
	}

	/**
	 * Cancels both timers so that no more ad or clock messages are posted; MyHandler also ignores
	 * messages while finishing.
	 */
	@Override
	public void onDestroy() {
		if (adView != null)
			adView = null;
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		if (sysTimeTimer != null) {
			sysTimeTimer.cancel();
			sysTimeTimer = null;
		}

		super.onDestroy();
	}

	/**
	 * Clears the loaded data and shows the wait bar as the only child while a chapter loads.
	 */
	public void ShowLoadingView() {
		cnHT.clear();
		enTextViewMap.clear();
		if (mainContainer.getChildCount() > 0)
			mainContainer.removeAllViewsInLayout();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout holder = (LinearLayout) inflater.inflate(
				R.layout.waitbar, null);
		// Clearing the inflated background lets the page background show behind the wait bar.
		holder.setBackgroundResource(0);
		mainContainer.addView(holder);
	}

	/**
	 * A press whose screen Y is inside the top 50 dp strip opens the menu dialog at the bottom and
	 * consumes the event. Other touches return false, so click and long press still reach the
	 * paragraph.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean eventConsumed = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int y = (int) event.getRawY();
			if (y < popOptionMenuTopHeight) {// top bar area
				if (menuDialog == null) {
					menuDialog = new ChapterMenuDialog(this, R.style.MenuDialog,
							this);
					menuDialog.setCanceledOnTouchOutside(true);
				}
				menuDialog.getWindow().setGravity(Gravity.BOTTOM);
				menuDialog.show();
				eventConsumed = true;
			}
		}
		return eventConsumed;
	}

	/**
	 * Shows the current time as 24-hour HH:mm, refreshed through message 4.
	 */
	public void refreshSysTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sysTimeTextView.setText(sdf.format(new Date()));
	}

	/**
	 * Clickable word span used by the dict mode. Subclasses supply the click action through
	 * onClick.
	 */
	class DictSpannable extends ClickableSpan {
		String word;

		public DictSpannable(String inWord) {
			word = inWord;
		}

		/**
		 * Not calling super keeps the paragraph's text colour instead of the link colour; only the
		 * underline is added.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget) {
		}
	}

	/**
	 * Runnable that queries the online translation service for one word and always posts the
	 * resulting text, or a failure message, to the handler as message 3.
	 */
	class GetNetTranThread implements Runnable {
		private String sWord;

		public GetNetTranThread(String inWord) {
			sWord = inWord;
		}

		public void run() {
			Looper.prepare();
			InputStream is = null;
			String netTranTxt = null;
			try {
				is = new URL(
						"http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM"
								+ "&key=YOUR_API_KEY&type=data&doctype=json&version=1.1&q="
								+ URLEncoder.encode(sWord, "UTF-8"))
						.openConnection().getInputStream();
				// The response is read byte by byte and decoded as UTF-8 only at the end, so
				// multi-byte characters stay intact.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = is.read()) != -1) {
					baf.append((byte) current);
				}
				String result = EncodingUtils.getString(baf.toByteArray(),
						"UTF-8");

				is.close();

				String sTransResult = null;
				// Wrapping the response in brackets lets it be parsed as an array holding one
				// object.
				JSONArray jsonArray = new JSONArray("[" + result + "]");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null) {
						// Each of four known error codes is replaced by its own fixed message; any
						// other code is treated as a result.
						String errorCode = jsonObject.getString("errorCode");
						if (errorCode.equals("20"))
							sTransResult = "要翻译的文本过长";
						else if (errorCode.equals("30"))
							sTransResult = "无法进行有效的翻译";
						else if (errorCode.equals("40"))
							sTransResult = "不支持的语言类型";
						else if (errorCode.equals("50"))
							sTransResult = "无效的key";
						else {
							String query = jsonObject.getString("query");
							sTransResult = query;

							// getString turns array values such as translation and explains into
							// their JSON text, brackets included.
							String translation = jsonObject
									.getString("translation");
							sTransResult += "\t" + translation;

							if (jsonObject.has("basic")) {
								JSONObject basic = jsonObject
										.getJSONObject("basic");
								if (basic.has("phonetic")) {
									String phonetic = basic
											.getString("phonetic");
									sTransResult += "\n\t" + phonetic;
								}

								if (basic.has("explains")) {
									String explains = basic
											.getString("explains");
									sTransResult += "\n\t" + explains;
								}
							}

							if (jsonObject.has("web")) {
								String web = jsonObject.getString("web");
								// The web value is wrapped again so that element 0 is the array of
								// key and value entries.
								JSONArray webString = new JSONArray("[" + web + "]");
								sTransResult += "\n网络释义：";
								JSONArray webArray = webString
										.getJSONArray(0);
								// isNull is true past the last index, which ends the loop.
								for (int j = 0; !webArray.isNull(j); j++) {
									if (webArray.getJSONObject(j).has("key")) {
										String key = webArray.getJSONObject(
												j).getString("key");
										sTransResult += "\n\t<" + (j + 1)
												+ ">" + key;
									}
									if (webArray.getJSONObject(j).has(
											"value")) {
										String value = webArray
												.getJSONObject(j).getString(
														"value");
										sTransResult += "\n\t   " + value;
									}
								}
							}
						}

					}
				}
				netTranTxt = sTransResult;

			} catch (Exception ex) {
				// Any failure, including a JSON key that is absent, gives the generic failure
				// string.
				netTranTxt = mContext.getString(R.string.getnetdatafailed);
				try {
					Log.e(TAG, "Load net tran exception: " + ex.getMessage());
				} catch (Exception ex2) {
					;
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						;
					}
				}
			}
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("netTranTxt", netTranTxt);
			msg.setData(b);
			msg.what = 3;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs posted work on the thread that created it, which onCreate does on the main thread. The
	 * weak reference keeps queued messages from holding the activity. Codes: 0 show chapter, 1
	 * restore scroll, 2 ad tick, 3 online result, 4 clock.
	 */
	static class MyHandler extends Handler {
		WeakReference<ChapterActivity> mActivity;

		MyHandler(ChapterActivity activity) {
			mActivity = new WeakReference<ChapterActivity>(activity);
		}

		public void handleMessage(Message msg) {
			ChapterActivity theActivity = mActivity.get();
			// Messages that arrive after the activity is gone or finishing are dropped.
			if (theActivity != null && !theActivity.isFinishing())
				switch (msg.what) {
				case 0:
					theActivity.ShowEnText();
					break;
				case 1:
					theActivity.ScrollYTask();
					break;
				case 2:
					theActivity.LoadAdView();
					break;
				case 3:
					theActivity.ShowNetTran(msg.getData().getString("netTranTxt"));
					break;
				case 4:
					theActivity.refreshSysTime();
					break;
				}
		}
	}

}
