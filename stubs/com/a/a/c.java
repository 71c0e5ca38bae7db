/*
 * Stand-in for the tooltip view of an outside tooltip library that no registry serves. It shows a
 * title and a body beside an anchor view, above the rest of the window, and closes on the next
 * touch anywhere, telling its listener whether that touch fell inside the tooltip.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class c extends LinearLayout {
	public interface OnDismissListener {
		void onDismissed(c tooltipView, boolean containedTouch);
	}

	private final TextView title;
	private final TextView body;

	public c(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(38, 50, 56));
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTypeface(null, Typeface.BOLD);
		body = new TextView(context);
		body.setTextColor(Color.rgb(224, 224, 224));
		addView(title);
		addView(body);
	}

	public void setText(CharSequence titleText, CharSequence bodyText) {
		title.setText(titleText);
		body.setText(bodyText);
	}

	public CharSequence getTitle() {
		return title.getText();
	}

	/** Shows the tooltip below the anchor, in an overlay over the anchor's window. */
	public void show(View anchor, OnDismissListener listener) {
		ViewGroup root = (ViewGroup) anchor.getRootView();
		FrameLayout overlay = new FrameLayout(getContext());
		int[] anchorLoc = new int[2];
		anchor.getLocationInWindow(anchorLoc);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Math.max(0, Math.min(anchorLoc[0], root.getWidth() / 2));
		params.topMargin = anchorLoc[1] + anchor.getHeight();
		overlay.addView(this, params);
		overlay.setOnTouchListener((v, event) -> {
			if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
			Rect bounds = new Rect();
			getHitRect(bounds);
			boolean contained = bounds.contains((int) event.getX(), (int) event.getY());
			root.removeView(overlay);
			listener.onDismissed(this, contained);
			return true;
		});
		root.addView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
