/*
 * An ImageView, built from layout attributes, that keeps its image's aspect ratio and centres it
 * inside the view.
 */
package com.dorvivio.diskdiggerpro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows the preview's bitmap, scaled to fit. */
public class ImagePreviewView extends ImageView {
	public ImagePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
