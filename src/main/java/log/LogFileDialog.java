/*
 * Dialog that shows a file explorer limited to .csv files in a fixed log directory, with a cancel
 * button that closes it; setOpenListener hands a callback to the explorer so the caller hears
 * which file was opened.
 */
package log;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.telrano.lib.LayoutTinyExplorer;
import com.dalvevex.visu.R;

import app.util.ResultCallback;

public class LogFileDialog extends Dialog implements View.OnClickListener {
  /**
   * The filter is given to the explorer in the constructor, so reassigning this field afterwards
   * does not reach it.
   */
  public String[] extensions = new String[] { ".csv" };

  public LogFileDialog(Context context, int theme) {
    super(context, theme);
    setContentView(R.layout.dialog_log_file_explorer);

    findViewById(R.id.Button_Dialog_LogFileExplorerCancel).setOnClickListener(this);

    ((LayoutTinyExplorer)findViewById(R.id.layoutTinyExplorer_manuals)).set_FilterAndDir(
        extensions,
        "/Acme/log");

    // A cancelable dialog can also be dismissed with the back key.
    this.setCancelable(true);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.Button_Dialog_LogFileExplorerCancel:
      this.cancel();
    }
  }

  /**
   * Sets the listener that the file explorer notifies when a file is opened.
   */
  public void setOpenListener(ResultCallback listener) {
    ((LayoutTinyExplorer)findViewById(R.id.layoutTinyExplorer_manuals)).setOnInelStdOpenIntentListener(listener);
  }

}
