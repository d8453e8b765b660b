/*
 * Lists the tasks whose name contains the text typed in the search field, ignoring case, and
 * narrows the list with every letter typed. A tap opens the task card; on return the search runs
 * again, so changed or deleted tasks show as they are now.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.ui.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * _matches is the same list object the adapter below is built on, and showMatches clears and
 * refills it in place; assigning a new list to this field would leave the adapter showing the old
 * one.
 */
public class Search extends AppCompatActivity implements AdapterView.OnItemClickListener, TextWatcher {

	private EditText _searchField;
	private List<Task> _matches = new ArrayList<Task>();
	private TaskListItemAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// No comparator is passed and _matches is never sorted, so matches appear in the order
		// getTasks yields them.
		_adapter = new TaskListItemAdapter(this, R.layout.task_list_item, _matches, null);
		ListView list = (ListView) findViewById(R.id.search_results);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(this);

		_searchField = (EditText) findViewById(R.id.search_field);
		_searchField.addTextChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs with the field's current text. On first start that text is empty, and since every
		// name contains "", all tasks are listed.
		showMatches(_searchField.getText().toString());
	}

	private void showMatches(String text) {
		// Trimmed and lowercased, as each name is below: typing " Rent" finds "Pay the rent".
		String searchText = text.trim().toLowerCase();
		_matches.clear();
		for (Task task : DataModel.getInstance(this).getTasks()) {
			if (task.getName().toLowerCase().contains(searchText)) {
				_matches.add(task);
			}
		}
		// Required because the list changed in place; without it the ListView keeps showing stale
		// rows.
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Called for deletions as well as additions, so removing letters widens the list again.
		showMatches(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ViewTaskCard.class);
		// position indexes _matches directly, which stays in step with the rows because the
		// adapter shares that list.
		intent.putExtra("TASK_ID", _matches.get(position).getId());
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			UiUtil.performClosingAnimation(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
