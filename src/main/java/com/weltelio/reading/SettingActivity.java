/*
 * Lets the reader tune reading preferences against a live preview of two sample paragraphs, and
 * saves each change at once to the private "SETTING_PREFS" preferences. The current values sit in
 * public static fields, so other classes can reach them. LoadSettingValue fills these fields from
 * storage, falling back to defaults, and applies them to the preview. onCreate then attaches the
 * handlers; each one changes a single field, refreshes the preview, commits the value and sets
 * IsChanged. Leaving through the back button or the back key returns "ReturnFrom"="Setting" with
 * RESULT_OK if anything changed and RESULT_CANCELED otherwise.
 */
package com.weltelio.reading;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SettingActivity extends Activity {
	public static String TAG = "SettingActivity";
	public static int Settting_UpgradeNewRootFolder = 0;
	/**
	 * These initial values last only until LoadSettingValue runs, which overwrites every field it
	 * reads with the stored value or with its own default.
	 */
	public static float Settting_Textsize = 18, Settting_Linespace = 0.9f;
	public static int Settting_Padding = 1, Settting_Paddinglr = 1,
			Settting_Textindent = 0, Settting_Stylenum = 3,
			Settting_CNWinheight = 240;
	public static String Settting_TranslationLanguage = "zh-CN";
	public static boolean Settting_IsShowTitleBar = true;
	/**
	 * Maps a spinner position to a translation language code (0 to zh-CN, 1 to zh-TW). The key
	 * serves as the spinner position in both directions: onItemSelected looks up by position, and
	 * LoadSettingValue searches values to find the position.
	 */
	public static SortedMap<Integer, String> LanguageMap = null;
	private Button btnBack;
	private CheckBox cbIsShowTitleBar;
	/**
	 * Set to true by every handler that stores a new value and never reset here. returnToChapter
	 * and onKeyDown read it to choose the result code.
	 */
	public Boolean IsChanged = false;
	private View.OnClickListener styleClickHandler = null;

	static {
		LanguageMap = new TreeMap<Integer, String>();
		LanguageMap.put(0, "zh-CN");
		LanguageMap.put(1, "zh-TW");
	}

	/**
	 * Index i belongs to style number i + 1. postStylenum relies on this same count of ten when it
	 * looks up the OutsideReadStyle1..10 frames and the read_bgN drawables.
	 */
	private final static int[] styleIDArray = { R.id.ReadStyle1, R.id.ReadStyle2,
			R.id.ReadStyle3, R.id.ReadStyle4, R.id.ReadStyle5, R.id.ReadStyle6,
			R.id.ReadStyle7, R.id.ReadStyle8, R.id.ReadStyle9, R.id.ReadStyle10 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		// The settings are loaded and the controls wired only when the session is valid. Otherwise
		// the screen goes straight to WelcomeActivity.
		if (Util.getInstance().isSessionValid()) {
			// Runs before any listener is attached, so the values it applies to the checkbox and
			// spinner do not count as user changes.
			LoadSettingValue();

			// 閱讀樣式圖片的點擊事件
			styleClickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewID = v.getId();
					// Remains -1 only for a view missing from styleIDArray. The listener is
					// attached only to those views, so a click always finds its index, e.g.
					// ReadStyle4 at index 3 gives style 4.
					int styleNum = -1;
					for (int i = 0; i < styleIDArray.length; i++) {
						if (viewID == styleIDArray[i]) {
							styleNum = i + 1;
							break;
						}
					}
					// Clicking the style that is already selected writes nothing and leaves
					// IsChanged alone.
					if (Settting_Stylenum != styleNum) {
						Settting_Stylenum = styleNum;
						// postStylenum reads Settting_Stylenum instead of its argument, so the
						// field has to be assigned before this call.
						postStylenum(Settting_Stylenum);

						SharedPreferences settings = getSharedPreferences(
								"SETTING_PREFS", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Stylenum", Settting_Stylenum);
						// commit writes the preference synchronously before the handler returns,
						// so the stored value already matches the static field when the screen is
						// left.
						editor.commit();

						IsChanged = true;
					}
				}
			};

			for (int i = 0; i < styleIDArray.length; i++) {
				ImageView imgView = (ImageView) findViewById(styleIDArray[i]);
				imgView.setOnClickListener(styleClickHandler);
			}

			Button btnFontsizePlus = (Button) findViewById(R.id.btnFontsizePlus);
			btnFontsizePlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each press adds 0.5 sp, e.g. 18 becomes 18.5. Both preview paragraphs are
					// sized in sp, the same unit LoadSettingValue uses.
					Settting_Textsize = Settting_Textsize + 0.5f;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);
					TV2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putFloat("Textsize", Settting_Textsize);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnFontsizeMinus = (Button) findViewById(R.id.btnFontsizeMinus);
			btnFontsizeMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Takes off 0.5 sp per press, the mirror of the plus handler, and refreshes
					// both preview paragraphs.
					Settting_Textsize = Settting_Textsize - 0.5f;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);
					TV2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putFloat("Textsize", Settting_Textsize);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnLinespacePlus = (Button) findViewById(R.id.btnLinespacePlus);
			btnLinespacePlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The value is the line-height multiplier. setLineSpacing adds 0.1 px and then
					// multiplies by it, so one press takes the default 0.9 to 1.0.
					Settting_Linespace = Settting_Linespace + 0.1f;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setLineSpacing(0.1f, Settting_Linespace);
					TV2.setLineSpacing(0.1f, Settting_Linespace);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putFloat("Linespace", Settting_Linespace);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnLinespaceMinus = (Button) findViewById(R.id.btnLinespaceMinus);
			btnLinespaceMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A step is refused once the value is below 1. From 1.0 one press gives 0.9;
					// at 0.9 the check 0.9 - 1 < 0 holds, so the value stays put.
					if (Settting_Linespace - 1 < 0) {
						return;
					}
					Settting_Linespace = Settting_Linespace - 0.1f;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setLineSpacing(0.1f, Settting_Linespace);
					TV2.setLineSpacing(0.1f, Settting_Linespace);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putFloat("Linespace", Settting_Linespace);
					editor.commit();

					IsChanged = true;
				}
			});
			// padding下
			Button btnPaddingPlus = (Button) findViewById(R.id.btnPaddingPlus);
			btnPaddingPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Adds 1 px of bottom padding. setPadding takes pixels, top padding is always
					// 0, and the left/right value is passed again so it is not lost.
					Settting_Padding = Settting_Padding + 1;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);
					TV2.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Padding", Settting_Padding);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnPaddingMinus = (Button) findViewById(R.id.btnPaddingMinus);
			btnPaddingMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Bottom padding never goes below 0; at 0 the press does nothing.
					if (Settting_Padding - 1 < 0) {
						return;
					}
					Settting_Padding = Settting_Padding - 1;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);
					TV2.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Padding", Settting_Padding);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnTextindentPlus = (Button) findViewById(R.id.btnTextindentPlus);
			btnTextindentPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The indent is kept within 0 to 10 spaces. Each step adds one &nbsp; entity,
					// because Html.fromHtml would collapse plain leading spaces.
					if (Settting_Textindent + 1 > 10) {
						return;
					}
					Settting_Textindent = Settting_Textindent + 1;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					// Builds the same &nbsp; prefix that LoadSettingValue uses, e.g. an indent of
					// 3 puts three entities before each sample string.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < Settting_Textindent; i++) {
						sb.append("&nbsp;");
					}
					TV1.setText(Html.fromHtml(sb.toString()
							+ getString(R.string.setting_entext1)));
					TV2.setText(Html.fromHtml(sb.toString()
							+ getString(R.string.setting_entext2)));

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Textindent", Settting_Textindent);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnTextindentMinus = (Button) findViewById(R.id.btnTextindentMinus);
			btnTextindentMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The indent stops at 0. When the test fails, no state changes and IsChanged
					// stays as it was.
					if (Settting_Textindent - 1 >= 0) {
						Settting_Textindent = Settting_Textindent - 1;

						TextView TV1 = (TextView) findViewById(R.id.TV1);
						TextView TV2 = (TextView) findViewById(R.id.TV2);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < Settting_Textindent; i++) {
							sb.append("&nbsp;");
						}
						TV1.setText(Html.fromHtml(sb.toString()
								+ getString(R.string.setting_entext1)));
						TV2.setText(Html.fromHtml(sb.toString()
								+ getString(R.string.setting_entext2)));

						SharedPreferences settings = getSharedPreferences(
								"SETTING_PREFS", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Textindent", Settting_Textindent);
						editor.commit();

						IsChanged = true;
					}
				}
			});
			// padding左右
			Button btnPaddinglrPlus = (Button) findViewById(R.id.btnPaddinglrPlus);
			btnPaddinglrPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The single Paddinglr value is applied to both the left and right sides, in
					// pixels.
					Settting_Paddinglr = Settting_Paddinglr + 1;

					TextView TV1 = (TextView) findViewById(R.id.TV1);
					TextView TV2 = (TextView) findViewById(R.id.TV2);
					TV1.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);
					TV2.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
							Settting_Padding);

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("Paddinglr", Settting_Paddinglr);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnPaddinglrMinus = (Button) findViewById(R.id.btnPaddinglrMinus);
			btnPaddinglrMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Settting_Paddinglr - 1 >= 0) {
						Settting_Paddinglr = Settting_Paddinglr - 1;

						TextView TV1 = (TextView) findViewById(R.id.TV1);
						TextView TV2 = (TextView) findViewById(R.id.TV2);
						TV1.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
								Settting_Padding);
						TV2.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
								Settting_Padding);

						SharedPreferences settings = getSharedPreferences(
								"SETTING_PREFS", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("Paddinglr", Settting_Paddinglr);
						editor.commit();

						IsChanged = true;
					}
				}
			});

			// 修改中文窗口高度
			Button btnCNwinheightPlus = (Button) findViewById(R.id.btnCNwinheightPlus);
			btnCNwinheightPlus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The value moves in steps of 20 and never rises above 480. Starting from the
					// default 240, eleven presses reach 480 and the twelfth is refused.
					if (Settting_CNWinheight + 20 > 480) {
						return;
					}
					Settting_CNWinheight = Settting_CNWinheight + 20;
					TextView TVCNWinheight = (TextView) findViewById(R.id.SettingCNwinheightNum);
					// This setting has no preview. Only the number label is updated.
					TVCNWinheight.setText(String.valueOf(Settting_CNWinheight));

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("CNWinheight", Settting_CNWinheight);
					editor.commit();

					IsChanged = true;
				}
			});

			Button btnCNwinheightMinus = (Button) findViewById(R.id.btnCNwinheightMinus);
			btnCNwinheightMinus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Lowering stops once the result would drop below 50. From 240 the value falls
					// to 60, and the next press, which would give 40, is refused.
					if (Settting_CNWinheight - 20 < 50) {
						return;
					}
					Settting_CNWinheight = Settting_CNWinheight - 20;
					TextView TVCNWinheight = (TextView) findViewById(R.id.SettingCNwinheightNum);
					TVCNWinheight.setText(String.valueOf(Settting_CNWinheight));

					SharedPreferences settings = getSharedPreferences(
							"SETTING_PREFS", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("CNWinheight", Settting_CNWinheight);
					editor.commit();

					IsChanged = true;
				}
			});
			// 設置翻譯語言
			Spinner translationLanguageSpinner = (Spinner) findViewById(R.id.spinnerTranslationLanguage);
			translationLanguageSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The Spinner reports its initial selection on first layout as well.
							// Comparing against the last saved language keeps that automatic
							// callback from marking the screen as changed; only a different choice
							// is written, and it becomes the language compared next.
							if (!LanguageMap.get(position).equals(
									Settting_TranslationLanguage)) {
								// The new code is committed first and then becomes the language
								// that later callbacks compare against.
								SharedPreferences settings = getSharedPreferences(
										"SETTING_PREFS", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putString("TranslationLanguage",
										LanguageMap.get(position));
								editor.commit();
								Settting_TranslationLanguage = LanguageMap.get(position);

								IsChanged = true;
							}
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// The back button gives the same result as the hardware back key handled in onKeyDown.
			btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					returnToChapter();
				}
			});
			// 显示/隐藏标题栏
			cbIsShowTitleBar = (CheckBox) findViewById(R.id.cbIsShowTitleBar);
			// The checkbox is set before its listener is attached, so showing the stored state
			// fires no write.
			cbIsShowTitleBar.setChecked(Settting_IsShowTitleBar);
			cbIsShowTitleBar
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// The new state is read from the checkbox itself, which already holds
							// the same value as isChecked.
							Settting_IsShowTitleBar = cbIsShowTitleBar
									.isChecked();

							SharedPreferences settings = getSharedPreferences(
									"SETTING_PREFS", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("IsShowTitleBar",
									Settting_IsShowTitleBar);
							editor.commit();

							IsChanged = true;
						}
					});
		} else {
			backToWelcomeActivity();
		}
	}

	/**
	 * Opens WelcomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an
	 * existing WelcomeActivity in the task, and then finishes this screen.
	 */
	private void backToWelcomeActivity() {
		Intent it = new Intent();
		it.setClass(SettingActivity.this, WelcomeActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		SettingActivity.this.startActivity(it);
		SettingActivity.this.finish();
	}

	/**
	 * The extras carry "ReturnFrom"="Setting" for either result code. RESULT_OK signals that at
	 * least one preference was written during this visit.
	 */
	private void returnToChapter() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("ReturnFrom", "Setting");
		i.putExtras(b);
		if (IsChanged) {
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED, i);
		}
		finish();
	}

	/**
	 * Uses findViewById, so it must run after setContentView(R.layout.setting). It reads every
	 * stored value, applies it to the preview and controls, and marks the current style.
	 */
	public void LoadSettingValue() { // 讀取保存的設置並顯示
		SharedPreferences settings = getSharedPreferences("SETTING_PREFS", MODE_PRIVATE);
		Settting_Textsize = settings.getFloat("Textsize", 18);
		Settting_Linespace = settings.getFloat("Linespace", 0.9f);
		Settting_Padding = settings.getInt("Padding", 10);
		Settting_Paddinglr = settings.getInt("Paddinglr", 10);
		Settting_Textindent = settings.getInt("Textindent", 4); // 缩进
		Settting_Stylenum = settings.getInt("Stylenum", 3);
		Settting_CNWinheight = settings.getInt("CNWinheight", 240);
		Settting_IsShowTitleBar = settings.getBoolean("IsShowTitleBar", true);
		// 获得手机的语言设置，并使用此默认值取得翻译语言参数，zh-HK按zh-TW处理，如果其不是zh-TW/zh-CN，则默认为zh-CN
		String defaultLan = Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry();
		if (defaultLan.equals("zh-HK"))
			defaultLan = "zh-TW";
		if (!(defaultLan.equals("zh-CN") || defaultLan.equals("zh-TW")))
			defaultLan = "zh-CN";
		// The locale-derived language is used only when no TranslationLanguage has been saved yet.
		// A saved value always wins.
		Settting_TranslationLanguage = settings.getString(
				"TranslationLanguage", defaultLan);

		TextView TV1 = (TextView) findViewById(R.id.TV1);
		TextView TV2 = (TextView) findViewById(R.id.TV2);
		TV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);
		TV2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settting_Textsize);
		TV1.setLineSpacing(0.1f, Settting_Linespace);
		TV2.setLineSpacing(0.1f, Settting_Linespace);
		TV1.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
				Settting_Padding);
		TV2.setPadding(Settting_Paddinglr, 0, Settting_Paddinglr,
				Settting_Padding);
		StringBuilder sb = new StringBuilder();
		// Each indent step is one &nbsp; entity, matching the plus and minus handlers, so the
		// preview looks the same whether it was just loaded or just edited.
		for (int i = 0; i < Settting_Textindent; i++) {
			sb.append("&nbsp;");
		}
		TV1.setText(Html.fromHtml(sb.toString()
				+ getString(R.string.setting_entext1)));
		TV2.setText(Html.fromHtml(sb.toString()
				+ getString(R.string.setting_entext2)));
		// Applies the text color, tiled background and orange selection frame for the loaded style
		// number.
		postStylenum(Settting_Stylenum);
		TextView TVCNWinheight = (TextView) findViewById(R.id.SettingCNwinheightNum);
		TVCNWinheight.setText(String.valueOf(Settting_CNWinheight));
		// 初始化选中显示当前语言
		int currLanguageIndex = -1;
		for (Map.Entry<Integer, String> m : LanguageMap.entrySet()) {
			if (m.getValue().equals(Settting_TranslationLanguage)) {
				currLanguageIndex = m.getKey();
				break;
			}
		}
		Spinner translationLanguageSpinner = (Spinner) findViewById(R.id.spinnerTranslationLanguage);
		// Passing false selects the item without animation.
		translationLanguageSpinner.setSelection(currLanguageIndex, false);
	}

	/**
	 * Colors both preview paragraphs and tiles the style's background drawable across the reading
	 * layout. It then paints the frame of the chosen style thumbnail and clears the other frames.
	 */
	private void postStylenum(int styleNum) {
		TextView TV1 = (TextView) findViewById(R.id.TV1);
		TextView TV2 = (TextView) findViewById(R.id.TV2);

		TV1.setTextColor(Color.parseColor(getTextColorByStylenum(Settting_Stylenum)));
		TV2.setTextColor(Color.parseColor(getTextColorByStylenum(Settting_Stylenum)));

		// The drawable is found by building its name, e.g. style 3 gives "read_bg3". Each style
		// number therefore needs a drawable with that name.
		int bgid = getResources().getIdentifier(
				"read_bg" + Settting_Stylenum, "drawable", getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), bgid);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
		// REPEAT on both axes tiles the bitmap to fill the layout rather than stretching it.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		LinearLayout lyRead = (LinearLayout) findViewById(R.id.LinearLayoutRead);
		lyRead.setBackgroundDrawable(bitmapDrawable);

		// Only the frame around the selected style is painted orange. The others are left fully
		// transparent.
		for (int i = 1; i <= styleIDArray.length; i++) {
			// The frame ids are also looked up by name, "OutsideReadStyle1" through
			// "OutsideReadStyle10", in step with styleIDArray.
			int outsideLayoutID = getResources().getIdentifier(
					"OutsideReadStyle" + i, "id", getPackageName());
			LinearLayout outsideLayout = (LinearLayout) findViewById(outsideLayoutID);
			if (Settting_Stylenum == i) {
				outsideLayout.setBackgroundColor(Color.parseColor("#ffa500"));
			} else {
				outsideLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	// 取得阅读页面Style
	public static String getTextColorByStylenum(int styleNum) {
		// Style 3 gives #422d1b, styles 7 to 9 give white, style 10 gives #bbbbbb, and any other
		// number keeps black. postStylenum passes the result to Color.parseColor.
		String textColor = "#000000";
		if (styleNum == 3)
			textColor = "#422d1b";
		else if (styleNum >= 7 && styleNum <= 9)
			textColor = "#FFFFFF";
		else if (styleNum == 10)
			textColor = "#bbbbbb";

		return textColor;
	}

	public static String getBGColorByStylenum(int styleNum) {
		// Only styles 1 to 4 get their own color. Any other number falls back to #fffff0, which is
		// the same color that style 1 returns.
		String BGColor = "#fffff0";
		if (styleNum == 1)
			BGColor = "#FFFFF0";
		else if (styleNum == 2)
			BGColor = "#ffefd5";
		else if (styleNum == 3)
			BGColor = "#f5efdc";
		else if (styleNum == 4)
			BGColor = "#333333";

		return BGColor;
	}

	public static int getBGByStylenum(int styleNum) {
		// Returns a drawable resource id compiled into the app instead of one looked up by name.
		// Any number outside 1 to 10 gets read_bg1.
		int bgid = R.drawable.read_bg1;
		if (styleNum == 1)
			bgid = R.drawable.read_bg1;
		else if (styleNum == 2)
			bgid = R.drawable.read_bg2;
		else if (styleNum == 3)
			bgid = R.drawable.read_bg3;
		else if (styleNum == 4)
			bgid = R.drawable.read_bg4;
		else if (styleNum == 5)
			bgid = R.drawable.read_bg5;
		else if (styleNum == 6)
			bgid = R.drawable.read_bg6;
		else if (styleNum == 7)
			bgid = R.drawable.read_bg7;
		else if (styleNum == 8)
			bgid = R.drawable.read_bg8;
		else if (styleNum == 9)
			bgid = R.drawable.read_bg9;
		else if (styleNum == 10)
			bgid = R.drawable.read_bg10;

		return bgid;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Sets the same result that returnToChapter sets before finishing. Other keys go straight
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("ReturnFrom", "Setting");
			i.putExtras(b);
			if (IsChanged) {
				setResult(RESULT_OK, i);
			} else {
				setResult(RESULT_CANCELED, i);
			}
			finish();
		}
		// The back key also reaches the default handling after finish, so that call is the one
		// that closes the screen.
		return super.onKeyDown(keyCode, event);
	}
}
