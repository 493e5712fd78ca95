/*
 * SimpleAdapter that binds each row as usual, then overrides its background and keeps a typed
 * reference to the same data list.
 */
package app.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/*
 * gives every row of the file list the same background color
 */
public class FileListAdapter extends SimpleAdapter
{

	public int[] rowColors = {0x80000080, 0x80808080, 0x80808080};
	public List<FileItem> files;

	@SuppressWarnings("unchecked")
	public FileListAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		// The cast is unchecked, so elements that are not FileItem fail only when later read as
		// one.
		this.files = (List<FileItem>)data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		// A solid color leaves the row with a ColorDrawable background, which FileListDialog's
		// click handler reads back.
		view.setBackgroundColor(rowColors[1]);
		
		return view;
	}
}
