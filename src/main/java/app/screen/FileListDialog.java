/*
 * Shows a selectable list of parameter files: built-in defaults chosen by the drive type, plus
 * files from a target directory whose extension matches a filter. Picking a row highlights it,
 * stores its path in selectedPath and enables the OK button, while Cancel closes the dialog. A
 * one-second poll keeps the dialog open only while the device reports state 3 and the dialog is
 * showing. closeDialog is the shared exit; it stops that poll before dismissing.
 */
package app.screen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.visu.MainActivity;
import com.dalvevex.visu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListDialog extends Dialog
{

	/* 
	 * variables managing layout and user response
	 * 
	 */
	public ListAdapter adapter;

	public Button   okButton = null;
	public Button   cancelButton = null;
	public TextView titleView = null;
	public ListView listView;

	public File[] files;
	public String[] fileNames;
	public String fileEnding;

	public View   selectedView = null;
	public int    savedBackgroundColor;
	public String selectedPath;

	public MainActivity mainActivity;
	public Handler handler;

	/* 
	 * constructor of the file_list dialog
	 * 
	 */
	public FileListDialog(Context context, MainActivity activity, int theme, String target_directory, String filter_file_ending)
	{
		super(context, theme);
		Log.d("CustomDialogFileList","constructor");

		mainActivity = activity;
		setContentView(R.layout.file_list);

		// get widgets
		titleView     = (TextView) findViewById(R.id.file_list_title);
		okButton      = (Button) findViewById(R.id.file_list_Button_ok);
		okButton.setEnabled(false);
		cancelButton  = (Button) findViewById(R.id.file_list_Button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				closeDialog();
			}
		});
		listView = (ListView) findViewById(R.id.file_list_list);

		// get content of target directory
		File file = new File(target_directory);
		files = file.listFiles();
		// A missing folder lists no custom files.
		if (files == null) files = new File[0];
		// buildFileList reads files, fileNames and fileEnding, so all three must be set before it
		// runs; fileNames serves only as its loop bound.
		fileNames = new String[files.length];

		// filter setting
		fileEnding = filter_file_ending;

		// build file list
		List<FileItem>list = buildFileList();

		// Create the adapter with the file list
		adapter = new FileListAdapter(activity, list, android.R.layout.simple_list_item_2,
				new String[] { FileItem.MODEL_KEY, FileItem.MAKE_KEY, FileItem.FILEPATH_KEY },
				new int[] { android.R.id.text1, android.R.id.text2 });
		// Set The Adapter
		listView.setAdapter(adapter);

		// register onClickListener to handle the selected file
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			// getItem returns the list element itself, which is a FileItem.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// retrieve the selected file
				FileItem selected_file = (FileItem) adapter.getItem(position);

				// SimpleAdapter binds only as many keys as there are view ids, so text1 shows the
				// model and text2 the make, and the path is read from the item's field.
				selectedPath = selected_file.filepath;
				Log.e("TAG", selectedPath);

				// The previously picked row gets back the color it had before; on the first pick
				// there is nothing to restore.
				if (selectedView != null) 
				{
					selectedView.setBackgroundColor(savedBackgroundColor);
				}
				selectedView = view;
				// The cast relies on FileListAdapter's solid row background, and the color is
				// saved before the highlight overwrites it.
				ColorDrawable colordrawable = (ColorDrawable) view.getBackground();
				savedBackgroundColor = colordrawable.getColor();
				view.setBackgroundColor(0xF0F9A72A);

				if (!okButton.isEnabled()) 
				{
					okButton.setEnabled(true);
				}
			}
		});

		// Handler() binds to the constructing thread's Looper, so the dialog must be built on a
		// thread that has one. pollRunnable is a field initializer and is already set here.
		handler = new Handler();
		handler.postDelayed(pollRunnable, 1000);

	} 

	/* 
	 * builds the list of default parameter files and matching files of the target directory
	 * 
	 */
	public final List<FileItem> buildFileList()
	{
		List<FileItem>list = new ArrayList<FileItem>();

		// the default parameter files depend on the operation mode
		if (mainActivity.driveController.getDriveType() == 2)
		{
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_sp4000_v1_2_watt)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_sp4000_v1_2_watt)));
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_sp4000_v2_0_stoeber)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_sp4000_v2_0_stoeber)));
		}
		else if (mainActivity.driveController.getDriveType() == 1)
		{
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_s_servo_all_types_v2)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_s_servo_all_types_v2)));
		}
		else if (mainActivity.driveController.getDriveType() == 5)
		{
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_spe_08)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_spe_08)));
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_spe_10)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_spe_10)));
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_spe_12)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_spe_12)));
		}
		else if (mainActivity.driveController.getDriveType() == 6)
		{
			list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_MHM_default)+"--", 
					mainActivity.getResources().getResourceEntryName(R.raw.mhm_parameter_spiq2_13_07_2020)+"."+fileEnding
					, mainActivity.getResources().getResourceName(R.raw.mhm_parameter_spiq2_13_07_2020)));
		}

		// add all files of the target directory whose ending matches the filter
		for(int i = 0; i < fileNames.length; i++)
		{
			// With ending "par", the name "set.par" has its dot at 3, so substring(4) gives "par"
			// and matches; a name without a dot gets -1, and the whole name is compared.
			int dotposition = files[i].getName().lastIndexOf(".");
			if (fileEnding.equals(files[i].getName().substring(dotposition + 1, files[i].getName().length())))
			{
				list.add(new FileItem("--"+mainActivity.getResources().getString(R.string.Text_custom_file)+"--", files[i].getName(), files[i].getAbsolutePath()));
			}
		}

		return list;
	}  

	public void closeDialog()
	{
		// Removing the pending post first keeps the poll from running after dismissal.
		handler.removeCallbacks(pollRunnable);
		this.dismiss();
	}

	// polls the device state every second and closes the dialog once it is no longer 3 or the dialog is gone
	public final Runnable pollRunnable = new Runnable() 
	{
		public void run() 
		{
			// With no activity the poll stops without reposting or closing.
			if(mainActivity != null)
			{
				if (mainActivity.device.getState() == 3 && isShowing())
					handler.postDelayed(this, 1000);
				else
					closeDialog();
			}
		}
	};
}
