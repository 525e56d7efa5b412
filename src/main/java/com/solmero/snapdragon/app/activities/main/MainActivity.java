package com.solmero.snapdragon.app.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.BaseActivity;
import com.solmero.snapdragon.app.activities.WhatsNewActivity;
import com.solmero.snapdragon.app.activities.WidgetsTutorialActivity;
import com.solmero.snapdragon.app.activities.settings.SettingsActivity;
import com.solmero.snapdragon.app.activities.tutorial.TutorialActivity;
import com.solmero.snapdragon.app.data.upload.DataUpload;
import com.solmero.snapdragon.app.fragments.activity.TimeCapsuleFragment;
import com.solmero.snapdragon.app.fragments.apps.AppListFragment;
import com.solmero.snapdragon.app.fragments.extras.ExtrasFragment;
import com.solmero.snapdragon.app.fragments.status.StatusContainerFragment;
import com.solmero.snapdragon.app.ui.AboutActivity;
import com.solmero.snapdragon.app.ui.HelpActivity;
import com.solmero.snapdragon.app.ui.TestLocalizationActivity;

import roboguice.util.RoboAsyncTask;

/**
 * The main screen: the Status, Apps, Activity and Extras tabs, and the menu.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final int[] TAB_TITLES = {R.string.tab_title_status, R.string.tab_title_apps,
            R.string.tab_title_activity, R.string.tab_title_extras};

    private final Fragment[] pages = new Fragment[TAB_TITLES.length];
    private ViewPager viewPager;
    private LinearLayout tabStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        // Update status notification
        sendBroadcast(new Intent(BatteryAppConstants.Notifications.INTENT_ONGOING_NOTIFICATION_DISPLAY_ACTION));

        pages[BatteryAppConstants.TAB_INDEX_STATUS] = StatusContainerFragment.newInstance();
        pages[BatteryAppConstants.TAB_INDEX_APPS] = AppListFragment.newInstance();
        pages[BatteryAppConstants.TAB_INDEX_ACTIVITY] = TimeCapsuleFragment.newInstance();
        pages[BatteryAppConstants.TAB_INDEX_EXTRAS] = ExtrasFragment.newInstance();

        tabStrip = new LinearLayout(this);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(TAB_TITLES[i]);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            tabStrip.addView(tab);
        }
        ((HorizontalScrollView) findViewById(R.id.tab_scroller)).addView(tabStrip);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // the pages put their own fragments into their views: keep every page's view
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                pages[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        viewPager.setOnPageChangeListener(this);
        onPageSelected(BatteryAppConstants.TAB_INDEX_STATUS);
    }

    public void setCurrentTab(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        if (pages[position] instanceof RefreshCallback) {
            ((RefreshCallback) pages[position]).refresh(this);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.be_menu, menu);

        menu.findItem(R.id.dev_menu_upload_data).setVisible(isDevModeEnabled());
        menu.findItem(R.id.dev_menu_test_functions).setVisible(isDevModeEnabled());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == BatteryAppConstants.RESULT_DONT_RELOAD_APPS) {
            pages[BatteryAppConstants.TAB_INDEX_APPS].onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_widgets:
                startActivity(new Intent(this, WidgetsTutorialActivity.class));
                break;
            case R.id.menu_tutorial:
                final Intent tutorialIntent = new Intent(this, TutorialActivity.class);
                tutorialIntent.putExtra("hide_other_button", true);
                startActivityForResult(tutorialIntent, BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_help:
                startActivityForResult(new Intent(this, HelpActivity.class), BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_whats_new:
                startActivityForResult(new Intent(this, WhatsNewActivity.class), BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_share:
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_share_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share_text));
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.menu_share)),
                        BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.menu_about:
                startActivityForResult(new Intent(this, AboutActivity.class), BatteryAppConstants.RESULT_DONT_RELOAD_APPS);
                break;
            case R.id.dev_menu_upload_data:
                new UploadDataTask(this).execute();
                break;
            case R.id.dev_menu_test_functions:
                startActivity(new Intent(this, TestLocalizationActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private final class UploadDataTask extends RoboAsyncTask<String> {

        @Inject
        private DataUpload dataUpload;

        private Context context;

        private UploadDataTask(final Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public String call() throws Exception {
            String resultString = null;
            try {
                resultString = this.dataUpload.uploadData(getDb(), this.context).getResult();
                this.dataUpload.uploadMlData(getDb(), this.context);
            } catch (Exception e) {
                logger.e("Error uploading data", e);
            }
            return resultString;
        }

        @Override
        protected void onSuccess(final String result) throws Exception {
            if ("success".equals(result)) {
                Toast.makeText(MainActivity.this, R.string.data_upload_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, R.string.data_upload_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
