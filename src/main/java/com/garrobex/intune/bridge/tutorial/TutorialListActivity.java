package com.garrobex.intune.bridge.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.ViewIds;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Activity that shows a list of all of the tutorials including some metadata:
 * the title and the icon. The tutorial list starts another
 * activity, using an intent, that acts as a container for the tutorial (ie, showing
 * the screens for that tutorial).
 */
public final class TutorialListActivity extends AppCompatActivity {

    /**
     * Activity lifecycle function
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_list);
        Toolbar toolbar = (Toolbar) findCachedView(ViewIds.toolbar);
        // The toolbar has to become the support action bar before getSupportActionBar can return
        // it.
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView tutorialsList = (RecyclerView) findCachedView(ViewIds.tutorials_list);
        tutorialsList.setLayoutManager(new LinearLayoutManager(this));

        List<TutorialTypeItem> items = TutorialContent.INSTANCE.getTutorialTypes();
        // Positions reported through the item action are indexes into this list.
        TutorialListAdapter adapter = new TutorialListAdapter(items, createItemAction());
        tutorialsList.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this activity, returning to whatever started it.
        finish();
        return true;
    }

    private final Function1<Integer, Unit> createItemAction() {
        // The new activity is launched from TutorialListActivity.this.
        return new Function1<Integer, Unit>() {

            @Override
            public Unit invoke(Integer position) {
                launchTutorial(position);
                return Unit.INSTANCE;
            }

            public void launchTutorial(int position) {
                Intent intent = new Intent(TutorialListActivity.this, TutorialActivity.class);

                // The reminder flag is passed on from this activity's own intent, and is false
                // when absent.
                intent.putExtra(TutorialActivity.EXTRA_SHOW_REMINDER,
                        getIntent().getBooleanExtra(TutorialActivity.EXTRA_SHOW_REMINDER, false));

                // The list is fetched again, so its order must match the one given to the adapter
                // or a position picks the wrong tutorial. A position past the end throws.
                List<TutorialTypeItem> items = TutorialContent.INSTANCE.getTutorialTypes();
                intent.putExtra(TutorialActivity.EXTRA_TUTORIAL_TYPE, items.get(position).getType());
                startActivity(intent);
            }
        };
    }

    private HashMap viewCache;

    // Looks up a view by id once and keeps it for later calls.
    public View findCachedView(int id) {
        // The map is only created on the first lookup.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // A view that is not found is stored as null, which reads as a miss, so it is looked up
        // again on the next call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
