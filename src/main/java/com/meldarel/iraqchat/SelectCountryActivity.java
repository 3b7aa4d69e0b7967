package com.meldarel.iraqchat;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldarel.registration.PhoneNumberActivity;
import com.meldarel.support_classes.JoChatUtils;

/**
 * List of countries with their dialling codes; the choice goes back to PhoneNumberActivity.
 */
public class SelectCountryActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "SelectCountryActivity";
	String[] names;
	String[] codes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_country);
		// Two arrays of the same length: a name and its code share the index.
		names = getResources().getStringArray(R.array.country_names);
		codes = getResources().getStringArray(R.array.country_codes);
		String[] items = new String[names.length];
		for (int i = 0; i < names.length; i++)
			items[i] = names[i] + " (+" + codes[i] + ")";
		ListView list = (ListView) findViewById(R.id.countries_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JoChatUtils.currentContext = this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// PhoneNumberActivity reads these in its onResume.
		PhoneNumberActivity.selectedCountryName = names[position];
		PhoneNumberActivity.selectedCountryCode = codes[position];
		finish();
	}
}
