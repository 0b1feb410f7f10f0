/*
 * Shows the screens of one tutorial as swipeable pages. The tutorial type and a reminder flag come
 * from the launching intent, the screen list is loaded for that type, and a pager with a linked
 * tab strip shows one page per screen. Skip closes the activity, or opens a message dialog instead
 * when the reminder flag is set. Next advances one page and closes the activity on the last page,
 * where the page listener shows Done and hides Skip.
 */
package com.garrobex.intune.bridge.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.R;
import com.garrobex.intune.bridge.utils.DialogLauncher;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.List;

/**
 * Container activity for the screens of one tutorial.
 */
public class TutorialActivity extends MAMAppCompatActivity {

    private static final String LOG_TAG = TutorialActivity.class.getSimpleName();

    /**
     * Keys of the intent extras read below: the tutorial type as a serializable TutorialType and
     * the reminder flag as a boolean.
     */
    public static final String EXTRA_TUTORIAL_TYPE = "tutorial_type";
    public static final String EXTRA_SHOW_REMINDER = "SHOW_REMINDER";

    private Button skipButton;
    private Button nextButton;

    private List<TutorialScreenItem> tutorials;

    // Indicates whether a notice should be shown when the tutorial is skipped
    private boolean showReminder;

    @Override
    public void onMAMCreate(Bundle inState) {
        super.onMAMCreate(inState);
        BBDAppKineticsBridgeLog.detail(LOG_TAG + ": onMAMCreate: " + inState);

        // get showReminder state
        Intent intent = getIntent();
        // An absent flag means false, so Skip simply finishes.
        this.showReminder = intent.getBooleanExtra(EXTRA_SHOW_REMINDER, false);

        TutorialType tutorialType = (TutorialType) intent.getSerializableExtra(EXTRA_TUTORIAL_TYPE);
        this.tutorials = TutorialContent.INSTANCE.getScreens(tutorialType);

        setContentView(R.layout.activity_tutorial);

        final TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(),
                tutorials);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // The listener reads skipButton and nextButton, which are assigned further down, so it
        // relies on no page change firing before then.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three screens, positions 0 and 1 show Next with Skip visible, and position
                // 2 shows Done with Skip hidden. With one screen the first branch matches, so that
                // page keeps Next.
                if (position == 0) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.next);
                } else if (position == tutorials.size() - 1) {
                    skipButton.setVisibility(View.INVISIBLE);
                    nextButton.setText(R.string.done);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.next);
                }

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Passing true keeps the tabs in step if the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);

        skipButton = (Button) findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showReminder) {
                    // Display a modal confirmation message
                    DialogLauncher.showMessageDialog(
                            TutorialActivity.this, R.string.tutorial_reminder, true);
                } else {
                    // just exit without reminder message
                    finish();
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = viewPager.getCurrentItem();
                // getCount() is the screen count, so this checks for the last page. For example,
                // with 3 screens index 2 finishes instead of moving on.
                if (currentItem == pagerAdapter.getCount() - 1) {
                    finish();
                } else {
                    // Moves one page on with a smooth scroll, which also fires onPageSelected.
                    viewPager.setCurrentItem(currentItem + 1, true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow returns to the parent activity within the same task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
