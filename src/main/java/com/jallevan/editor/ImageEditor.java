/*
 * Keeps an ordered list of bitmap layers, each with its own matrix and undo stack, and draws them
 * in list order so the last one ends up on top. Public calls add, pick, reorder, flip and remove
 * layers, and onTouchEvent turns finger positions into matrix moves and scales in EDIT, or into
 * clear-strokes on a fresh copy of the current bitmap in ERASE. Every change ends in invalidate so
 * that onDraw repaints. Layers are looked up by the id given at creation rather than by position,
 * because reordering changes positions.
 */
package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Draws layers of bitmaps bottom to top. In EDIT the current layer is moved and pinch-scaled by
 * touch, in ERASE its pixels are cleared along a stroke, and FINAL only draws the layers.
 */
public class ImageEditor extends View {
	public enum Mode { EDIT, ERASE, FINAL }
	/**
	 * Given in view pixels; erase maps it into bitmap pixels through the inverse matrix, so the
	 * stroke keeps its width on screen however the layer is scaled.
	 */
	private static final float ERASER_RADIUS=20;
	private Mode mode=Mode.EDIT;
	/**
	 * List order is drawing order: index 0 is drawn first, at the bottom.
	 */
	private ArrayList<Layer> layers=new ArrayList<Layer>();
	private Layer current=null;
	/**
	 * Only ever incremented and left alone by reset, so an id handed out by this view never names
	 * two layers.
	 */
	private int nextId=0;
	/**
	 * Centroid and two-finger span of the previous event; moves are applied as differences from
	 * these.
	 */
	private float touchX, touchY, touchSpan;
	/**
	 * Pointer count of the previous event. When a finger is added or lifted the centroid jumps
	 * (two fingers at x 210 and 310 average 260, one left at 235 gives 235), so a move is skipped
	 * unless the count matches.
	 */
	private int touchCount=0;
	private Paint bitmapPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint framePaint=new Paint();
	private Paint erasePaint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.RED);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		// CLEAR makes the drawn stroke transparent in the target bitmap instead of painting a
		// colour.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public Mode getMode() {
		return mode;
	}
	public void setMode(Mode mode) {
		this.mode=mode;
		invalidate();
	}

	public int addImageResource(int res, boolean isActive) {
		// Inactive pictures are the background: they go to the bottom.
		return addLayer(BitmapFactory.decodeResource(getResources(), res), isActive, isActive ? layers.size() : 0);
	}
	public int addImageBitmap(Bitmap bitmap, boolean isActive) {
		return addLayer(bitmap, isActive, layers.size());
	}
	private int addLayer(Bitmap bitmap, boolean isActive, int index) {
		// The view's current width and height set the fit, so the layer is placed for the size the
		// view has at this moment.
		Layer layer=new Layer(bitmap, isActive, nextId++);
		// A new layer is centred and scaled to fit the view.
		layer.matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		// Inserting at an index pushes the layers above it up by one.
		layers.add(index, layer);
		invalidate();
		return layer.id;
	}

	public void chooseLayer(int id) {
		// current holds the layer itself, so it keeps pointing at the same layer after reordering.
		current=layers.get(indexOf(id));
		invalidate();
	}
	public void bringLayerUp(int id) {
		int i=indexOf(id);
		// Swaps with the layer drawn just above; the top layer stays put.
		if (i<layers.size()-1) Collections.swap(layers, i, i+1);
		invalidate();
	}
	public void bringLayerDown(int id) {
		int i=indexOf(id);
		if (i>0) Collections.swap(layers, i, i-1);
		invalidate();
	}
	private int indexOf(int id) {
		for (int i=0; i<layers.size(); i++) if (layers.get(i).id==id) return i;
		return -1;
	}

	public void removeCurrent() {
		// Removed by reference, so the ids of the remaining layers are unchanged.
		layers.remove(current);
		current=null;
		invalidate();
	}
	public void reset() {
		layers.clear();
		current=null;
		invalidate();
	}

	public void flipCurrent() {
		if (current==null) return;
		// preScale applies the mirror in bitmap coordinates, about the bitmap's own centre, so the
		// layer flips in place: with width 2 the pivot is x 1 and pixel x 0 maps to x 2.
		current.matrix.preScale(-1, 1, current.bitmap.getWidth()/2f, current.bitmap.getHeight()/2f);
		invalidate();
	}

	/**
	 * Puts back the bitmap the current layer had before its last erase stroke.
	 */
	public void undoErase() {
		if (current==null || current.undo.isEmpty()) return;
		// Pops the latest entry, so each call reverts exactly one stroke, newest first.
		current.bitmap=current.undo.remove(current.undo.size()-1);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Layer layer: layers) canvas.drawBitmap(layer.bitmap, layer.matrix, bitmapPaint);
		if (mode!=Mode.FINAL && current!=null) {
			// The bitmap's bounds are mapped through the layer matrix, giving the on-screen box
			// the frame is drawn around.
			RectF frame=new RectF(0, 0, current.bitmap.getWidth(), current.bitmap.getHeight());
			current.matrix.mapRect(frame);
			canvas.drawRect(frame, framePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning false leaves the event unconsumed. Inactive layers are blocked only in EDIT,
		// so in ERASE they can still be erased.
		if (mode==Mode.FINAL || current==null || (mode==Mode.EDIT && !current.isActive)) return false;
		// The focal point is the centre of all fingers, the span the distance of the first two.
		int n=e.getPointerCount();
		float x=0, y=0, span=0;
		// Each coordinate is divided by n before summing: fingers at (210,155) and (310,155) give
		// (260,155).
		for (int i=0; i<n; i++) { x+=e.getX(i)/n; y+=e.getY(i)/n; }
		// Span stays 0 with one finger, which the touchSpan>0 test below turns into no scaling.
		if (n>1) span=(float) Math.hypot(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
		int action=e.getActionMasked();
		if (mode==Mode.ERASE) {
			if (action==MotionEvent.ACTION_DOWN) {
				// Each stroke works on a new mutable copy; the bitmap before it is kept for undo.
				current.undo.add(current.bitmap);
				// Canvas needs a mutable bitmap; the copy is drawn on while the previous bitmap
				// stays untouched in the undo list.
				current.bitmap=current.bitmap.copy(Bitmap.Config.ARGB_8888, true);
				// A zero-length line with a round cap clears a dot where the finger lands.
				erase(x, y, x, y);
			} else if (action==MotionEvent.ACTION_MOVE) erase(touchX, touchY, x, y);
		} else if (action==MotionEvent.ACTION_MOVE && n==touchCount) {
			// postTranslate works in view coordinates, after the existing matrix, so the layer
			// follows the finger however it is scaled or flipped.
			current.matrix.postTranslate(x-touchX, y-touchY);
			// Scales about the current centroid by the span ratio: fingers at 210 and 310 moving
			// to 235 and 285 keep the centroid at 260, translate by 0 and scale by 50/100 = 0.5
			// around x 260.
			if (n>1 && touchSpan>0) current.matrix.postScale(span/touchSpan, span/touchSpan, x, y);
			invalidate();
		}
		// A move applies only with as many fingers as the event before it had.
		touchCount=n;
		// Stored in every mode, so an erase move draws from where the last event ended.
		touchX=x; touchY=y; touchSpan=span;
		return true;
	}

	private void erase(float x0, float y0, float x1, float y1) {
		Matrix inverse=new Matrix();
		current.matrix.invert(inverse);
		float[] points={x0, y0, x1, y1};
		// View points are mapped into bitmap coordinates, because the stroke is drawn into the
		// bitmap itself.
		inverse.mapPoints(points);
		// mapRadius scales by the inverse: a layer shown at scale 2 gets 20 → 10 bitmap pixels, so
		// a width of 20 bitmap pixels, which is 40 on screen.
		erasePaint.setStrokeWidth(2*inverse.mapRadius(ERASER_RADIUS));
		new Canvas(current.bitmap).drawLine(points[0], points[1], points[2], points[3], erasePaint);
		invalidate();
	}

	/**
	 * matrix maps bitmap coordinates to view coordinates; undo holds the bitmaps from before each
	 * erase stroke, oldest first.
	 */
	private class Layer {
		private int id;
		private Bitmap bitmap;
		private boolean isActive;
		private Matrix matrix=new Matrix();
		private ArrayList<Bitmap> undo=new ArrayList<Bitmap>();
		public Layer(Bitmap bitmap, boolean isActive, int id) {
			this.bitmap=bitmap; this.isActive=isActive; this.id=id;
		}
	}
}
