/*
 * Adds to the day view's reordering a rule that a task may not move up past a calendar event; it
 * shows a toast instead, and every other move goes to ReorderDelegate.
 */
package com.melrator.viira_android;

import android.content.Context;
import android.widget.Toast;

import com.melrator.viira_android.adapters.DayViewListItemAdapter;
import com.melrator.viira_android.calendar.AndroidCalendarEvent;

public class DayViewReorderDelegate extends ReorderDelegate 
{
	public DayViewReorderDelegate(Context parent, DayViewListItemAdapter adapter, TaskReorderExecutor reorderExecutor) 
	{
		super(parent, adapter, reorderExecutor);
	}
	
	@Override
	public void onUpClicked() 
	{
		int currentIndexSelected = m_adapter.getIndexSelectedForReorder();
		// Index 0 has nothing above it, so the check starts at 1; for example, with index 2
		// selected and an AndroidCalendarEvent at index 1, the move is blocked.
		if (currentIndexSelected >= 1) 
		{
			Object itemAbove = m_adapter.getItem(currentIndexSelected-1);
			if (itemAbove instanceof AndroidCalendarEvent)
			{
				Toast.makeText(m_context, "Tasks cannot be reoredered ahead of calendar events", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		super.onUpClicked();
	}	
	
}
