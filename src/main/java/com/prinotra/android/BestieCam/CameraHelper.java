/*
 * Opens an android.hardware.Camera, chooses its display rotation and its preview and picture
 * sizes, and hands it to a TexImage together with the rotation and mirroring. The constructor
 * picks the first front-facing camera, falling back to id 0. setUpCamera opens cameraId, applies
 * the orientation, runs configureCameraSize (which relies on determinePreviewSize and
 * determinePictureSize), attaches the camera to texImage and starts the preview. releaseCamera
 * detaches and releases it, and switchCamera runs release then setup with the next id, so the
 * current camera is always released before another is opened. Static helpers report whether a
 * camera with a given facing exists.
 */
package com.prinotra.android.BestieCam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.texfilter.TexImage;
import com.prinotra.android.BestieCam.libapi.Log;

import java.util.List;

public class CameraHelper {
	
	/**
     * The required activity.
     */   
    private Activity activity;
	/**
	 * Receives the opened camera in setUpCamera, is detached in releaseCamera, and is resumed in
	 * continuePreviewDelayed.
	 */
	private TexImage texImage = null;	
	/**
	 * Null until setUpCamera opens a camera, and set back to null after a successful release.
	 */
	public Camera camera;	
	public int cameraId = 0;

    /** Preview and picture sizes supported by the opened camera. */
	private List<Camera.Size> supportedPreviewSizes;
	private List<Camera.Size> supportedPictureSizes;
	/**
	 * Written by configureCameraSize and read by the logging; public, so other classes can see the
	 * chosen sizes.
	 */
	public  Camera.Size previewSize;
	public  Camera.Size pictureSize;

