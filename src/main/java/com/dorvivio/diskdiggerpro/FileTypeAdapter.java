/*
 * Binds the application's list of file types to check-box rows, so ticking a box sets the enabled
 * flag on the FileType objects taken from the application. Each row is a bare CheckBox created in
 * code, with no layout file.
 */
package com.dorvivio.diskdiggerpro;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorvivio.diskdiggerpro.scan.FileType;
import com.recover.formattedsdcardgk.R;

import java.util.List;

/** The rows of the file-types dialog: a check box for each type, pro-only types marked. */
public class FileTypeAdapter extends RecyclerView.Adapter<FileTypeAdapter.Holder> {
	/**
	 * Taken once, when the adapter is created. getItemCount and onBindViewHolder both index this
	 * list.
	 */
	private final List<FileType> fileTypes = DiskDiggerApplication.getInstance().getFileTypes();

	static class Holder extends RecyclerView.ViewHolder {
		final CheckBox checkBox;

		Holder(CheckBox checkBox) {
			super(checkBox);
			this.checkBox = checkBox;
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		CheckBox checkBox = new CheckBox(parent.getContext());
		checkBox.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new Holder(checkBox);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		FileType type = fileTypes.get(position);
		// The listener is removed first because a recycled row still carries the listener for its
		// previous type. Without this, setChecked below would write the new state onto that
		// earlier type.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setText(type.isProOnly()
				? type.getTitle() + " " + holder.checkBox.getContext().getString(R.string.str_pro_only)
				: type.getTitle());
		holder.checkBox.setChecked(type.isEnabled());
		holder.checkBox.setOnCheckedChangeListener((button, checked) -> type.setEnabled(checked));
	}

	@Override
	public int getItemCount() {
		return fileTypes.size();
	}
}
