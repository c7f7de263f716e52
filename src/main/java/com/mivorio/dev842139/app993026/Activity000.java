package com.mivorio.dev842139.app993026;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import hotchemi.android.rate.AppRate;

/**
 * The home screen and launcher. It lists the app's screens, i.e. every other activity of the
 * manifest, in manifest order and under its label (the screen's activity title), and opens the one
 * tapped. Screens whose parent is this one name it in R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    private final List<String> screenClassNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager packageManager = getPackageManager();
        try {
            for (ActivityInfo screen : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!screen.name.equals(getClass().getName())) {
                    screenClassNames.add(screen.name);
                    titles.add(screen.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always there
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);

        // MivorioApplication sets the conditions up and counts the launches
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }
}