    /**
     * Constructor.
     */
	public CameraHelper(Activity activity, TexImage texImage) {
		this.activity = activity;
		this.texImage = texImage;
		
		// Stays 0 when no camera is front-facing or the info lookup throws. With a back camera at
		// index 0 and a front camera at index 1, the loop sets cameraId to 1.
		cameraId = 0;
		
		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			
		} catch (Exception e) {
			cameraId = 0;
			e.printStackTrace();
		}
	}
	
	
	/*
	 *  Detect camera information
	 * **********************************************************************
	 */
	
	public static boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);  
	}
	
	public static boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);  
	}

	public static boolean hasCamera(int cameraType) {
		// Uses -1 from getCameraTypeId as the "none found" marker, so this is true when at least
		// one camera has the given facing constant.
		return  getCameraTypeId(cameraType) != -1;
	}
	
	// Find the id of the first camera with the given facing, or -1 if there is none
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static int getCameraTypeId(int cameraType) {
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int cameraIndx = 0; cameraIndx < numberOfCameras; cameraIndx++) {
			Camera.getCameraInfo(cameraIndx, info);
			if (info.facing == cameraType) {
				cameraId = cameraIndx;
				break;
			}
		}
		return cameraId;
	}

	/*
	 *  Camera setup and release
	 * **********************************************************************
	 */

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setUpCamera() {
    	Log.d("CameraHelper", "## setUpCamera... mCameraId = " + cameraId);
    	
    	try {
    		// Camera.open(int) exists only from API 9. Older devices open their default camera,
    		// and cameraId is ignored.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    			camera = Camera.open(cameraId);
    		} else {
    			camera = Camera.open();
    		}
    		
    		// The orientation is worked out once and passed both to the camera and to texImage, so
    		// the two agree. The sizes are set before the preview starts.
    		int orientation = getDisplayOrientation();		
    		camera.setDisplayOrientation(orientation);
    		
    		configureCameraSize();
    		
    		// The horizontal flip is true for a front camera, so texImage can mirror its frames.
    		boolean isFlipH = isFlipHorizontal();
    		Log.d("CameraHelper", " Orientation = " + orientation + ", flipH = " + isFlipH);
    		texImage.attachCamera(camera, orientation, isFlipH, false);
    		
    		camera.startPreview();       
    		
    	} catch (Exception e) {
    		// A failure at any step, such as a camera already in use, stops setup at that point.
    		// The exception is only printed, so callers get no error.
    		e.printStackTrace();
    	}
    }
    
    
    public void releaseCamera() {
    	Log.d("CameraHelper", "## releaseCamera...");  	
    	// texImage is detached before camera.release(), so it stops using the camera before that
    	// camera is freed.
    	texImage.detachCamera(camera);
    	
    	try {
    		camera.release();
    		camera = null;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
   
	public void continuePreviewDelayed(int delay) {  
		Log.d("CameraHelper", "## continuePreview ");
		
		// new Handler() binds to the Looper of the calling thread, so this method needs a thread
		// with a Looper, such as the UI thread. After delay milliseconds it restarts the camera
		// preview and then tells texImage to resume.
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			public void run(){
				try {					
					camera.startPreview();
					texImage.resumePreview();					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}, delay);		
	}
	
	public boolean isPortrait() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	
	/*
	 *  Camera Controls
	 * **********************************************************************
	 */
	
	public void switchCamera() {
		releaseCamera();
		// Cycles through camera ids in order. With two cameras and cameraId 1, (1 + 1) % 2 gives
		// 0.
		cameraId = (cameraId + 1) % getCameraCount();
		
		setUpCamera();
	}
		
	public boolean isFlipHorizontal() {
		// Defaults to false, which stays the result on API levels before 9 or when the info lookup
		// throws.
		boolean flipH = false;
		
		try {			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				flipH = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return flipH;
	}
	
	public int getCameraCount() {
		int count = 0;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			count = Camera.getNumberOfCameras();
		} else {
			// Before API 9 there is no camera count to query, so a camera that the system reports
			// as present is counted as 1.
			count = hasSystemCamera() ? 1 : 0;
		}
		return count;
	}
	
	private boolean hasSystemCamera() {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	// Image Draw orientation
	public int getDisplayOrientation() {
		// Combines the camera sensor angle with the screen rotation. A front camera adds them:
		// sensor 270 with rotation 90 gives (270 + 90) % 360 = 0. A back camera subtracts, with
		// +360 to keep the result non-negative: sensor 90 with rotation 90 gives 0. Before API 9 a
		// sensor angle of 90 is assumed. The method returns 0 if anything throws.
		int degrees = 0;
		
		try {
			// Current Screen rotation
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();			
			int screenRotationDegrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0:   screenRotationDegrees = 0; break;
				case Surface.ROTATION_90:  screenRotationDegrees = 90; break;
				case Surface.ROTATION_180: screenRotationDegrees = 180; break;
				case Surface.ROTATION_270: screenRotationDegrees = 270; break;
			}		
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);				
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    		degrees = (cameraInfo.orientation + screenRotationDegrees) % 360;
		    	}
		    	else { 
		    		degrees = (cameraInfo.orientation - screenRotationDegrees + 360) % 360;
		    	}				
			}
			else {
				degrees = (90 - screenRotationDegrees + 360) % 360;
			}
			
			// The on-screen message with both angles appears only when AppMain.isGold() is false.
			if (!AppMain.isGold()) {
				Log.showMsg( String.format("Surface.ROTATION=%d, Camera angle=%d", screenRotationDegrees, degrees));
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return degrees;
	}
	
	// Use best camera's size for Preview and Picture
	protected void configureCameraSize() {
        Log.d("CameraHelper", "## configureCameraSize..."); 

        try {
        	Camera.Parameters parameters = camera.getParameters();  
    		
    		supportedPreviewSizes = parameters.getSupportedPreviewSizes(); 
    		supportedPictureSizes = parameters.getSupportedPictureSizes(); 
    		
    		if (!AppMain.isGold()) { // Print details..
    			Log.d("CameraHelper", "* List of all supported preview sizes");
        		for (Camera.Size size : supportedPreviewSizes) {
        			Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);          			
        		}
        		
        		Log.d("CameraHelper", "* List of all supported picture sizes");
        		for (Camera.Size size : supportedPictureSizes) {
        			Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);          			
        		}
    		}
        	
    		// The preview size is matched to the screen first, and the picture size is then
    		// matched to that preview size.
    		previewSize = determinePreviewSize(AppMain.screenWidth, AppMain.screenHeight);
            if (previewSize != null) 
            	pictureSize = determinePictureSize(previewSize);
            else {
            	// If no preview size was chosen, this falls back to the first reported preview
            	// size and the last reported picture size.
            	Log.d("CameraHelper", "No detected Preview/Picture size!!! Set the first one!");
            	previewSize = supportedPreviewSizes.get(0);
            	
            	int totalSize = supportedPictureSizes.size();
            	pictureSize = supportedPictureSizes.get(totalSize - 1);
            }     
            
            if (!AppMain.isGold()) {
	            Log.d("CameraHelper", "Selected Preview size - W: " + previewSize.width + ", H: " + previewSize.height);   
	            Log.d("CameraHelper", "Selected Picture size - W: " + pictureSize.width + ", H: " + pictureSize.height);  
	            Log.showMsg("Preview size - W: " + previewSize.width + ", H: " + previewSize.height);
            }
    		
            
    		// Apply settings
        	parameters.setPreviewSize(previewSize.width, previewSize.height);
        	parameters.setPictureSize(pictureSize.width, pictureSize.height);  
        	
        	List<String> modes = parameters.getSupportedFocusModes();
        	if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        	}     
        	
        	camera.setParameters(parameters);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}	
    
    /**
     * In portrait the screen sides are swapped, so the target ratio is long side over short side,
     * in the same width-by-height terms as the camera sizes. The first size is always taken. A
     * later size replaces it only if its ratio is strictly closer and one of its sides is at least
     * as long as the matching target side. Example for portrait 1080x1920: w=1920, h=1080, ratio
     * 1.778. From [640x480, 1920x1080], 640x480 is taken with diff 0.444, then 1920x1080 has diff
     * 0 and width 1920 >= 1920, so it wins.
     */
    protected Camera.Size determinePreviewSize(int screenWidth, int screenHeight) {
    	Log.d("CameraHelper", "## determinePreviewSize..."); 
    	
    	Camera.Size size = null;
    	try {    		
        	boolean portrait = isPortrait();
        	int w = portrait ? screenHeight : screenWidth; 
        	int h = portrait ? screenWidth : screenHeight; 
        	float targetRatio = (float) w / h;
        	
        	Camera.Size optimalSize = null;
    	    float minDiff = Float.MAX_VALUE;
    	    
    	    Log.d("CameraHelper", " Aspect-ratio = " + targetRatio + ". Portrait = " + portrait); 	    
    	    for (Camera.Size s : supportedPreviewSizes) {
    	        if (optimalSize == null || Math.abs((float) s.width / s.height - targetRatio) < minDiff) {
    	        	if (optimalSize != null) {
	    	        	// Skip sizes smaller than the screen in both dimensions
	    	        	if (s.width >= w || s.height >= h) {
	    	        		optimalSize = s;    	        		
	    	        		minDiff = Math.abs((float) s.width / s.height - targetRatio);
	    	            }   	        		
    	        	} else {
    	        		optimalSize = s;    	        		
    	        		minDiff = Math.abs((float) s.width / s.height - targetRatio);
    	        	}
    	        }
    	    }
    	    size = optimalSize;
            
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return size;
    }
    
    /**
     * An exact match is tried first, using Camera.Size.equals, which compares width and height.
     * Otherwise the same closest-ratio search as determinePreviewSize runs, measured against the
     * preview dimensions. The result is null if the list is empty or the search throws.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
    	Log.d("CameraHelper", "## determinePictureSize..."); 
    	
    	Camera.Size size = null;
    	try {    		
    		for (Camera.Size s : supportedPictureSizes) {
    	        if (s.equals(previewSize)) {
    	        	size = s;   
    	        	break;
    	        } 
    	    }
    		
    		if (size == null) {
    			Log.d("CameraHelper", " - Same picture size not found!!!"); 
    			
    			float targetRatio = (float) previewSize.width / previewSize.height;
    			Camera.Size optimalSize = null;
    	    	float minDiff = Float.MAX_VALUE;
	        	for (Camera.Size s : supportedPictureSizes) {
	        		if (optimalSize == null || Math.abs((float) s.width / s.height - targetRatio) < minDiff) {
	        			if (optimalSize != null) {
	        				// Skip sizes smaller than the preview in both dimensions
	        				if (s.width >= previewSize.width || s.height >= previewSize.height) {
	        					optimalSize = s;    	        		
		    	        		minDiff = Math.abs((float) s.width / s.height - targetRatio);
		    	            }  
	        			} else {
	        				optimalSize = s;    	        		
	    	        		minDiff = Math.abs((float) s.width / s.height - targetRatio);    	        			
	        			}    	        		
	    	        }
	    	    }
	        	size = optimalSize;
    		}      
            
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return size;
    }
}
