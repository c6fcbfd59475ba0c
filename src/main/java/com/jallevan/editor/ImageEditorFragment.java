/*
 * Builds a layered image editor screen on top of an ImageEditor view, with a strip of thumbnails
 * for picking, reordering, flipping, erasing and removing layers, plus a text box whose text is
 * drawn into a bitmap and added as a new layer. The images list and the children of the thumbs
 * strip are kept in the same order, so that one index in currentImage addresses both, and every
 * change to one is mirrored in the other. Button handlers switch the editor between EDIT, ERASE
 * and FINAL through setEditorMode, which also updates the toolbar. The host is told of add, done,
 * undone and back events through ImageEditorCallback.
 */
package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.jallevan.perfectbubbles.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment {
	/**
	 * Host hooks, each called after this fragment has already switched the editor mode: Add from
	 * the add button, Done after entering FINAL, UnDone when back leaves FINAL, and Back when back
	 * is pressed in any other mode.
	 */
	public interface ImageEditorCallback {
		public void ImageEditorAdd();
		public void ImageEditorDone();
		public void ImageEditorUnDone();
		public void ImageEditorBack();
	}	
	private ImageEditorCallback callback;
	private View rootView=null;
	private ImageEditor editor=null;
	/**
	 * Thumbnail width and height in pixels; both stay zero until initSizes reads them from the
	 * laid-out strip.
	 */
	private Point thumb_size=new Point();
	private ArrayList<EditorImage> images=new ArrayList<EditorImage>();
	/**
	 * Index into both images and thumbs of the selected layer; -1 means none is selected.
	 */
	private int currentImage=-1;
	private ImageView btn_add,btn_add_hint,btn_erase,btn_flip,btn_text,btn_erase_undo,btn_ok,btn_back,btn_layer_up,btn_layer_down,btn_remove;
	private LinearLayout thumbs,bot_layout;
	/**
	 * Set only when showInput got focus on the text box, so the hide calls skip the keyboard while
	 * it is null.
	 */
	private InputMethodManager imm=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);
        editor=rootView.findViewById(R.id.editor);
        btn_add=rootView.findViewById(R.id.btn_add);
        btn_add_hint=rootView.findViewById(R.id.btn_add_hint);
        btn_erase=rootView.findViewById(R.id.btn_erase);
        btn_flip=rootView.findViewById(R.id.btn_flip);
        btn_text=rootView.findViewById(R.id.btn_text);
        btn_erase_undo=rootView.findViewById(R.id.btn_erase_undo);
        btn_ok=rootView.findViewById(R.id.btn_ok);
        btn_back=rootView.findViewById(R.id.btn_back);
        btn_layer_up=rootView.findViewById(R.id.btn_layer_up);
        btn_layer_down=rootView.findViewById(R.id.btn_layer_down);
        btn_remove=rootView.findViewById(R.id.btn_remove);
        thumbs=rootView.findViewById(R.id.thumbs);
        bot_layout=rootView.findViewById(R.id.bot_layout);

        // Fades the add hint from half opacity to fully transparent over one second, repeating
        // until the first add click stops and hides it.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 0);
        aa.setDuration(1000);
        aa.setRepeatCount(Animation.INFINITE);
        btn_add_hint.startAnimation(aa);
        btn_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEditorMode(ImageEditor.Mode.EDIT);
                btn_add_hint.clearAnimation();
                btn_add_hint.setVisibility(View.INVISIBLE);
            	if (callback!=null) callback.ImageEditorAdd();
            }
        });      
        btn_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEditorMode(ImageEditor.Mode.EDIT);
                showInput();
            }
        });
        
        rootView.findViewById(R.id.btn_text_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                okInput();
            }
        });
        rootView.findViewById(R.id.btn_text_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideInput();
            }
        });
                
        btn_layer_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 // Needs an item above the current one; with 3 images and currentImage 1, the
            	 // editor layer, the list entry and the thumbnail all move to index 2, and the
            	 // selection follows them there.
            	 if (currentImage>=0 && currentImage<images.size()-1) {
                     setEditorMode(ImageEditor.Mode.EDIT);
                     editor.bringLayerUp(images.get(currentImage).layerId);
                     Collections.swap(images, currentImage, currentImage+1);
                     swapViews(currentImage, currentImage+1);
                     currentImage++;
	            }
            }
        });      
        
        btn_layer_down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	 // Needs an item below the current one; the editor layer, the list and the strip move
           	 // down together so that their indexes still match, and currentImage follows the moved
           	 // item.
           	 if (currentImage>0 && currentImage<images.size()) {
                setEditorMode(ImageEditor.Mode.EDIT);
                editor.bringLayerDown(images.get(currentImage).layerId);
           		Collections.swap(images, currentImage, currentImage-1);
           		swapViews(currentImage, currentImage-1);
           		currentImage--;
           	 }
            }
        });      
        
        btn_erase_undo.setVisibility(View.INVISIBLE);
        btn_erase.setImageResource(R.drawable.btn_erase);
        btn_erase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 if (currentImage>=0 && currentImage<images.size()) {
            		 // Toggles only between EDIT and ERASE; in FINAL mode the button does nothing.
            		 if (editor.getMode()==ImageEditor.Mode.ERASE) {
	                    setEditorMode(ImageEditor.Mode.EDIT);
            		 } else  if (editor.getMode()==ImageEditor.Mode.EDIT) {
            			setEditorMode(ImageEditor.Mode.ERASE);
            		 }
            	 }
            }
        });    
        
        btn_erase_undo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 if (currentImage>=0 && currentImage<images.size()) {
            		 if (editor.getMode()==ImageEditor.Mode.ERASE) {
	                    editor.undoErase();
            		 }
            	 }
            }
        });               
        
        btn_flip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 if (currentImage>=0 && currentImage<images.size()) {
	                 editor.flipCurrent();
            	 }
            }
        });      
        
        btn_remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 if (currentImage>=0 && currentImage<images.size()) {
	                 setEditorMode(ImageEditor.Mode.EDIT);
	                 // The editor removes its current layer, and the list entry and thumbnail at
	                 // the same index are dropped with it; the selection then jumps to the first
	                 // thumbnail rather than to a neighbour, or becomes -1 when none are left.
	                 editor.removeCurrent();
	                 images.remove(currentImage);
	                 thumbs.removeViewAt(currentImage);
           		 if (thumbs.getChildCount()>0) setCurrentImage(thumbs.getChildAt(0));
           		 else  currentImage=-1;
           		 checkLayers();          		 
            	 }
            }
        });         
        
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Back steps out of FINAL or ERASE into EDIT; the host gets ImageEditorBack only
            	// when the editor is already in EDIT.
            	if (editor.getMode()==ImageEditor.Mode.FINAL) {
                    setEditorMode(ImageEditor.Mode.EDIT);
                    if (callback!=null) callback.ImageEditorUnDone();
            	} else if (editor.getMode()==ImageEditor.Mode.ERASE) {
                    setEditorMode(ImageEditor.Mode.EDIT);
            	} else if (callback!=null) callback.ImageEditorBack();
            }
        });        
        
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEditorMode(ImageEditor.Mode.FINAL);
            	if (callback!=null) callback.ImageEditorDone();
            }
        });    
        // Runs after every view has been found, since both calls change button visibility; the
        // screen starts in EDIT with the layer buttons hidden.
        checkLayers();
        setEditorMode(ImageEditor.Mode.EDIT);
        return rootView;
    }
    
    /**
     * One listener is shared by every thumbnail; it selects whichever view was clicked.
     */
    View.OnClickListener thumb_click=new View.OnClickListener() {
        public void onClick(View v) {
       	 	setCurrentImage(v);
        }
    };
    
    public void showInput() {
    	rootView.findViewById(R.id.textEnter).setVisibility(View.VISIBLE);
        // The keyboard is requested only if the text box actually took focus.
        if (rootView.findViewById(R.id.message).requestFocus()) {
        	imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.showSoftInput(rootView.findViewById(R.id.message), InputMethodManager.SHOW_IMPLICIT);
        }
    }
    public void hideInput() {
    	rootView.findViewById(R.id.textEnter).setVisibility(View.INVISIBLE);
		if (imm!=null) imm.hideSoftInputFromWindow(rootView.findViewById(R.id.message).getWindowToken(), 0);
    }
    public void okInput() {
    	EditText et=rootView.findViewById(R.id.message);
    	rootView.findViewById(R.id.textEnter).setVisibility(View.INVISIBLE);
		if (imm!=null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    	// Empty input closes the box without adding a layer.
    	if (!et.getText().toString().equals("")) addText(et.getText().toString());
    }
    
    public void addText(String s) {
    	// The text size is half the root view's width in pixels, so a 1080-pixel-wide screen draws
    	// 540-pixel text.
    	addImageBitmap(textAsBitmap(s, rootView.getWidth()/2));
    }
    public Bitmap textAsBitmap(String text, float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/ARIALN.TTF");
        paint.setTypeface(tf);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        // Baseline is the ascent rounded to whole pixels; height is the full line pitch. For
        // example, an ascent of -92.8 and a descent of 21.2 give baseline 93 and height 114.
        float baseline = (int) (-paint.ascent() + 0.5f);
        int height = (int) (baseline + paint.descent() + 0.5f);
        int width=0;
        for (String line: text.split("\n")) {
        	int nwidth=(int) (paint.measureText(line) + 0.5f);
        	if (nwidth>width) width=nwidth;
        }
        // Text of line breaks alone splits into no lines; it still takes one line's height.
        width=Math.max(width, Math.max(1, (text.split("\n")).length)*height);
        // The bitmap is square, with side equal to the larger of the widest line and the total
        // line height; three lines of pitch 114 with a widest line of 300 give a 342 by 342
        // bitmap.
        Bitmap image = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        for (String line: text.split("\n")) {
            // Each line starts at the left edge and is drawn one line pitch below the previous
            // one.
            canvas.drawText(line, 0, baseline, paint);
            baseline += height;
        }
        return image;
    }    
    
    private void checkLayers() {
   	 // Reordering needs at least two layers, so the up and down buttons are shown only then.
   	 if (images.size()>1) {
   	        btn_layer_up.setVisibility(View.VISIBLE);
   	        btn_layer_down.setVisibility(View.VISIBLE);
   	 } else {
	        btn_layer_up.setVisibility(View.GONE);
	        btn_layer_down.setVisibility(View.GONE);   		 
   	 }
    }
    
    private void initSizes() {
    	// Reads the strip height only while the width is still zero; if the strip has not been
    	// laid out yet it reads zero again, and the next add tries again.
    	if (thumb_size.x==0) {//lets call this once
	    	thumb_size.x=thumbs.getHeight();
	    	thumb_size.y=thumbs.getHeight();
		}
    }
    
    public void hide() {
		// rootView is null before onCreateView, so these calls do nothing until then.
		if (rootView!=null) rootView.setVisibility(View.INVISIBLE);
    }
    public void show() {
		if (rootView!=null) rootView.setVisibility(View.VISIBLE);    	
    }
    public void reset() {
    	// Clears the strip, the list and the editor together so that their indexes stay aligned.
    	thumbs.removeAllViews();
    	images.clear();
    	editor.reset();
    	checkLayers();
    }
    
    public void setCallback(ImageEditorCallback callback) {
        this.callback =callback;
	}
    
    public Bitmap getResult() {
		// Switching to FINAL first hides the OK button and bottom bar, and puts the editor in its
		// final mode before its drawing cache is captured; the bitmap is created from the cache
		// before the cache is disabled.
		setEditorMode(ImageEditor.Mode.FINAL);
    	editor.setDrawingCacheEnabled(true);
    	Bitmap bitmap=Bitmap.createBitmap(editor.getDrawingCache());
    	editor.setDrawingCacheEnabled(false);
    	return bitmap;
    }
    
    public void setEditorMode(ImageEditor.Mode mode)  {    
    	// FINAL leaves the erase icon and the undo button as they were and only hides OK and the
    	// bottom bar; the editor itself receives every mode.
    	if (mode==ImageEditor.Mode.ERASE) {
	        btn_erase.setImageResource(R.drawable.btn_erase_on);
	        btn_erase_undo.setVisibility(View.VISIBLE);
	        btn_ok.setVisibility(View.VISIBLE);
	        bot_layout.setVisibility(View.VISIBLE);
    	} else if (mode==ImageEditor.Mode.EDIT) {
	        btn_erase.setImageResource(R.drawable.btn_erase);
	        btn_erase_undo.setVisibility(View.INVISIBLE);
	        btn_ok.setVisibility(View.VISIBLE);
	        bot_layout.setVisibility(View.VISIBLE);
    	} else if (mode==ImageEditor.Mode.FINAL) {
	        btn_ok.setVisibility(View.INVISIBLE);
	        bot_layout.setVisibility(View.INVISIBLE);
    	}
    	editor.setMode(mode);
    }
    
    public void addImageResource(int res) {
    	addImageResource(res,true);
    }
    public void addImageResource(int res, boolean isActive) {
    	initSizes();
    	int layerId=editor.addImageResource(res, isActive);
    	// An inactive image goes to index 0 of both the list and the strip, so that they still
    	// match; active ones are appended.
    	if (!isActive) images.add(0,new EditorImage(res, isActive, layerId));
    	else images.add(new EditorImage(res, isActive, layerId));
    	ImageView thumb=new ImageView(getActivity());
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
    	thumb.setScaleType(ScaleType.CENTER_CROP);
    	thumb.setImageResource(res);
    	// The padding lets the background that setCurrentImage sets show around the picture as a
    	// frame.
    	lp.rightMargin=5;
    	thumb.setLayoutParams(lp);
    	thumb.setOnClickListener(thumb_click);
    	thumb.setPadding(10, 10, 10, 10);
    	if (!isActive) thumbs.addView(thumb,0);
    	else thumbs.addView(thumb);
    	
    	// A new thumbnail becomes the selection, which also makes its layer current in the editor.
    	setCurrentImage(thumb);
    	checkLayers();
    }
    
    public void addImageBitmap(Bitmap bitmap) {
    	addImageBitmap(bitmap, true);
    }
    public void addImageBitmap(Bitmap bitmap, boolean isActive) {
    	initSizes();
    	int layerId = editor.addImageBitmap(bitmap, isActive);
    	// Bitmap layers are always appended to the list and strip, whatever isActive is.
    	images.add(new EditorImage(bitmap, isActive, layerId));
    	ImageView thumb=new ImageView(getActivity());
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
    	lp.rightMargin=3;
    	thumb.setScaleType(ScaleType.CENTER_CROP);
    	thumb.setImageBitmap(bitmap);
    	thumb.setLayoutParams(lp);
    	thumb.setOnClickListener(thumb_click);
    	thumb.setPadding(10, 10, 10, 10);
    	thumbs.addView(thumb);
    	setCurrentImage(thumb);
    	checkLayers();
    }
    
    /**
     * Moves the child at {@code from} to {@code to}. For adjacent indexes this is a swap: children
     * A,B,C with (0,1) become B,A,C. Nothing happens if the indexes are equal or out of range.
     */
    private void swapViews(int from, int to) {
        if ((from != to) && (thumbs.getChildCount() > Math.max(from, to))) {
            ImageView iv = (ImageView) thumbs.getChildAt(from);
            thumbs.removeViewAt(from);
            if (from < to) {
                thumbs.addView(iv,to);
            } else {
                thumbs.addView(iv, to);
            }
        }
    }
    private void setCurrentImage(View v) {
    	// Matches the clicked view by position, highlights it and tells the editor to use the
    	// layer at the same list index; every other thumbnail gets the normal background. If the
    	// view is not in the strip, currentImage keeps its old value.
    	for (int i=0; i<thumbs.getChildCount();i++) {
    		if (thumbs.getChildAt(i).equals(v)) {
    			thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_current);
    			editor.chooseLayer(images.get(i).layerId);
   	    	 	currentImage=i;
	    	 } else thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_normal);
    	}
    }
	/**
	 * Pairs a layer id from the editor with the source it was made from, either a resource id or a
	 * bitmap; the unused source keeps its default of -1 or null.
	 */
	private class EditorImage {
		private int resId=-1, layerId=-1;
		private Bitmap bitmap=null;
		private boolean isActive=true;
		public EditorImage(int resId, boolean isActive, int layerId) {
			this.resId=resId; this.isActive=isActive; this.layerId=layerId;
		}
		public EditorImage(Bitmap bitmap, boolean isActive, int layerId) {
			this.bitmap=bitmap; this.isActive=isActive; this.layerId=layerId;
		}
	}
}
