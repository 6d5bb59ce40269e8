/*
 * Draws and edits a touch-adjustable outline region whose points are held in a RegionShape, shown
 * either as an oval or as a closed polygon. Touch input runs onDown, then onMove or onScaleRotate,
 * then commitTransform. These set bit flags in mode and record a pending offset, scale, rotation
 * or stretch, which buildPath applies to the points from getPoints when drawing. commitTransform
 * writes the pending change into the original points, commits them and returns to the plain shown
 * state. draw renders the outline, an optional dimmed surround, edge handles and a frame
 * rectangle, and applyMatrices moves the stored points and bounds between coordinate spaces.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class RegionView
{

    /**
     * A value of 1 draws an oval from two opposite corners; any other value draws a closed polygon
     * through the points.
     */
    public int shapeType = 0;

    private Paint dashedPaint;
    private Paint solidPaint;
    private Paint handlePaint;
    private Paint dimPaint;
    private Path path = new Path();
    private RegionShape shape = new RegionShape();
    /**
     * Frame drawn around the region and the area dimmed outside it; initPaints sets it to a wide
     * box of ±5000 in each direction.
     */
    private RectF bounds = new RectF();
    // -1 hidden, 1 shown; flag 2 = move, 4 = stretch, 8 = scale/rotate
    private int mode       = -1;
    private boolean hideBounds = true;
    private boolean dimEnabled = false;
    private boolean translated = false;
    private PointF touchDown   = new PointF();
    private PointF pivot       = new PointF();
    /**
     * A scaleFactor or rotation of 0 means none, so buildPath and commitTransform skip that matrix
     * step.
     */
    private float scaleFactor  = 0f;
    private float rotation     = 0f;
    private float offsetX      = 0f;
    private float offsetY      = 0f;
    /**
     * Per-axis stretch factors set by onMove; a value of 0 or less leaves that axis at 1 in the
     * stretch matrix.
     */
    private float stretchX     = 0f;
    private float stretchY     = 0f;
    /**
     * Static scratch holder for getMaxWH results, so every RegionView instance shares it.
     */
    static PointF size         = new PointF();
    public boolean dashed      = true;
    public boolean showOutline = true;
    public boolean allowScale  = true;
    public boolean allowMove   = true;
    public boolean allowRotate = false;
    public boolean stretchEnabled = false;
    /**
     * Reused for each pending scale, rotation or stretch and reset before every use.
     */
    Matrix transform         = new Matrix();
    public RegionView()
    {
        initPaints();
        mode       = -1;
    }

    public void initPaints()
    {
        dashedPaint = new Paint();
        dashedPaint.setStrokeWidth(2.5f);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));

        solidPaint = new Paint();
        solidPaint.setStrokeWidth(2.5f);
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setAntiAlias(true);
        solidPaint.setColor(Color.WHITE);

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);

        dimPaint   = new Paint();
        dimPaint.setARGB(150, 50, 50, 50);

        // This replaces the bounds rectangle, so calling initPaints again also discards any bounds
        // already mapped by applyMatrices.
        bounds = new RectF(-5000, -5000, 5000, 5000);
    }

    public void setShape(float [] s, int stride, int type)
    {
        shape.setPoints(s, stride);
        shapeType = type;
        // A new shape becomes visible but is not in any interaction mode.
        mode      = 1;
    }

    public void reset()
    {
        // Hides the region and drops any pending move; scale, rotation and stretch values remain
        // until the next onDown or commitTransform.
        mode       = -1;
        offsetX    = 0f;
        offsetY    = 0f;
        shape.reset();
    }

    public void setShowOutline(boolean enabled)
    {
        showOutline = enabled;
    }

    /**
     * Fills path from the points returned by getPoints with the pending transform applied, and
     * returns those points for drawHandles. The scale/rotate flag takes priority over stretch, and
     * the move offset is added after any matrix, so a mode holding both move and scale draws both.
     */
    private float [] buildPath()
    {
        float [] points = null;
        try {
            points = shape.getPoints();
            if ((mode & 8) != 0)
            {
                transform.reset();
                if (scaleFactor != 0f)
                    transform.postScale(scaleFactor, scaleFactor, pivot.x, pivot.y);
                if (rotation != 0f)
                    transform.postRotate(rotation, pivot.x, pivot.y);
                transform.mapPoints(points);
            }
            else
            if ((mode & 4) != 0)
            {
                // Stretch pivots on the bounding-box centre of the current points, and that centre
                // is left in pivot for onMove and commitTransform to reuse.
                getMidPoint(points, pivot);
                transform.reset();
                if ((stretchX > 0 && stretchY > 0)){
                    transform.postScale(stretchX, stretchY, pivot.x, pivot.y);
                }else if (stretchX > 0){
                    transform.postScale(stretchX, 1f, pivot.x, pivot.y);
                }else if (stretchY > 0){
                    transform.postScale(1f, stretchY, pivot.x, pivot.y);
                }
                transform.mapPoints(points);
            }

            path.reset();

            if (shapeType == 1)
            {
                RectF oval = new RectF();
                // Uses the first and third points (indices 0-1 and 4-5) as opposite corners of the
                // oval's bounding box.
                oval.set(points[0] + offsetX, points[1] + offsetY, points[4] + offsetX, points[5] + offsetY);
                path.addOval(oval, Path.Direction.CW);
            }
            else
            {
                path.moveTo(points[0]+offsetX, points[1]+offsetY);

                for(int i=2 ;i<points.length ;i+=2)
                {
                    float x = points[i]   + offsetX;
                    float y = points[i+1] + offsetY;
                    path.lineTo(x, y);
                }

                path.lineTo(points[0]+offsetX, points[1]+offsetY);
                //close with a line to the midpoint of the first edge
                float xPos= (points[0]+points[2])/2 + offsetX;
                float yPos= (points[1]+points[3])/2 + offsetY;
                path.lineTo(xPos, yPos);
            }
        }catch(Exception e) {e.printStackTrace();}
        return  points;
    }

    public void draw(Canvas canvas)
    {
        // Nothing is drawn while hidden or without points, and with the outline switched off it
        // still appears during a drag or gesture.
        if (isHidden() || shape.isEmpty()){
            return;
        }

        if (!showOutline && !isInteracting())
        {
            return;
        }

        try
        {
            // Once the shape has been dragged, the original outline is drawn first in black as a
            // reference.
            if (translated && isInteracting())
                drawShadow(canvas);

            float [] points = buildPath();

            Paint p = dashed ? dashedPaint : solidPaint;

            // The colour is set on every draw because drawShadow leaves dashedPaint black: one
            // fixed colour while scaling or stretching, another while otherwise interacting, and
            // white when idle.
            if (scaleFactor != 0f || (mode & 4) != 0)
            {
                p.setColor(Color.parseColor("#f9cc52"));
            }
            else
            {
                if (isInteracting())
                    p.setColor(Color.parseColor("#1FA9EE"));
                else
                    p.setColor(Color.WHITE);
            }


            // Dims everything inside bounds except the shape by clipping the path out before
            // filling.
            if (dimEnabled && hideBounds)
            {
                canvas.save();
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(bounds, dimPaint);
                canvas.restore();
            }

            canvas.drawPath(path, p);

            if (stretchEnabled)
                drawHandles(points, canvas);

            // With the frame shown, the dim fills the shape itself instead, and the frame follows
            // the move offset once translated.
            if (!hideBounds)
            {
                if (dimEnabled)
                    canvas.drawPath(path, dimPaint);

                if (!translated)
                    canvas.drawRect(bounds, p);
                else
                {
                    RectF result = new RectF(bounds.left   + offsetX,
                                             bounds.top    + offsetY,
                                             bounds.right  + offsetX,
                                             bounds.bottom + offsetY );
                    canvas.drawRect(result, p);
                }
            }

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Draws the shape straight from getOriginal with no offset or matrix, marking its committed
     * position.
     */
    public void drawShadow(Canvas canvas)
    {
        try
        {
            float [] points = shape.getOriginal();

            Path path = new Path();
            if (shapeType == 1)
            {
                RectF oval = new RectF();
                oval.set(points[0], points[1], points[4], points[5]);
                path.addOval(oval, Path.Direction.CW);
            }
            else
            {
                path.moveTo(points[0], points[1]);

                for(int i=2 ;i<points.length ;i+=2)
                {
                    float x = points[i];
                    float y = points[i + 1];
                    path.lineTo(x, y);
                }

                path.lineTo(points[0], points[1]);
            }

            dashedPaint.setColor(Color.BLACK);
            canvas.drawPath(path, dashedPaint);
            if (!hideBounds){
                canvas.drawRect(bounds, dashedPaint);
            }
        }catch(Exception e){e.printStackTrace();}
    }


    /**
     * Draws one dot at the midpoint of each edge, including the closing edge from the last point
     * back to the first. For four points (eight floats) the loop runs for i = 0, 2 and 4, and the
     * final call adds the fourth dot.
     */
    public void drawHandles(float [] points, Canvas canvas)
    {
        try {
            float sizeOfCircle = 6.5f;
            for (int i=0; i < points.length - 3; i+=2)
            {
                canvas.drawCircle((points[i] + points[i + 2]) / 2   + offsetX,
                        (points[i + 1] + points[i + 3]) / 2 + offsetY,
                        sizeOfCircle, handlePaint);
            }

            canvas.drawCircle((points[0] + points[points.length - 2]) / 2   + offsetX,
                    (points[1] + points[points.length - 1]) / 2 + offsetY,
                    sizeOfCircle, handlePaint);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds path first so callers receive it with the pending transform included.
     */
    public Path getPath()
    {
        buildPath();
        return path;
    }

    /**
     * Returns only the bounding-box width of the original points; the height stays in the shared
     * size field.
     */
    public float getSize()
    {
        getMaxWH(shape.getOriginal(), size);
        return size.x;
    }

    /**
     * Maps the stored points and bounds out of the from space by its inverse, then into the to
     * space. Bounds are mapped even when the shape is empty, and mapRect keeps an axis-aligned
     * box, so any rotation in the matrices enlarges it.
     */
    public void applyMatrices(Matrix from, Matrix to)
    {
        try {
            Matrix inverse = new Matrix();
            from.invert(inverse);

            if (!shape.isEmpty()) {
                inverse.mapPoints(shape.getOriginal());
            }
            inverse.mapRect(bounds);

            if (!shape.isEmpty()) {
                to.mapPoints(shape.getOriginal());
                shape.commit();
            }
            to.mapRect(bounds);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInteracting()
    {
        // True for any mode other than plain shown (1) or hidden (-1), that is, while a move,
        // stretch or scale/rotate flag is set.
        return (mode != 1 && mode != -1);
    }

    public boolean isHidden()
    {
        return (mode == -1);
    }

    /**
     * Writes the pending change into the original points and clears it, running only one branch.
     * Move is checked first, so a touch that set both move and scale commits only the translation
     * unless onScaleRotate has already switched to 8. The stretch branch reuses pivot as last set
     * by buildPath, so a draw or getPath must have run since the drag.
     */
    public void commitTransform()
    {
        if (!isHidden())
        {
            if ((mode & 2) != 0)
            {
                shape.translate(offsetX, offsetY);
            }
            else
            if ((mode & 8) != 0)
            {
                transform.reset();
                if (scaleFactor != 0f)
                    transform.postScale(scaleFactor, scaleFactor, pivot.x, pivot.y);
                if (rotation != 0f)
                    transform.postRotate(rotation, pivot.x, pivot.y);
                transform.mapPoints(shape.getOriginal());
            }
            else
            if ((mode & 4) != 0)
            {
                transform.reset();
                if ((stretchX > 0 && stretchY > 0)){
                    transform.postScale(stretchX, stretchY, pivot.x, pivot.y);
                }else if (stretchX > 0){
                    transform.postScale(stretchX, 1f, pivot.x, pivot.y);
                }else if (stretchY > 0){
                    transform.postScale(1f, stretchY, pivot.x, pivot.y);
                }
                transform.mapPoints(shape.getOriginal());
            }
            shape.commit();
            // Returning to mode 1 and zeroing every pending value lets the next buildPath draw the
            // committed shape as it is.
            mode      = 1;
            offsetX    = 0f;
            offsetY    = 0f;
            scaleFactor = 0;
            rotation    = 0;
            stretchX = 0;
            stretchY = 0;
        }
    }

    /**
     * Starts a gesture by clearing pending values and then choosing the mode. A touch inside the
     * shape with stretching enabled gives 4 (stretch only, with the shown bit dropped). Otherwise
     * a touch on a handle ORs move (2) and/or scale (8) onto 1, giving 3, 9 or 11, and any other
     * touch leaves 1.
     */
    public void onDown(float x, float y)
    {
        mode        = 1;
        offsetX     = 0f;
        offsetY     = 0f;
        scaleFactor = 0;
        rotation    = 0;
        stretchX = 0;
        stretchY = 0;
        translated = false;
        touchDown.x = x;
        touchDown.y = y;

        if (shape.containsPoint(x, y) && stretchEnabled)
        {
            mode = 4;
        } else if (shape.hitHandle(x, y)) {
            if (allowMove)
                mode |= 2;
            if (allowScale)
                mode |= 8;
        }
    }

    public void onScaleRotate(float scale, float angle, PointF pivot)
    {
        // Ignored unless onDown set the scale flag; a scale of 0.25 or less is dropped, so the
        // last accepted factor stays.
        if (isHidden() || (mode & 8) == 0) {
            return;
        }
        if ((!allowScale && !allowRotate)) {
            return;
        }
        if (scale <= 0.25) {
            return;
        }

        try
        {
            // Folds the drag so far into the shape, because mode 8 clears the move bit and
            // commitTransform would no longer commit the offset.
            if ((mode & 2) != 0)
            {
                shape.translate(offsetX, offsetY);
                offsetY     = 0f;
                offsetX     = 0f;
            }

            mode = 8;
            if (allowScale) {
                scaleFactor = scale;
            }
            if (allowRotate) {
                rotation = angle;
            }
            // Copies the coordinates, so the caller's PointF is not kept.
            this.pivot.set(pivot.x, pivot.y);
        }catch(Exception e){e.printStackTrace();}
    }

    public void onMove(float x, float y)
    {
        if(isHidden()) return;
        // Offsets are measured from the down point, so each call replaces the offset rather than
        // adding to it.
        float diffX = x - touchDown.x;
        float diffY = y - touchDown.y;
        if ((mode & 2) != 0) {
            offsetX = diffX;
            offsetY = diffY;
            translated = true;
        }else if ((mode & 4) != 0) {
            // The stretch factor is the drag distance relative to the shape size, with its sign
            // flipped when the drag starts on the low side of the pivot. For width 100 and a drag
            // of +20 right of the pivot, stretchX = 1.2. A width or height of 0 leaves that axis
            // unscaled (factor 0).
            getMaxWH(shape.getOriginal(), size);

            if (touchDown.x > pivot.x) {
                stretchX = diffX / size.x + 1f;
            }else{
                stretchX = 1f - diffX / size.x;
            }

            if (touchDown.y > pivot.y) {
                stretchY = diffY / size.y + 1f;
            }else {
                stretchY = 1f - diffY / size.y;
            }
            if (size.x == 0) stretchX = 0;
            if (size.y == 0) stretchY = 0;
        }
    }


    /**
     * This writes the bounding-box width and height into size. The array must hold at least one
     * x,y pair.
     */
    public static void getMaxWH(float [] arr, PointF size)
    {
        float minX,minY,maxX,maxY;
        minX=maxX=arr[0];
        minY=maxY=arr[1];

        // Stopping at arr.length-1 keeps a trailing unpaired float from being read as an x without
        // a y.
        for(int i=2; i<arr.length-1; i+=2)
        {
            minX=Math.min(minX, arr[i]);
            maxX=Math.max(maxX, arr[i]);
            minY=Math.min(minY, arr[i+1]);
            maxY=Math.max(maxY, arr[i+1]);
        }

        size.x=maxX-minX;
        size.y=maxY-minY;
    }

    /**
     * Stores the bounding-box centre, so points (0,0) and (10,4) give (5,2); the same precondition
     * as getMaxWH applies.
     */
    public static void getMidPoint(float [] arr, PointF pivot)
    {
        float minX,minY,maxX,maxY;
        minX=maxX=arr[0];
        minY=maxY=arr[1];

        for(int i=2; i<arr.length-1; i+=2)
        {
            minX=Math.min(minX, arr[i]);
            maxX=Math.max(maxX, arr[i]);
            minY=Math.min(minY, arr[i+1]);
            maxY=Math.max(maxY, arr[i+1]);
        }

        pivot.x=(maxX-minX)/ 2f + minX;
        pivot.y=(maxY-minY)/ 2f + minY;
    }
}
