/*
 * Util is a lazily created singleton that holds one session of a reading app. That session covers
 * the screen size, the storage folders made under a given root, the list of book codes, and a map
 * from code to cover thumbnail. initSession must run first, because the folder paths and
 * widthPixels that the book and thumbnail methods build on are unset until then. getBookCodeList
 * fills the list with two built-in codes and then the reading folder's subfolders, and
 * getBookImageViewList turns each code into a scaled, shadowed cover that it caches as a PNG in
 * the temp folder. Static helpers decrypt password-based data, decode Base64, unpack zip archives,
 * copy and delete folder trees, and open the app's SQLite database.
 */
package com.weltelio.reading;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Util {
	/**
	 * The same algorithm name feeds both the key factory in toKey and the cipher in decrypt, so
	 * both must accept it.
	 */
	public final static String ALGORITHM = "PBEWITHMD5andDES";

	/**
	 * Paired with the caller's salt in decrypt; data only decrypts with the same salt and count
	 * that were used to encrypt it.
	 */
	public static final int ITERATION_COUNT = 100;

	public static String TAG = "Util";
	public static final String BaiduAppId = "YOUR_BAIDU_APP_ID";

	public static final String BaiduAppSec = "YOUR_BAIDU_APP_SECRET";

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static Util INSTANCE = null;
	/**
	 * Static and null until setTranLanguageAndCountry runs; after that it holds either "zh-CN" or
	 * "zh-TW".
	 */
	private static String defaultLanguageAndCountry = null;

	public enum DBAccessType {
		Read,
		Write,
	};

	/**
	 * These three static paths stay null until initSession sets them, and string concatenation
	 * with null yields the text "null", so path-building methods need initSession first.
	 */
	public static String DDRootPath = null;
	public static String ReadingFolder = null;
	public static String TmpFolder = null;
	/**
	 * Both stay -1 until initSession; widthPixels sets the thumbnail width and is part of the
	 * thumbnail file name.
	 */
	public int widthPixels = -1;
	public int heightPixels = -1;
	private boolean session = false;

	/**
	 * Created by getBookCodeList; ClearBookCodeList, addOrUpdateBook, removeBook and
	 * GetSortedBookList dereference it directly, so getBookCodeList has to run before them.
	 */
	private List<String> bookCodeList = null;
	/**
	 * A TreeMap, so iteration follows the codes' string order, not bookCodeList's order; created
	 * only in getBookImageViewList.
	 */
	private SortedMap<String, Bitmap> bookImageMap = null;

	private Util() {
	}
	public static Util getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Util();
		}
		return INSTANCE;
	}
	public boolean isSessionValid() {
		return session;
	}

	/**
	 * Clearing both caches here makes the next getBookCodeList and getBookImageViewList rebuild
	 * them. mkdir creates one level and its result is ignored, so inRootPath must already exist.
	 */
	public void initSession(int inWidthPixels, int inHeightPixels,
			String inRootPath) {
		session = true;
		if (bookCodeList != null)
			bookCodeList.clear();
		if (bookImageMap != null)
			bookImageMap.clear();
		widthPixels = inWidthPixels;
		heightPixels = inHeightPixels;

		File ddFolder = new File(inRootPath + File.separator + "WelteLio");
		if (!ddFolder.exists())
			ddFolder.mkdir();
		Util.DDRootPath = ddFolder.getAbsolutePath();

		File readingFolder = new File(Util.DDRootPath + File.separator
				+ "Reading");
		if (!readingFolder.exists())
			readingFolder.mkdir();
		Util.ReadingFolder = readingFolder.getAbsolutePath();

		File tmpFolder = new File(Util.DDRootPath + File.separator + "Tmp");
		if (!tmpFolder.exists())
			tmpFolder.mkdir();
		Util.TmpFolder = tmpFolder.getAbsolutePath();
	}

	/**
	 * Folder paths and screen size are kept; only the cached books and the session flag are reset.
	 */
	public void logout() {
		if (bookCodeList != null)
			bookCodeList.clear();
		if (bookImageMap != null)
			bookImageMap.clear();
		session = false;
	}

	public int getBookCount() {
		return (bookCodeList == null) ? 0 : bookCodeList.size();
	}

	/**
	 * Any other value, null included, falls back to "zh-CN".
	 */
	public void setTranLanguageAndCountry(String inStr) {
		if (inStr != null && (inStr.equals("zh-CN") || inStr.equals("zh-TW"))) {
			defaultLanguageAndCountry = inStr;
		} else
			defaultLanguageAndCountry = "zh-CN";
	}

	public String getDefaultLanguageAndCountry() {
		return defaultLanguageAndCountry;
	}

	// Orders the book codes by last read time, most recent first.
	public void GetSortedBookList(Context ctx) {
		// A book never read gets 0, so it sorts last. Example: b0999 with 0 and a123 with 1700
		// come out as a123, b0999. The TreeMap feeds codes in string order and the sort is stable,
		// so books with equal times stay in code order.
		Map<String, Long> lastReadMap = new TreeMap<String, Long>();
		SharedPreferences settings = ctx.getSharedPreferences("LAST_READ_PREFS",
				Context.MODE_PRIVATE);
		for (String bookCode : bookCodeList) {
			Long dtValue = settings.getLong(
					"LAST_READ_DT_" + bookCode, 0);
			lastReadMap.put(bookCode, dtValue);
		}

		lastReadMap = MapSortByValue(lastReadMap);
		bookCodeList.clear();
		for (Map.Entry<String, Long> mEntry : lastReadMap.entrySet()) {
			bookCodeList.add(mEntry.getKey());
		}
	}

	/**
	 * The key carries only the password; salt and iteration count are supplied separately through
	 * PBEParameterSpec in decrypt.
	 */
	private static Key toKey(String password) throws Exception {
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		return keyFactory.generateSecret(keySpec);
	}

	/**
	 * doFinal throws if the padding does not check out, which is the usual result of a wrong
	 * password or salt.
	 */
	public static byte[] decrypt(byte[] data, String password, byte[] salt)
			throws Exception {
		Key key = toKey(password);
		PBEParameterSpec parameterSpec = new PBEParameterSpec(salt,
				ITERATION_COUNT);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
		return cipher.doFinal(data);
	}

	// BASE64 decoding.
	public static byte[] decode(String s) {
		// Writing to a ByteArrayOutputStream does not raise IOException, so the wrapping
		// RuntimeException (with no message) is not expected in practice.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decode(s, bos);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] decodedBytes = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException ex) {
			System.err
					.println("Error while decoding BASE64: " + ex.toString());
		}
		return decodedBytes;
	}

	/**
	 * Characters up to and including space are skipped only before each group of four. Each group
	 * packs four 6-bit values into 24 bits and emits up to three bytes. Example "TWE=": 19<<18 +
	 * 22<<12 + 4<<6 = 5071104, giving bytes 77 and 97 ("Ma"); the '=' in the fourth place stops
	 * decoding after two bytes. A '=' in the third place stops it after one byte.
	 */
	public static void decode(String s, OutputStream os) throws IOException {
		int i = 0;
		int len = s.length();
		while (true) {
			while (i < len && s.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;
			int tri = (decode(s.charAt(i)) << 18)
					+ (decode(s.charAt(i + 1)) << 12)
					+ (decode(s.charAt(i + 2)) << 6)
					+ (decode(s.charAt(i + 3)));
			os.write((tri >> 16) & 255);
			if (s.charAt(i + 2) == '=')
				break;
			os.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=')
				break;
			os.write(tri & 255);
			i += 4;
		}
	}

	/**
	 * '=' maps to 0 so padded positions add nothing to the 24-bit group; any character outside the
	 * Base64 alphabet throws a RuntimeException.
	 */
	public static int decode(char c) {
		int i;
		if (c >= 'A' && c <= 'Z')
			i = c - 'A';
		else if (c >= 'a' && c <= 'z')
			i = c - 'a' + 26;
		else if (c >= '0' && c <= '9')
			i = c - '0' + 26 + 26;
		else
			switch (c) {
			case '+':
				i = 62;
				break;
			case '/':
				i = 63;
				break;
			case '=':
				i = 0;
				break;
			default:
				throw new RuntimeException("unexpected code: " + c);
			}

		return i;
	}

	/**
	 * extractAlpha with an OUTER blur returns a halo larger than the image. offsetXY receives the
	 * halo's offset relative to the original, so drawing at the negated offset centers the
	 * original inside the halo. A null input returns null, and a drawing failure returns the input
	 * unchanged.
	 */
	private static Bitmap drawShadow(Bitmap map, int radius) {
		Bitmap copyBitmap = null;
		if (map != null) {
			BlurMaskFilter blurFilter = new BlurMaskFilter(radius,
					BlurMaskFilter.Blur.OUTER);
			Paint shadowPaint = new Paint();
			shadowPaint.setMaskFilter(blurFilter);

			int[] offsetXY = new int[2];
			Bitmap shadowImage = map.extractAlpha(shadowPaint, offsetXY);
			copyBitmap = shadowImage
					.copy(Bitmap.Config.ARGB_8888, true);
			try {
				Canvas c = new Canvas(copyBitmap);
				c.drawBitmap(map, -offsetXY[0], -offsetXY[1], null);
			} catch (Exception e) {
				return map;
			}
		}
		return copyBitmap;
	}

	public static Bitmap drawShadow2(Bitmap bitmap, int radius) {
		int mWidth = bitmap.getWidth();
		int mHeight = bitmap.getHeight();
		Paint mPaint = new Paint();
		// The canvas is 10 px wider and 4 px taller than the source, which is drawn at (2, 1) to
		// leave a margin.
		Bitmap mBitmap = Bitmap.createBitmap(mWidth + 10, mHeight + 4,
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(mBitmap);

		EmbossMaskFilter emboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
				0.4f, 2, 1.5f);
		BlurMaskFilter blurFilter = new BlurMaskFilter(radius,
				BlurMaskFilter.Blur.OUTER);
		mPaint.setMaskFilter(blurFilter);
		mPaint.setMaskFilter(emboss);
		mCanvas.drawBitmap(bitmap, 2, 1, mPaint);
		return mBitmap;
	}

	/**
	 * Copies each dictionary asset into a Dict folder under DDRootPath, skipping files that
	 * already exist.
	 */
	public void copyDictAssets(Resources resources, AssetManager assetManager) {
		File dictFolder = new File(Util.DDRootPath + File.separator + "Dict");
		if (!dictFolder.exists())
			dictFolder.mkdir();
		Log.i(TAG, "dictFolder=" + dictFolder.getAbsolutePath());

		String[] files = { "dict/dict.dict.dz", "dict/dict.idx",
				"dict/dict.ifo", "dict/dict.yaidx" };

		for (String filename : files) {
			try {
				// strip the "dict/" prefix
				String destFileName = filename.substring(5);
				
				if (!(new File(dictFolder + File.separator + destFileName).exists()))
				{
					InputStream in = assetManager.open(filename);
					OutputStream out = new FileOutputStream(dictFolder
							+ File.separator + destFileName);
	
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				}
				else
				{
					Log.i(TAG, "destFileName=" + destFileName + " already exist");
				}
			} catch (Exception e) {
				// Deleting the partly written file on any error lets the next call see it as
				// missing and copy it again.
				new File(dictFolder, filename.substring(5)).delete();
				Log.e(TAG, e.getMessage());
			}
		}
	}

	// Moves the old folder on external storage into the new root folder once.
	public void upgradeNewRootFolder(Context ctx) {
		// The flag is written as 1 even when no old folder exists, so the move is tried at most
		// once per install. An exception during copy or delete skips the write, and the next call
		// tries again. Nothing happens while external storage is not mounted.
		SharedPreferences settings = ctx.getSharedPreferences("SETTING_PREFS",
				Context.MODE_PRIVATE);
		int upgradeNewFolder = settings.getInt("UpgradeNewRootFolder", 0);

		if (upgradeNewFolder == 0 && isSDCardReady()) {
			try {
				File SDRoot = Environment.getExternalStorageDirectory();
				String bookFolder = SDRoot.getAbsolutePath() + File.separator + "WelteLio";
				if (new File(bookFolder).exists()) {
					Toast.makeText(ctx, R.string.upgrading_wait, Toast.LENGTH_LONG).show();
					copyFileWithDirectory(bookFolder, DDRootPath);
					delFolder(bookFolder);
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("UpgradeNewRootFolder", 1);
				editor.commit();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Streams are left open; callers close them.
	 */
	void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Rebuilt whenever the list is empty: the two built-in codes first, then the name of each
	 * subdirectory of ReadingFolder.
	 */
	public List<String> getBookCodeList() {
		if (bookCodeList == null)
			bookCodeList = new LinkedList<String>();
		if (bookCodeList.size() <= 0) {
			bookCodeList.add("b0999");
			bookCodeList.add("b1000");

			try {
				File readingFolderFile = new File(ReadingFolder);

				// listFiles returns null if ReadingFolder is missing or not a directory; the
				// resulting exception is caught below, leaving only the built-in codes.
				File[] bookFolders = readingFolderFile.listFiles();
				for (int i = 0; i < bookFolders.length; i++) {
					if (bookFolders[i].isDirectory()) {
						bookCodeList.add(bookFolders[i].getName());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Get sdcard filefolder exception,"
						+ e.getMessage());
			}
		}
		return bookCodeList;
	}

	public void ClearBookCodeList() {
		bookCodeList.clear();
	}

	// Builds shadowed cover thumbnails, cached as PNG files in the temp folder.
	// Books whose cover fails twice are dropped from the list.
	public SortedMap<String, Bitmap> getBookImageViewList(
			Resources resources, AssetManager assetManager) throws Exception {
		// The map is only built while it is empty. Each code gets up to two attempts, reading in
		// turn a cached thumbnail, the asset cover for the built-in codes, or cover.jpg in the
		// book's folder. A code with none of these gets no image but stays in the list.
		if (bookImageMap == null)
			bookImageMap = new TreeMap<String, Bitmap>();
		if (bookImageMap.size() <= 0) {
			// Thumbnails take 66/320 of the screen width; a 480 px wide screen gives 480*66/320 =
			// 99 px.
			int newWidth = (widthPixels * 66) / 320;
			List<String> bookCodeList = getBookCodeList();
			Bitmap overImgBM = null;
			Bitmap newCoverImgBM = null;
			Bitmap shadowedCover = null;
			Matrix shadowMatrix = null;
			Bitmap newShadowBM = null;
			Bitmap mBitmap = null;
			OutputStream fOut = null;
			InputStream inputStream = null;
			Canvas mCanvas = null;
			Bitmap shadowBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.bookshadow);
			// Failed codes are collected and removed after the loop, because removing from
			// bookCodeList while iterating it would throw ConcurrentModificationException.
			List<String> exList = new LinkedList<String>();
			for (String code : bookCodeList) {
				int tryCount = 0;
				while (true) {
					File coverThuFilePath = getCoverThuFile(code);

					try {
						// A cached thumbnail is used as is, with no rescaling.
						if (coverThuFilePath.exists()) {
							inputStream = new FileInputStream(coverThuFilePath);
							overImgBM = BitmapFactory.decodeStream(inputStream);
							bookImageMap.put(code, overImgBM);
							inputStream.close();
							break;
						} else if (code.equals("b0999") || code.equals("b1000")) {
							// built-in books have their covers in the assets
							inputStream = assetManager.open(code
									+ "/cover.jpg");
							overImgBM = BitmapFactory.decodeStream(inputStream);
							int width = overImgBM.getWidth();
							int height = overImgBM.getHeight();
							// The same factor on both axes keeps the aspect ratio; a 300x450 cover
							// at newWidth 99 scales by 0.33 to about 99x149.
							float scaleWidth = ((float) newWidth) / width;
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleWidth);
							newCoverImgBM = Bitmap.createBitmap(overImgBM, 0,
									0, width, height, matrix, true);
							inputStream.close();
							Log.i(TAG, "Canvas 1 ");
							shadowedCover = drawShadow(newCoverImgBM, 1);
							int mWidth = shadowedCover.getWidth();
							int mHeight = shadowedCover.getHeight();
							shadowMatrix = new Matrix();
							// Stretches the shadow drawable into a strip 5 px wide and as tall as
							// the shadowed cover.
							shadowMatrix.postScale(5f / shadowBitmap.getWidth(),
									((float) shadowedCover.getHeight())
											/ shadowBitmap.getHeight());
							newShadowBM = Bitmap.createBitmap(shadowBitmap, 0,
									0, shadowBitmap.getWidth(),
									shadowBitmap.getHeight(), shadowMatrix, true);
							// The canvas is 5 px wider than the cover, and the strip starts at
							// mWidth - 1 so it overlaps the cover's right edge by one pixel.
							mBitmap = Bitmap.createBitmap(mWidth + 5, mHeight,
									Bitmap.Config.ARGB_8888);
							Log.i(TAG, "Canvas 2");
							mCanvas = new Canvas(mBitmap);
							mCanvas.drawBitmap(shadowedCover, 0, 0, null);
							mCanvas.drawBitmap(newShadowBM, mWidth - 1, 0, null);
							mCanvas.save(Canvas.ALL_SAVE_FLAG);
							mCanvas.restore();
							bookImageMap.put(code, mBitmap);

							if (coverThuFilePath.exists())
								coverThuFilePath.delete();
							fOut = new FileOutputStream(coverThuFilePath);
							// PNG is lossless, so the quality value of 85 is ignored.
							mBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
							fOut.flush();
							fOut.close();
							// checkThuPic removes a thumbnail that will not decode, so the next
							// build recreates it instead of reading a broken cache file.
							checkThuPic(coverThuFilePath);
							break;
						} else {
							// When this cover.jpg is missing, the loop breaks without adding an
							// image.
							File coverFilePath = new File(ReadingFolder
									+ File.separator + code + File.separator
									+ "cover.jpg");
							if (coverFilePath.exists() && coverFilePath.isFile()) {
								inputStream = new FileInputStream(coverFilePath);
								overImgBM = BitmapFactory.decodeStream(inputStream);
								int width = overImgBM.getWidth();
								int height = overImgBM.getHeight();
								float scaleWidth = ((float) newWidth) / width;
								Matrix matrix = new Matrix();
								matrix.postScale(scaleWidth, scaleWidth);
								newCoverImgBM = Bitmap.createBitmap(overImgBM, 0,
										0, width, height, matrix, true);
								inputStream.close();

								shadowedCover = drawShadow(newCoverImgBM, 1);

								int mWidth = shadowedCover.getWidth();
								int mHeight = shadowedCover.getHeight();

								shadowMatrix = new Matrix();
								shadowMatrix.postScale(5f / shadowBitmap.getWidth(),
										((float) shadowedCover.getHeight())
												/ shadowBitmap.getHeight());
								newShadowBM = Bitmap.createBitmap(shadowBitmap, 0,
										0, shadowBitmap.getWidth(),
										shadowBitmap.getHeight(), shadowMatrix, true);

								mBitmap = Bitmap.createBitmap(mWidth + 5, mHeight,
										Bitmap.Config.ARGB_8888);
								mCanvas = new Canvas(mBitmap);
								mCanvas.drawBitmap(shadowedCover, 0, 0, null);
								mCanvas.drawBitmap(newShadowBM, mWidth - 1, 0, null);
								mCanvas.save(Canvas.ALL_SAVE_FLAG);
								mCanvas.restore();
								bookImageMap.put(code, mBitmap);

								if (coverThuFilePath.exists())
									coverThuFilePath.delete();
								fOut = new FileOutputStream(coverThuFilePath);
								mBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
								fOut.flush();
								fOut.close();
								checkThuPic(coverThuFilePath);
							}
							break;
						}
					} catch (Exception e) {
						try {
							// Removing the thumbnail makes the second attempt rebuild from the
							// source image instead of rereading a bad cache file.
							if (coverThuFilePath.exists())
								coverThuFilePath.delete();
						} catch (Exception e1) {
						}
						tryCount++;
						Log.e(TAG, "getBookImageViewList exception,"
								+ e.getMessage());
						// After the second failure, the code is marked for removal from
						// bookCodeList.
						if (tryCount >= 2) {
							exList.add(code);
							break;
						}
					}
				}
			}

			for (String code : exList) {
				bookCodeList.remove(code);
			}
		}
		return bookImageMap;
	}

	// The cached cover thumbnail that getBookImageViewList reads and addOrUpdateBook writes.
	private File getCoverThuFile(String code) {
		// widthPixels is part of the name, so another screen width uses its own cache file, for
		// example Tmp/b1000_coverthu_480.png for width 480.
		return new File(TmpFolder + File.separator + code + "_coverthu_"
				+ widthPixels + ".png");
	}

	// Deletes the thumbnail if it cannot be decoded.
	private void checkThuPic(File coverThuFilePath) {
		// If the file cannot be opened, inputStream stays null and the close in finally throws,
		// which is swallowed.
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(coverThuFilePath);
			if (BitmapFactory.decodeStream(inputStream) == null)
				coverThuFilePath.delete();
		} catch (Exception e) {
			try {
				coverThuFilePath.delete();
			} catch (Exception e1) {
			}
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	// Sorts by value in descending order.
	public static <K, V extends Comparable<? super V>> Map<K, V> MapSortByValue(
			Map<K, V> map) {
		// Entries are copied so the input map is left untouched. Negating compareTo gives
		// descending order, and the LinkedHashMap keeps the sorted order for iteration.
		List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(
				map.entrySet());
		Collections.sort(list,
				new Comparator<Map.Entry<K, V>>() {
					@Override
					public int compare(Map.Entry<K, V> o1,
							Map.Entry<K, V> o2) {
						return (o1.getValue()).compareTo(o2.getValue()) * -1;
					}
				});

		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * False both before the first build and after the map has been cleared.
	 */
	public boolean isFillBookImage() {
		return bookImageMap != null && bookImageMap.size() > 0;
	}

	/**
	 * Adds the code if it is new, then rebuilds its thumbnail from cover.jpg in the book folder
	 * and replaces both the map entry and the cached file. There is no asset fallback here, so
	 * with no cover.jpg the code is listed but its image is unchanged. bookImageMap must already
	 * exist; otherwise the put throws, and the exception is caught and logged.
	 */
	public void addOrUpdateBook(String code, Resources resources) {
		OutputStream fOut = null;
		FileInputStream inputStream = null;
		Bitmap overImgBM = null;
		Bitmap newCoverImgBM = null;
		Bitmap newShadowBM = null;
		Bitmap mBitmap = null;
		Bitmap shadowedCover = null;
		Canvas mCanvas = null;

		if (!bookCodeList.contains(code))
			bookCodeList.add(code);

		int newWidth = (widthPixels * 66) / 320;
		Bitmap shadowBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.bookshadow);
		try {
			File coverThuFilePath = getCoverThuFile(code);
			File coverFilePath = new File(ReadingFolder + File.separator
					+ code + File.separator + "cover.jpg");
			if (coverFilePath.exists() && coverFilePath.isFile()) {
				inputStream = new FileInputStream(coverFilePath);
				overImgBM = BitmapFactory.decodeStream(inputStream);
				int width = overImgBM.getWidth();
				int height = overImgBM.getHeight();
				float scaleWidth = ((float) newWidth) / width;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleWidth);
				newCoverImgBM = Bitmap.createBitmap(overImgBM, 0, 0, width,
						height, matrix, true);
				inputStream.close();

				shadowedCover = Util.drawShadow(newCoverImgBM, 1);
				int mWidth = shadowedCover.getWidth();
				int mHeight = shadowedCover.getHeight();
				Matrix shadowMatrix = new Matrix();
				shadowMatrix.postScale(5f / shadowBitmap.getWidth(),
						((float) shadowedCover.getHeight())
								/ shadowBitmap.getHeight());
				newShadowBM = Bitmap.createBitmap(shadowBitmap, 0, 0,
						shadowBitmap.getWidth(), shadowBitmap.getHeight(),
						shadowMatrix, true);
				mBitmap = Bitmap.createBitmap(mWidth + 5, mHeight,
						Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				mCanvas.drawBitmap(shadowedCover, 0, 0, null);
				mCanvas.drawBitmap(newShadowBM, mWidth - 1, 0, null);
				mCanvas.save(Canvas.ALL_SAVE_FLAG);
				mCanvas.restore();

				bookImageMap.put(code, mBitmap);

				if (coverThuFilePath.exists())
					coverThuFilePath.delete();
				fOut = new FileOutputStream(coverThuFilePath);
				mBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
				fOut.flush();
				fOut.close();
				checkThuPic(coverThuFilePath);
			}
		} catch (Exception e) {
			Log.e(TAG, "addOrUpdateBook exception," + e.getMessage());
		}
	}

	/**
	 * Removes the code from both caches; the book folder and its thumbnail file stay on disk.
	 */
	public void removeBook(String code) {
		if (bookCodeList.contains(code))
			bookCodeList.remove(code);

		if (bookImageMap.containsKey(code))
			bookImageMap.remove(code);
	}

	public void ClearBookImageViewList() {
		bookImageMap.clear();
	}

	/**
	 * True as soon as any reported network is in the CONNECTED state; false if the service or its
	 * list is unavailable.
	 */
	public boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}

		}
		return false;
	}

	public boolean isSDCardReady() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories.
	 */
	public void DeleteFiles(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.DeleteFiles(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * Entries are written under rootDir, overwriting existing files; directory entries themselves
	 * are skipped and folders come from mkdirs on each file's parent.
	 */
	public void unpack(File zipFile, File rootDir) throws IOException {

		ZipFile zip = new ZipFile(zipFile);

		Enumeration<? extends ZipEntry> entries = zip.entries();

		String rootPath = rootDir.getCanonicalPath();
		// The trailing separator makes the prefix test exact: with root /data/books, a resolved
		// /data/booksX/a does not match /data/books/. An entry such as ../etc/a resolves to
		// /data/etc/a and is rejected as well.
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;

		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File f = new File(rootDir, entry.getName());
			String entryPath = f.getCanonicalPath();
			if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPrefix)) {
				// The exception stops unpacking, and entries already written stay on disk.
				throw new IOException("Zip entry is outside of the target folder: "
						+ entry.getName());
			}
			if (!entry.isDirectory()) {
				if (!f.exists()) {
					f.getParentFile().mkdirs();
					f.createNewFile();
				}

				InputStream is = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(f);
				byte[] buf = new byte[4 * 1024];
				for (;;) {
					int r = is.read(buf);
					if (r == -1)
						break;
					os.write(buf, 0, r);
				}
				os.close();
				is.close();
			}
		}
		zip.close();
	}

	/**
	 * Before API level 4 (DONUT) the caller's options are used. From then on they are ignored:
	 * inScaled false with equal source and target density decodes the resource at its stored pixel
	 * size.
	 */
	public Bitmap loadFromResource(Resources resources, int resId,
			BitmapFactory.Options options, DisplayMetrics displayMetrics) {
		Bitmap bitmap;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			bitmap = BitmapFactory.decodeResource(resources, resId, options);

		} else {
			BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inScaled = false;
			options1.inTargetDensity = displayMetrics.densityDpi;
			options1.inDensity = displayMetrics.densityDpi;
			bitmap = BitmapFactory.decodeResource(resources, resId, options1);
		}
		return bitmap;
	}

	/**
	 * Builds a new DBHelper for every call with schema version 1; a type other than Read or Write
	 * returns null.
	 */
	public SQLiteDatabase getDatabase(Context ctx, DBAccessType type) {
		SQLiteDatabase database = null;

		DBHelper dbHelper = new DBHelper(ctx, "mydidaenglish.db", null, 1);
		if (type == DBAccessType.Read) {
			database = dbHelper.getReadableDatabase();
		} else if (type == DBAccessType.Write) {
			database = dbHelper.getWritableDatabase();
		}
		return database;

	}

	/**
	 * mkdirs creates the whole destination chain. Files in this folder are copied, overwriting
	 * same-named ones, and subfolders are copied recursively using "/" as the separator.
	 */
	public static void copyFileWithDirectory(String srcDirectory,
			String desDirectory) throws IOException {
		FileInputStream input = null;
		FileOutputStream output = null;

		File des = new File(desDirectory);
		des.mkdirs();
		File[] file = (new File(srcDirectory)).listFiles();

		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				input = new FileInputStream(file[i]);
				output = new FileOutputStream(desDirectory + "/"
						+ (file[i].getName()));
				byte[] b = new byte[1024 * 5];
				int len;
				while ((len = input.read(b)) != -1) {

					output.write(b, 0, len);
				}
				output.flush();
				output.close();
				input.close();
			}
			if (file[i].isDirectory()) {
				copyFileWithDirectory(srcDirectory + "/" + (file[i].getName()),
						desDirectory + "/" + (file[i].getName()));
			}
		}
	}

	/**
	 * The folder is emptied first because File.delete fails on a non-empty directory.
	 */
	public static void delFolder(String folderPath) throws Exception {
		delAllFile(folderPath);
		new File(folderPath).delete();
	}

	// Empties the folder; returns true if a subfolder was removed.
	public static boolean delAllFile(String path) throws Exception {
		// A missing path or a plain file returns false without deleting anything.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// delAllFile empties the subfolder, and delFolder then removes it; its own
				// delAllFile call finds nothing left.
				delAllFile(path + "/" + tempList[i]);
				delFolder(path + "/" + tempList[i]);
				flag = true;
			}
		}
		return flag;
	}
}
