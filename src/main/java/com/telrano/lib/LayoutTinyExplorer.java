/*
 * A layout with a path label and a list that shows one directory below a root path: folders first,
 * then files whose names end in one of the filter extensions, each group sorted by name.
 * populateList rebuilds items (the displayed rows) and itemPaths (their targets) in the same
 * order, so a row position indexes its path directly. Tapping a readable folder moves into it and
 * remembers the scroll position for the way back up. Tapping a readable file reports its absolute
 * path to the ResultCallback. set_FilterAndDir swaps the root and the filters for a directory
 * under external storage.
 */
package com.telrano.lib;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalvevex.visu.R;

import app.util.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class LayoutTinyExplorer  extends RelativeLayout 
							 		implements AdapterView.OnItemClickListener {

	public Context context = null;
	/**
	 * One map per row, with "key" for the shown text and "image" for a drawable id, read by the
	 * SimpleAdapter.
	 */
	public  ArrayList<HashMap<String, Object>> items;
	/**
	 * Target path for each row, at the same index as its row in items.
	 */
	public List<String> itemPaths = null;
	public String currentPath = null;
	public String parentPath;
	public TextView pathLabel;
	/**
	 * List position per directory path, written when leaving a directory for a child and read when
	 * coming back up.
	 */
	public HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
	public String rootPath = null;
	/**
	 * Length of the storage prefix that is cut from the label; 0 shows the full path.
	 */
	public int rootPathLength = 0;

	public ListView listView = null;
	public ResultCallback listener = null; // async recipient
	public InputMethodManager inputMethodManager = null;
	
	/**
	 * Suffixes matched case-insensitively; null lists every file.
	 */
	public String [] fileFilters = { ".pdf" };
	/**
	 * root_abs_path is joined to the storage path with no separator, so "/Download" gives
	 * "<storage>/Download"; if that is not an existing directory, nothing changes.
	 */
	public void set_FilterAndDir( String[] filtersIncludes ,String root_abs_path	 ) { 		
		String temp_root_path = Environment.getExternalStorageDirectory().getAbsolutePath() ;
		if ( isValidDirectory( temp_root_path + root_abs_path ) ) {  // must have abs path
			rootPath =  temp_root_path + root_abs_path ;
			// Only the storage prefix is hidden, so the label shows paths from "/Download" onward.
			rootPathLength = temp_root_path.length();
			currentPath = rootPath;
			fileFilters = filtersIncludes;
			changeDirectory(currentPath);
		}
	}

	public LayoutTinyExplorer(Context context) {
		super(context);
		setup(context);
	}

	public LayoutTinyExplorer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public LayoutTinyExplorer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	public void setOnInelStdOpenIntentListener(ResultCallback intentListener){
		this.listener = intentListener;
	}

	private void  setup (Context ctx) {

		int layoutId = R.layout.tiny_file_explorer;
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(layoutId, this);
		this.context = ctx;

		if ( !isInEditMode() )  {
			inputMethodManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);;
		}

		listView = (ListView) findViewById(R.id.listView_file_explorer_nav);
		listView.setOnItemClickListener (this);
		pathLabel = (TextView) findViewById(R.id.textView_file_explorer_path);

		// Root becomes <storage>/Download if it exists, else the storage directory itself; the
		// first listing is <root>/Documents when present.
		rootPathLength = 0;
		String temp_root_path = Environment.getExternalStorageDirectory().getAbsolutePath() ;
		if ( temp_root_path  == null )
			 temp_root_path = Environment.getDataDirectory().getAbsolutePath() ;
		
		String temp_start_path = null;
		if ( temp_root_path != null ) {
			if ( isValidDirectory( temp_root_path + "/Download") ) {
				rootPath = temp_root_path + "/Download" ;
				// The prefix is hidden only in the Download case; otherwise rootPathLength stays 0
				// and the label shows full paths.
				rootPathLength = temp_root_path.length();
			} else 
				rootPath = temp_root_path ;

			if ( isValidDirectory(rootPath+"/Documents") )
				 temp_start_path =  rootPath + "/Documents" ;
		} 

		// "/" keeps changeDirectory and populateList working on a non-null path when no storage
		// directory is found.
		if ( rootPath  == null ) 	rootPath = "/"; // ensure Directory change valid
		if ( temp_start_path  == null )  temp_start_path = rootPath;
		// Must be set before changeDirectory, which compares against currentPath.length().
		currentPath = rootPath;

		changeDirectory(temp_start_path);
	}

	private void hideSoftKeyboard(View view) {
		//Prevent keyboard pop-up
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	};
	
	public final boolean isValidDirectory( String path ) {
		File file  = new File( path );
		boolean isDir  = file.isDirectory();
		boolean exist  = file.exists();	
		if ( isDir && exist )  return true;
		else return false;
	}

	public final void changeDirectory(String path) {
		// A shorter path means moving up, e.g. /s/Download/x to /s/Download. The lookup uses
		// parentPath from the previous listing, so it must happen before populateList overwrites
		// it.
		boolean parentReposition = (path.length() < currentPath.length());
		Integer scrollPosition = scrollPositions.get(parentPath);
		populateList(path);
		//Restore previous position if we go from child to parent
		if (listView != null && scrollPosition != null && parentReposition) {
			listView.setSelection(scrollPosition);
		}
	}

	public final void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("key", fileName);
		item.put("image", imageId);
		items.add(item);
	} 

	@SuppressWarnings("unchecked")
	public final void populateList(String path) {

		// May be replaced by rootPath below if this directory can't be listed.
		this.currentPath = path;
		List<String> itemNames = new ArrayList<String>();
		this.itemPaths = new ArrayList<String>();
		SimpleAdapter fileList;
		items = new ArrayList<HashMap<String, Object>>();
		File fileSystem = new File(currentPath);
		File[] files = fileSystem.listFiles(); 
		//Fall back to the root if the directory can't be listed
		if (files == null) {
			currentPath = rootPath ;
			fileSystem = new File(currentPath);
			files = fileSystem.listFiles();
			if (files == null) files = new File[0]; // the root can't be listed either: no entries
		} //if

		// E.g. with storage "/storage/emulated/0" (length 19), "/storage/emulated/0/Download/x" is
		// shown as "/Download/x"; a path no longer than the prefix is shown whole.
		if (currentPath.length() > rootPathLength) {
			//Not at the root
			pathLabel.setText(context.getText(R.string.location)+": " + currentPath.substring(rootPathLength));
		}
		else {
			pathLabel.setText(context.getText(R.string.location)+": " + currentPath);
		} //if

		// At the root there are no up rows; elsewhere the first row jumps to the root and the
		// second goes to the parent.
		if (!currentPath.equals(rootPath)) {
			itemNames.add(rootPath);
			addItem("|<--", R.drawable.orange_folder);
			itemPaths.add(rootPath);

			itemNames.add("../");
			addItem("<--", R.drawable.orange_folder);
			itemPaths.add(fileSystem.getParent());
			this.parentPath = fileSystem.getParent();
		} //if

		// TreeMaps sort by String order, so uppercase names come before lowercase. Name-to-name
		// and name-to-path maps share the same keys, so their values come out in matching order.
		TreeMap<String, String> dirsMap = new TreeMap<String, String>();
		TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
		TreeMap<String, String> filesMap = new TreeMap<String, String>();
		TreeMap<String, String> filesPathMap = new TreeMap<String, String>();
		String itemName = "";
		for (File file : files) {
			if (file.isDirectory()) {
				itemName = file.getName();
				dirsMap.put(itemName, itemName);
				dirsPathMap.put(itemName, file.getPath());
			} else {
				itemName = file.getName();
				boolean found = false;
				// Both sides are lowercased, so "A.PDF" matches ".pdf".
				String temp = itemName.toLowerCase() ;
				if ( fileFilters != null) {
					for (int j=0; j<fileFilters.length; j++){
						String filterExt = fileFilters[j].toLowerCase();
						if ( temp.endsWith( filterExt ) )  { found = true; break; }
					}
					if ( found ) {
						filesMap.put(itemName, itemName); 
						filesPathMap.put(itemName, file.getPath());
					}
				} else { // NULL file filter for all files
					filesMap.put(itemName, itemName); 
					filesPathMap.put(itemName, file.getPath());
				}
			} //if/else
		} //for

		// tailMap("") spans every key, since every string sorts at or after "".
		itemNames.addAll(dirsMap.tailMap("").values());
		itemNames.addAll(filesMap.tailMap("").values());
		itemPaths.addAll(dirsPathMap.tailMap("").values());
		itemPaths.addAll(filesPathMap.tailMap("").values());
		
	    // Folder and file rows are appended to items after the adapter is built, in the same order
	    // as itemPaths, keeping row positions and paths aligned.
	    fileList = new SimpleAdapter(context, items, R.layout.file_dialog_row_large,
	    		new String[] {"key", "image"}, new int[] {R.id.fdrowtext_large, R.id.fdrowimage_large});

		for (String dir : dirsMap.tailMap("").values()) {
			addItem(dir, R.drawable.orange_folder);
		} 
		
		// Names ending in .csv get the csv icon; every other listed file gets the pdf icon,
		// whatever the filter.
		for (String file : filesMap.tailMap("").values()) 
			if (file.toLowerCase().endsWith(".csv")){
				addItem(file, R.drawable.csv_icon);
			} else {	
				addItem(file, R.drawable.pdf_icon);
			}

		fileList.notifyDataSetChanged();
		listView.setAdapter(fileList);
	} //populateList


	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			
		switch (parent.getId()) {
		
		case  R.id.listView_file_explorer_nav:  
				// position indexes itemPaths, which runs parallel to the rows, up rows included.
				File file = new File(itemPaths.get(position));

				hideSoftKeyboard(view);

				if (file.isDirectory()) {
					if (file.canRead()) {
						// Saved under the directory being left, so changeDirectory can restore it
						// when the user goes back up to it.
						scrollPositions.put(currentPath, position);
						changeDirectory(itemPaths.get(position));
					}//if directory can be read
				} else {
					// for .pdf .csv file
					if (file.exists() && file.canRead()) {
						// pass the file to the listener: 2 for .csv, 1 otherwise
						if (listener != null) {
							if ( file.getAbsolutePath().toString().toLowerCase().endsWith(".csv")  ) 	
								listener.onResult(2 ,  file.getAbsolutePath().toString(), null );
							else 
								listener.onResult(1,  file.getAbsolutePath().toString()  , null );
						}
						 // Marks the tapped file row only after the listener has been called.
						 view.setSelected(true);
					} //if file can be read
				} //if/else
				break;
		}
	} //onItemClick

}// LayoutTinyExplorer
