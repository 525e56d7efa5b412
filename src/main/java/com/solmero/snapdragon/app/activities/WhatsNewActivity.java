/*
 * Lists the notes for the current app version and each earlier version above 23 that has a
 * whats_new_<n> string array, newest first. The list rows are disabled. Opening the screen stores
 * WHATS_NEW_SHOW_ON_START as false and cancels the notification with id 4452. If the launching
 * intent carries a last version of zero or more, OK also opens the main app; otherwise OK only
 * closes.
 */
package com.solmero.snapdragon.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.notification.BeNotificationManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WhatsNewActivity extends BaseActivity {

    private ListView listView;
    private static final Logger logger = LoggerFactory.getLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_whats_new);

        // Falls back to -1 when the extra is absent, which selects the close-only button.
        int lastVersion = getIntent().getIntExtra("INTENT_EXTRA_LAST_VERSION", -1);

        setButtonAction(lastVersion);

        displayText();

        updateWhatsNewShow();

        removeNotification();
    }

    private void updateWhatsNewShow() {
        try {
            // Stores the text "false", so the screen is no longer flagged to show on start.
            // Failures are only logged.
            getDb().getKeyValueDao().setValue("WHATS_NEW_SHOW_ON_START", String.valueOf(false));
        } catch (Exception e) {
            logger.e("WhatsNewActivity.updateWhatsNewShow(): ERROR", e);
        }
    }

    private void removeNotification() {
        BeNotificationManager.cancelNotification(this, 4452);
    }

    private void displayText() {
        listView = (ListView) findViewById(R.id.whats_new_list);
        List<WhatsNew> data = getWhatsNewList();
        WhatsNewAdapter adapter = new WhatsNewAdapter(data);
        listView.setAdapter(adapter);
        listView.setClickable(false);
    }

    private void setButtonAction(final int lastVersion) {
        Button button = (Button) findViewById(R.id.button_ok);
        if (lastVersion >= 0) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSBG();
                    finish();
                }
            });
        } else {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void launchSBG() {
        Intent launchIntent = Util.getSBGLaunchIntent(this, MainActivity.class, true);
        startActivity(launchIntent);
    }

    /**
     * Walks version codes down from the current one to 24 and looks up each array by name. Ids of
     * 0 (not found) and empty arrays are skipped. For example, at version 27 with arrays only for
     * 27 and 25, two entries result.
     */
    private List<WhatsNew> getWhatsNewList() {
        int currentVersion = SnapdragonSystemUtils.getMyVersion(this);

        List<WhatsNew> ret = new ArrayList<WhatsNew>();

        for (int i = currentVersion; i > 23; i--) {
            String whats_new_version = "whats_new_" + i;
            int id = getResources().getIdentifier(whats_new_version, "array", getPackageName());
            if (id > 0) {
                String[] texts = getResources().getStringArray(id);

                if (texts != null && texts.length > 0) {
                    WhatsNew whatsNew = new WhatsNew(i, texts);
                    ret.add(whatsNew);
                }
            }
        }

        // compareTo orders by descending version, which matches the order the loop adds entries.
        Collections.sort(ret);
        return ret;
    }

    private class WhatsNewAdapter extends ArrayAdapter<WhatsNew> {

        private WhatsNewAdapter(List<WhatsNew> data){
            // The base adapter is given the version TextView for its default binding. getView
            // overrides that binding and fills both texts itself.
            super(WhatsNewActivity.this,R.layout.list_item_whats_new, R.id.whats_new_version, data);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so rows cannot be tapped or selected.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated, and its two TextViews are cached in a Holder tag, only when no
            // recycled view is passed in. Recycled rows reuse the cached views.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.list_item_whats_new, null);
                Holder holder = new Holder();
                holder.version = (TextView) convertView.findViewById(R.id.whats_new_version);
                holder.text = (TextView) convertView.findViewById(R.id.whats_new_text);

                convertView.setTag(holder);
            }

            Holder holder = (Holder) convertView.getTag();

            WhatsNew whatsNew = getItem(position);

            holder.version.setText(whatsNew.getVersionString());
            holder.text.setText(whatsNew.getText());

            return convertView;
        }

        private class Holder{

            TextView text;
            TextView version;

        }
    }

    /**
     * One release entry. Array element 0 is the heading shown as the version, and the remaining
     * elements are its bullet points.
     */
    private class WhatsNew implements Comparable<WhatsNew>{

        private int versionNo;
        private List<String> text;

        public WhatsNew(int versionNo, String[] array){
            this.versionNo = versionNo;

            text = new ArrayList<String>();
            text.addAll(Arrays.asList(array));
        }

        private String getVersionString(){
            // Requires a non-empty list; getWhatsNewList only builds entries from arrays with at
            // least one element.
            return text.get(0);
        }

        /**
         * Each element after the first becomes a line ending in a newline. A BulletSpan with a 10
         * px gap covers the text but not the newline. An entry with only a heading yields an empty
         * sequence.
         */
        private CharSequence getText(){

            CharSequence sequence = "";

            if(text != null && text.size() > 1){

                for(int i = 1; i < text.size(); i++){
                    SpannableString spannable = new SpannableString(text.get(i) + "\n");
                    spannable.setSpan(new BulletSpan(10), 0, text.get(i).length(), 0);
                    sequence = TextUtils.concat(sequence, spannable);
                }

            }

            return sequence;
        }

        @Override
        public String toString() {
            return text.get(0);
        }

        @Override
        public int compareTo(WhatsNew another) {
            // The arguments are swapped so that higher versions sort first, e.g. 30 before 25.
            return Integer.valueOf(another.versionNo).compareTo(this.versionNo);
        }
    }

}
