/*
 * Writes SharedPreferences edits through one lazily created shared instance. It tries apply first
 * and falls back to commit.
 */
package app.compat;

import android.content.SharedPreferences;

public final class PrefsEditor {

	public static PrefsEditor instance;

	public final PrefsEditor.EditorCommitter committer = new PrefsEditor.EditorCommitter();

	public static PrefsEditor getInstance() {
		if (instance == null) {
			instance = new PrefsEditor();
		}

		return instance;
	}

	public void commitEdits(SharedPreferences.Editor editor) {
		committer.applyOrCommit(editor);
	}
	public static class EditorCommitter {

		public void applyOrCommit(SharedPreferences.Editor editor) {
			try {
				editor.apply();
			}
			catch (AbstractMethodError unused) {
				editor.commit();
			}
		}
	}
}
