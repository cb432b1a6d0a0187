/*
 * Fills the home list from two parallel string arrays, the titles shown and the activity class
 * names opened, and starts the class at the tapped row.
 */
package com.mivorio.dev614087.app989456;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: lists its screens by title and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
        // Row positions index this array, so it needs at least as many entries as the titles
        // array; setClassName puts each name in this app's package as given, so entries must be
        // full class names.
        final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = getResources().getStringArray(R.array.home_screen_titles);
        ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
    }
}
