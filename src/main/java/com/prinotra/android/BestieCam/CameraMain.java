/*
 * Runs a live camera preview drawn through a GL surface, with a beauty level, a colour filter and
 * a self-timer that the user picks from on-screen bars. The options are read from PrefSave in
 * onCreate and written back on every change, and applyEffects turns beautyLevel and filterIndex
 * into the preview filter. The filter list is loaded on a background task, and only when it
 * finishes are the filter buttons built and the first preview filter applied. A capture from the
 * button, the timer or a volume key goes from capturePhoto to saveInBackground, which re-renders
 * the full-size photo on a worker thread, writes it to disk and then refreshes the gallery button.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.texfilter.TexFilter;
import com.texfilter.TexFilterGroup;
import com.texfilter.TexImage;
import com.prinotra.android.BestieCam.AnimLib.Direction;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CameraMain extends Activity {
	/**
	 * Set in onCreate and used as the Context by listeners, posted runnables and the save thread,
	 * which have no other handle on the activity.
	 */
	public static CameraMain instance = null;

    /**
     * Static, so the thumbnail outlives one activity; updateGalleryIcon recycles the previous
     * bitmap before replacing it.
     */
    private static Bitmap galleryIcon = null;
	
	//-- Basic UI
	private ViewGroup cameraLayout, filterBar, beautyBar, beautyView, filterView;
	/**
	 * beautyBar's view tag holds the selected level view, and filterBar's tag holds the selected
	 * filter item; both are used to clear the old highlight on a new pick.
	 */
	private ImageView beautyIcon, filterIcon;
	private TextView messageView; 
	private ImageButton galleryButton;

	//-- Camera
    private TexImage texImage = null;
    private GLSurfaceView glView=null;
    private CameraHelper cameraHelper = null;	
	
	//-- Options
	private int previewMode = 1;
	/**
	 * Index into filterNames and filterThumbs; 0 is the entry treated as "no filter" both in the
	 * preview and in the saved photo.
	 */
	private int filterIndex = 0;
	/**
	 * Range 0 to 4, one per button in setupBeautyBar; 0 means no beauty filter on the preview.
	 */
	private int beautyLevel = 0;
	/**
	 * Seconds of countdown before a button capture, one of 0, 5, 10 or 20; 0 captures at once.
	 */
	private int timerValue = 0;
	
	//-- Timer
	private TimerView timerView;
	/**
	 * Starts the actual capture once the countdown that the capture button started reaches zero.
	 */
	private final TimerView.TimerListener timerListener= new TimerView.TimerListener() {
		@Override
		public void onCountDown(int countValue) {
			//-- Do nothing...
		}
		@Override
		public void onTimeUp() {
			messageView.setText("Taking...");
			AnimLib.fadeOut(messageView, 2000);
			
			capturePhoto();
		}
	};
	
	//-- Filter bar
    private GridView gridView = null;
    private ImageButton gridButton;
    private List<String> paths = new ArrayList<String>();
    private QuickAdapter filterLoader = null;
	/**
	 * Synchronized because the loading task fills them off the UI thread while the UI thread and
	 * the save thread read them; equal indexes in both lists describe the same filter.
	 */
	private List<Bitmap> filterThumbs = Collections.synchronizedList(new ArrayList<Bitmap>());
	private List<String> filterNames = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The most recent save worker, kept so onDestroy can wait for it.
	 */
	private Thread saveThread = null;
	
	//-- Local info
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 1. INITIALIZATION
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);
	
		instance = this;
        // Brightness is set before any view is built, on the activity just assigned to instance.
        AppUtil.changeAppBrightness(instance, 0.6f);

        // A failure while creating the GL view or camera helper is only logged, so setupViews
        // still runs and the buttons get wired.
        try {
            //-- Init vars
            beautyLevel=PrefSave.getInt("Camera_Beauty_Level", 2);
            filterIndex=PrefSave.getInt("Camera_Beauty_Filter", 0);
            // A stored value of 0 makes applyEffects do nothing, leaving the preview unfiltered.
            previewMode=PrefSave.getInt("Camera_Live_Preview", 5);
            timerValue = PrefSave.getInt("Camera_Timer_Value", 0);

            //-- Init camera
            texImage = new TexImage(instance);
            glView = new GLSurfaceView(instance);
            // The GL view is attached to TexImage before the camera helper gets TexImage, and it
            // fills the whole camera layout.
            texImage.setGLSurfaceView(glView);
            cameraHelper = new CameraHelper(instance, texImage);

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cameraLayout = (ViewGroup) findViewById(R.id.cameraLayout);
            cameraLayout.addView(glView, lp);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		
		//-- Init UI
		setupViews();
	}
	
	public void setupViews() 
	{
		filterBar = (ViewGroup) findViewById(R.id.vFilterBar);
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		beautyView = (ViewGroup) findViewById(R.id.vBeauty);
		beautyIcon = (ImageView) findViewById(R.id.ivBeauty);
		filterView = (ViewGroup) findViewById(R.id.vFilter);
		filterIcon = (ImageView) findViewById(R.id.ivFilter);
		messageView = (TextView) findViewById(R.id.tvMessage);
		timerView = (TimerView) findViewById(R.id.timerView);
		timerView.setTimerListener(timerListener);
		
		//-- Switch button 
		ImageButton switchButton = (ImageButton) findViewById(R.id.btSwitch);
		switchButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				showClickAds();
				cameraHelper.switchCamera();		
			}
		});

		//-- Exit button
		ImageButton exitButton = (ImageButton) findViewById(R.id.btHomepage);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				exitCamera();
			}						
		});

		//-- Timer button
		final ImageButton timerButton = (ImageButton) findViewById(R.id.btTimer);
		timerButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				try {
					// The tag steps OFF to 5S to 10S to 20S and back to OFF, and timerValue and
					// the icon follow the same cycle.
					String tag = (String) timerButton.getTag();
					if (tag.equals("OFF")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_5s);
						timerButton.setTag("5S");
						timerValue=5;
					}
					else if (tag.equals("5S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_10s);
						timerButton.setTag("10S");
						timerValue=10;
					}
					else if (tag.equals("10S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_20s);
						timerButton.setTag("20S");
						timerValue=20;
					}
					else if (tag.equals("20S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_off);
						timerButton.setTag("OFF");
						// Turning the timer off cancels any countdown in progress so a pending
						// capture does not fire.
						if (timerValue>0) {
							timerView.stopTimer();
						}
						timerValue = 0;
					}
					
					PrefSave.setInt("Camera_Timer_Value", timerValue);
			        if (timerValue==0) {
			        	messageView.setText("Timer: OFF");
			        }
			        else {
			        	messageView.setText("Timer: " + timerValue + "s");
			        }
					AnimLib.fadeOut(messageView, 2000);
				}
				catch (Exception e) {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}						
		});
		// Maps the restored timerValue onto the same tag and icon the click handler would have
		// set, so the next tap continues the cycle from the right step.
		if (timerValue == 0) {
			timerButton.setImageResource(R.drawable.ic_camtimer_off);
			timerButton.setTag("OFF");
		}
		else if (timerValue == 5) {
			timerButton.setImageResource(R.drawable.ic_camtimer_5s);
			timerButton.setTag("5S");
		}
		else if (timerValue == 10) {
			timerButton.setImageResource(R.drawable.ic_camtimer_10s);
			timerButton.setTag("10S");
		}
		else if (timerValue == 20) {
			timerButton.setImageResource(R.drawable.ic_camtimer_20s);
			timerButton.setTag("20S");
		}

		//-- Info button
		ImageButton infoButton = (ImageButton) findViewById(R.id.btCamInfo);
		infoButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				showClickAds();
				showHelpDialog();
			}
		});
		
		//-- Photos button
		galleryButton = (ImageButton) findViewById(R.id.btGallery);
		galleryButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(instance, GalleryPhotos.class);
				intent.putExtra("Mode", "Start");
				startActivity(intent);
			}
		});
		
		// Shows the latest saved photo on the gallery button as soon as the screen opens.
		updateGalleryIcon();
		
		//-- Beauty view
		beautyView.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				showClickAds();
				
				// The beauty and filter bars are exclusive: opening one closes the other and
				// resets its button background.
				if (filterBar.getVisibility() == View.VISIBLE) {
					filterBar.setVisibility(View.GONE);
		    		AnimLib.flyOut(filterBar, 500, Direction.BOTTOM);
					filterView.setBackgroundResource(R.drawable.btn_icon_state);
				}
				
				if (beautyBar.getVisibility() == View.GONE) {
					beautyBar.setVisibility(View.VISIBLE);
					beautyView.setBackgroundResource(R.drawable.icon_selected);
				}
				else {
					beautyBar.setVisibility(View.GONE);
					beautyView.setBackgroundResource(R.drawable.btn_icon_state);
				}
			}
		});
		
		//-- Filter view
		filterView.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				showClickAds();
				
				if (beautyBar.getVisibility() == View.VISIBLE) {
					beautyBar.setVisibility(View.GONE);
					beautyView.setBackgroundResource(R.drawable.btn_icon_state);
				}
				
				if (filterBar.getVisibility() == View.GONE) {
					filterBar.setVisibility(View.VISIBLE);
		    		AnimLib.flyIn(filterBar, 500, Direction.BOTTOM);
					filterView.setBackgroundResource(R.drawable.icon_selected);
				}
				else {
					filterBar.setVisibility(View.GONE);
		    		AnimLib.flyOut(filterBar, 500, Direction.BOTTOM);
		    		filterView.setBackgroundResource(R.drawable.btn_icon_state);
				}				
			}
		});
		
		//-- Capture button
		ImageButton captureButton = (ImageButton) findViewById(R.id.btCapture);
		captureButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) 
			{
				// Closes the filter bar so it is out of the way during capture.
				if (filterBar.getVisibility() == View.VISIBLE) {
					filterBar.setVisibility(View.GONE);
		    		AnimLib.flyOut(filterBar, 500, Direction.BOTTOM);
		    		filterView.setBackgroundResource(R.drawable.btn_item_state);
				}
				
				if (timerValue > 0) 
					timerView.startTimer(timerValue);
				else
					capturePhoto();				
			}
		});
		
		//-- Beauty bar
		setupBeautyBar();
		
		//-- Filter bar
		loadFilters();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 2. GALLERY ICONS
	
	public void updateGalleryIcon() {
		// Posted to the UI thread because the save thread also calls this after writing a photo.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bm = AppMain.getAppGalleryIcon(80, 3, 1);
					// A null result leaves the current icon in place, so a failed lookup never
					// blanks the button.
					if (bm!=null) {
						if (galleryIcon!=null) {
							galleryIcon.recycle();
						}
						galleryIcon = bm;
						galleryButton.setImageBitmap(galleryIcon);
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 3. SAVE PHOTO

	public void capturePhoto() {
		try {			
			// The quoted '.jpg' is copied literally, giving a name of "Photo_" plus twelve digits,
			// from the two-digit year through the seconds, plus ".jpg".
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
			final String photoName = "Photo_" + (dateFormat.format(new Date()));
			final String path = AppMain.saveFolder + photoName;
			
	        // Only the JPEG callback is given; the shutter callback is empty and the raw callback
	        // is null, so data holds the encoded JPEG bytes.
	        cameraHelper.camera.takePicture(new ShutterCallback() {
					public void onShutter() { }
				}, 
				null, 
				new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) 
				{
					// A horizontally flipped preview marks the front camera, which
					// processAndSavePhoto rotates the other way and mirrors.
					boolean isFront = cameraHelper.isFlipHorizontal();
					saveInBackground(path, data, isFront);
				}
			});							
		} 
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 4. BEAUTY EFFECT
	
	public void setupBeautyBar() 
	{
		// ids and icons are parallel: position i is beauty level i, its button and the icon shown
		// in the header.
		final int[] ids = new int[] {
		  R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4
		};
		final int[] icons = new int[] {
		  R.drawable.ic_beauty_num0, R.drawable.ic_beauty_num1, R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4 
		};
		// The tag is cleared, and then only the button matching the saved beautyLevel is set as
		// selected inside the loop.
		beautyBar.setTag(null);
		for (int i=0; i<ids.length; ++i) {
			final int level = i;
			final View levelView = findViewById(ids[i]);
			levelView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					showClickAds();
					
					View selView = (View)beautyBar.getTag();
					// Tapping the level that is already selected does nothing, so it does not
					// re-apply the filter or re-show the message.
					if (selView != levelView) {
						if (selView!=null)
							selView.setBackgroundDrawable(null);
						beautyBar.setTag(levelView);
						levelView.setBackgroundResource(R.drawable.ic_num_bg);
						beautyIcon.setImageResource(icons[level]);
						
						if (level==0)
							messageView.setText("None");
						else
							messageView.setText("Beauty " + level);
				        AnimLib.fadeOut(messageView, 2000);
				        
						beautyLevel = level;
						PrefSave.setInt("Camera_Beauty_Level", beautyLevel);
						applyEffects();
					}
				}
			});
			
			if (beautyLevel == i) {
				beautyBar.setTag(levelView);
				levelView.setBackgroundResource(R.drawable.ic_num_bg);
				beautyIcon.setImageResource(icons[i]);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 5. FILTER FX

	public void loadFilters() 
	{
		Log.d("CameraMain", "# doInitFilterBar... ");
        // The raw AsyncTask keeps disk reads off the UI thread, while onPostExecute brings the
        // result back to it for building views.
        new AsyncTask() {
        	@Override
        	protected Object doInBackground(Object[]  params) {
        		return loadFilterData((Void[]) params);
             }
        	
  	        @Override
  	        protected void onPostExecute(Object result) {
  	          onFilterLoaded((Boolean) result);
  	        }
  	    		
  	        @Override
  	        protected void onPreExecute() {
  	            //-- Things that must be done in UI Thread.
  	        	super.onPreExecute();
  	        }

    		// Fills filterThumbs and filterNames in step from the files in the thumbnail folder,
    		// and returns true whether or not loading succeeded.
    		protected Boolean loadFilterData(Void... params) 
    		{
    			try {
        			//-- Load filter thumbs
        			List<String> paths = new ArrayList<String>();
        			String folder = "texfilter_beauty1_ics";
        			ResMgr.getFolderFiles(folder, paths);
        			for (int i=0; i<paths.size(); ++i) {
        				String path = paths.get(i);
    					Bitmap bitmap = ResMgr.getBitmapPath(path, 1);
        				filterThumbs.add(bitmap);
        				
        				// Example: a path ending "/03-Rose.png" becomes "03-Rose" after the
        				// extension is cut, and "Rose" after the three-character prefix is dropped
        				// because its third character is '-'.
        				String name = path.substring(path.lastIndexOf('/')+1);
        				int dotIndex = name.lastIndexOf('.');
        				// dotIndex > 0 leaves a name that starts with a dot unchanged.
        				if (dotIndex>0) {
        					name = name.substring(0, dotIndex);
        				}
        				if (name.charAt(2)=='-')
            				name = name.substring(3);
        				filterNames.add(name);
        			}        			
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    			return true;
            }

            // Runs on the UI thread through onPostExecute, so the views can be built here, and
            // applyEffects first runs only once filterNames exists.
            protected void onFilterLoaded(Boolean ok) 
            {
      	        super.onPostExecute(ok);
	        	populateFilterBox();
	        	
	        	applyEffects();
            }

        }.execute(new Void[0]);		
	}
	
	/**
	 * Builds one 55dp square button for each loaded filter, with a 35dp thumbnail over a one-line
	 * white label, and appends it to the filter box.
	 */
	public void populateFilterBox() 
	{
		ViewGroup filterBox = (ViewGroup) findViewById(R.id.vFilterBox);
    	try {
            int iconSize = AppUtil.dp2Px(35);
            int pad2 = AppUtil.dp2Px(2);
    		int itemW = AppUtil.dp2Px(55);
    		int itemH = AppUtil.dp2Px(55);
    		LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(itemW, itemH);

    		for (int i=0; i<filterNames.size(); ++i) 
    		{
    			//-- filter item
    			final int index = i;
    			final LinearLayout item = new LinearLayout(instance);
    			item.setOrientation(LinearLayout.VERTICAL);
    			item.setGravity(Gravity.CENTER);
    			item.setLayoutParams(itemLayout);
                item.setPadding(0, pad2, 0, pad2);
                item.setClickable(true);

    			//-- onclick
    			item.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                		showClickAds();
                		
	    				try {
	    					ViewGroup selView = (ViewGroup)filterBar.getTag();
	    					if (selView != null) 
	    					{
	    						// Tapping the filter that is already selected returns before the
	    						// listener's other steps run.
	    						if (selView==item)
	    							return;
	    						else
	    							selView.setBackgroundDrawable(null);
	    					}
    						filterBar.setTag(item);
    						item.setBackgroundResource(R.drawable.icon_selected);
    						// Index 0 shows the generic filter icon in the header instead of its
    						// own thumbnail.
    						if (index==0) 
    						{
	    						filterIcon.setImageResource(R.drawable.ic_cam_filter);
    						} 
    						else 
    						{
		    					filterIcon.setImageBitmap(filterThumbs.get(index));
    						}
	    					messageView.setText(filterNames.get(index));
	    			        AnimLib.fadeOut(messageView, 2000);
	    			        
	    					filterIndex = index;
                            PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
                        	applyEffects();
	    				}
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
                    }
                });

    			//-- Restore setting or init view
    			if (filterIndex == i) 
				{
					filterBar.setTag(item);
					item.setBackgroundResource(R.drawable.icon_selected);
					if (i>0)
						filterIcon.setImageBitmap(filterThumbs.get(i));
    			}		

    			//-- filter icon
                LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(iconSize, iconSize);
    			final ImageView icon = new ImageView(instance);
    			icon.setLayoutParams(iconLayout);
    			icon.setScaleType(ScaleType.FIT_CENTER);
    			int pad = AppUtil.dp2Px(2);
    			icon.setPadding(pad, pad, pad, pad);
    			icon.setImageBitmap(filterThumbs.get(i));
    			item.addView(icon);
    			
    			//-- filter name
    			LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    			final TextView label = new TextView(instance);
    			label.setLayoutParams(labelLayout);
    			label.setMaxLines(1);
    			label.setTextColor(Color.WHITE);
    			label.setTextSize(10.0f);
                label.setText(filterNames.get(i));
                item.addView(label);
                
    			//-- Add item
                filterBox.addView(item);
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Recycles every thumbnail and then empties both lists together, so no recycled bitmap stays
	 * reachable and the lists stay the same length.
	 */
	public void recycleFilterThumbs()
	{
		try {
			for (int i=0; i<filterThumbs.size(); ++i) {
				filterThumbs.get(i).recycle();
			}
			filterThumbs.clear();
			filterNames.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 6. APP ACTIONS
	
	public void showClickAds() {
    	AdsMgr.showClickAdsInsters(instance);
	}
	
	//-- Exit camera
	public void exitCamera() 
	{
		try {
	        // Resets the preview to a plain TexFilter, which applyEffects also uses for the
	        // no-effect case, before the camera is released and the activity finishes.
	        texImage.setFilter(new TexFilter());
		    cameraHelper.releaseCamera();
			this.finish();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    //-- Capture photo on volume key down
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	try {
	        int action = event.getAction();
	        int keyCode = event.getKeyCode();
	        switch(keyCode){
	        // Both volume keys are consumed on press and release so the system volume never
	        // changes, but only ACTION_DOWN captures, giving one photo per press; this path does
	        // not use the timer.
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if(action==KeyEvent.ACTION_DOWN){
	            	capturePhoto();
	            }
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if(action==KeyEvent.ACTION_DOWN){
	            	capturePhoto();
	            }
	            return true;
	        default:
	        	break;
	        }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        // Any other key, or a key event whose handling threw, goes to the default dispatch.
        return super.dispatchKeyEvent(event);
    }
	
	//-- Pause
	@Override
	protected void onPause() {
		super.onPause();
	    // The camera is released on every pause and opened again in onResume, so another app can
	    // use it while this screen is in the background.
	    cameraHelper.releaseCamera();
	}
	
	//-- Resume
	@Override
	protected void onResume() {
		super.onResume();
	    cameraHelper.setUpCamera();
		AdsMgr.showAdsInsters(instance);
	}
	
	//-- Back pressed
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
			// Back first closes an open filter bar and only exits on a later press; an open beauty
			// bar does not stop the exit.
			if (filterBar.getVisibility() == View.VISIBLE) {
				filterBar.setVisibility(View.GONE);
	    		AnimLib.flyOut(filterBar, 500, Direction.BOTTOM);
	    		filterView.setBackgroundResource(R.drawable.btn_icon_state);
			}
			else {
				exitCamera();
			}
            ret =  true;
        }
        else 
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	//-- Destroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A photo still being saved reads the filter names, so it is finished before they are
		// cleared.
		try {
			if (saveThread != null)
				saveThread.join();
		} catch (InterruptedException e) { }
		recycleFilterThumbs();
	}	

	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 7. PRIVATE METHODS
	
    private TexFilter loadFilterLookup(String filterName)
    { 
		// Lookup tables come from the "texfilter_beauty1" folder under the same base name as the
		// thumbnail, e.g. "Rose" gives "texfilter_beauty1/Rose.png".
		String path = String.format("%s/%s.png", "texfilter_beauty1", filterName);
		return TexHelper.getLoopkupFilter(path);
    }
	
	private void applyEffects() 
	{
		// A preview mode of 0 skips this method, so the preview keeps whatever filter it already
		// has.
		if (previewMode>0)
		{
			try {
				String filterName = filterNames.get(filterIndex);
		        // Example: beautyLevel 2 with filterIndex 3 builds a group whose list holds the
		        // beauty filter first and then the lookup filter for name 3.
		        if (filterIndex>0 && beautyLevel>0) {
	        		List<TexFilter> list = new LinkedList<TexFilter>();
	        		list.add(TexHelper.getBeautyFilter(beautyLevel, false));
	        		list.add(loadFilterLookup(filterName));
	            	texImage.setFilter(new TexFilterGroup(list));
		        }
		        else if (beautyLevel>0) {
	            	texImage.setFilter(TexHelper.getBeautyFilter(beautyLevel, false));
		        }
		        else if (filterIndex>0){                		            	
	            	texImage.setFilter(loadFilterLookup(filterName));
		        }
		        else {
		        	texImage.setFilter(new TexFilter());
		        }
		    }
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread; forceAdd is false at the one call in this class, so only the scan
	 * happens there.
	 */
	private void scanMediaFile(final String path, final boolean forceAdd) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(), new String[]{ path }, null, null);

					//-- Insert into the media store if it is not there yet.
					if (forceAdd && !BitmapHelper.isExistContentUri(instance, new File(path))) {
						MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	//-- return TRUE if photo is saved.
	public boolean processAndSavePhoto(String path, byte[] data, boolean isFront)
	{
		// Any exception in the steps below leaves this false, which makes the save thread show
		// "Save failed".
		boolean ret = false;
		try {
			//-- 1. Create bitmap 
            int size = 1280;
			// Decodes within bounds of 1280 by 1600, since 1280 * 5 / 4 = 1600.
			Bitmap bitmap = BitmapHelper.decodeBitmapFromData(data, size, size*5/4);
			
			//-- 2. Rotate Y: 90 or -90
			Matrix m = new Matrix();
			// The back camera turns 90 degrees one way and the front camera 90 the other, and only
			// the front image is then mirrored in step 3.
			if (isFront)
				m.postRotate(-90);
			else
				m.postRotate(90);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// The unrotated bitmap is recycled as soon as the rotated copy exists, so two
			// full-size images are held only briefly.
			bitmap.recycle();	
			
			//-- 3. Flip if front.
			if (isFront) {
				BitmapHelper.flipH(rotated);
			}
			
			// Reads beautyLevel and filterIndex as they are when this runs on the save thread;
			// with beauty on, a fixed native skin pass runs and then the beauty filter one step
			// lower, e.g. level 3 uses getBeautyFilter(2).
			if (beautyLevel>0) {
	            BeautyEditor.nativeInitPhoto(rotated); 
	            NativeFunc.procBeautySkin(0, 0, 30);
	            BeautyEditor.nativeGetPhoto(rotated, 1);
				
				TexFilter beautyFilter = TexHelper.getBeautyFilter(beautyLevel-1);
				TexHelper.applyFilterOnImage(beautyFilter, rotated);
			}
			else {
				//-- Apply beauty effects
				int intensity = 40;
				int kind = 1;
				if (filterIndex>0) {
					kind = 0;
				}
	            
	            BeautyEditor.nativeInitPhoto(rotated); 
	            NativeFunc.procBeautySkin(0, kind, intensity);
	            BeautyEditor.nativeGetPhoto(rotated, 1);
			}
			
			//-- Apply filter LUT
			if (filterIndex>0)
			{
				String filterName = filterNames.get(filterIndex);
	    		TexFilter lookupFilter = loadFilterLookup(filterName);
	    		// A null lookup filter skips this step, and the photo is still saved without it.
	    		if (lookupFilter!=null) {
	    			TexHelper.applyFilterOnImage(lookupFilter, rotated);
	    		}
			}
			
			//-- 4. Write to file
			BitmapHelper.saveBitmapJPG(rotated, path);
			rotated.recycle();
			
			//-- 5.update Android Gallery.
			scanMediaFile(path, false);
			System.gc();
			ret = true;
		}
		catch (Exception e) {
			e.printStackTrace();	
		}
		return ret;
	}
	
	public void saveInBackground(final String path, final byte[] data, final boolean isFront)
	{
		// Called from the picture callback; everything up to t.start() runs on that callback's
		// thread.
		Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();				              

		//-- 0. Stop continuous glView rendering
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// The heavy decode, effects and JPEG write run on this worker, and a failure toast is
		// posted back to the UI thread.
		Thread t = new Thread() {
              public void run() {
          		if (!processAndSavePhoto(path, data, isFront)) {
          			instance.runOnUiThread(new Runnable() {
          				public void run() { Toast.makeText(instance, "Save failed", Toast.LENGTH_SHORT).show(); }
          			});
          		}
          		// Runs after the save whether it succeeded or failed; updateGalleryIcon posts the
          		// icon change to the UI thread itself.
          		updateGalleryIcon();
              }
		};
		// Holds only the latest worker, so onDestroy waits for the most recent save.
		saveThread = t;
		t.start(); 

		//-- 6. Restart preview
		cameraHelper.continuePreviewDelayed(1000);
	}	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//-- 8. DIALOGS
	
	public void showHelpDialog() 
	{
		// The local dialog is separate from the field of the same name. It opens at the top right,
		// 5dp in from the edge and 50dp down, and a touch outside it closes it.
		Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.camera_help_dialog);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
			wl.gravity = Gravity.RIGHT|Gravity.TOP; 
			wl.x = AppUtil.dp2Px(5);
			wl.y = AppUtil.dp2Px(50);
		dialog.show();
	}

}
