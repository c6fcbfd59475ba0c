/*
 * Each test starts a fresh activity and reads back the outcome through the view tree: thumbnail
 * background colours show selection and order, sampled editor pixels show what was drawn, and
 * visibilities show the fragment's controls. The helpers at the end build the inputs: touch
 * assembles one MotionEvent with a pointer per coordinate pair, drag sends down, one move and up,
 * and picture makes a two-colour 2x2 bitmap that the editor scales to fit.
 */
package com.jallevan.perfectbubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallevan.editor.ImageEditor;
import com.jallevan.editor.ImageEditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the editor the way the app joins it: MainActivity started by Robolectric, its buttons
 * clicked and touches dispatched to the editor, and what the editor draws read back as pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Colours of the placeholder art: the bubble, a thumbnail's frame, the Remove button.
	private static final int BUBBLE=0xFF4FC3F7, CURRENT=0xFFFF9800, NORMAL=0xFF9E9E9E, REMOVE=0xFFB71C1C;
	private MainActivity activity;
	private ImageEditorFragment fragment;
	private ImageEditor editor;
	private LinearLayout thumbs;

	@Before
	public void start() {
		// setup runs the activity through create, start, resume and visible, so the fragment's
		// views exist and are attached before they are looked up.
		activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		fragment=(ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		editor=activity.findViewById(R.id.editor);
		thumbs=activity.findViewById(R.id.thumbs);
	}

	@Test
	public void opensInEditModeWithThePulsingHint() {
		assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
		// The hint repeats without end until the first picture is added.
		assertEquals(Animation.INFINITE, view(R.id.btn_add_hint).getAnimation().getRepeatCount());
		assertEquals(View.GONE, view(R.id.btn_layer_up).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_layer_down).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.btn_erase_undo).getVisibility());
	}

	@Test
	public void addStacksPicturesWithHighlightedThumbnails() {
		click(R.id.btn_add);
		assertEquals(View.INVISIBLE, view(R.id.btn_add_hint).getVisibility());
		assertNull(view(R.id.btn_add_hint).getAnimation());
		assertEquals(BUBBLE, pixel(160, 155));
		click(R.id.btn_add);
		assertEquals(2, thumbs.getChildCount());
		// Thumbnails follow layer order, and the newest picture is highlighted as current.
		assertFrames(NORMAL, CURRENT);
		assertEquals(View.VISIBLE, view(R.id.btn_layer_up).getVisibility());
		// An inactive picture goes under the bubbles, its thumbnail first.
		fragment.addImageResource(R.drawable.btn_remove, false);
		// The inactive picture added at the bottom is highlighted as current as well.
		assertFrames(CURRENT, NORMAL, NORMAL);
		assertEquals(BUBBLE, pixel(160, 155));
		// The inactive picture shows at a point the bubbles do not cover.
		assertEquals(REMOVE, pixel(40, 40));
		fragment.addImageBitmap(picture(Color.RED, Color.RED));
		// An added bitmap goes on top and becomes current.
		assertFrames(NORMAL, NORMAL, NORMAL, CURRENT);
	}

	@Test
	public void textPanelAddsTypedTextOnly() {
		click(R.id.btn_text);
		assertEquals(View.VISIBLE, view(R.id.textEnter).getVisibility());
		// Opening the text panel also brings up the soft keyboard.
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		click(R.id.btn_text_ok);
		assertEquals(View.INVISIBLE, view(R.id.textEnter).getVisibility());
		// OK with nothing typed closes the panel without adding a layer.
		assertEquals(0, thumbs.getChildCount());
		click(R.id.btn_text);
		((EditText) view(R.id.message)).setText("Hi\nthere");
		click(R.id.btn_text_ok);
		assertFrames(CURRENT);
		Bitmap text=((BitmapDrawable) ((ImageView) thumbs.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(text.getWidth(), text.getHeight());
		// Comparing against a freshly created bitmap of the same size and config shows that text
		// was drawn into the thumbnail.
		assertFalse(text.sameAs(Bitmap.createBitmap(text.getWidth(), text.getHeight(), text.getConfig())));
		click(R.id.btn_text);
		click(R.id.btn_text_back);
		assertEquals(View.INVISIBLE, view(R.id.textEnter).getVisibility());
		// Back closes the panel without adding a layer.
		assertEquals(1, thumbs.getChildCount());
		click(R.id.btn_text);
		((EditText) view(R.id.message)).setText("\n\n");
		click(R.id.btn_text_ok);
		// Text made only of line breaks still adds a layer.
		assertEquals(2, thumbs.getChildCount());
	}

	@Test
	public void tappingAThumbnailSelectsItsLayer() {
		fragment.addImageBitmap(picture(Color.RED, Color.RED));
		fragment.addImageBitmap(picture(Color.GREEN, Color.GREEN));
		thumbs.getChildAt(0).performClick();
		assertFrames(CURRENT, NORMAL);
		// The red layer under the green one is what a drag now moves, out past the green one.
		drag(160, 155, 260, 155);
		// Both pictures are fitted to the same area, so only the strip of red shifted out beyond
		// the green one can be seen.
		assertEquals(Color.RED, pixel(317, 155));
	}

	@Test
	public void dragMovesAndPinchScalesOnlyAnActiveLayerInEditMode() {
		click(R.id.btn_add);
		drag(160, 155, 260, 155);
		// A 100-pixel drag to the right leaves the left side transparent.
		assertEquals(0, pixel(40, 155));
		assertEquals(BUBBLE, pixel(300, 155));
		touch(MotionEvent.ACTION_DOWN, 210, 155);
		// The second finger goes down at 310, so the event count changes from 1 to 2 and no move
		// is applied.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 210, 155, 310, 155);
		// Centroid stays at 260 while the span shrinks from 100 to 50, so the bubble is halved
		// around x 260.
		touch(MotionEvent.ACTION_MOVE, 235, 155, 285, 155);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 235, 155, 285, 155);
		// The lift event still carries two pointers, so this one-finger move has a different count
		// and is skipped, with no jump to the lone finger.
		touch(MotionEvent.ACTION_MOVE, 235, 155);
		touch(MotionEvent.ACTION_UP, 235, 155);
		assertEquals(BUBBLE, pixel(315, 155));
		assertEquals(0, pixel(130, 155));
		assertEquals(0, pixel(260, 50));

		fragment.reset();
		fragment.addImageResource(R.drawable.bubble, false);
		// An inactive layer ignores drags in EDIT.
		drag(160, 155, 260, 155);
		assertEquals(BUBBLE, pixel(40, 155));
		click(R.id.btn_add);
		click(R.id.btn_ok);
		drag(160, 155, 260, 155);
		// After OK switches to FINAL, a drag changes nothing.
		assertEquals(BUBBLE, pixel(40, 155));
	}

	@Test
	public void upAndDownReorderLayersListAndThumbnails() {
		Bitmap red=picture(Color.RED, Color.RED), green=picture(Color.GREEN, Color.GREEN);
		fragment.addImageBitmap(red);
		fragment.addImageBitmap(green);
		click(R.id.btn_layer_down);
		assertEquals(Color.RED, pixel(160, 155));
		assertFrames(CURRENT, NORMAL);
		// The thumbnails swap with the layers, selection follows green to the first slot, and the
		// thumbnail keeps the very bitmap that was added.
		assertSame(green, ((BitmapDrawable) ((ImageView) thumbs.getChildAt(0)).getDrawable()).getBitmap());
		click(R.id.btn_layer_down);
		// Moving the bottom layer down again leaves everything as it was.
		assertFrames(CURRENT, NORMAL);
		click(R.id.btn_layer_up);
		assertEquals(Color.GREEN, pixel(160, 155));
		assertFrames(NORMAL, CURRENT);
	}

	@Test
	public void eraseClearsAStrokeAndUndoRestoresOneStrokeAPress() {
		click(R.id.btn_add);
		// The icon's colour is recorded to see it change and come back when erase is toggled.
		int erase=color(((ImageView) view(R.id.btn_erase)).getDrawable());
		click(R.id.btn_erase);
		assertEquals(ImageEditor.Mode.ERASE, editor.getMode());
		assertEquals(View.VISIBLE, view(R.id.btn_erase_undo).getVisibility());
		assertNotEquals(erase, color(((ImageView) view(R.id.btn_erase)).getDrawable()));
		drag(140, 155, 180, 155);
		drag(160, 80, 160, 90);
		// Two separate strokes, each its own down-move-up, clear pixels at both places.
		assertEquals(0, pixel(160, 155));
		assertEquals(0, pixel(160, 85));
		click(R.id.btn_erase_undo);
		assertEquals(0, pixel(160, 155));
		// Undo reverts the newer stroke first and leaves the older one cleared.
		assertEquals(BUBBLE, pixel(160, 85));
		click(R.id.btn_erase_undo);
		assertEquals(BUBBLE, pixel(160, 155));
		click(R.id.btn_erase);
		// A second press on erase returns to EDIT.
		assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
		assertEquals(erase, color(((ImageView) view(R.id.btn_erase)).getDrawable()));
	}

	@Test
	public void flipMirrorsTheCurrentLayer() {
		fragment.addImageBitmap(picture(Color.RED, Color.GREEN));
		assertEquals(Color.RED, pixel(40, 155));
		click(R.id.btn_flip);
		// The left half is red before flipping and green after, so the mirror happens in place.
		assertEquals(Color.GREEN, pixel(40, 155));
	}

	@Test
	public void removeSelectsTheFirstRemainingThumbnail() {
		fragment.addImageBitmap(picture(Color.RED, Color.RED));
		fragment.addImageBitmap(picture(Color.GREEN, Color.GREEN));
		click(R.id.btn_remove);
		assertFrames(CURRENT);
		assertEquals(Color.RED, pixel(160, 155));
		// With one layer left, the reorder buttons are hidden.
		assertEquals(View.GONE, view(R.id.btn_layer_up).getVisibility());
		click(R.id.btn_remove);
		assertEquals(0, thumbs.getChildCount());
		assertEquals(0, pixel(160, 155));
		// Flipping with no layer left must not throw.
		click(R.id.btn_flip);
	}

	@Test
	public void okSavesTheResultAndBackStepsOutModeByMode() throws Exception {
		click(R.id.btn_add);
		click(R.id.btn_ok);
		assertEquals(ImageEditor.Mode.FINAL, editor.getMode());
		assertEquals(View.INVISIBLE, view(R.id.btn_ok).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.bot_layout).getVisibility());
		// The saved file is read back through openFileInput from the app's files folder.
		Bitmap saved=BitmapFactory.decodeStream(activity.openFileInput("result.png"));
		assertEquals(BUBBLE, saved.getPixel(160, 155));
		// Back steps out one mode at a time: FINAL goes to EDIT, ERASE goes to EDIT, and only Back
		// in EDIT finishes the activity.
		click(R.id.btn_back);
		assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
		assertEquals(View.VISIBLE, view(R.id.bot_layout).getVisibility());
		click(R.id.btn_erase);
		click(R.id.btn_back);
		assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
		assertFalse(activity.isFinishing());
		click(R.id.btn_back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void publicCallsComposeResetHideAndShow() {
		click(R.id.btn_add);
		// The selection frame runs along the layer's left edge, outside the bubble.
		assertNotEquals(0, pixel(5, 155));
		Bitmap result=fragment.getResult();
		assertEquals(BUBBLE, result.getPixel(160, 155));
		// getResult composes the layers without the selection frame, so the frame's pixel is
		// transparent there.
		assertEquals(0, result.getPixel(5, 155));
		fragment.reset();
		assertEquals(0, thumbs.getChildCount());
		// Reset clears both the thumbnails and what is drawn.
		assertEquals(0, pixel(160, 155));
		click(R.id.btn_add);
		assertFrames(CURRENT);
		fragment.hide();
		assertFalse(editor.isShown());
		fragment.show();
		assertTrue(editor.isShown());
	}

	private View view(int id) {
		return activity.findViewById(id);
	}
	private void click(int id) {
		view(id).performClick();
	}
	private void assertFrames(int... frames) {
		assertEquals(frames.length, thumbs.getChildCount());
		// Each thumbnail's background colour is its frame, compared in layer order.
		for (int i=0; i<frames.length; i++) assertEquals(frames[i], color(thumbs.getChildAt(i).getBackground()));
	}
	/** The fill colour of a placeholder image, read near its top edge, clear of the word. */
	private int color(Drawable d) {
		Bitmap b=((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth()/2, b.getHeight()/8);
	}
	/** What the editor draws at x, y. */
	private int pixel(int x, int y) {
		// Renders the editor into a bitmap of its laid-out size, so unlike getResult the selection
		// frame is included.
		Bitmap b=Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
		editor.draw(new Canvas(b));
		return b.getPixel(x, y);
	}
	/** A square picture, its left half in one colour and its right half in the other. */
	private Bitmap picture(int left, int right) {
		// The colour array is read row by row, so both rows are left then right, giving two
		// vertical halves.
		return Bitmap.createBitmap(new int[] {left, right, left, right}, 2, 2, Bitmap.Config.ARGB_8888);
	}
	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The move jumps straight to the end point in a single step.
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}
	/** Dispatches one event with a pointer for each x, y pair. */
	private void touch(int action, float... xy) {
		int n=xy.length/2;
		MotionEvent.PointerProperties[] ids=new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at=new MotionEvent.PointerCoords[n];
		for (int i=0; i<n; i++) {
			ids[i]=new MotionEvent.PointerProperties();
			// Pointer ids run from 0, so with a pointer-index shift of 1 the action names the
			// second pair of coordinates.
			ids[i].id=i;
			at[i]=new MotionEvent.PointerCoords();
			at[i].x=xy[2*i];
			at[i].y=xy[2*i+1];
		}
		// The zero times, meta and button state, unit precision, device, edge flags, source and
		// flags give a plain event; dispatchTouchEvent routes it to the editor's onTouchEvent.
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
