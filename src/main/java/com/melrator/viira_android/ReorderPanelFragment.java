/*
 * A panel of up, down and close buttons under a task list in reorder mode. Each button only calls
 * the hosting activity through ReorderPanelListener; the host moves its selected task and stores
 * the new order, or leaves reorder mode.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ReorderPanelFragment extends Fragment implements View.OnClickListener {

	public interface ReorderPanelListener {
		void reorderUpClicked();
		void reorderDownClicked();
		void reorderCloseClicked();
	}

	private ReorderPanelListener _listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reorder_panel_fragment, container, false);
		view.findViewById(R.id.reorder_up_button).setOnClickListener(this);
		view.findViewById(R.id.reorder_down_button).setOnClickListener(this);
		view.findViewById(R.id.reorder_close_button).setOnClickListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_listener = (ReorderPanelListener) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reorder_up_button:
				_listener.reorderUpClicked();
				break;
			case R.id.reorder_down_button:
				_listener.reorderDownClicked();
				break;
			case R.id.reorder_close_button:
				_listener.reorderCloseClicked();
				break;
		}
	}
}
