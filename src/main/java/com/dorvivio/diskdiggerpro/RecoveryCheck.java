/*
 * Works out which files a recovery action applies to, and blocks the action when nothing is
 * selected.
 */
package com.dorvivio.diskdiggerpro;

import android.widget.Toast;

import com.recover.formattedsdcardgk.R;

import java.util.ArrayList;
import java.util.List;

/** Decides what a recovery acts on. */
public class RecoveryCheck {
	/** False, with a toast, when no file is selected. */
	public static boolean canRecover(DigDeeperActivity activity) {
		if (activity.getSelectedCount() == 0) {
			Toast.makeText(activity, R.string.str_select_files_first, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** The current file when an item's menu set one; otherwise the selected files of the list. */
	public static List<RecoverableFile> getFilesToRecover(List<RecoverableFile> files) {
		List<RecoverableFile> result = new ArrayList<>();
		// The current file wins even when other files are selected, and the list passed in is then
		// ignored.
		RecoverableFile current = DiskDiggerApplication.getInstance().getCurrentFile();
		if (current != null) {
			result.add(current);
			return result;
		}
		// With no current file and nothing selected, the result is an empty new list, never the
		// list passed in.
		for (RecoverableFile file : files) {
			if (file.isSelected()) result.add(file);
		}
		return result;
	}
}
