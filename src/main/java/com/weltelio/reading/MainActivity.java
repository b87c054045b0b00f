/*
 * Shows a bookshelf home screen for a logged-in session, or sends the user back to the welcome
 * screen when the session is invalid. Setup builds empty shelf rows scaled to the screen width,
 * then fills them three covers per row; each cover opens its chapters on tap and offers deletion
 * on long press. ReloadBooks clears and repeats both steps, and it runs after a deletion and when
 * child screens return. The options menu and the bottom menu dialog both go through doMenuItem. A
 * weakly held handler shows an update dialog or reveals the root layout on request.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MainActivity extends Activity implements MenuDialogListener {
	public static String TAG = "MainActivity";

	public static String BookFolder = null;
	private View.OnClickListener clickHandlerOnBook;
	private View.OnCreateContextMenuListener bookContextMenuListener;
	private LinearLayout bookLayout;
	private Button btnNetbooks;
	/**
	 * Window in milliseconds for the double back press; touchTime keeps the time of the last
	 * warning press and starts at 0, so the first press shows the warning.
	 */
	long waitTime = 2000;
	long touchTime = 0;
	public String NewBoardText = "";

	private String currBookForContextMenu = null;
	private Context mContext = null;

	private DisplayMetrics displayMetrics = null;
	private AssetManager assetManager = null;
	private Resources resources = null;

	LayoutAnimationController lac;
	private MyHandler mHandler = null;

	MainMenuDialog menuDialog;

	private View.OnClickListener titleClickHandler = null;

	private RelativeLayout layoutRoot = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// An invalid session skips all setup below and leaves through backToWelcomeActivity.
		if (!Util.getInstance().isSessionValid()) {
			backToWelcomeActivity();
		} else {
			this.lac = getAnimationController();
			this.mHandler = new MyHandler(this);
			this.displayMetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay()
					.getMetrics(this.displayMetrics);

			assetManager = getAssets();
			resources = getResources();

			mContext = this;

			btnNetbooks = (Button) findViewById(R.id.btnNetbooks);
			btnNetbooks.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent netbooksIntent = new Intent(v.getContext(),
							NetbooksActivity.class);
					// Request code 10 is shared with the chapter screen, and onActivityResult
					// looks only at the result code, so both returns are handled alike.
					startActivityForResult(netbooksIntent, 10);
				}
			});

			// Reuses the dialog built at the end of onCreate; the null check only creates one if
			// it is absent.
			titleClickHandler = new View.OnClickListener() {
				public void onClick(View v) {
					if (menuDialog == null) {
						menuDialog = new MainMenuDialog(MainActivity.this,
								R.style.MenuDialog, MainActivity.this);
						menuDialog.setCanceledOnTouchOutside(true);
					}
					menuDialog.getWindow().setGravity(Gravity.BOTTOM);
					menuDialog.show();
				}
			};

			this.layoutRoot = (RelativeLayout) findViewById(R.id.layoutRoot);

			TextView tvTitle = (TextView) findViewById(R.id.TitleID);
			tvTitle.setOnClickListener(titleClickHandler);

			bookLayout = (LinearLayout) findViewById(R.id.LinearLayoutBooks);
			// Must run before ShowBooks, which places covers only into rows already present in
			// bookLayout.
			initBookShelf();

			// Each cover carries its book code as its tag, which becomes the BookFolder extra for
			// the chapter screen.
			clickHandlerOnBook = new View.OnClickListener() {
				public void onClick(View v) {
					String bookCode = (String) v.getTag();

					Intent chapterIntent = new Intent(v.getContext(),
							ChapterActivity.class);
					chapterIntent.putExtra("BookFolder", bookCode);
					startActivityForResult(chapterIntent, 10);
				}
			};

			bookContextMenuListener = new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Kept in a field because onContextItemSelected receives only the menu item
					// and reads the book from here.
					currBookForContextMenu = (String) v.getTag();

					menu.setHeaderTitle("Menu");
					// The only item added is Delete, so onContextItemSelected does not check the
					// item id.
					menu.add(0, 0, 0, "Delete"); // groupId=0, itemId=0, order=0
				}
			};

			try {
				PackageManager packageManager = getPackageManager();
				packageManager.getPackageInfo(getPackageName(), 0);
			} catch (Exception e1) {
				Log.e(TAG, "get version code exception: " + e1.getMessage());
			}

			ShowBooks();

			menuDialog = new MainMenuDialog(this, R.style.MenuDialog, this);
			menuDialog.setCanceledOnTouchOutside(true);

			// Children of the root fade and slide in one after another when it is laid out.
			layoutRoot.setLayoutAnimation(lac);
		}
	}

	/**
	 * Builds a 180 ms fade from transparent combined with a 60 ms slide down from one own height
	 * above; each child starts half the animation's duration after the previous one, in natural
	 * order.
	 */
	protected LayoutAnimationController getAnimationController() {
		int duration = 180;
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(60);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller;
	}

	private void backToWelcomeActivity() {
		Intent it = new Intent();
		it.setClass(this, WelcomeActivity.class);
		// If the welcome screen is already in the back stack, the screens above it are removed;
		// finish closes this one in any case.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}

	/**
	 * Adds empty shelf rows, at least five, or bookCount / 3 + 1 when that is larger: 16 books
	 * give 6 rows, 3 books give 5. The row background is scaled by screen width / 480 in both
	 * directions, so a 720 px wide screen scales it by 1.5, and one drawable is shared by all
	 * rows.
	 */
	private void initBookShelf() {
		List<String> bookCodeList = Util.getInstance().getBookCodeList();

		Bitmap rowBg = Util.getInstance().loadFromResource(resources,
				R.drawable.bgbookshelfrow, null, displayMetrics);
		int width = rowBg.getWidth();
		int height = rowBg.getHeight();
		float scaleWidth = displayMetrics.widthPixels / 480f;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		Bitmap bitmap = Bitmap.createBitmap(rowBg, 0, 0, width, height, matrix,
				true);
		BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap);

		LinearLayout linearLayoutRow = null;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 gives every row an equal share of bookLayout's free space.
		lp.weight = 1;

		int bookListSize = bookCodeList.size();
		int maxRow = 5;
		if ((bookListSize / 3) + 1 > maxRow) {
			maxRow = (bookListSize / 3) + 1;
		}

		for (int i = 0; i < maxRow; i++) {
			linearLayoutRow = new LinearLayout(this);
			linearLayoutRow.setPadding(0, 0, 0, 0);
			linearLayoutRow.setLayoutParams(lp);
			linearLayoutRow.setBackgroundDrawable(bmpDrawable);
			bookLayout.addView(linearLayoutRow);
		}
	}

	public void ReloadBooks() {
		// Drops all rows together with their covers so the shelf is rebuilt from the current book
		// list.
		bookLayout.removeAllViewsInLayout();

		initBookShelf();
		ShowBooks();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive. Message 0 expects a
	 * "notifyText" string in the "url|message" form ShowUpdateDialog splits; message 1 makes the
	 * root layout visible.
	 */
	static class MyHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity theActivity = mActivity.get();

			// Messages arriving while the activity is finishing are dropped.
			if (!theActivity.isFinishing()) {
				switch (msg.what) {
				case 0:
					String notifyText = msg.getData().getString("notifyText");
					theActivity.ShowUpdateDialog(notifyText);
					break;
				case 1:
					theActivity.ShowLayoutRoot();
					break;
				}
			}
		}
	}

	public void ShowLayoutRoot() {
		layoutRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * Sizes come from Util's screen width: on a 480 px screen bookWidth is 99, spacing is (480 -
	 * 315) / 4 = 41, scale is 1, rowHeight 180 and bottomMargin 12. bookWidth feeds only the
	 * spacing.
	 */
	public void ShowBooks() {
		Util.getInstance().GetSortedBookList(mContext);
		int bookWidth = (Util.getInstance().widthPixels * 66 / 320);
		int spacing = ((Util.getInstance().widthPixels - ((bookWidth + 6) * 3)) / 4);
		float scale = Util.getInstance().widthPixels / 480f;
		int rowHeight = (int) (180f * scale);
		int bottomMargin = (int) (12f * scale);

		// Starts empty so that if loading throws, every lookup returns null and no cover is added.
		SortedMap<String, Bitmap> bookImageMap = new TreeMap<String, Bitmap>();
		try {
			bookImageMap = Util.getInstance().getBookImageViewList(resources,
					assetManager);
		} catch (Exception e1) {
			Log.e(TAG, "ShowBooks getBookImageViewList exception,"
					+ e1.getMessage());
		}

		List<String> codeList = Util.getInstance().getBookCodeList();
		int bookListSize = codeList.size();

		int rowCount = bookLayout.getChildCount();
		// Book index is i * 3 + j, so row 0 holds books 0 to 2 and row 1 books 3 to 5;
		// initBookShelf creates enough rows for all of them.
		for (int i = 0; i < rowCount; i++) {
			LinearLayout linearLayoutRow = (LinearLayout) bookLayout
					.getChildAt(i);

			for (int j = 0; j < 3; j++) {
				final int index = ((i * 3) + j);

				if (index < bookListSize) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					String code = codeList.get(index);

					Bitmap bookCoverBitmap = bookImageMap.get(code);
					// A book without a cover bitmap leaves its slot empty, and later books do not
					// shift into it.
					if (bookCoverBitmap != null) {
						// Top margin puts the cover on the bottom of the shelf: a 150 px cover in
						// a 180 px row with a 12 px bottom margin gets 18 px above it.
						lp.setMargins(spacing, rowHeight
								- bookCoverBitmap.getHeight() - bottomMargin,
								0, bottomMargin);

						ImageView imageView = new ImageView(this);
						imageView.setImageBitmap(bookCoverBitmap);
						imageView.setTag(code);
						imageView.setLayoutParams(lp);
						imageView.setOnClickListener(clickHandlerOnBook);
						imageView
								.setOnCreateContextMenuListener(bookContextMenuListener);
						linearLayoutRow.addView(imageView);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (this.currBookForContextMenu != null) {
			String code = this.currBookForContextMenu;
			// 内置的b0999、b1000不能被删除
			if (code.equals("b0999") || code.equals("b1000")) {
				Toast.makeText(this, R.string.b1000cannotdelete,
						Toast.LENGTH_SHORT).show();
			} else {
				// Deletion happens only when the book's folder exists; otherwise the long press
				// does nothing.
				File bookFolder = new File(Util.ReadingFolder + File.separator
						+ code);
				if (bookFolder.exists() && bookFolder.isDirectory()) {
					// Files go first, then the book entry in Util, then its bookmarks, and the
					// reload last, so the shelf is rebuilt from the list without it.
					Util.getInstance().DeleteFiles(bookFolder);

					Util.getInstance().removeBook(this.currBookForContextMenu);

					DeleteBookmark(code);
					ReloadBooks();
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Bookmarks are stored as entries joined by "@" whose fields are split by "|" with the book
	 * code first. Deleting b1 from "b1|3@b2|7@b1|9" leaves "b2|7". On any exception the stored
	 * value stays unchanged.
	 */
	private void DeleteBookmark(String code) {
		try {
			SharedPreferences settings = getSharedPreferences(
					"BOOKMARK_PREFS", MODE_PRIVATE);
			String[] bmArray = settings.getString("BookMarks", "").split("@");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bmArray.length; i++) {
				String[] bArray = bmArray[i].split("\\|");
				if (!bArray[0].equals(code)) {
					if (sb.toString().equals("")) {
						sb.append(bmArray[i]);
					} else {
						sb.append("@" + bmArray[i]);
					}
				}
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("BookMarks", sb.toString());
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "DeleteBookmark exception=" + e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press, or one more than waitTime after the last warning, shows the warning and
		// records the time; a second press within waitTime logs out and finishes. Returning true
		// skips the default back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				long currentTime = System.currentTimeMillis();

				if ((currentTime - touchTime) >= waitTime) {
					Toast.makeText(this, R.string.PressAgainMsg,
							Toast.LENGTH_SHORT).show();
					touchTime = currentTime;
				} else {
					Util.getInstance().logout();
					this.finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doMenuItem(item.getItemId());
		return true;
	}

	/**
	 * Handles option menu ids and menu dialog indices alike; an unknown id does nothing.
	 */
	private void doMenuItem(int item_id) {
		switch (item_id) {
		case R.id.feedback_menu:
			Intent i = new Intent(this, FeedbackActivity.class);
			startActivity(i);
			break;
		case R.id.share_menu:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.share_subject));
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.share_text));
			startActivity(Intent.createChooser(intent,
					getString(R.string.share_chooseclient_title)));
			break;
		case R.id.copyright_menu:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.copyright_menutitle);
			alertDialog.setMessage(R.string.copyrightcontent);
			alertDialog.setPositiveButton(R.string.btnClose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
			alertDialog.show();
			break;
		case R.id.rating_menu:
			Intent i2 = new Intent(Intent.ACTION_VIEW);
			// Opens this package's store page; a device with no app for market: links gets a toast
			// instead.
			i2.setData(Uri.parse("market://details?id=" + getPackageName()));
			try {
				startActivity(i2);
			} catch (ActivityNotFoundException e) {
				Toast toast = Toast.makeText(this, "Could not connect Market",
						Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is examined. OK reloads when ReturnFrom is "NetBooks", Canceled,
		// which includes a back press in the child screen, always reloads, and other codes are
		// ignored.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data.getExtras().getString("ReturnFrom").equals("NetBooks")) {
				ReloadBooks();
			}
			break;
		case Activity.RESULT_CANCELED:
			ReloadBooks();
			break;
		}
	}

	/**
	 * Text before the first "|" is the link and the rest is the message, with "_n" turned into
	 * line breaks: for "A|b_nc" the OK button opens A and the message shows b and c on two lines.
	 */
	public void ShowUpdateDialog(String notifyStr) {
		final String url = notifyStr.substring(0, notifyStr.indexOf("|"));
		String msg = notifyStr.substring(notifyStr.indexOf("|") + 1);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.update_dialog_title);
		msg = msg.replace("_n", "\n");
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(R.string.update_dialog_btnok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(url));
						startActivity(intent);
						dialog.dismiss();
					}
				});
		alertDialog.setNegativeButton(R.string.btnCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
		alertDialog.show();
	}

	@Override
	public void onMenuClick(int menuIndex) {
		doMenuItem(menuIndex);
	}

	@Override
	public boolean getIsCBMode() {
		return false;
	}
}
