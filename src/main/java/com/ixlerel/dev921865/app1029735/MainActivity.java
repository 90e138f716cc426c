/*
 * Builds a plain list holding one title per SCREENS entry and one more entry for the store link. A
 * tap on a position below SCREENS.length starts that activity, and a tap on the last position runs
 * Googleplay_1606502683_2df6e3217e's intent with this activity as context.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: an entry per audio screen, which opens it, and the Google Play link last.
 * The audio screens name it as their Up parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and SCREEN_TITLES are parallel, so index i of one must match index i of the other;
     * SCREEN_TITLES needs at least as many entries as SCREENS, or onCreate throws.
     */
    static final Class<?>[] SCREENS = {Audioplayer_1605909976_472ccbbb06.class, Audioplayer_1605909976_c921b316c3.class,
            Audioplayer_1605909977_e1396b3077.class, AudioplayerActivity.class, Audioplayer_1605909978_22c53efa57.class,
            Audioplayer_1605969215_4dee8a2108.class};
    static final int[] SCREEN_TITLES = {R.string.Audioplayer_1605909976_472ccbbb06_activity_title,
            R.string.Audioplayer_1605909976_c921b316c3_activity_title, R.string.Audioplayer_1605909977_e1396b3077_activity_title,
            R.string.AudioplayerActivity_activity_title, R.string.Audioplayer_1605909978_22c53efa57_activity_title,
            R.string.Audioplayer_1605969215_4dee8a2108_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One slot more than there are screens, for the store entry, which always comes last.
        String[] entries = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) {
            entries[i] = getString(SCREEN_TITLES[i]);
        }
        entries[SCREENS.length] = getString(R.string.Googleplay_1606502683_2df6e3217e_title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions equal array indices: with six screens, positions 0 to 5 open screens and
        // position 6 is the store entry.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1606502683_2df6e3217e().runIntent(this);
        }
    }
}
