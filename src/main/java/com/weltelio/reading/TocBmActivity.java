/*
 * Shows either a book's table of contents, read from its toc.ncx, or the bookmarks saved for that
 * book, and hands the chosen target back to the calling activity through setResult. onCreate reads
 * the BookFolder and CurrChapter extras, wires the three buttons and the list, and loads the
 * contents view first. loadTocData fills spineSrcMap and spineTitleMap, and TocArrayAdapter reads
 * them by row position. loadBookmarkData filters the shared "@"-joined bookmark string into
 * bookmarkMap for BookmarkArrayAdapter. currTocBmType records which view is showing, so a click or
 * the Delete context item treats the row tags correctly.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class TocBmActivity  extends Activity {
	public static String TAG = "TocBmActivity";
	private String currBookFolder = "";
	private String currChapter = "";
	/**
	 * Set at the end of each load; the click and context menu listeners read it to know whether
	 * row tags hold Integer positions or raw bookmark records.
	 */
	private TocBmType currTocBmType;
	/**
	 * Keyed by zero-based list row; the value is the src attribute of that navPoint's content tag,
	 * and spineTitleMap uses the same keys for "playOrder. title".
	 */
	SortedMap<Integer, String> spineSrcMap = null;
	SortedMap<Integer, String> spineTitleMap = null;
	/**
	 * Maps each list row to the full raw bookmark record, holding only records whose folder field
	 * equals currBookFolder.
	 */
	SortedMap<Integer, String> bookmarkMap = null;
	private ListView lvMain; 
	private Button btnBack;
	private Button btnToc;
	private Button btnBookmark;
	private DisplayMetrics displayMetrics = null;
	private AssetManager assetManager = null;
	private enum TocBmType {TOC, Bookmark };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tocbm);
        
        //if not a valid session, back to welcome activity
        if (!Util.getInstance().isSessionValid())
        	backToWelcomeActivity();
        else {
	        displayMetrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);	
    		// getInputStream needs this for bundled books, so it must be set before loadTocData
    		// runs.
    		assetManager = this.getAssets();
    		
	        //Get string arguments
			Intent inIntent = getIntent();
			// Read once; currBookFolder selects the book for the contents, bookmarks and deletion,
			// while currChapter only drives row highlighting.
			currBookFolder = inIntent.getStringExtra("BookFolder");
			currChapter = inIntent.getStringExtra("CurrChapter");
			
	        btnBack = (Button) findViewById(R.id.btnBack);	        
	        btnBack.setOnClickListener(new View.OnClickListener()  {
	        	@Override
	        	public void onClick(View v) {
	        		returnToChapter();
	        	}
	        });
	        
	        btnToc = (Button) findViewById(R.id.btnToc);
	        btnToc.setOnClickListener(new View.OnClickListener()  {
	        	@Override
	        	public void onClick(View v) {
	        		loadTocData();
	        	}
	        });
	        
	        btnBookmark = (Button) findViewById(R.id.btnBookmark);
	        btnBookmark.setOnClickListener(new View.OnClickListener()  {
	        	@Override
	        	public void onClick(View v) {
	        		loadBookmarkData();
	        	}
	        });
	        
	        lvMain = (ListView) findViewById(R.id.listViewMain);
	        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapters build a plain TextView per row, so the tag's type depends on
					// the mode: an Integer row index for contents, the raw record string for
					// bookmarks.
					TextView tv1 = (TextView) view;
					if (currTocBmType == TocBmType.TOC) {
						int chapterIndex = (Integer) tv1.getTag();
						returnToChapter(spineSrcMap.get(chapterIndex));
					} else {
						String bmStr = (String) tv1.getTag();
						// For example "b1001|ch02.xhtml|15|<millis>|Some title" returns chapter
						// ch02.xhtml with block 15.
						String[] bmStrArray = bmStr.split("\\|");
						returnToChapterFromBookmark(bmStrArray[1], Integer.parseInt(bmStrArray[2]));
					}							
				} 
	        });
	        lvMain.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Delete is offered only in bookmark mode; onContextItemSelected does not
					// check the item id.
					if (currTocBmType != TocBmType.TOC) {
						menu.setHeaderTitle("Menu");   
					    menu.add(0, 0, 0, "Delete");	
					}
				}
	        });
	        
	        //default load toc records
	        loadTocData();
        }
    }

    private void backToWelcomeActivity() {
    	Intent it = new Intent();
    	it.setClass(this, WelcomeActivity.class);
    	// CLEAR_TOP brings an existing welcome activity to the front and removes the activities
    	// above it, and finish then drops this one.
    	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(it);
    	finish();
    }
	
	private void loadBookmarkData() {
		lvMain.setAdapter(null);
		
		//Bookmark data
		List<String> values = new ArrayList<String>();
		SharedPreferences settings = getSharedPreferences("BOOKMARK_PREFS",
    	        MODE_PRIVATE);
		// Records are joined with "@" and their fields with "|", in the order given by the comment
		// below.
		String[] bmArray = settings.getString("BookMarks", "").split("@");
		// j counts only this book's records, so bookmarkMap keys match list rows; with records for
		// books A, B, A, the two A records get keys 0 and 1.
		int j = 0;
		if (bookmarkMap == null)
			bookmarkMap = new TreeMap<Integer, String>();
		else
			bookmarkMap.clear();
		for (int i = 0; i < bmArray.length; i++) {
			String[] bmStrArray = bmArray[i].split("\\|");
			if (bmStrArray[0].equals(currBookFolder)) {
				//BOOK_FOLDER|CHAPTER_SRC|BLOCK_ID|DMDATE|BLOCK_TITLE
				Date dmDate = new Date(Long.parseLong(bmStrArray[3]));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String dmDateStr = dateFormat.format(dmDate);
				// This text only sets the adapter's row count, because getView rebuilds each row's
				// text from bookmarkMap.
				values.add(dmDateStr + " " + bmStrArray[4]);
				bookmarkMap.put(j, bmArray[i]);
				j++;
			}
		}
		BookmarkArrayAdapter  adapter = new BookmarkArrayAdapter(this, R.id.listViewMain, R.layout.toclistitem, values);
		lvMain.setAdapter(adapter);	
		currTocBmType = TocBmType.Bookmark;
	}
	
	private InputStream getInputStream(String bookFolder, String  source) throws IOException {
		InputStream inputStream;
		// These two folder names are opened from the app's assets, and every other book from a
		// file under Util.ReadingFolder.
		if (bookFolder.equals("b0999") || bookFolder.equals("b1000")) {
			inputStream = assetManager.open(bookFolder + "/" + source);
		} else {
			File sPath = new File(Util.ReadingFolder + File.separator + bookFolder + File.separator + source);    				
			inputStream = new FileInputStream(sPath);
		} 
		return inputStream;
	}
	
	/**
	 * getView ignores convertView and the list values, building a new TextView whose text comes
	 * from spineTitleMap by position and whose tag is that position for the click lookup in
	 * spineSrcMap.
	 */
	private class TocArrayAdapter extends ArrayAdapter<String> {
		
		public TocArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView mTextView = new TextView(getApplicationContext());
			mTextView.setText(spineTitleMap.get(position));
			mTextView.setTextSize(20);
			mTextView.setTag(position);
			mTextView.setTextColor(Color.BLACK);
			mTextView.setBackgroundColor(Color.WHITE);
			mTextView.setMinHeight(40);
			mTextView.setPadding(4, 20, 4, 20);
			mTextView.setEllipsize(TextUtils.TruncateAt.END);
			
			// Highlighting needs an exact string match, so a src carrying a different "#" fragment
			// than currChapter stays unhighlighted.
			if (spineSrcMap.get(position).equals(currChapter)) {
				mTextView.setBackgroundColor(Color.BLUE);
				mTextView.setTextColor(Color.WHITE);
			}
			return mTextView;
		}
	}
	
	private class BookmarkArrayAdapter extends ArrayAdapter<String> {
		
		public BookmarkArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Relies on bookmarkMap keys equaling list positions, as loadBookmarkData builds them.
			String bmStr = bookmarkMap.get(position);    			            			
			String[] bmStrArray = bmStr.split("\\|");
			//BOOK_FOLDER|CHAPTER_SRC|BLOCK_ID|DMDATE|BLOCK_TITLE
			Date dmDate = new Date(Long.parseLong(bmStrArray[3]));
			// Rows show date and time, while the values list passed in carries only the date.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String dmDateStr = dateFormat.format(dmDate);
			String text =  dmDateStr + "\r\n" + bmStrArray[4] ;
			
			TextView mTextView = new TextView(getApplicationContext());
			
			mTextView.setText(text);
			mTextView.setTextSize(20);				
			mTextView.setTag(bmStr);
			mTextView.setTextColor(Color.BLACK);
			mTextView.setBackgroundColor(Color.WHITE);
			mTextView.setMinHeight(60);
			mTextView.setPadding(4, 20, 4, 20);
			mTextView.setMaxLines(3);
			mTextView.setLines(3);
			mTextView.setEllipsize(TextUtils.TruncateAt.END);
			return mTextView;
		}
	}
	
	/**
	 * Both maps are cleared first so repeated presses of the contents button do not add entries
	 * twice.
	 */
	private void loadTocData() {
		List<String> values = new ArrayList<String>();
		if (spineSrcMap == null)
			spineSrcMap = new TreeMap<Integer, String>();
		else
			spineSrcMap.clear();
		
		if (spineTitleMap == null)
			spineTitleMap = new TreeMap<Integer, String>();
		else
			spineTitleMap.clear();
        	        
		InputStream inputStream = null;
		XmlPullParser  xmlPullParser = Xml.newPullParser();
		try {
			inputStream = getInputStream(currBookFolder, "toc.ncx");
			
			xmlPullParser
					.setInput(inputStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			String tagName = "";
			// isBegin is set from navMap's start tag to its end tag.
			boolean isBegin = false;
			String chapterTitle = "";
			String playOrder = "";
			String chapterSrc = "";
			int spineIndex  = 0;
			//entries are only read inside navMap
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = xmlPullParser.getName();
					
					if (tagName.equals("navMap"))
						isBegin = true;
					
					if (isBegin && tagName.equals("navPoint"))
						playOrder = xmlPullParser.getAttributeValue(null, "playOrder");
					
					if (isBegin && tagName.equals("content")) {
						// Takes the first attribute of content, so the NCX must list src before
						// any other attribute there.
						chapterSrc = xmlPullParser.getAttributeValue(0);
						spineSrcMap.put(spineIndex, chapterSrc);
						// The title is the last text element seen, which in an NCX navLabel comes
						// before content; navPoint playOrder="3" with text "Intro" and src
						// "c3.html" gives row n mapped to "c3.html" and "3. Intro".
						spineTitleMap.put(spineIndex, playOrder + ". " + chapterTitle);
						values.add(playOrder + ". " + chapterTitle);
						spineIndex++;
					}
					
					break;
				case XmlPullParser.TEXT:
					// tagName is cleared on every end tag, so whitespace after a closing text tag
					// is not taken as a title.
					if (isBegin && tagName.equals("text"))
						chapterTitle = xmlPullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					tagName = "";
					if (xmlPullParser.getName().equals("navMap"))
						isBegin = false;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			if (inputStream != null) { 
			      try {
			    	  inputStream.close();
			      } catch (IOException ex) { 	
			      } 
		    }
		}
		
		lvMain.setAdapter(null);
		TocArrayAdapter adapter = new TocArrayAdapter(this, R.id.listViewMain, R.layout.toclistitem, values);
		lvMain.setAdapter(adapter);
		currTocBmType = TocBmType.TOC;
	}
	
	/**
	 * Leaves with RESULT_OK and ReturnFrom "TOC" so the caller opens the chosen chapter from its
	 * start.
	 */
	private void returnToChapter(String chapterSrc) {
		Intent i = new Intent();		
		Bundle b = new Bundle();
		b.putString("ReturnFrom", "TOC");
		b.putString("ChapterSrc", chapterSrc);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}	
	
	/**
	 * The back button returns RESULT_CANCELED with an empty intent, so the caller gets no chapter.
	 */
	private void returnToChapter() {
		Intent i = new Intent();		
		setResult(RESULT_CANCELED, i);
		finish();
	}	
	
	/**
	 * Bookmark returns add BlockID so the caller can position within the chapter.
	 */
	private void returnToChapterFromBookmark(String chapterSrc, int blockID) {
		Intent i = new Intent();		
		Bundle b = new Bundle();
		b.putString("ReturnFrom", "Bookmark");
		b.putString("ChapterSrc", chapterSrc);
		b.putInt("BlockID", blockID);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The clicked row's position equals the bookmarkMap key and the index among this book's
		// records.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SharedPreferences settings = getSharedPreferences("BOOKMARK_PREFS",
    	        MODE_PRIVATE);
		String[] bmArray = settings.getString("BookMarks", "").split("@");
		int j = 0;
		if (bookmarkMap == null)
			bookmarkMap = new TreeMap<Integer, String>();
		else
			bookmarkMap.clear();
		StringBuffer sb = new StringBuffer();
		boolean isDeleteBM = false;
		// Rebuilds the stored string without the j-th record of this book and keeps all others;
		// with A, B, A and position 1 the result is the first A and the B record.
		for (int i = 0; i < bmArray.length; i++) {
			String[] bmStrArray = bmArray[i].split("\\|");
			if (bmStrArray[0].equals(currBookFolder)) {
				//BOOK_FOLDER|CHAPTER_SRC|BLOCK_ID|DMDATE|BLOCK_TITLE
				if  (menuInfo.position == j)
					isDeleteBM = true;
				else
					isDeleteBM = false;

				j++;
			} else {
				isDeleteBM = false;
			}
			
			if (!isDeleteBM) {
				// Records are joined with "@" only between entries, so the string has no leading
				// separator.
				if (sb.toString().equals(""))
					sb.append(bmArray[i]);
				else
					sb.append("@" + bmArray[i]);
			}
		}
		
		//Save to SharedPreferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BookMarks", sb.toString());
		// commit writes synchronously, so loadBookmarkData reads the updated string right after.
		editor.commit();
		
		loadBookmarkData();
			
		return super.onContextItemSelected(item);
    }
}
