/*
 * Shows one photo full screen with drag and pinch zoom and, in gallery mode, lets the user page
 * through a list of photos with buttons or horizontal swipes. onCreate reads the launching extras
 * and calls showPhoto, which decodes the file, stacks a new PhotoZoomView on top of photoLayout
 * and appends it to pageViews. On animated page changes showPhoto first removes the page views
 * whose visibility is GONE and recycles their bitmaps, then fades the current view out and flies
 * the new one in. Activity touch events go through swipe detection and then on to
 * currentView.handleTouch. onDestroy recycles the bitmaps of all remaining pages.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PicFile;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends Activity {
    public static String logTag = "ImageViewer";
    /**
     * Set in onCreate and used as the Context for toasts and for new page views.
     */
    public static ImageViewer instance = null;

    public ViewGroup photoLayout;
    public ImageButton prevButton;
    public ImageButton nextButton;
    public PhotoZoomView currentView;
    /**
     * Every PhotoZoomView still attached to photoLayout, oldest first, with the last one being
     * currentView; the bitmaps held by these views are recycled when the views are dropped.
     */
    public List<PhotoZoomView> pageViews = new ArrayList<PhotoZoomView>();
    public boolean galleryMode = false;
    public List<PicFile> photoList = null;
    /**
     * Index into photoList; stays -1 unless gallery mode parses the Position extra.
     */
    public int position = -1;
    /**
     * -1 means no swipe in progress, 0 means a second finger went down so the swipe is void, and a
     * positive value is the x where the first finger touched.
     */
    public int touchStartX = -1; // for detecting previous & next views

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        instance = this;
        initViews();

        try {
            // The extras must hold Mode and PhotoFile, and Position as a decimal string in gallery
            // mode; a missing extra or a bad number throws into the catch, which shows a toast and
            // closes the activity.
            Bundle bundle = getIntent().getExtras();
            String mode = (String) bundle.get("Mode");
            String photoFile = (String) bundle.get("PhotoFile");

            if(mode.equals("Gallery")) {
                galleryMode = true;
                String pos = (String) bundle.get("Position");
                position = Integer.parseInt(pos);
                // The same list object GalleryPhotos holds, so indexes refer to that list.
                photoList = GalleryPhotos.photoFiles;
            } else {
                // Single-photo mode leaves photoList null, so the paging buttons are hidden.
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            int direction = 0;
            // Direction 0 shows the first photo without animation and skips the cleanup of old
            // pages.
            showPhoto(photoFile, direction);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * init views
     */
    public void initViews() {

        photoLayout = (ViewGroup) findViewById(R.id.photoLayout);

        prevButton = (ImageButton) findViewById(R.id.btImgPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Keeps position within 0..size-1; showPhoto then updates which buttons are
                // visible.
                if(position <= 0) return;
                position--;
                String photoFile = photoList.get(position).getPath();
                int direction = 2; // left
                showPhoto(photoFile, direction);
            }
        });
        nextButton = (ImageButton) findViewById(R.id.btImgNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops at the last index so photoList.get never goes past the end.
                if(position >= photoList.size() - 1) return;
                position++;
                String photoFile = photoList.get(position).getPath();
                int direction = 1; // right
                showPhoto(photoFile, direction);
            }
        });
    }

    /**
     * @param photoFile path of the photo to show
     * @param direction (0=no animation, 1=right, 2=left)
     */
    public void showPhoto(String photoFile, int direction) {

        try {
            // Cleanup runs only before an animated change, so old pages stay around until the next
            // one.
            if(direction != 0) { // has animation
                //--- remove all gone views except current one
                int i = 0;
                // i advances only when a view is kept, because remove(i) shifts later items down;
                // for [A gone, B gone, C visible] A and then B are removed at index 0, and the
                // loop stops once one view is left.
                while (true) {
                    if(pageViews.size() <= 1) break; // leave top view
                    if(i >= pageViews.size()) break;
                    PhotoZoomView p = pageViews.get(i);
                    if(p.getVisibility() == View.GONE) {
                        pageViews.remove(i);
                        photoLayout.removeView(p);
                        // Releases pixel memory only after the view is detached, and clears the
                        // field so the view no longer refers to the recycled bitmap.
                        if(!p.bitmap.isRecycled()) {
                            p.bitmap.recycle();
                        }
                        p.bitmap = null;
                    } else {
                        ++i;
                    }
                }

                // The faded view stays in pageViews and is removed by a later animated call once
                // it is GONE.
                if(currentView != null && currentView.getVisibility() == View.VISIBLE) {
                    AnimLib.fadeOut(currentView, 500); // fade out current view
                }
            }

            final int downSampleFactor = 1;
            Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(photoFile, downSampleFactor);
            // A photo that cannot be decoded closes the viewer.
            if(bitmap == null) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Log.showMsg(String.format("Image W=%d, H=%d", bitmap.getWidth(), bitmap.getHeight()));

            // A new view is made for every page rather than reusing one; added last, it draws
            // above the older pages.
            currentView = new PhotoZoomView(instance, bitmap);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            photoLayout.addView(currentView, params);
            pageViews.add(currentView);

            // Button visibility changes only on animated moves; with 5 photos, moving right to
            // position 4 hides Next and shows Prev.
            if(direction == 1) { // right
                AnimLib.flyIn(currentView, 300, AnimLib.Direction.RIGHT); // fly in next view
                // limit button
                if(position >= photoList.size() - 1) { // last-position
                    nextButton.setVisibility(View.GONE);
                }
                if(position > 0) {
                    prevButton.setVisibility(View.VISIBLE);
                }
            } else if (direction == 2) { // left
                // Moving left to position 0 hides Prev, and from any index below the last, Next is
                // shown again.
                AnimLib.flyIn(currentView, 300, AnimLib.Direction.LEFT); // fly in prev view
                // limit button
                if(position <= 0) { // first-position
                    prevButton.setVisibility(View.GONE);
                }
                if(position < photoList.size() - 1) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "### onPause().....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "### onResume().....");

        // Show ads
        ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
        // Banner and interstitial ads are requested on every resume, not only on first start.
        AdsMgr.showAdsBanner(instance, adsLayout);
        AdsMgr.showAdsInsters(instance);
    }

    @Override
    protected void onDestroy() {
        try {
            // Views are detached before their bitmaps are recycled so none draws a recycled
            // bitmap.
            photoLayout.removeAllViews();

            for(int i=0; i<pageViews.size(); ++i) {
                PhotoZoomView p = pageViews.get(i);
                if(!p.bitmap.isRecycled()) {
                    p.bitmap.recycle();
                }
                p.bitmap = null;
            }
            pageViews.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the viewer directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Paging swipes count only in gallery mode and need more than 150 px of horizontal travel:
        // down at x=400 and up at x=200 gives 200 and moves to the next photo, and up at x=600
        // gives -200 and moves back. At either end position does not change, so no page change
        // happens.
        if(galleryMode) { // photo-view with paging
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int)event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    if(touchStartX > 0) {
                        int lastPos = position;
                        int endX = (int)event.getX();
                        if(touchStartX - endX > 150) {
                            if(position < photoList.size()-1) {
                                ++position;
                            }
                        } else if(touchStartX - endX < -150) {
                            if(position > 0) {
                                --position;
                            }
                        }
                        if(lastPos != position) {
                            String photoFile = photoList.get(position).getPath();
                            int direction = position > lastPos ? 1 : 2;
                            showPhoto(photoFile, direction);
                            // Returns early, so this ACTION_UP does not reach the new currentView
                            // and touchStartX keeps its value until the next ACTION_DOWN sets it.
                            return true;
                        }
                    }
                    touchStartX = -1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger makes this a pinch, and the value 0 fails the > 0 check on
                    // release, so it does not page.
                    touchStartX = 0;
                    break;
            }
        }

        // Every event, including those of a swipe, also drives drag and zoom on the current page.
        currentView.handleTouch(event);
        return super.onTouchEvent(event);
    }

    // PhotoZoomView
    class PhotoZoomView extends ImageView {

        public Context context = null;
        public Bitmap bitmap = null;

        /**
         * drawMatrix is the live image transform and savedMatrix is its snapshot at gesture start;
         * each move rebuilds drawMatrix from the snapshot so offsets do not add up between events.
         */
        private Matrix drawMatrix = new Matrix();
        private Matrix savedMatrix = new Matrix();

        /**
         * 0 means idle, and TOUCH_DRAG and TOUCH_ZOOM are the active gestures.
         */
        private int touchMode = 0;
        private final static int TOUCH_DRAG = 1;
        private final static int TOUCH_ZOOM = 2;

        private PointF startPoint = new PointF();
        private PointF midPoint = new PointF();
        /**
         * Pointer spacing when the second finger went down; the zoom scale is the current spacing
         * divided by this.
         */
        private float oldDistance = 1f;
        private float oldRotation = 0;

        public PhotoZoomView(Context context, Bitmap bitmap) {
            super(context);
            this.context = context;
            setBitmap(bitmap);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;

            setScaleType(ScaleType.MATRIX);
            super.setImageBitmap(this.bitmap);
            int screenW = AppMain.screenWidth;
            int screenH = AppMain.screenHeight;
            // Centers the bitmap on the screen: on a 1080x1920 screen a 2160x1440 bitmap gets
            // dx=540-1080=-540 and dy=960-720=240.
            int dx = (screenW / 2) - (bitmap.getWidth() / 2);
            int dy = (screenH / 2) - (bitmap.getHeight() / 2);
            drawMatrix.postTranslate(dx, dy);

            if ((bitmap.getWidth() > screenW))
            {
                // Only width is checked; the 2160-wide example scales by 0.5 about the screen
                // center and stays centered, while a narrow but very tall image keeps its full
                // height.
                float scale = (float) screenW / (float) bitmap.getWidth(); // fix for width only
                drawMatrix.postScale(scale, scale, (screenW / 2), (screenH / 2));
            }

            setImageMatrix(drawMatrix);

        }

        public void handleTouch(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                // first pointer down
                case MotionEvent.ACTION_DOWN:
                    // Gesture start: snapshot the matrix and the finger position that later moves
                    // are measured from.
                    savedMatrix.set(drawMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = TOUCH_DRAG;
                    break;

                // second pointer down
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = AppUtil.spacing(event);

                    // A spacing of 10 or less is not used as a zoom base, so small divisors never
                    // give huge scales, and the mode stays at drag.
                    if (oldDistance > 10f) {
                        savedMatrix.set(drawMatrix);
                        computeMidPoint(midPoint, event);
                        touchMode = TOUCH_ZOOM;
                    }
                    oldRotation = AppUtil.rotation(event);
                    break;

                // first and second pointers up
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture, and the remaining finger does nothing
                    // until a new ACTION_DOWN.
                    touchMode = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // In drag mode the image follows the finger by its offset from the touch start.
                    if (touchMode == TOUCH_DRAG) {
                        drawMatrix.set(savedMatrix);
                        float xMove = event.getX() - startPoint.x;
                        float yMove = event.getY() - startPoint.y;
                        drawMatrix.postTranslate(xMove, yMove);
                        setImageMatrix(drawMatrix);
                    }
                    else if (touchMode == TOUCH_ZOOM) {
                        float newDist = AppUtil.spacing(event);

                        if (newDist > 10f) {
                            drawMatrix.set(savedMatrix);
                            // translate
                            float xMove = event.getX() - startPoint.x;
                            float yMove = event.getY() - startPoint.y;
                            drawMatrix.postTranslate(xMove, yMove);
                            // scale
                            float scale = newDist / oldDistance;
                            drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                            setImageMatrix(drawMatrix);
                        }
                    }
                    photoLayout.invalidate();
                    break;
            }
        }

        private void computeMidPoint(PointF point, MotionEvent event) {
            // Average of pointers 0 and 1: (100,200) and (300,400) give (200,300).
            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;
            point.set(x, y);
        }
    }
}
