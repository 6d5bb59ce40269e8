/*
 * A single-photo beauty editor screen: it loads one picture, copies its pixels into numbered
 * native buffers, opens mode-specific editing panels, and saves or shares the result. Loading
 * decodes the photo off the UI thread and fills buffer 0 through nativeInitPhoto. It then runs
 * face detection, and on the first launch in the process also an automatic retouch. enterEditMode
 * copies the current bitmap into buffer 1 before NativeFunc.onStartEditor. exitEditMode then
 * either commits through NativeFunc.onEndEditor or reloads buffer 1 to undo. State shared across
 * callbacks includes currentMode, faceCount/facePoints, subItems, hasUnsavedChanges and the saved
 * file name and path, and most handlers first call showInterstitialAd.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;
import com.prinotra.android.BestieCam.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeautyEditor extends Activity {
	//declaration
	public static BeautyEditor instance = null; //static
	/**
	 * Static, so it survives across editor instances in one process; loadNewPhoto clears it after
	 * the first photo, so only that photo gets the automatic retouch pass.
	 */
	public static boolean isFirstLaunch = true; //static

	//Layouts
	private ViewGroup itemsBar;
	/**
	 * Holds the generated sub-item views of the current edit mode; its tag holds the currently
	 * highlighted item layout for non-toggle modes, or null.
	 */
	private ViewGroup itemsBox;
	private ViewGroup stickerBar;
	private SeekBar mainSeekBar;
	private TextView editTitle;
	private TextView valueText;
	private TextView messageText;
	private ImageButton extraButton;
	private ImageButton extraButton2;
	private ImageView autoRetouchIcon; // Auto Beauty Retouch

	// Layouts
	public ViewGroup photoLayout;
	/**
	 * mainLayout and editLayout are shown one at a time: enterEditMode hides the main layout and
	 * shows the edit layout, and exitEditMode does the reverse.
	 */
	public ViewGroup mainLayout; // Main menu bar
	public ViewGroup editLayout; // Edit - ET
	public ViewGroup saveLayout; // Save (Share) Panel

	private ViewGroup mainBar;
	private ViewGroup imageBar;
	private ViewGroup beautyBar;
	private ViewGroup decorBar;
	private ViewGroup filterBar;
	private ViewGroup topBar;

	private boolean shareAppOnWall = true;
	private String shareComment = "";

	public String savedFilePath = null;
	public String savedFileName = null;
	/**
	 * Set by face detection; drawEditedOnto uses a value above zero to crop to the first face
	 * rectangle in facePoints.
	 */
	private int faceCount = 0;
	/**
	 * Twenty floats filled by NativeFunc.facialDetect; drawEditedOnto reads indices 0 to 3 as
	 * left, top, right and bottom of a rectangle. detectFacesAsync replaces the whole array rather
	 * than writing into it.
	 */
	private float[] facePoints = new float[20];
	private MEditorView editorView = null;
	/**
	 * Items of the current edit mode, each with a thumbnail bitmap. initSubItems and exitEditMode
	 * recycle every bitmap before clearing the list, so a bitmap must not be used after the list
	 * is rebuilt.
	 */
	private List<EditItem> subItems = new ArrayList<EditItem>();

	// Quick view
	private GridView quickGrid = null;
	private TextView quickTitle = null;
	/**
	 * Paths shown in the quick grid; showStickerPanel refills it, and the grid click handler
	 * indexes it by position.
	 */
	private List<String> quickPaths = new ArrayList<String>();
	private QuickAdapter quickAdapter = null;

	// Special
	private final int pinkColor = Color.rgb(255, 35, 145);
	/**
	 * grayColor marks idle icons and labels, pinkColor marks the active main-bar entry, and
	 * midGrayColor marks an extra button that is off.
	 */
	private final int grayColor = Color.rgb(72, 72, 72);
	private final int midGrayColor = Color.rgb(145, 145, 145);

	public boolean editing = false;
	/**
	 * -1 whenever no edit mode is open; enterEditMode sets it to the mode number and exitEditMode
	 * resets it. showStickerPanel and exitEditMode branch on it.
	 */
	public int currentMode = -1;

	/**
	 * Set true by Done, by a loaded overlay and by text rendering; set false after a successful
	 * save. Back navigation asks to save only while it is true.
	 */
	private boolean hasUnsavedChanges = false;
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// Override Methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the "EXTERNAL" mode with a data Uri loads a photo straight away; every other
		// launch, including an external one without a Uri or one without extras, opens the
		// picker. Any exception here is only printed, so the editor then stays without a photo.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.beauty_editor);
		// declaration
		BeautyEditor.instance = this;

		this.initViews();

		// Sets the window brightness through AppUtil to 0.6, on a scale where 1.0 is full.
		AppUtil.changeAppBrightness(BeautyEditor.instance, 0.6f);
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			String sMode = bundle != null ? (String) bundle.get("Mode") : null;
			if (sMode != null && sMode.equals("EXTERNAL")) {
				Uri uri = intent.getData();
				if (uri != null) {
					this.loadNewPhoto("EXTERNAL", uri);
				} else {
					this.pickImage(requestPickPhoto);
				}
			} else {
				this.pickImage(requestPickPhoto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the layouts, builds the editor view, wires the top-level buttons, then calls every
	 * bar initializer. The initializers must run after editorView exists, because initEtViews
	 * hands it the hint view.
	 */
	public void initViews() {
		photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		editLayout = (ViewGroup) findViewById(R.id.editLayout);
		saveLayout = (ViewGroup) findViewById(R.id.saveLayout);
		topBar = (ViewGroup) findViewById(R.id.vTopBar);
		mainBar = (ViewGroup) findViewById(R.id.vMainBar);
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		imageBar = (ViewGroup) findViewById(R.id.vImageBar);
		decorBar = (ViewGroup) findViewById(R.id.vDecorBar);
		filterBar = (ViewGroup) findViewById(R.id.vFilterBar);
		
		editorView = new MEditorView(BeautyEditor.instance);
		// set animated icons if any
		Bitmap bmStar2B = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
		Bitmap bmStar2R = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
		Bitmap bmStar2Y = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
		// The three decoded star bitmaps are handed to the editor view as its animation frames, in
		// blue, red, yellow order.
		editorView.setAnimBitmaps(new Bitmap[] { bmStar2B, bmStar2R, bmStar2Y });

		// set default mode
		editorView.setEtMode(0);
		editorView.setListener(new EditorView.Listener() {
			@Override
			public void onEditStart() {
			}

			@Override
			public void onEditEnd() {
			}
		});

		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		vParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The editor view fills photoLayout; releaseEditorBitmap later removes every child of this
		// layout.
		photoLayout.addView(editorView, vParams);

		// onClick handling
		final ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		// With unsaved changes the save dialog decides what happens; otherwise the editor is reset
		// and the activity closes at once.
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();

				if (hasUnsavedChanges) {
					showSaveChangeDialog();
				} else {
					editorView.resetEditor();
					finish();
				}
			}
		});
		
		final ImageButton btShare = (ImageButton) findViewById(R.id.btShare);
		btShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				saveAndShare(1);
			}
		});

		final ImageButton btSave = (ImageButton) findViewById(R.id.btSave);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				saveAndShare(0);
			}
		});
		
		final Button btCompare = (Button) findViewById(R.id.btCompare);
		// Press-and-hold comparison: on ACTION_DOWN drawing overlays is skipped and native buffer
		// 0 is copied into the photo bitmap. On ACTION_UP buffer 1 is copied back. Returning true
		// keeps the UP event coming to this listener.
		btCompare.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	btCompare.setBackgroundResource(R.drawable.btn_round_on);
		        	editorView.setSkipDraw(true);
		        	refreshPhotoFromNative(0);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	btCompare.setBackgroundResource(R.drawable.btn_round_off);
		        	editorView.setSkipDraw(false);
		        	refreshPhotoFromNative(1);
		        }
		        return true;
		    }
		});

		initEtViews();
		initMainBar();
		initAutoBeautyBar();
		initImageBar();
		initDecorBar();
		initFilterBar();
		initSaveViews();
		initQuickGrid();
	}

	/**
	 * Wires the edit-mode panel: title, item bar, value and message texts, compare button, the two
	 * extra buttons, the main seek bar, and Cancel and Done.
	 */
	public void initEtViews() {
		etTopBar = (ViewGroup) findViewById(R.id.vEtTopBar);
		editTitle = (TextView) findViewById(R.id.tvEtTitle);

		itemsBar = (ViewGroup) findViewById(R.id.vItemsBar);
		itemsBox = (ViewGroup) findViewById(R.id.vItemsBox);
		stickerBar = (ViewGroup) findViewById(R.id.vStickerBar);

		valueText = (TextView) findViewById(R.id.tvShowVal);
		messageText = (TextView) findViewById(R.id.tvShowMsg);

		final ImageView ivEtHint = (ImageView) findViewById(R.id.ivEtHint);
		editorView.setHintView(ivEtHint);

		final Button btEtCompare = (Button) findViewById(R.id.btEtCompare);
		// Same compare gesture as the main screen, but release restores native buffer 2 instead of
		// buffer 1.
		btEtCompare.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btEtCompare.setBackgroundResource(R.drawable.btn_round_on);
					editorView.setSkipDraw(true);
					refreshPhotoFromNative(0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btEtCompare.setBackgroundResource(R.drawable.btn_round_off);
					editorView.setSkipDraw(false);
					refreshPhotoFromNative(2);
				}
				return true;
			}
		});

		extraButton = (ImageButton) findViewById(R.id.btEtExtra);
		extraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				editorView.onExtraButton(1);
			}
		});
		extraButton2 = (ImageButton) findViewById(R.id.btEtExtra2);
		extraButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				editorView.onExtraButton(2);
			}
		});
		// Both extra buttons start tinted gray; setExtraButtonState later switches their tint and
		// background per mode.
		extraButton.setColorFilter(new LightingColorFilter(grayColor, 1));
		extraButton2.setColorFilter(new LightingColorFilter(grayColor, 1));

		// Events for the controllers
		mainSeekBar = (SeekBar) findViewById(R.id.sbMainVal);
		// The value label shows only while the user drags. Each drag step goes to
		// editorView.onProgressChanged, and the final value goes to onProgressDone when the touch
		// ends.
		mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int val = seekBar.getProgress();
				valueText.setVisibility(View.GONE);
				editorView.onProgressDone(val);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress changes made in code, such as setEtProgress, are skipped here, so the
				// editor view gets no callback for defaults.
				if (fromUser) {
					valueText.setText("" + progress);
					valueText.setVisibility(View.VISIBLE);
					editorView.onProgressChanged(progress);
				}
			}
		});

		ImageButton btEtCancel = (ImageButton) findViewById(R.id.btEtCancel);
		btEtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				exitEditMode(false);
			}
		});

		ImageButton btEtDone = (ImageButton) findViewById(R.id.btEtDone);
		btEtDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Marked unsaved only after exitEditMode has committed the edit to the native
				// side.
				exitEditMode(true);
				hasUnsavedChanges = true;
				Toast.makeText(BeautyEditor.instance, "Done", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Each of the four main-bar buttons toggles one sub-bar. mainBar's tag holds the visible
	 * sub-bar, each sub-bar's tag holds its icon, and each icon's tag holds its label. Any handler
	 * can therefore gray out whichever bar was open.
	 */
	public void initMainBar() {
		final ImageView mbEditIcon = (ImageView) findViewById(R.id.ivMbEdit);
		final TextView  mbEditLabel = (TextView) findViewById(R.id.tvMbEdit);
		imageBar.setTag(mbEditIcon);
		mbEditIcon.setTag(mbEditLabel);

		final ImageView mbBeautyIcon = (ImageView) findViewById(R.id.ivMbBeauty);
		final TextView  mbBeautyLabel = (TextView) findViewById(R.id.tvMbBeauty);
		beautyBar.setTag(mbBeautyIcon);
		mbBeautyIcon.setTag(mbBeautyLabel);

		final ImageView mbDecorIcon = (ImageView) findViewById(R.id.ivMbDecor);
		final TextView  mbDecorLabel = (TextView) findViewById(R.id.tvMbDecor);
		decorBar.setTag(mbDecorIcon);
		mbDecorIcon.setTag(mbDecorLabel);

		final ImageView mbFilterIcon = (ImageView) findViewById(R.id.ivMbFilter);
		final TextView  mbFilterLabel = (TextView) findViewById(R.id.tvMbFilter);
		filterBar.setTag(mbFilterIcon);
		mbFilterIcon.setTag(mbFilterLabel);

		findViewById(R.id.vMbEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Keeps at most one sub-bar visible: tapping the open bar closes it and clears the
				// tag. Tapping another one first grays out and hides the previous bar through the
				// tag chain.
				ViewGroup activeBar = (ViewGroup) mainBar.getTag();

				if (activeBar == imageBar) { //Same bar
					imageBar.setVisibility(View.GONE);
					mbEditIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
					mbEditLabel.setTextColor(grayColor);
					mainBar.setTag(null);
				} else { //Bar is different
					if (activeBar != null) {
						activeBar.setVisibility(View.GONE);
						ImageView curIcon = (ImageView) activeBar.getTag();
						curIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
						((TextView)curIcon.getTag()).setTextColor(grayColor);
					}

					imageBar.setVisibility(View.VISIBLE);
					mbEditIcon.setColorFilter(new LightingColorFilter(pinkColor, 1));
					mbEditLabel.setTextColor(pinkColor);
					mainBar.setTag(imageBar);
				}
			}
		});

		findViewById(R.id.vMbBeauty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				ViewGroup activeBar = (ViewGroup) mainBar.getTag();

				if (activeBar == beautyBar) { //Same bar
					beautyBar.setVisibility(View.GONE);
					mbBeautyIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
					mbBeautyLabel.setTextColor(grayColor);
					mainBar.setTag(null);
				} else { //Bar is different
					if (activeBar != null) {
						activeBar.setVisibility(View.GONE);
						ImageView curIcon = (ImageView) activeBar.getTag();
						curIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
						((TextView)curIcon.getTag()).setTextColor(grayColor);
					}

					beautyBar.setVisibility(View.VISIBLE);
					mbBeautyIcon.setColorFilter(new LightingColorFilter(pinkColor, 1));
					mbBeautyLabel.setTextColor(pinkColor);
					mainBar.setTag(beautyBar);
				}
			}
		});

		findViewById(R.id.vMbDecor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				ViewGroup activeBar = (ViewGroup) mainBar.getTag();

				if (activeBar == decorBar) { //Same bar
					decorBar.setVisibility(View.GONE);
					mbDecorIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
					mbDecorLabel.setTextColor(grayColor);
					mainBar.setTag(null);
				} else { //Bar is different
					if (activeBar != null) {
						activeBar.setVisibility(View.GONE);
						ImageView curIcon = (ImageView) activeBar.getTag();
						curIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
						((TextView)curIcon.getTag()).setTextColor(grayColor);
					}

					decorBar.setVisibility(View.VISIBLE);
					mbDecorIcon.setColorFilter(new LightingColorFilter(pinkColor, 1));
					mbDecorLabel.setTextColor(pinkColor);
					mainBar.setTag(decorBar);
				}
			}
		});

		findViewById(R.id.vMbFilter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				ViewGroup activeBar = (ViewGroup) mainBar.getTag();

				if (activeBar == filterBar) { //Same bar
					filterBar.setVisibility(View.GONE);
					mbFilterIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
					mbFilterLabel.setTextColor(grayColor);
					mainBar.setTag(null);
				} else { //Bar is different
					if (activeBar != null) {
						activeBar.setVisibility(View.GONE);
						ImageView curIcon = (ImageView) activeBar.getTag();
						curIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
						((TextView)curIcon.getTag()).setTextColor(grayColor);
					}

					filterBar.setVisibility(View.VISIBLE);
					mbFilterIcon.setColorFilter(new LightingColorFilter(pinkColor, 1));
					mbFilterLabel.setTextColor(pinkColor);
					mainBar.setTag(filterBar);
				}
			}
		});

		// All four main-bar icons start gray with no bar active; loadNewPhoto later activates the
		// beauty bar.
		mbEditIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
		mbBeautyIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
		mbDecorIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
		mbFilterIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
	}

	/**
	 * Wires the save/share panel shown after a save: close, start over with a new photo, go home,
	 * comment text and the share targets.
	 */
	public void initSaveViews() {
		// Share section...
		ImageButton btSvBack = (ImageButton) findViewById(R.id.btSvBack);
		btSvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				saveLayout.setVisibility(View.GONE);
			}
		});
		ImageButton btSvBeauty = (ImageButton) findViewById(R.id.btSvBeauty);
		btSvBeauty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Clearing the saved name makes the next saveAndShare generate a fresh file name,
				// so the new photo does not overwrite the previous file.
				savedFileName = null;
				savedFilePath = null;
				saveLayout.setVisibility(View.GONE);

				// Resets the main-bar selection the same way the main-bar handlers do, so the
				// picker's result can highlight the beauty bar afresh.
				ViewGroup activeBar = (ViewGroup) mainBar.getTag();
				if (activeBar != null) {
					activeBar.setVisibility(View.GONE);
					ImageView curIcon = (ImageView) activeBar.getTag();
					curIcon.setColorFilter(new LightingColorFilter(grayColor, 1));
					((TextView)curIcon.getTag()).setTextColor(grayColor);
				}
				mainBar.setTag(null);

				editorView.resetEditor();

				// If the user cancels this picker, onActivityResult finishes the activity instead
				// of returning to the editor.
				BeautyEditor.this.pickImage(requestPickPhoto);
			}
		});
		ImageButton btSvHome = (ImageButton) findViewById(R.id.btSvHome);
		btSvHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				editorView.resetEditor();
				finish();
			}
		});
		
		final EditText commentEdit = (EditText) findViewById(R.id.etSvComment);
		// Preloads the comment kept from the previous share attempt; it is empty on a new
		// activity.
		commentEdit.setText(shareComment);
		
		final Button btFacebook = (Button) findViewById(R.id.btSvFacebook);
		btFacebook.setVisibility(View.VISIBLE);
		btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty comment is replaced with the app's share string before posting.
				if (!SysHelper.hasInternet()) {
					Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					try {
						shareComment = commentEdit.getText().toString();
						if (shareComment.length() <= 0) {
							shareComment = AppUtil.getStringRS(R.string.app_share_msg);
						}
						// When not signed in, shareAppOnWall is set false so the login listener in
						// onResume posts the saved photo rather than the app message.
						if (FbMgr.isSignedIn()) {
							FbMgr.postPhotoToWall(savedFilePath, shareComment);
						} else {
							shareAppOnWall = false;
							FbMgr.signIn();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		final Button btGPlus = (Button) findViewById(R.id.btSvGPlus);		
		// Only the Instagram-style and chooser shares are wired besides FbMgr; both pass
		// savedFilePath, which is set only after a save.
		btGPlus.setVisibility(View.GONE);
		final Button btInsta = (Button) findViewById(R.id.btSvInsta);
		btInsta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.shareToInstagram(BeautyEditor.instance, savedFilePath);
			}
		});
		final Button btShMore = (Button) findViewById(R.id.btSvShmore);
		btShMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(BeautyEditor.instance, savedFilePath);
			}
		});
	}

	// Auto Beauty Tab.........................
	public void initAutoBeautyBar() {
		// Maps each beauty-bar button to an edit mode number (20 to 26) with no preselected
		// sub-item (-1).
		autoRetouchIcon = (ImageView) findViewById(R.id.ivBbAutoRet);
		findViewById(R.id.vBbAutoRet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(20, -1);
			}
		});
		// The auto-retouch icon gets its own purple tint instead of the gray used by other icons.
		int purpleColor = Color.parseColor("#9051db");
		autoRetouchIcon.setColorFilter(new LightingColorFilter(purpleColor, 1));
		// ....................................................
		findViewById(R.id.vBbSmooth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(21,-1);				
			}
		});
		findViewById(R.id.vBbWhiten).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(22,-1);				
			}
		});
		findViewById(R.id.vBbReshape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(23,-1);
			}
		});
		findViewById(R.id.vBbSlim).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(24,-1);				
			}
		});
		findViewById(R.id.vBbBlemish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(25,-1);				
			}
		});
		View vBbTaller = findViewById(R.id.vBbTaller);
		vBbTaller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Locked feature opens the share dialog
				if (AppShare.isFeaLock(AppShare.lockedFeature)) {
					// While the feature is locked, the taller mode is not entered; markShared
					// later changes this button's background.
					showShareAppDialog();
				} else {
					enterEditMode(26, -1);
				}
			}
		});
		
		// The initial background shows the lock state as read once here; markShared updates it
		// after a share.
		if (AppShare.isFeaLock(AppShare.lockedFeature)) {
			vBbTaller.setBackgroundResource(R.drawable.btn_lock_state);
		} else {
			vBbTaller.setBackgroundResource(R.drawable.btn_item_state);
		}
	}
	// Adjust Tab........................................................................
	public void initImageBar() {
		findViewById(R.id.vImCrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Crop opens with sub-item 1 preselected, focus with item 0; the other image modes
				// open with nothing selected.
				enterEditMode(1, 1);				
			}
		});
		findViewById(R.id.vImRotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(2,-1);
			}
		});
		findViewById(R.id.vImAdjust).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(3,-1);
			}
		});
		findViewById(R.id.vImExposure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(4,-1);
			}
		});
		findViewById(R.id.vImFocus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(5,0);
			}
		});
		findViewById(R.id.vImSplash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(7,-1);
			}
		});
		findViewById(R.id.vImWhiten).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(8,-1);
			}
		});
		findViewById(R.id.vImBlur).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(9,-1);
			}
		});
	}	
	// Decoration Tab.............................
	public void initDecorBar() {
		// Decoration modes: 45 funny face, 42 frames, 50 Christmas frames, 43 flare scenes, 40
		// stickers.
		findViewById(R.id.vDcFunFace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(45,-1);
			}
		});
		findViewById(R.id.vDcFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(42,-1);
			}
		});
		findViewById(R.id.vDcFrmXmas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(50,-1);
			}
		});
		findViewById(R.id.vDcFlare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(43,-1);
			}
		});
		findViewById(R.id.vDcSticker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(40,-1);
			}
		});
		findViewById(R.id.vDcText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
			}
		});
		findViewById(R.id.vDcDraw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
			}
		});
	}	
	// Filter Tab........................................................................
	public void initFilterBar() {
		// Filter modes 60 to 62 open with the first item preselected; in initSubItems that first
		// thumbnail is the photo itself.
		findViewById(R.id.vFbSweet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(60,0);				
			}
		});
		findViewById(R.id.vFbSpark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				enterEditMode(61,0);				
			}
		});

		// Uses the same lock check and dialog as the taller button in the beauty bar.
		View vFbInsta = findViewById(R.id.vFbInsta);
		vFbInsta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterstitialAd();
				// Locked feature opens the share dialog
				if (AppShare.isFeaLock(AppShare.lockedFeature)) {
					showShareAppDialog();
				} else {
					enterEditMode(62, 0);
				}
			}
		});
		
		if (AppShare.isFeaLock(AppShare.lockedFeature)) {
			vFbInsta.setBackgroundResource(R.drawable.btn_lock_state);
		} else {
			vFbInsta.setBackgroundResource(R.drawable.btn_item_state);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// Support Methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////	
	//1- Run automatic retouch on background thread
	//2- Run face detection on background thread
	public void runFirstLaunchRetouch(final Bitmap bitmap) {
		// Shows the loading indicator, then runs face detection and the automatic retouch off the
		// UI thread. Once both are done, the faces are sent to the view and the auto mode is
		// applied there.
		Log.d("BeautyEditor", "# doBeautyFirstLaunch... ");
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
			}

			// Mode 20 is opened in the native editor, the retouch is applied and the change is
			// committed with onEndEditor(1). Any exception yields 0 faces, so the UI side treats
			// the photo as faceless.
			protected Integer runInBackground(Void... params) {
				try {
					faceCount = NativeFunc.facialDetect(facePoints, 5);

					// Run auto retouch
					NativeFunc.onStartEditor(20);
					ImageProc.nativeAutoRetouch(bitmap, 2, 30);
					NativeFunc.onEndEditor(1);

					return faceCount;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return 0;
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				applyResult(result);
			}

			protected void applyResult(Integer result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();

				// A result of zero or less sends no points, so the view works without face
				// positions.
				if (result > 0) {
					editorView.setFaces(faceCount, facePoints);
				} else {
					editorView.setFaces(0, null);
				}

				editorView.applyAutoMode(20); // first launch applies auto retouch once detection is done

				// ////////////////////////////////
				mainLayout.invalidate();
			}
		};
		task.execute();
	}

	/**
	 * Copies native buffer nSrc into the displayed bitmap on the UI thread and redraws; nSrc 0, 1
	 * and 2 are the values the compare buttons use.
	 */
	public void refreshPhotoFromNative(final int nSrc) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					nativeGetPhoto(editorView.photoBitmap, nSrc);
					editorView.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Records the share for AppShare.lockedFeature and switches both locked buttons to their
	 * normal backgrounds; the next tap enters the mode instead of showing the dialog.
	 */
	public void markShared() {
		try {
			AppShare.setShared(AppShare.lockedFeature);

			// unlock vBbTaller and vFbInsta
			findViewById(R.id.vBbTaller).setBackgroundResource(R.drawable.btn_item_state);
			// Exceptions are only printed, so a failure here leaves the buttons showing as locked.
			findViewById(R.id.vFbInsta).setBackgroundResource(R.drawable.btn_item_state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read by the editor view; the value is whatever the main seek bar holds, 50 or a mode default
	 * right after initSubItems.
	 */
	public int getEtProgress() {
		return mainSeekBar.getProgress();
	}

	/**
	 * Setting progress also shows the seek bar, so modes that call this get a visible slider.
	 */
	public void setEtProgress(int progress) {
		mainSeekBar.setProgress(progress);
		mainSeekBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Any etButton other than 1 selects extraButton2. On means gray tint with the light-state
	 * background, off means mid-gray tint with the plain light background.
	 */
	public void setExtraButtonState(int etButton, boolean isOn) {
		try {
			ImageButton btExtra;
			if (etButton == 1) {
				btExtra = extraButton;
			} else {
				btExtra = extraButton2;
			}
			// set button on/off
			if (isOn) {
				btExtra.setColorFilter(new LightingColorFilter(grayColor, 1));
				btExtra.setBackgroundResource(R.drawable.btn_light_state);
			} else {
				btExtra.setColorFilter(new LightingColorFilter(midGrayColor, 1));
				btExtra.setBackgroundResource(R.drawable.btn_light);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the editor view show or hide the slider per sub-item.
	 */
	public void setSeekBarVisible(boolean isShow) {
		if (isShow) {
			mainSeekBar.setVisibility(View.VISIBLE);
		} else {
			mainSeekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the message text, then AnimLib fades it out over 1200 ms.
	 */
	public void showMessage(String msg) {
		messageText.setText(msg);
		AnimLib.fadeOut(messageText, 1200);
	}

	// Show photo chooser
	public final int requestPickPhoto = 5001;
	/**
	 * Request codes matched in onActivityResult; requestExtra has no case there and falls to the
	 * default branch.
	 */
	public final int requestAsset = 5002;
	public final int requestText = 5003;
	public final int requestExtra = 5004;

	/**
	 * On Android 4.4 (API 19) and later the document picker is used, and before that the
	 * media-store pick intent. The chosen image arrives in onActivityResult under requestType.
	 */
	public void pickImage(int requestType) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Use file manager instead of media store (19 - Kit Kat)
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, requestType);
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the edited photo over bmDest with SRC_IN, so only pixels where bmDest is already
	 * opaque are replaced. With at least one face the source is the first face rectangle, so a
	 * thumbnail shows that face scaled to the thumbnail size.
	 */
	public void drawEditedOnto(Bitmap bmDest) {
		try {
			Canvas canvas = new Canvas(bmDest);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			int imgW = editorView.photoBitmap.getWidth();
			int imgH = editorView.photoBitmap.getHeight();
			Rect rcSrc = new Rect(0, 0, imgW, imgH);
			if (faceCount > 0) {
				rcSrc.set((int)facePoints[0], (int)facePoints[1], (int)facePoints[2], (int)facePoints[3]); 
			}
			Rect rcDest = new Rect(0, 0, bmDest.getWidth(), bmDest.getHeight());

			// Any exception, such as a recycled photo bitmap, is printed and bmDest keeps its
			// original image.
			canvas.drawBitmap(editorView.photoBitmap, rcSrc, rcDest, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the thumbnails for edit mode type off the UI thread, then builds their views, sets the
	 * slider defaults and calls editorView.initMode. parentIndex is the item to preselect, -1 for
	 * none.
	 */
	public void initSubItems(final int type, final int parentIndex) {
		Log.d("BeautyEditor", "# doInitSubItems... ");
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Old item views are removed before the background work, because their bitmaps are
				// about to be recycled.
				itemsBox.removeAllViews();
				mainSeekBar.setVisibility(View.GONE);

				AppUtil.showLoading(instance);
			}

			protected Boolean runInBackground(Void... params) {
				int sampleSize = 8;
				try {
					//release old bitmaps
					for (int i = 0; i < subItems.size(); i++) {
						// Recycling happens before the list is cleared, so the bitmaps shown by
						// the old views are released here.
						EditItem item = subItems.get(i);
						if (item.bitmap != null) {
							item.bitmap.recycle();
						}
						item.bitmap = null;
					}
					//prepare items
					subItems.clear();
					// A type with no matching branch loads no folder, so fileList stays empty and
					// no item views are built.
					List<String> fileList = new ArrayList<String>();
					boolean isFe = false;

					// sampleSize is passed to ResMgr.getBitmapPath. It starts at 8, which frames,
					// Christmas frames and scenes keep for every item except the first.
					if (type == 20) {
						ResMgr.getFolderFiles("beauty_retouch_ics", fileList);
						sampleSize = 1;
					} else if (type == 21 || type == 22 || type == 24 
							|| type == 23 || type == 25 || type == 26
							|| type == 4 || type == 8 || type == 9
							|| type == 7
							) {
						ResMgr.getFolderFiles("beauty_help_ics", fileList);
						sampleSize = 1;
					} else if (type == 1) {
						ResMgr.getFolderFiles("image_crop_ics", fileList);
						sampleSize = 1;
					} else if (type == 2) {
						ResMgr.getFolderFiles("image_rotate_ics", fileList);
						sampleSize = 1;
					} else if (type == 3) {
						ResMgr.getFolderFiles("image_adjust_ics", fileList);
						sampleSize = 1;
					} else if (type == 5) {
						ResMgr.getFolderFiles("image_focus_ics", fileList);
						sampleSize = 1;
					} else if (type == 60) {
						ResMgr.getFolderFiles("texfilter_beauty1_ics", fileList);
						sampleSize = 1;
					} else if (type == 61) {
						ResMgr.getFolderFiles("texfilter_beauty2_ics", fileList);
						sampleSize = 1;
					} else if (type == 62) {
						ResMgr.getFolderFiles("texfilter_insta_ics", fileList);
						sampleSize = 1;
					} else if (type == 40) {
						ResMgr.getFolderFiles("decor_stickers", fileList);
						sampleSize = 1;
					} else if (type == 45) {
						ResMgr.getFolderFiles("decor_funface", fileList);
						sampleSize = 1;
					} else if (type == 42) {						
						ResMgr.getFolderFiles("decor_frames", fileList);
						isFe = true;
					} else if (type == 50) {						
						ResMgr.getFolderFiles("decor_frames_xmas", fileList);
						isFe = true;
					} else if (type == 43) {						
						ResMgr.getFolderFiles("decor_scenes", fileList);
						isFe = true;
					} else {
						// Only reached for types without a folder, so this sample size is never
						// used.
						sampleSize = 2;
					}

					for (int i = 0; i < fileList.size(); i++) {
						String path = fileList.get(i);
						EditItem item = new EditItem();
						item.index = i;
						item.path = path;
						// For frames and scenes the first item is decoded at full size (sample 1)
						// and the rest at sampleSize 8.
						item.bitmap = ResMgr.getBitmapPath(path, (i == 0 && isFe) ? 1 : sampleSize);

						// First item of Filter is edited item
						if (i == 0 && (MEditorView.isModeFilter(type) || type == 20)) {
							// Draw cur image onto src bitmap
							drawEditedOnto(item.bitmap);
						}

						// The label is the file name without folder or extension, with a
						// two-character prefix removed when a dash follows it. For example
						// "x/01-Pink.png" gives "01-Pink" and then "Pink". A name whose only dot
						// is at index 0 keeps its extension.
						String strItem = path.substring(path.lastIndexOf('/') + 1);
						int nDot = strItem.lastIndexOf('.');
						if (nDot > 0) {
							item.label = strItem.substring(0, nDot);
						} else {
							item.label = strItem;
						}
						// Labels of three characters or fewer keep their dash, since index 2 must
						// exist and substring(3) leaves at least the rest.
						if (item.label.length() > 2 && item.label.charAt(2) == '-') {
							item.label = item.label.substring(3);
						}
						subItems.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is true even after an exception, so applyResult always runs; an empty
				// list simply skips building views.
				return true;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				applyResult(result);
			}

			protected void applyResult(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();

				// //////////////////////////////////////////
				if (subItems.size() > 0) {
					// Runs before the progress defaults below, so preselected items are
					// highlighted before initMode is called.
					buildSubItemViews(type, parentIndex);
				}

				// Set default progress
				mainSeekBar.setProgress(50);
				// The bar is first set to 50 without being shown; the modes below pick their start
				// value and whether the slider appears. Modes 21, 22, 23, 26 and 4 start at 2.
				if (type == 21 || type == 22 || type == 23 
						|| type == 26 || type == 4) {
					setEtProgress(2);
				} else if (type == 24) {
					// init extra
					extraButton.setVisibility(View.VISIBLE);
					// Slimming shows only the first extra button as an undo control, initially
					// off, and leaves the slider hidden.
					extraButton.setImageResource(R.drawable.ic_extra_undo);
					setExtraButtonState(1, false);
				} else if (type == 25) {
					setEtProgress(60);
					// init extra
					extraButton2.setVisibility(View.VISIBLE);
					extraButton2.setImageResource(R.drawable.ic_extra_undo);
					setExtraButtonState(2, false);
				} else if (type == 5 || type == 7) {
					setEtProgress(50);
					// init extra
					extraButton2.setVisibility(View.VISIBLE);
					extraButton2.setImageResource(R.drawable.ic_extra_swap);
					setExtraButtonState(2, true);
				} else if (type == 8 || type == 9 || type == 43) {
					setEtProgress(50);
				} else if (type == 40 || type == 45) {
					// Sticker and funny-face modes open the matching sticker panel only when an
					// item was preselected.
					if (parentIndex >= 0) { //Show correspond Sticker Panel
						showStickerPanel(parentIndex);
					}
				}

				// Init parameters for the mode
				editorView.initMode(type, parentIndex);
			}
		};
		task.execute();
	}

	/**
	 * Builds one vertical item layout per entry in subItems and adds it to itemsBox. Frames and
	 * scenes get fixed-width square tiles without labels, and filters get taller tiles.
	 */
	public void buildSubItemViews(int type, int parentIndex) {
		try {
			int itemW = LinearLayout.LayoutParams.WRAP_CONTENT;
			int itemH = AppUtil.dp2Px(55);
			int imgH = AppUtil.dp2Px(35);
			boolean hasLabel = true;
			// Frame and scene tiles are 55 dp wide with a 45 dp image and no label; other modes
			// wrap their width around a 35 dp image.
			if (type == 42 || type == 50 || type == 43) {
				itemW = AppUtil.dp2Px(55);
				imgH = AppUtil.dp2Px(45);
				hasLabel = false;
			} else if (MEditorView.isModeFilter(type)) {
				itemH = AppUtil.dp2Px(60);
				imgH = AppUtil.dp2Px(40);
			}
			
			// In toggle modes each tap goes straight to the editor view, with no selection
			// highlight kept in itemsBox.
			boolean asToggle = type == 2 || type == 4 || type == 7 || type == 8 || type == 9
					|| type == 21 || type == 22
					|| type == 24 || type == 23 || type == 25 || type == 26;
			// Special
			final boolean allowReClick = (type == 40||type == 45);

			final int itemPad = AppUtil.dp2Px(10);
			// One LayoutParams object is shared by every item layout, so all tiles get the same
			// size.
			LinearLayout.LayoutParams ltParams = new LinearLayout.LayoutParams(itemW, itemH);
			for (int i = 0; i < subItems.size(); i++) {
				final EditItem item = subItems.get(i);
				
				final LinearLayout itemLayout = new LinearLayout(instance);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setGravity(Gravity.CENTER);
				itemLayout.setLayoutParams(ltParams);
				itemLayout.setPadding(itemPad, 0, itemPad, 0);
				itemLayout.setClickable(true);
				// onClick event
				if (asToggle) {
					itemLayout.setBackgroundResource(R.drawable.btn_item_state);
				}
				
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showInterstitialAd();

						//Do something with the selected item
						try {
							// Non-toggle modes keep a single selection. Tapping the selected tile
							// returns early unless re-clicks are allowed. For stickers and funny
							// faces the tap clears the highlight and still calls selectItem.
							if (!asToggle) {
								ViewGroup selLayout = (ViewGroup) itemsBox.getTag();
								if (selLayout != null) {
									if (selLayout == itemLayout) {
										if (!allowReClick) { return; }
									}
									//Release current reference
									selLayout.setBackgroundDrawable(null);
									// Clearing the tag first means a re-click in sticker modes
									// leaves no tile highlighted, because the check below then
									// skips re-highlighting.
									itemsBox.setTag(null);
								}

								if (selLayout != itemLayout) {
									//Set the newone
									itemsBox.setTag(itemLayout);
									itemLayout.setBackgroundResource(R.drawable.icon_selected);
								}
							}
							
							// Set current item for face processed modes
							editorView.selectItem(item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				//Set default value
				if (parentIndex == i) {
					// The preselected tile is highlighted and stored as the selection without
					// calling selectItem; editorView.initMode gets the index separately.
					itemLayout.setBackgroundResource(R.drawable.icon_selected);
					itemsBox.setTag(itemLayout);
				}

				LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(imgH, imgH);
				ImageView iShow = new ImageView(instance);
				iShow.setLayoutParams(ivParams);
				iShow.setScaleType(ImageView.ScaleType.FIT_CENTER);		
				// Frame tiles after the first get a decor background behind the thumbnail; other
				// tiles get 2 dp padding.
				if (i > 0 && type == 42) {
					iShow.setBackgroundResource(R.drawable.decor_bg);					
				} else {
					// Normal
					int pad = AppUtil.dp2Px(2);
					iShow.setPadding(pad, pad, pad, pad);
				}
				if (item.bitmap != null) {
					iShow.setImageBitmap(item.bitmap);
				}
				itemLayout.addView(iShow);

				if (hasLabel) {
					LinearLayout.LayoutParams ltParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					TextView tvShow = new TextView(instance);
					tvShow.setLayoutParams(ltParams2);
					tvShow.setMaxLines(1);
					tvShow.setTextColor(grayColor);
					tvShow.setTextSize(11);
					tvShow.setText(item.label);
					itemLayout.addView(tvShow);
				}

				itemsBox.addView(itemLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One sub-item: its resource path, display label, thumbnail and position in subItems.
	 */
	class EditItem {
		public String path, label;
		public Bitmap bitmap;
		public int index;
	}
	
	private ViewGroup etTopBar;
	
	/**
	 * Creates the quick adapter and grid, and makes a tapped grid cell add the path at that
	 * position as a decoration in the editor view.
	 */
	public void initQuickGrid() { 
		try { 
			quickAdapter = new QuickAdapter(BeautyEditor.instance);  

			quickTitle = (TextView) findViewById(R.id.tvQckTitle); 
			quickGrid = (GridView) findViewById(R.id.vQckGrid);
			quickGrid.setAdapter(quickAdapter);
			quickGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	final int position, long arg3) {
					showInterstitialAd();
					try {
						String item = quickPaths.get(position);
						Log.d("BeautyEditor", "Item path: " + item);
						editorView.addDecorItem(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			 
			android.view.ViewGroup.LayoutParams ltParams = quickGrid.getLayoutParams(); 
			ltParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 
			// The grid is two and a half items tall plus 20 dp. For example, an item size of 100
			// px and 40 px for 20 dp give 290 px.
			ltParams.height = (int) (quickAdapter.getItemSize() * 2.5f + AppUtil.dp2Px(20)); 
			quickGrid.setLayoutParams(ltParams); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}
	
	// ================================================ Decoration dialog ====================================
	public void showStickerPanel(final int parentIndex) {
		// -1 toggles the panel's visibility with a slide animation. Any other index loads that
		// sticker folder and always slides the panel in.
		if (parentIndex == -1) {
			// Toggle the sticker panel
			if (stickerBar.getVisibility() == View.VISIBLE) {
				stickerBar.setVisibility(View.GONE);
				AnimLib.flyOut(stickerBar, 500L, AnimLib.Direction.BOTTOM);
			} else {
				stickerBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(stickerBar, 500L, AnimLib.Direction.BOTTOM);
			}
		} else {
			// strTitle is written in the background and read in applyResult, after the background
			// work has finished.
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				String strTitle = "";
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					AppUtil.showLoading(instance);
				}

				protected Boolean runInBackground(Void... params) {
					try {
						// quickPaths is cleared and refilled on the worker thread. It is bound to
						// the adapter only in applyResult, on the UI thread.
						quickPaths.clear();

						// Mode 40 knows indices 0 to 2 and mode 45 knows 0 and 1; any other
						// combination leaves the list empty and the title blank.
						if (currentMode == 40) {
							if (parentIndex == 0) {
								strTitle = "Lovely Stickers";
								ResMgr.getFolderFiles("sticker_lovely", quickPaths);
							} else if (parentIndex == 1) {
								strTitle = "Hand Stickers";
								ResMgr.getFolderFiles("sticker_hand", quickPaths);
							} else if (parentIndex == 2) {
								strTitle = "Funny Stickers";
								ResMgr.getFolderFiles("sticker_funny", quickPaths);
							} 	
						} else if (currentMode == 45) {
							if (parentIndex == 0) {
								strTitle = "Face Funny";
								ResMgr.getFolderFiles("funface_animal", quickPaths);
							} else if (parentIndex == 1) {
								strTitle = "Face Masks";
								ResMgr.getFolderFiles("funface_mask", quickPaths);
							} 	
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return runInBackground(params);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					applyResult(result);
				}

				protected void applyResult(Boolean result) {
					super.onPostExecute(result);
					AppUtil.hideLoading();

					//Bind adapter
					quickAdapter.setItems(quickPaths, 4);

					// The panel is shown and its title set even when no files were found.
					stickerBar.setVisibility(View.VISIBLE);

					// Show panel
					AnimLib.flyIn(stickerBar, 500L, AnimLib.Direction.BOTTOM);

					//Set current folder title
					quickTitle.setText(strTitle);
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Writes the current photo bitmap to savePath, PNG for saveMode 1 and JPEG otherwise. It then
	 * reloads the bitmap from native buffer 1 and clears the unsaved flag. Out-of-memory and other
	 * failures return false and leave the flag as it was.
	 */
	public boolean savePhoto(String savePath, int saveMode) {
		try {
			// First clear previous status
			editorView.clearStatus();

			// editorView.clearStatus runs first, so what is written is the bitmap after that call.
			if (saveMode == 1) {
				BitmapHelper.saveBitmapPNG(editorView.photoBitmap, savePath);
			} else {
				BitmapHelper.saveBitmapJPG(editorView.photoBitmap, savePath);
			}
			// Reload the edit bitmap from native buffer 1
			nativeGetPhoto(editorView.photoBitmap, 1);

			// Runs on the saveAndShare worker thread; applyResult sets the same flag again on the
			// UI thread.
			hasUnsavedChanges = false;
			return true;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Asks the media scanner to index the file. When isInsertMedia is true it also inserts it into
	 * the image store, unless BitmapHelper already finds a content Uri for it. saveAndShare passes
	 * false.
	 */
	private void scanMediaFile(final String filePath,
			final boolean isInsertMedia) {
		BeautyEditor.instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(),
							new String[] { filePath }, null, null);
					if (isInsertMedia) {
						if (!BitmapHelper.isExistContentUri(
								BeautyEditor.instance, new File(filePath))) {
							MediaStore.Images.Media
									.insertImage(
											BeautyEditor.this.getContentResolver(),
											filePath, "", "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Offers save, discard or stay. Yes saves through saveAndShare(2), which closes the activity
	 * after a successful save; No resets and closes; Close and Cancel only dismiss.
	 */
	public void showSaveChangeDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		// Tapping outside does not dismiss, so the user must pick one of the buttons.
		dialog.setCanceledOnTouchOutside(false);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText("Save change?");
		ImageView ivIcon = (ImageView) dialog.findViewById(R.id.ivIcon);
		ivIcon.setImageResource(R.drawable.btn_save);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(" Do you want to save the changes? ");

		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btSave = (Button) dialog.findViewById(R.id.btOK);
		btSave.setText("Yes");
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				saveAndShare(2);
			}
		});

		Button btNo = (Button) dialog.findViewById(R.id.btNo);
		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editorView.resetEditor();
				dialog.dismiss();
				finish();
			}
		});

		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Static, so it can be shown without a reference to this activity; it uses instance as the
	 * dialog context, so an editor must have been created first.
	 */
	public static void showTipsDialog(String header, int srcResId) {
		Log.d("BeautyEditor", "## showTipsDialog ... ");

		final Dialog dialog = new Dialog(BeautyEditor.instance, R.style.dialog_style);
		dialog.setContentView(R.layout.editor_tips_dialog);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		ImageView ivTips = (ImageView) dialog.findViewById(R.id.ivTips);
		tvTitle.setText(header);
		ivTips.setImageResource(srcResId);

		Button btTopX = (Button) dialog.findViewById(R.id.btTopX);
		btTopX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Dialog that leads to unlocking the locked features. Rate unlocks them right away when
	 * online. The FbMgr share unlocks them only once onShareResult reports success.
	 */
	protected void showShareAppDialog() {
		Log.d("BeautyEditor", "## showShareAppDialog ... ");

		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.share_app_dialog);

		ImageView ivIcon = (ImageView) dialog.findViewById(R.id.ivIcon);
		// Tapping the icon opens the store page without dismissing the dialog or unlocking
		// anything.
		ivIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appLink = "market://details?id=com.example.photoeditor";

				SysHelper.openMarketStore(appLink);
			}
		});

		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btRate = (Button) dialog.findViewById(R.id.btRate);
		btRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					// The features are unlocked before the store opens, so returning without
					// rating still leaves them unlocked.
					markShared(); //unlock features here

					String appLink = "market://details?id=com.example.photoeditor";
					SysHelper.openMarketStore(appLink);

					dialog.dismiss();
				}
			}
		});

		// Whether Rate shows is decided by AppShare.isShow5Star.
		if (AppShare.isShow5Star()) {
			btRate.setVisibility(View.VISIBLE);
		} else {
			btRate.setVisibility(View.GONE);
		}

		Button btFacebook = (Button) dialog.findViewById(R.id.btFacebook);
		btFacebook.setVisibility(View.VISIBLE);
		btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(BeautyEditor.instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				} else {
					if (FbMgr.isSignedIn()) {
						FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg), "https://play.google.com/store/apps/details?id=com.example.photoeditor");
					} else {
						// shareAppOnWall true makes the login listener share the app message
						// instead of the saved photo.
						shareAppOnWall = true;
						FbMgr.signIn();
					}
					dialog.dismiss();
				}
			}
		});

		Button btGPlus = (Button) dialog.findViewById(R.id.btGPlus);
		btGPlus.setVisibility(View.GONE);

		dialog.show();
	}
	
	/**
	 * Renders the text with the given asset font, color and shadow. A non-null bitmap only sets
	 * the unsaved flag; nothing here draws it onto the photo. Any failure, such as a missing font
	 * file, shows an error toast.
	 */
	public void drawTextOnPhoto(String text, String fontFile, int clr, boolean hasShadow) {
		try {
			Bitmap bm = BitmapHelper.text2Bitmap(text, Typeface.createFromAsset(BeautyEditor.instance.getAssets(), fontFile), clr, hasShadow);
			if (bm != null) {
				hasUnsavedChanges = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BeautyEditor.instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}
	
	public void loadOverlayImage(String overlayPath) {
		try {
			Bitmap bm;
			// Paths under SysHelper.storagePath are decoded as files and any other path goes
			// through ResMgr, both at full size.
			if (overlayPath.startsWith(SysHelper.storagePath)) {
				bm = BitmapHelper.decodeBitmapFromFile(overlayPath, 1);
			} else {
				bm = ResMgr.getBitmapPath(overlayPath, 1);
			}
			if (bm != null) {
				editorView.overlayLayer.setOverlay(bm, overlayPath);
				hasUnsavedChanges = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BeautyEditor.instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Decodes either uri or filePath in the background (uri wins when both are given), fixes its
	 * orientation and copies its pixels into native buffer 0. On the UI thread it then shows the
	 * photo and starts face processing.
	 */
	public void loadNewPhoto(final String filePath, final Uri uri) {
		Log.d("BeautyEditor", "# doLoadNewPhoto  filePath = " + filePath);

		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				AppUtil.showLoading(instance);
			}

			protected Bitmap runInBackground(Void... params) {
				// The decode is asked to keep the image within 1280 by 1600 pixels.
				int nMW = 1280, nMH = 1600;
				Bitmap bmDecoded = null;
				try {
					if (uri != null) {
						bmDecoded = BitmapHelper.decodeBitmapFromURI(uri, nMW, nMH);
					} else {
						bmDecoded = BitmapHelper.decodeBitmapFromFile(filePath, nMW, nMH);
					}

					// Fix orientation from the source path
					String orientationPath;
					// Orientation needs a path: for a Uri UriToUrl resolves one, and when none is
					// found the bitmap is kept unrotated.
					if (uri != null) {
						orientationPath = UriToUrl.get(instance, uri);
					} else {
						orientationPath = filePath;
					}
					if (orientationPath != null) {
						bmDecoded = BitmapHelper.modifyOrientation(bmDecoded, orientationPath);
					}
					// A failed decode returns null and applyResult shows an error toast instead of
					// opening the photo.
					if (bmDecoded == null) {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				// A native init failure is only printed; the photo still reaches the editor.
				try {
					// Init native once here
					nativeInitPhoto(bmDecoded);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bmDecoded;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				applyResult(result);
			}

			protected void applyResult(Bitmap result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();

				if (result != null) {
					// Non-gold builds report the decoded size, such as "Image W=1280, H=960".
					if (!AppMain.isGold()) {
						Log.showMsg(String.format("Image W=%d, H=%d", result.getWidth(), result.getHeight()));
					}
					//Preview in the editor
					ImageView ivMbBeauty = (ImageView) findViewById(R.id.ivMbBeauty);
					// Opens the beauty bar in the active pink state and stores it in mainBar's
					// tag, the same state the main-bar handlers build.
					TextView tvMbBeauty = (TextView) findViewById(R.id.tvMbBeauty);
					beautyBar.setVisibility(View.VISIBLE);
					ivMbBeauty.setColorFilter(new LightingColorFilter(pinkColor, 1));
					tvMbBeauty.setTextColor(pinkColor);
					mainBar.setTag(beautyBar);
					
					AnimLib.flyIn(beautyBar, 500L, AnimLib.Direction.BOTTOM);

					editorView.setPhoto(result);
					// Only the first photo in the process gets the automatic retouch, which also
					// detects faces; later photos only detect faces.
					if (isFirstLaunch) {
						runFirstLaunchRetouch(result);
						isFirstLaunch = false;
					} else {
						detectFacesAsync(result);
					}
				} else {
					Toast.makeText(BeautyEditor.instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}

	/**
	 * Run facial detect on a background thread so UI not blocked.
	 */
	public void detectFacesAsync(final Bitmap bitmap) {
		// A plain thread runs detection and posts the result to the UI thread, so faceCount,
		// facePoints and the view are changed only there.
		Log.d("BeautyEditor", "# doThreadFaceDetection... ");

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Detection fills its own array; the fields and the view change on the UI thread.
					final float[] points = new float[20];
					// The bitmap argument is not passed on; detection works from the native state
					// that nativeInitPhoto filled.
					final int count = NativeFunc.facialDetect(points, 5);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							faceCount = count;
							facePoints = points;
							if (faceCount > 0) {
								editorView.setFaces(faceCount, facePoints);
							} else {
								editorView.setFaces(0, null);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Saves the photo as PNG into AppMain.saveFolder in the background. On success it scans the
	 * file and then shows the saved panel (flag 0), opens the share chooser (flag 1) or closes the
	 * activity (flag 2).
	 */
	public void saveAndShare(final int flag) {
		Log.d("BeautyEditor", "# procSaveSharePhoto... ");

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				AppUtil.showLoading(instance);
			}

			protected Boolean runInBackground(Void... params) {
				try {
					// Generate by auto pattern
					if (savedFileName == null) {
						// The name has the form Photo_ followed by 12 date and time digits and
						// .png, with the hour on a 24-hour clock.
						SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'.png'");
						savedFileName = "Photo_" + sdf.format(new Date());
					}
					// Now save the image - save as PNG 
					savedFilePath = AppMain.saveFolder + savedFileName;
					// An existing savedFileName is reused, so repeated saves of one photo
					// overwrite the same file until Beauty clears the name.
					return savePhoto(savedFilePath, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return runInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				applyResult(result);
			}

			protected void applyResult(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();

				// Any failure, including an exception before savePhoto, shows one generic error
				// toast and keeps the unsaved flag.
				if (result) {
					hasUnsavedChanges = false;
					
					editorView.invalidate();

					// The file is only scanned, not inserted into the image store.
					scanMediaFile(savedFilePath, false);
					if (flag == 0) {
						showSavedDialog();
					} else if (flag == 1) {
						SysHelper.sharePhotoChooser(instance, savedFilePath);
					} else if (flag == 2) {
						Toast.makeText(BeautyEditor.instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						//Reset the editor then finish...
						editorView.resetEditor();
						finish();
					}
				} else {
					Toast.makeText(BeautyEditor.instance, "Error occurred", Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Fills in the folder and file name, shows the save panel, then opens a dialog with the saved
	 * photo and a native ad. Any exception is only printed, so the panel may be visible without
	 * the dialog.
	 */
	public void showSavedDialog() {
		try {
			TextView tvSvFolder = (TextView) findViewById(R.id.tvSvFolder);
			TextView tvSvFile = (TextView) findViewById(R.id.tvSvFile);
			tvSvFolder.setText("Saved in: " + AppMain.saveFolder);
			tvSvFile.setText("File: " + savedFileName);

			saveLayout.setVisibility(View.VISIBLE);

			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.app_dialog_ads);

			final ImageView ivLogo = (ImageView) dialog.findViewById(R.id.ivLogo);
			ivLogo.setVisibility(View.VISIBLE);
			// The dialog shows the live photo bitmap, not a copy, so later edits also appear in
			// it.
			ivLogo.setImageBitmap(editorView.photoBitmap);

			TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
			tvMessage.setText("Your photo was saved.");

			final Button btDone = (Button) dialog.findViewById(R.id.btAct1);
			btDone.setText("Done");
			btDone.setVisibility(View.VISIBLE);
			btDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			//Show native ads in dialog
			final ViewGroup adsLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
			// The native ad is loaded into the dialog's ad layout before the dialog is shown.
			AdsMgr.showNativeAdInstall(instance, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", R.layout.ad_app_install, adsLayout);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every button handler calls this first; AdsMgr decides whether an ad is actually shown.
	 */
	public void showInterstitialAd() {
		AdsMgr.showClickAdsInsters(instance);
	}

	// ============================ mode editing ============================
	 public void enterEditMode(final int editMode, final int parentIndex) { 
		 // Switches the UI to the edit panel and copies the photo into native buffer 1. It then
		 // opens the native editor for editMode and loads that mode's sub-items. exitEditMode
		 // relies on buffer 1 to undo on cancel.
		 try { 
			 // currentMode is set before anything else, so showStickerPanel, started later from
			 // initSubItems, sees the new mode.
			 currentMode = editMode;  
			  
			 // Both extra buttons and the sticker bar are hidden here; initSubItems shows them
			 // again only for the modes that use them.
			 mainLayout.setVisibility(View.GONE);
			 editLayout.setVisibility(View.VISIBLE); 
			  
			 AnimLib.fadeIn(editLayout, 1200); 
			  
			 //Hide extra buttons and sticker bar
			 extraButton.setVisibility(View.GONE); 
			 extraButton2.setVisibility(View.GONE); 
			 stickerBar.setVisibility(View.GONE); 
			 
			 // Make a copy
			 nativeSetPhoto(editorView.photoBitmap, 1);
			 
			 // prepare native editor
			 NativeFunc.onStartEditor(editMode);
			 // Select mode and init params
			 switch (editMode) { 
			 // Each mode sets its title and loads its sub-items. A mode without a case still gets
			 // the panel, the buffer copy and onStartEditor, but no title or items.
			 case 1: { 
				 editTitle.setText("Image Crop"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 2: { 
				 editTitle.setText("Image Rotate/Flip"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 3: { 
				 editTitle.setText("Image Adjust"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 4: { 
				 editTitle.setText("Image Exposure"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 5: { 
				 editTitle.setText("Image Focus"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 7: {  
				 editTitle.setText("Image Splash");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 8: {  
				 editTitle.setText("Image Whiten");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 9: {  
				 editTitle.setText("Image Blurring");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 20: { 
				 editTitle.setText("Auto Beauty Retouch"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 21: { 
				 editTitle.setText("Beauty Smooth");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 22: { 
				 editTitle.setText("Beauty Whitening");
				 initSubItems(editMode, parentIndex);
			 } break;  
			 case 23: { 
				 editTitle.setText("Face Reshape"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 24: { 
				 editTitle.setText("Beauty Slimming"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 25: { 
				 editTitle.setText("Blemish Removal");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 26: { 
				 editTitle.setText("Shape Leg - Taller");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 40: { 
				 editTitle.setText("Sticker Decoration");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 42: { 
				 editTitle.setText("Frame Decoration");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 43: { 
				 editTitle.setText("Flare Decoration");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 45: { 
				 editTitle.setText("Funny Face");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 50: { 
				 editTitle.setText("Christmas Frame");
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 60: {
				 editTitle.setText("Bestie Filters"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 61: { 
				 editTitle.setText("Galaxy Filters"); 
				 initSubItems(editMode, parentIndex);
			 } break; 
			 case 62: { 
				 editTitle.setText("Fantasy Filters"); 
				 initSubItems(editMode, parentIndex);
			 } break;  
			 }    
		 } catch (Exception e) { 
			 e.printStackTrace(); 
		 }
	}
	 
	// Leave edit mode, keeping or discarding the changes
	public void exitEditMode(boolean keepChanges) {
		// editorView.endEdit runs before the native call, so the view can hand its pending changes
		// to the native side first.
		try {
			this.editing = false;
			
			//Show menu items
			editLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			
			AnimLib.fadeIn(mainLayout, 1200);

			// Save changes for each modes to native
			editorView.endEdit(keepChanges);

			// 0 = cancel, 1 = keep changes
			boolean selfProcessed = (currentMode == 26 || currentMode == 2 || currentMode == 1);
			// Crop, rotate and the taller mode (1, 2 and 26) skip onEndEditor; keeping or
			// cancelling is left to endEdit for them.
			if (!selfProcessed) {
				NativeFunc.onEndEditor(keepChanges ? 1 : 0);
			}
			// Cancelled: copy photo from native back to the edit bitmap source in java.
			if (!keepChanges) {
				nativeGetPhoto(editorView.photoBitmap, 1);
			}

			// Reset
			currentMode = -1;

			itemsBox.removeAllViews();
			
			// Every thumbnail is recycled and the list emptied, as initSubItems does, so no item
			// bitmap outlives the panel.
			for (int i = 0; i < subItems.size(); i++) {
				EditItem item = subItems.get(i);
				if (item.bitmap != null) {
					item.bitmap.recycle();
				}
				item.bitmap = null;
			}
			subItems.clear();
			editorView.invalidate();

			// Only a hint to the runtime to reclaim the released bitmaps.
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Back is handled in order: close an open edit panel without keeping changes, then close the
	 * save panel, then ask to save or finish. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Check in edit mode
			if (editLayout.getVisibility() == View.VISIBLE) {
				exitEditMode(false);
			} else if (saveLayout.getVisibility() == View.VISIBLE) {
				// just close sharing dialog
				saveLayout.setVisibility(View.GONE);
			} else {
				if (hasUnsavedChanges) {
					showSaveChangeDialog();
				} else {
					editorView.resetEditor();
					finish();
				}
			}
			// consumed
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the editor view only while the save panel is hidden; the default handling
		// always runs afterwards.
		if (saveLayout.getVisibility() == View.GONE) {
			editorView.handleTouch(event);
		}		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Remove the editor view and recycle the edit bitmap.
	 */
	public void releaseEditorBitmap() {
		// Removes the editor view from its layout and recycles its photo bitmap. photoBitmap is
		// set to null so later code checking it sees no bitmap.
		try {
			photoLayout.removeAllViews();
			if (editorView.photoBitmap != null) {
				editorView.photoBitmap.recycle();
				editorView.photoBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity Lifecycle
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("BeautyEditor", "### onStart().....");
	}
		
	/**
	 * The view is released only after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// GC for bitmap used by EditorView
		releaseEditorBitmap();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Registers this activity and a fresh login/share listener with FbMgr on every resume,
	 * replacing any earlier listener, then asks AdsMgr to show an interstitial.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BeautyEditor", "### onResume().....");

		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onLoginSuccess(String uID) {
				Toast.makeText(BeautyEditor.instance, "Welcome " + uID, Toast.LENGTH_SHORT).show();
				// Which content follows a login depends on the button that started it: true for
				// the app share dialog, false for the photo share button.
				if (shareAppOnWall) {
					FbMgr.shareOnWall(AppUtil.getStringRS(R.string.app_share_msg), "https://play.google.com/store/apps/details?id=com.example.photoeditor");					
				} else {
					FbMgr.postPhotoToWall(savedFilePath, shareComment);
				}
			}
			@Override
			public void onLoginFailed(String errMsg) {
				Toast.makeText(BeautyEditor.instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onShareResult(boolean sent, String msg) {
				// A successful share unlocks the locked features through markShared.
				if (!sent) {
					Toast.makeText(BeautyEditor.instance, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BeautyEditor.instance, msg + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
					markShared();
				}
			}
		});
		
		//Show ADMob interstitial ads
		AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);	
		Log.d("BeautyEditor", "# onActivityResult");

		// Photo picks load the chosen Uri, assets load an overlay, text results render text, and
		// request code 64206 goes to FbMgr.onActivityResult.
		switch (request) {
		case requestPickPhoto: {
			if (result == Activity.RESULT_OK) {
				Uri uri = data.getData();
				loadNewPhoto(null, uri);
			} else {
				// A cancelled or failed pick closes the editor, both at launch and when starting
				// over from the save panel.
				finish();
			}
		} break;
		case requestAsset: {
			if (result == Activity.RESULT_OK) {
				try {
					// Missing extras throw inside the try and are reported with a toast; AssetType
					// is read but not used.
					Bundle b = data.getExtras();
					String stType = (String) b.get("AssetType");
					String file = (String) b.get("FilePath");
					loadOverlayImage(file);
				} catch (Exception e) {
					Toast.makeText(BeautyEditor.instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
		case requestText: {
			if (result == Activity.RESULT_OK) {
				try {
					Bundle b = data.getExtras();
					String text = (String) b.get("Text");
					String font = (String) b.get("Font");
					String clr = (String) b.get("Color");
					String shd = (String) b.get("Shadow");
					
					// The color extra must be a decimal integer string and the font a file under
					// fonts/; a Shadow of "1" turns the shadow on.
					drawTextOnPhoto(text, "fonts/" + font, Integer.parseInt(clr), shd.equals("1"));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(BeautyEditor.instance, "Error occurred", Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
		default: {
		}
		break;
		case 64206: {
			FbMgr.onActivityResult(request, result, data);
		} break;
		}
		// The superclass handler is called again after the switch, so it runs twice for every
		// result.
		super.onActivityResult(request, result, data);
		
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// Used by Native
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// init bitmap projection for native access
	public static void nativeInitPhoto(Bitmap bitmap) {
		// Sizes the native side with NativeFunc.init and copies the bitmap into buffer 0 one row
		// at a time. Only one row of ints is held in Java; a 1280 by 1600 image takes 1600 copies
		// of 1280 pixels.
		try {
			int nW = bitmap.getWidth();
			int nH = bitmap.getHeight();

			NativeFunc.init(nW, nH);
			int pixels[] = new int[nW];
			for (int row = 0; row < nH; row++) {
				bitmap.getPixels(pixels, 0, nW, 0, row, nW, 1);
				NativeFunc.setRowPixels(0, row, pixels);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clone the bitmap to internal buffers for real-time manipulation
	 */
	public static void nativeSetPhoto(Bitmap bmSource, int index) {
		// Copies the bitmap row by row into native buffer index. The bitmap must match the size
		// given to NativeFunc.init, since only its own width and height are used.
		try {
			int nW = bmSource.getWidth();
			int nH = bmSource.getHeight();

			int pixels[] = new int[nW];
			for (int row = 0; row < nH; row++) {
				bmSource.getPixels(pixels, 0, nW, 0, row, nW, 1);

				NativeFunc.setRowPixels(index, row, pixels);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read the bitmap memory from internal buffers to form the bitmap
	 */
	public static void nativeGetPhoto(Bitmap bmDest, int index) {
		// Fills bmDest row by row from native buffer index, using bmDest's own size; the buffer is
		// expected to have the same width and height.
		try {
			int nW = bmDest.getWidth();
			int nH = bmDest.getHeight();

			int pixels[] = new int[nW];
			for (int row = 0; row < nH; row++) {
				NativeFunc.getRowPixels(index, row, pixels);

				bmDest.setPixels(pixels, 0, nW, 0, row, nW, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
