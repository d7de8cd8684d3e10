/*
 * ArrayAdapter that shows each string in a custom spinner item layout and undoes the system font
 * scale on its text, so items keep their unscaled size.
 */
package com.zaltatra.alpha.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatra.alpha.R;

public class SpinnerAdapter extends ArrayAdapter<String>
{
	private static final String TAG = SpinnerAdapter.class.toString();
	Context context;
	String[] items = new String[0];
	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects)
	{
		super(context, textViewResourceId, objects);
		items = objects;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view has had its text size compensated already
		boolean compensated = convertView != null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item, parent, false);
		}
		TextView tv = convertView.findViewById(R.id.tv_simple_spinner_item);
		tv.setText(items[position]);
		// Compensate for the system font scale on the item text
		try
		{
			Resources r = context.getResources();
			float scale = r.getConfiguration().fontScale;
			if (scale != 1 && !compensated)
			{
				float density = r.getDisplayMetrics().scaledDensity;
				// setTextSize takes sp, which it multiplies by scaledDensity, so dividing pixels
				// by scaledDensity and fontScale removes the scale. For example, 39px at density 3
				// and fontScale 1.3 (scaledDensity 3.9) gives about 7.7sp, which renders as 30px.
				float size = tv.getTextSize() / (density * scale);
				tv.setTextSize(size);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getView", e);
		}
		return convertView;
	}
}
