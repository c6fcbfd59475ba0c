/*
 * Hosts ImageEditorFragment in the content container and answers its callbacks. A fragment already
 * attached there is reused, and a new one is added only when none is found; the activity registers
 * itself as callback on every create. Adding and saving go back through the fragment's public
 * calls.
 */
package com.jallevan.perfectbubbles;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.jallevan.editor.ImageEditorFragment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image editor full-screen: Add puts the bubble picture on it, Done saves the result as
 * result.png in the app's files folder, and Back from the editor closes the app.
 */
public class MainActivity extends FragmentActivity implements ImageEditorFragment.ImageEditorCallback {
	private ImageEditorFragment editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editor=(ImageEditorFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (editor==null) {
			editor=new ImageEditorFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commit();
		}
		editor.setCallback(this);
	}

	public void ImageEditorAdd() {
		editor.addImageResource(R.drawable.bubble);
	}
	public void ImageEditorDone() {
		try {
			FileOutputStream out=openFileOutput("result.png", MODE_PRIVATE);
			// PNG is lossless, so the quality value of 100 does not change the output.
			editor.getResult().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e("MainActivity", "result.png not saved", e);
		}
	}
	public void ImageEditorUnDone() {
	}
	public void ImageEditorBack() {
		finish();
	}
}
