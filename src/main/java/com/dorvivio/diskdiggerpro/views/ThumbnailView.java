/*
 * A square grid cell for one found file. The constructor inflates its layout and wires its clicks,
 * and update rebinds it to another file each time the grid reuses it. Click, long-click and
 * overflow taps go to the Callback with whichever file was bound last, so the host decides what
 * they do.
 */
package com.dorvivio.diskdiggerpro.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.RecoverableFile;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;
import com.recover.formattedsdcardgk.R;

import java.util.Locale;

/**
 * One found file in the grid: its thumbnail, or its type's extension where there is none, its
 * size, a check when selected, and an overflow button for the item's menu.
 */
public class ThumbnailView extends FrameLayout {
	public interface Callback {
		void onItemClick(RecoverableFile file, ThumbnailView thumbnailView);

		boolean onItemLongClick(RecoverableFile file);

		void onOverflowClick(RecoverableFile file, View view);
	}

	private final ImageView thumbnail;
	private final TextView extension;
	private final TextView size;
	private final CheckBox check;
	private RecoverableFile file;
	/**
	 * Stays -1 until update gives the cell its place in the grid.
	 */
	private int position = -1;
	private Callback callback;

	public ThumbnailView(Context context, int sizeDp) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_thumbnail, this, true);
		thumbnail = findViewById(R.id.item_file_thumbnail);
		extension = findViewById(R.id.item_file_extension);
		size = findViewById(R.id.item_file_size);
		check = findViewById(R.id.item_file_check);
		setBackgroundColor(0xFFE0E0E0);
		setSize(sizeDp);

		setOnClickListener(v -> {
			// Reads the file field at tap time, so it reports the current binding. Before any
			// update, that field is null.
			if (callback != null) callback.onItemClick(file, this);
		});
		// Without a callback, the long press returns false and is left unconsumed.
		setOnLongClickListener(v -> callback != null && callback.onItemLongClick(file));
		findViewById(R.id.item_file_overflow).setOnClickListener(v -> {
			if (callback != null) callback.onOverflowClick(file, v);
		});
	}

	private void setSize(int sizeDp) {
		// Converts dp to pixels, truncating the fraction. At density 2.75, 100 dp gives 275 px and
		// 110 dp gives 302.
		int px = (int) (sizeDp * getResources().getDisplayMetrics().density);
		// RecyclerView.LayoutParams fit a RecyclerView parent. Equal width and height keep the
		// cell square.
		setLayoutParams(new RecyclerView.LayoutParams(px, px));
	}

	public void update(RecoverableFile file, Drawable drawable, int position, int sizeDp) {
		this.file = file;
		this.position = position;
		setSize(sizeDp);
		// Locale.ROOT keeps the upper-casing the same whatever the device's locale.
		extension.setText(file.getFileType().getExtension().toUpperCase(Locale.ROOT));
		size.setText(DiskUtils.formatSize(file.getSize()));
		setThumbnail(drawable);
		// No animation here, so rebinding a selected file does not replay the pop.
		setChecked(file.isSelected(), false);
	}

	public int getPosition() {
		return position;
	}

	public RecoverableFile getFile() {
		return file;
	}

	/** The file's picture; with none, the type's extension shows instead. */
	public void setThumbnail(Drawable drawable) {
		thumbnail.setImageDrawable(drawable);
		extension.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
	}

	public void setChecked(boolean checked, boolean animate) {
		check.setChecked(checked);
		check.setVisibility(checked ? View.VISIBLE : View.GONE);
		if (animate && checked) {
			// Grows the check from half size to full size about its own centre, over the 150 ms
			// set below.
			ScaleAnimation pop = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			pop.setDuration(150);
			check.startAnimation(pop);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
