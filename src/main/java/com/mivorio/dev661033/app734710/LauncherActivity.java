/*
 * The app's start: lists the screens named in R.array.activity_000_classes by their
 * <Class>_activity_title strings and starts the one tapped. The screens navigate up to it.
 */
package com.mivorio.dev661033.app734710;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onItemClick maps a list position back to its class name. The
        // titles are built in the same order, so position i names the same screen in both arrays.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Each class name needs a string resource named "<name>_activity_title". For example,
            // "Foo" looks up Foo_activity_title. If none exists, getIdentifier returns 0 and
            // getString throws.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string",
                    getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Joins the package name and the simple class name, so each listed screen must sit
        // directly in the app's package, such as <package>.Foo.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
