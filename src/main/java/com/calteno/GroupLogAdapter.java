/*
 * Fills one list row per activity-log entry. It turns each entry's server timestamp into local
 * date and time text, and its ChangedFrom and ChangedTo pair into an added or removed amount. The
 * adapter keeps the same list it hands to ArrayAdapter, and getView reads entries by position from
 * that shared list. The showPoints flag picks the unit label shown on every row.
 */
package com.calteno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class GroupLogAdapter extends ArrayAdapter<JSONObject>
{
	private Context context;
	private ArrayList<JSONObject> logEntries; 
	private boolean showPoints;
	private int layoutResource;
	
	public GroupLogAdapter(Context context, int resource, ArrayList<JSONObject> logEntries, boolean showPoints) 
	{
		super(context, resource, logEntries);

		this.logEntries = logEntries;
		this.context = context;
		this.showPoints = showPoints;
		this.layoutResource = resource;
	}

	/**
	 * Pads to two digits for the date and time text: 7 gives "07" and 12 gives "12".
	 */
	private String print(int number)
	{
		return (number >= 10 ? number + "" : "0" + number);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;

		// A row passed in by the list is reused; only when none is given is a new row inflated.
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResource, null);
		}

		JSONObject currentLogEntry = logEntries.get(position);
		
		try 
		{
			// Creates a date object with the current time
			Calendar past = Calendar.getInstance();
			Calendar now = Calendar.getInstance();

			// Gets the current time zone offset in milliseconds
			TimeZone tz = TimeZone.getDefault();
			// The offset is taken for the present moment, not for the entry's own time, and is
			// added to the parsed time. For example, an offset of two hours moves 10:15 to 12:15.
			int currentTimezoneMillis = tz.getOffset(now.getTimeInMillis());

			// Try to parse a date from an ISO string.
			String[] values = currentLogEntry.getString("DateTime").split("-");
			// Expects "year-month-day hour:minute:second". Splitting on '-' leaves the day and the
			// time together in values[2], and the text after its space is then split on ':'.
			String[] timeValues = values[2].substring(values[2].indexOf(" ") + 1).split(":");

			// Calendar months start at 0, hence the minus one on the month.
			past.set(Integer.valueOf(values[0]), Integer.valueOf(values[1]) - 1, Integer.valueOf(values[2].substring(0, values[2].indexOf(" "))), Integer.valueOf(timeValues[0]), Integer.valueOf(timeValues[1]), Integer.valueOf(timeValues[2]));
			past.add(Calendar.MILLISECOND, currentTimezoneMillis);

			((LinearLayout)row.findViewById(R.id.log_layout)).setBackgroundColor(position % 2 == 0 ? 0xFFFEFEFE : 0xFFEBEBEB);
			((TextView)row.findViewById(R.id.log_date)).setText(print(past.get(Calendar.DAY_OF_MONTH)) + "/" + print(past.get(Calendar.MONTH) + 1) + "/" + past.get(Calendar.YEAR));
			((TextView)row.findViewById(R.id.log_time)).setText(print(past.get(Calendar.HOUR_OF_DAY)) + ":" + print(past.get(Calendar.MINUTE)));
			((TextView)row.findViewById(R.id.log_admin)).setText(currentLogEntry.getString("Username"));

			// Example: ChangedFrom 5 and ChangedTo 3 give -2, shown as removed with an amount of
			// 2; a difference of 0 also shows removed.
			int changeDifference = Integer.valueOf(currentLogEntry.getString("ChangedTo")) - Integer.valueOf(currentLogEntry.getString("ChangedFrom"));
			((TextView)row.findViewById(R.id.log_add_remove)).setText(changeDifference > 0 ? R.string.added : R.string.removed);
			((TextView)row.findViewById(R.id.log_amount)).setText(Math.abs(changeDifference) + "");

			((TextView)row.findViewById(R.id.log_type)).setText(showPoints ? R.string.points : R.string.tickets_2);

			// Changed names either a cap setting or, in any other case, the user it applied to,
			// which is appended after the user label.
			if (currentLogEntry.getString("Changed").equals("TicketNumber"))
				((TextView)row.findViewById(R.id.log_user)).setText(R.string.max_tickets);
			else if (currentLogEntry.getString("Changed").equals("MaxPoints"))
				((TextView)row.findViewById(R.id.log_user)).setText(R.string.max_points);
			else
				((TextView)row.findViewById(R.id.log_user)).setText(row.getResources().getString(R.string.user) + " " + currentLogEntry.getString("Changed"));
		} 
		catch (Exception e) { e.printStackTrace(); }

		// If parsing failed part way, the row keeps whatever was set before the failure, including
		// text left over from a reused row.
		return row;
	}
}
