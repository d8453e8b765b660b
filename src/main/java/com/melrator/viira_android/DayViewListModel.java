package com.melrator.viira_android;

import com.melrator.viira_android.model.Task;

import java.util.List;

public class DayViewListModel
{
	private List m_taskList;
	// index of the selected task by user for reorder.
	private int m_indexSelectedForReorder = -1;
	
	public DayViewListModel (List taskList)
	{
		m_taskList = taskList;
	}
	
	public void setIndexSelectedForReorder(int index)
	{
		// -1 means no task is selected for reordering
		m_indexSelectedForReorder = index;
	}
	
	public int getIndexSelectedForReorder()
	{
		return m_indexSelectedForReorder;
	}	
	
	public boolean isIndexSelectedForReorder(int index)
	{
		return (m_indexSelectedForReorder != -1 && index == m_indexSelectedForReorder);
	}

	public void addTask(Task task) {
		m_taskList.add(task);
	}
}
