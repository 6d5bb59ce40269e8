/*
 * Shows the pictures in AppMain.saveFolder as a grid of thumbnails and lets the user open, share
 * or delete each one. onCreate sizes the thumbnails, wires the layout and starts a background load
 * that refills the static photoFiles list; when that finishes a new adapter is bound to the grid.
 * The adapter, click handlers, share menu and delete action all treat a grid position as an index
 * into photoFiles, so any change to that list must be followed by notifyDataSetChanged to keep
 * them in step. The static instance field is the Context used for dialogs, intents, toasts and the
 * Facebook helper.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PicFile;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity 
{
	public static String TAG = "GalleryPhotos";
	/**
	 * Set in onCreate and used as the Context by the nested listeners and the load task.
	 */
	public static GalleryPhotos instance = null;
	/**
	 * Replaced as a whole by the load task and shrunk by deletes; grid positions index into it.
	 */
	public static List<PicFile> photoFiles = new ArrayList<PicFile>();
    /**
     * Pixel size given to every grid cell in getView.
     */
    public int thumbWidth, thumbHeight;
    public GridView gridView;
    public GalleryAdapter adapter = null;
    private ProgressDialog loadingDialog = null; 
    private Dialog menuDialog = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_photos);

		instance = this;
		
		//Calc thumbnails size
		thumbWidth =  (AppMain.screenWidth -  AppUtil.dp2Px(60.0f)) / 3;
		// Multiplies before dividing, so 300 * 4 / 3 = 400; dividing first would give 300.
		thumbHeight =  thumbWidth * 4/3;

		// Set before any share action can call into FbMgr.
		FbMgr.setContext(instance);
		
		initLayout();
		// The grid has no adapter until this load finishes.
		loadGalleryPhotos();	
	}
	
	private void initLayout()
	{
		Log.d(TAG, "## initLayout... ");
	
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});

		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		
		gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		// Any failure to look up the path or open the viewer is silently ignored.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	try 
            	{    
            		String photoSrc = photoFiles.get(position).getPath();
            		openViewer(position, photoSrc);
            	}
                catch (Exception e) 
            	{
            	}
            }
        });
		
		// Returning true consumes the long press, so the plain item click does not also fire.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
            {
        		showShareMenu(v, position);
        		return true;
            }
        });
	}
	
	/**
	 * The position is passed as a string extra, and "Mode" tells the viewer it was opened from the
	 * gallery.
	 */
	public void openViewer(int position, String photoSrc)
	{
        try 
        {
            Intent intent = new Intent(instance, ImageViewer.class);
            intent.putExtra("Mode", "Gallery");
            intent.putExtra("Position", String.valueOf(position));
            intent.putExtra("PhotoFile", photoSrc);
            startActivity(intent);
    	} catch (Exception e) {}	
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		Log.d(TAG, "### onStart().....");
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		Log.d(TAG, "### onPause().....");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "### onResume().....");
    	
		//Show banner ads...
    	ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
	    // Runs on every resume, including on return from the viewer.
	    AdsMgr.showAdsBanner(instance, adsLayout);
	    AdsMgr.showAdsInsters(instance);
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // Back finishes the activity and reports the key handled; other keys go to the default
        // handling.
        boolean ret = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
		}
		else
		{
            ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	
    public void loadGalleryPhotos()
    {
    	Log.d(TAG, "## loadGalleryPhotos().....");
    	
    	// The Bitmap result is always null; the real work is reassigning photoFiles off the UI
    	// thread.
    	AsyncTask<String, String, Bitmap> task = new AsyncTask<String, String, Bitmap>() {
    	      	
        	@Override
    		protected Bitmap doInBackground(String... params) 
    		{
    			return loadPhotos(params);
    		}
    				   		
    	    @Override
    	    protected void onPreExecute() 
    	    {
    	        showLoading("Loading...   ");
    	    }
    	    
    		//Load photos
    		protected Bitmap loadPhotos(String... params)
    		{
    			System.gc();
    			// The new list is only bound to the grid in onLoaded, on the UI thread.
    			photoFiles = AppUtil.getPicFiles(AppMain.saveFolder);
    			return null;
    		}
    			
			@Override
			protected void onPostExecute(Bitmap thumbImage) 
			{
				onLoaded(thumbImage);
			}
 
    	    // A fresh adapter is created for each load, and its argument is not read.
    	    protected void onLoaded(Bitmap thumbImage) 
    	    {
    	       hideLoading();
 	           adapter = new GalleryAdapter(instance);
 	           gridView.setAdapter(adapter);
    	    }
    	};
    	
    	// The argument is not read by loadPhotos.
    	task.execute("");			
   }
    
    
    /**
     * From ICE_CREAM_SANDWICH on, the path is scanned and the content URI the scan returns is
     * deleted from the media provider; older versions instead broadcast MEDIA_MOUNTED for the file
     * URI. Any error is ignored.
     */
    public void removeFromMediaStore(String imgPath) 
    {
    	try 
    	{
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    		{
                MediaScannerConnection.scanFile(instance,
                        new String[] { imgPath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                // A null URI means the scan produced no entry, so there is nothing
                                // to delete.
                                if (uri != null) {
                                    instance.getContentResolver().delete(uri, null, null);
                                }
                            }
            });
    	} 
	    	else 
    		{
    			sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + imgPath)));
    		}
    	} 
    	catch (Exception ex) {}
	 }  

    
    /**
     * Reuses the generic app dialog layout: btNo is hidden, btOK is relabelled "Yes", and both
     * btCancel and btClose just dismiss.
     */
    public void showDeleteDialog(final int position)
    {
        Log.d(TAG, "## showDeleteDialog().....");
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);

        dialog.setContentView(R.layout.app_dialog);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(" Delete photo?");

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText("Are you sure to delete this photo ?");
        tvMessage.setGravity(Gravity.LEFT);
        
        Button closeDialog = (Button) dialog.findViewById(R.id.btClose);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });
               
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setVisibility(View.VISIBLE);
        btOK.setText("Yes");
        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                // Dismissed first so the dialog closes even when the delete fails.
                dialog.dismiss();
                
            	try 
            	{
            		String photoSrc = photoFiles.get(position).getPath();

                    File f = new File(photoSrc);
                	// If the file remains, the entry and media store record stay and an error is shown.
                	if (!f.delete() && f.exists()) throw new Exception("delete failed");
               	
                	// The list entry is removed and the grid refreshed before the media store
                	// cleanup, which swallows its own errors.
                	photoFiles.remove(position);
                	adapter.notifyDataSetChanged();

	           		removeFromMediaStore(photoSrc);

            		Toast.makeText(instance, "Deleted" , Toast.LENGTH_SHORT).show();
            	} 
            	catch (Exception ex)
            	{
            		Toast.makeText(instance, "Error occurred!" , Toast.LENGTH_SHORT).show();
           		}
            }
        });
        
        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setVisibility(View.GONE);
        
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.VISIBLE);
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });        	

        dialog.show();
     }
    
    
	/**
	 * Pops a share menu at the long-pressed cell. The path is read before the dialog is built, so
	 * a bad position throws before anything is shown.
	 */
	protected void showShareMenu(View v, final int position)
	{
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
	
		dialog.setContentView(R.layout.menu_share_photo);
		dialog.setCanceledOnTouchOutside(true);
	
		final String photoSrc = photoFiles.get(position).getPath();

		View vDelete = dialog.findViewById(R.id.vDelete);
		vDelete.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The delete confirmation opens before this menu is dismissed.
				GalleryPhotos.this.showDeleteDialog(position);
				dialog.dismiss();
			    }
		});
			
		View vView = dialog.findViewById(R.id.vView);
		vView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GalleryPhotos.this.openViewer(position, photoSrc);
				dialog.dismiss();
			    }
		});
			
		View vInsta = dialog.findViewById(R.id.vInsta);
		vInsta.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				dialog.dismiss();
				SysHelper.shareToInstagram(instance, photoSrc);			
			}
		});
					
		//hide google+ button
		View vGPlus = dialog.findViewById(R.id.vGPlus);
		vGPlus.setVisibility(View.GONE);
		
		View vFacebook = dialog.findViewById(R.id.vFacebook);
		vFacebook.setVisibility(View.VISIBLE);
		vFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{
				dialog.dismiss();
				try 
				{
					// Posts only when already signed in; otherwise the user is asked to log in and
					// nothing is posted.
					if (FbMgr.isSignedIn())
					{
						FbMgr.postPhotoToWall(photoSrc, "MP");
					}
					else
					{
						Toast.makeText(instance, "Please login Facebook!", Toast.LENGTH_LONG).show();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			  }
		});
		
		View vMore = dialog.findViewById(R.id.vMore);
		vMore.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				SysHelper.sharePhotoChooser(instance, photoSrc);
				dialog.dismiss();
			    }
		});		

		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				dialog.dismiss();
			    }
		});
			
		// Places the menu's top-left corner at the pressed cell's screen position, e.g. a cell at
		// (20, 300) gives lp.x = 20 and lp.y = 300 under TOP | LEFT gravity.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);		
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = xy[0];
		lp.y = xy[1];

		dialog.show();
	}


    /**
     * A dialog is reused only while it is still showing; otherwise a new indeterminate one is
     * made, so a second call just changes the message.
     */
    public void showLoading(String message)
    {
    	if (loadingDialog == null || !loadingDialog.isShowing())
    	{
    		loadingDialog = new ProgressDialog(this);
    		loadingDialog.setIndeterminate(true);
    	}
    	
    	loadingDialog.setMessage(message);
    	loadingDialog.show();
    }
    
    public void hideLoading()
    {
    	if (loadingDialog != null)
    		loadingDialog.dismiss();
    	
    	// Cleared so the next showLoading builds a new dialog.
    	loadingDialog = null;
    }
    
	/**
	 * Reads the static list directly, so count and items follow it after each
	 * notifyDataSetChanged.
	 */
	public class GalleryAdapter extends BaseAdapter
    {
        /**
         * False by default; getView reads it on every bind to show or hide the ivBox overlay.
         */
        public boolean showOverlay = false;
        
        private Context context;
        private LayoutInflater inflater;
        private DisplayImageOptions imageOptions;
        
        public GalleryAdapter(Context context)
        {
            super();
            this.context = context;            
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Thumbnails are cached in memory only and decoded as RGB_565, two bytes per pixel.
            imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        }

        @Override
        public int getCount() {
            return photoFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return getPhotoPath(position);
        }
        
        public String getPhotoPath(int position)
        {
            return photoFiles.get(position).getPath();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift after a delete.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) 
        {
        	GalleryItemHolder holder = null;
            
            // A new cell is inflated and sized only when no recycled view is offered; a recycled
            // view brings its holder in its tag.
            if (view == null) 
            {
                view = inflater.inflate(R.layout.gallery_item_shadow, null);
                view.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbHeight));
                holder = new GalleryItemHolder();
                holder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
                holder.boxView = (ImageView) view.findViewById(R.id.ivBox);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.prgBar);
                view.setTag(holder);
            } 
            else 
            {
            	holder = (GalleryItemHolder) view.getTag();
            }

            // Reset on every bind, so a recycled view carries the position it now shows.
            holder.photoView.setTag(position);
 
            if (showOverlay)
            	holder.boxView.setVisibility(View.VISIBLE);
            else
            	holder.boxView.setVisibility(View.GONE);            	

            final GalleryItemHolder itemHolder = holder;
            
            //Launch loading thumbnail
            String photoSrc = photoFiles.get(position).getPath();
            
            //Loading photo, handle events...
            ImageLoader.getInstance().displayImage("file://" + photoSrc, holder.photoView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            	
            	@Override
            	public void onLoadingStarted(String imageUri, View view) 
            	{
            		super.onLoadingStarted(imageUri, view);
            	    itemHolder.progressBar.setVisibility(View.VISIBLE);                
           		    itemHolder.photoView.setImageDrawable(null);
            	}
            	
            	@Override
            	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
            	{
            		itemHolder.progressBar.setVisibility(View.GONE);                
            	}

            	@Override
            	public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
            	{
            		itemHolder.progressBar.setVisibility(View.GONE);                
            	}
            });
            
            return view;
        }
    }
	
    /**
     * Caches one cell's child views so getView skips findViewById on recycled cells.
     */
    public class GalleryItemHolder
    { 
    	ImageView photoView; 
        ImageView boxView;
        ProgressBar progressBar;
    }

    
}
