/*
 * Shows the battery-saving benefit screen: a title, a message with tappable links, a benefit meter
 * image and a rotating hint about which saving features are switched off. Each time the fragment
 * resumes, or when refresh is called, updateUI checks a fixed sequence of stored properties and
 * conditions and picks exactly one status. The chosen status decides whether setImage shows a real
 * meter level or the level-0 placeholder, and whether setHintUI shows a hint. The view fields must
 * be set by onCreateView, and context must be set by onAttach, before updateUI runs. The cached
 * meter level is kept between refreshes so the reading is only recomputed once it is old enough.
 */
package com.solmero.snapdragon.app.fragments.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmero.consia.app.common.CalendarUtils;
import com.solmero.consia.battery.app.benefit.BenefitFactory;
import com.solmero.consia.battery.app.benefit.BenefitUtils;
import com.solmero.consia.battery.app.common.BatteryAppConstants;
import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.battery.app.handlers.ilm.IlmUtils;
import com.solmero.consia.battery.app.services.ILMService;
import com.solmero.consia.battery.app.utils.NetworkUtils;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.server.common.GoogleLocationServicesCapableType;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.WidgetsTutorialActivity;
import com.solmero.snapdragon.app.activities.main.MainActivity;
import com.solmero.snapdragon.app.activities.main.RefreshCallback;
import com.solmero.snapdragon.app.activities.settings.CRSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.GeneralSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.InactivityPowerBoostSettingsActivity;
import com.solmero.snapdragon.app.activities.settings.LPMSettingsActivity;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.notifications.OnGoingNotification;
import com.solmero.snapdragon.app.ui.appwidget.AppWidgetController;
import com.solmero.snapdragon.app.utils.SystemUtil;
import com.solmero.snapdragon.app.utils.UserBenefitImageUtil;
import com.solmero.snapdragon.app.utils.Util;
import com.solmero.snapdragon.app.utils.WhiteClickableSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Benefit/Battery meter fragment.
 */
public class BBSFragment extends BaseFragment implements RefreshCallback {

    private static Logger logger = LoggerFactory.getLogger();

    /**
     * Scale passed to UserBenefitImageUtil.resize for every meter image, both the placeholder and
     * real readings.
     */
    private static float imageScalefactor = 0.9f;

    /**
     * Index into BENEFIT_NUMBER_IMAGES for the last benefit reading; -1 means no reading has been
     * taken yet, which makes refreshBenefitReading return true.
     */
    private int currentBenefitMeterLevel = -1;

    private View rootView;

    /**
     * Application context, used only as a guard before a fresh benefit level is read; the activity
     * context is kept separately in context for strings, dialogs and intents.
     */
    private Context appContext;

    private LinearLayout hintContainer;

    private TextView titleText;

    private TextView messageText;

    private TextView benefitHintText;

    private ImageView benefitReadingImage;

    private Context context;

    /**
     * Eleven meter drawables indexed by level 0 to 10; entry 0 is also used as the "no reading
     * yet" placeholder.
     */
    private static final int[] BENEFIT_NUMBER_IMAGES = new int[] { R.drawable.sg_benefit_0,
            R.drawable.sg_benefit_1, R.drawable.sg_benefit_2, R.drawable.sg_benefit_3,
            R.drawable.sg_benefit_4, R.drawable.sg_benefit_5, R.drawable.sg_benefit_6,
            R.drawable.sg_benefit_7, R.drawable.sg_benefit_8, R.drawable.sg_benefit_9,
            R.drawable.sg_benefit_10 };

    /**
     * Dialog shown from links built by setDescription; it is replaced each time setDescription
     * processes a link and reset to null when dismissed.
     */
    private AlertDialog benefitDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frag_bbs, container, false);
        hintContainer = (LinearLayout) rootView.findViewById(R.id.hint_container);
        titleText = (TextView) rootView.findViewById(R.id.benefit_txt_title);
        messageText = (TextView) rootView.findViewById(R.id.benefit_message);
        benefitHintText = (TextView) rootView.findViewById(R.id.benefit_hint);
        benefitReadingImage = (ImageView) rootView.findViewById(R.id.benefit_image);
        return rootView;
    }

    @Override
    public void onResume() {
        // The UI is rebuilt on every resume so that settings changed in other screens show up when
        // the user returns.
        super.onResume();
        updateUI();
    }

    @Override
    public void onAttach(Activity ctx) {
        // Both contexts are captured before super.onAttach so they are already set when later
        // lifecycle callbacks run updateUI.
        appContext = ctx.getApplicationContext();
        context = ctx;
        super.onAttach(ctx);
    }

    /**
     * Update benefit/battery meter UI
     */
    private void updateUI() {
        // Defaults for the final "normal benefit" branch; each earlier branch overrides them to
        // hide the real meter image and, for learning mode, the hint too.
        boolean showBenefitHint = true;
        boolean showBenefitImage = true;
        String title = context.getString(R.string.benefit_title_text);
        try {
            // The branches below are checked in priority order and only the first match is shown,
            // so a disabled app hides every later status even if its conditions also hold.
            boolean global_enabled = batteryAppDb.getPropertyDao().getBooleanValue(
                    "GLOBAL_ENABLED");
            // 1. global kill switch
            if (!global_enabled) {
                // display title and text
                String titleText = context.getString(R.string.message_sg_disabled_title);
                String text = context.getString(R.string.message_sg_disabled);
                setTitleAndText(context, titleText, text, GeneralSettingsActivity.class, null);
                showBenefitHint = true;
                showBenefitImage = false;
                // 2. Google Loc Services
            } else if (showGLSWarning(context)) {
                String text = context.getString(R.string.message_google_location_enable);
                setTitleAndText(context, title, text, null,
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                showBenefitHint = true;
                showBenefitImage = false;

                // 3. learning mode
            } else if (IlmUtils.isInLearningMode(batteryAppDb)) {
                // set title and text
                String titleText = context.getString(R.string.learning_mode_message_short_text);
                String text = context.getString(R.string.learning_mode_message_text);
                setLearningProgressText(context, title, titleText, text);
                // While learning mode is active the learning service is started on every refresh;
                // starting a service that is already running simply delivers another start
                // request.
                context.startService(new Intent(context, ILMService.class));
                showBenefitHint = false;
                showBenefitImage = false;
                // 4. Phone must have been monitored long enough since leaving learning mode
            } else if (!BenefitUtils.isOutILMLongEnough(batteryAppDb, new Date().getTime())) {
                String titleText = context.getString(R.string.battery_saving_started_message_short_text);
                String text = context.getString(R.string.battery_saving_started_message_text);
                setDescription(context, titleText, title, text);
                showBenefitHint = true;
                showBenefitImage = false;
                // 5. phone must have been off charge long enough
            } else if (!BenefitUtils.isOffChargeForLongEnough()) {
                // The names are swapped relative to their use: message, the short text, becomes
                // the link text, and appName, the long text, becomes the dialog body.
                String appName = context.getString(R.string.battery_saving_phone_charging_alot_text);
                String message = context
                        .getString(R.string.battery_saving_phone_charging_alot_short_text);
                setDescription(context, message, title, appName);
                showBenefitHint = true;
                showBenefitImage = false;
            } else {
                // display benefit and image
                {

                    // Reached only when every earlier check passes; the default flags stay true,
                    // so the real meter image and a hint are both shown.
                    String titleText = context.getString(R.string.message_benefit_normal);
                    String text = context.getString(R.string.benefit_description);
                    setDescription(context, titleText, title, text);
                }
            }
            // The image is set before the hint; if setImage throws, the catch below skips setHint
            // and the hint area keeps its previous state.
            setImage(showBenefitImage, showBenefitHint);
            setHint(context, showBenefitHint);
        } catch (Exception ex) {
            // Any failure, including a persistence error, is only logged, leaving the views
            // showing whatever the previous update set.
            logger.e("BBSFragment: error updating UI", ex);
        }
    }

    /**
     * Returns whether the user should be asked to turn on Google location services. With the
     * stored setting TRUE, the warning shows only if the services are off. With AUTO, it shows
     * only when the device is capable and the services are off. With FALSE, it never shows. For
     * example, AUTO on a capable device with the services off returns true. The property defaults
     * to AUTO when it is unset.
     */
    private boolean showGLSWarning(Context context) throws PersistenceException {
        GoogleLocationServicesCapableType googleLocation = batteryAppDb.getPropertyDao()
                .getEnumValue(GoogleLocationServicesCapableType.class,
                        "GOOGLE_LOCATION_SERVICES_CAPABLE",
                        GoogleLocationServicesCapableType.AUTO);
        // Starts as true, so any enum value not cleared by the checks below produces a warning.
        boolean showWarning = true;
        // Only show hint for TRUE if gls is not enabled..
        if (googleLocation.equals(GoogleLocationServicesCapableType.TRUE)
                && NetworkUtils.isGoogleLocationServicesEnabled(context)) {
            showWarning = false;
        }
        // for AUTO : show hint if device is GLS capable but gls not enabled..
        if (googleLocation.equals(GoogleLocationServicesCapableType.AUTO)
                && (!NetworkUtils.isGoogleLocationServicesCapable(context) || NetworkUtils
                        .isGoogleLocationServicesEnabled(context))) {
            showWarning = false;
        }
        // for FALSE - no warning
        if (GoogleLocationServicesCapableType.FALSE.equals(googleLocation)) {
            showWarning = false;
        }

        // for auto if device is not capable no need for warning..
        if (googleLocation.equals(GoogleLocationServicesCapableType.AUTO)
                && !NetworkUtils.isGoogleLocationServicesCapable(context)) {
            showWarning = false;
        }
        return showWarning;
    }

    /**
     * Renders a title and a message. When a target activity or an intent action is given, each
     * link in the HTML message is swapped for a span that opens the activity, or fires the action
     * if no class is given; otherwise the message is shown as plain text.
     */
    private void setTitleAndText(final Context context, String title, String message,
            final Class<?> clazz, final String action) {
        if (clazz != null || action != null) {
            // Link found.
            Spanned text = Html.fromHtml(message);
            SpannableStringBuilder textSpan = new SpannableStringBuilder(text);
            // Each URLSpan from Html.fromHtml keeps its start, end and flags so the replacement
            // span covers exactly the same characters.
            URLSpan[] urls = textSpan.getSpans(0, text.length(), URLSpan.class);
            for (URLSpan span : urls) {
                int start = textSpan.getSpanStart(span);
                int end = textSpan.getSpanEnd(span);
                int flag = textSpan.getSpanFlags(span);
                WhiteClickableSpan ws = new WhiteClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clazz != null) {
                            startActivity(new Intent(context, clazz));
                        } else if (action != null) {
                            startActivity(new Intent(action));
                        }
                    }
                };
                // The new span is added before the original is removed, while start and end are
                // still valid; the URL itself is never opened.
                textSpan.setSpan(ws, start, end, flag);
                textSpan.removeSpan(span);
            }
            titleText.setText(title);
            messageText.setText(textSpan);
            // A transparent highlight avoids a coloured flash over the link when it is tapped.
            messageText.setHighlightColor(Color.TRANSPARENT);
            // LinkMovementMethod is needed for clickable spans to receive taps; without it the
            // link text is inert.
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            titleText.setText(title);
            messageText.setText(message);
        }
    }

    private void setLearningProgressText(Context context, String title, String message,
            String text) throws Exception {
        // The hours remaining until learning mode ends become a progress string that fills the
        // format placeholder in text, and the result is the body of the dialog opened from the
        // message link.
        int hoursLeft = CalendarUtils.getHoursTo(Util.getLearningModeExit(batteryAppDb));
        String value = OnGoingNotification.getLearningModeProgressText(context, hoursLeft);
        String appName = String.format(text, value);
        setDescription(context, message, title, appName);

    }

    /**
     * Shows ttext as the title and message as HTML, and wires every link in message to a dialog
     * whose title is ttext and whose body is text. A message without links still replaces the
     * title and text, but no dialog is created.
     */
    private void setDescription(final Context context, final String message, String ttext,
            String text) {
        Spanned tx = Html.fromHtml(message);
        SpannableStringBuilder textSpan = new SpannableStringBuilder(tx);
        URLSpan[] urls = textSpan.getSpans(0, tx.length(), URLSpan.class);

        for (URLSpan span : urls) {
            int start = textSpan.getSpanStart(span);
            int end = textSpan.getSpanEnd(span);
            int flag = textSpan.getSpanFlags(span);
            // A new dialog is built for each link, so every span holds its own dialog instance
            // while the benefitDialog field keeps only the last one.
            setDialog(context, ttext, text);
            WhiteClickableSpan ws = new WhiteClickableSpan(benefitDialog);
            textSpan.setSpan(ws, start, end, flag);
            textSpan.removeSpan(span);
        }
        titleText.setText(ttext);
        messageText.setHighlightColor(Color.TRANSPARENT);
        messageText.setText(textSpan);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setDialog(Context context, String ttext, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ttext);
        builder.setMessage(text);
        // The listener is empty because an AlertDialog button dismisses the dialog by itself.
        builder.setNegativeButton(R.string.button_ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        benefitDialog = builder.create();
        // Clearing the field on dismiss drops the reference to the closed dialog until the next
        // setDescription builds a new one.
        benefitDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                benefitDialog = null;
            }
        });
    }

    /**
     * When benefit is false, the level-0 placeholder is shown and the cached level is left alone.
     * When benefit is true, the level is refreshed if it is stale and then drawn from
     * BENEFIT_NUMBER_IMAGES. The showBenefitHint argument is not read here.
     */
    private void setImage(boolean benefit, boolean showBenefitHint) throws Exception {
        // no benefit reading to show yet
        if (!benefit) {
            Drawable unknownBenefit = getResources().getDrawable(R.drawable.sg_benefit_0);
            benefitReadingImage.setImageDrawable(UserBenefitImageUtil.resize(getResources(),
                    unknownBenefit, imageScalefactor));
        } else {
            // A fresh level is read only when refreshBenefitReading reports that none exists or
            // that the stored one has expired; otherwise the cached index is reused.
            if (refreshBenefitReading()) {
                if (appContext != null) {
                    currentBenefitMeterLevel = UserBenefitImageUtil.getImageId(batteryAppDb,
                            BenefitFactory.getInstance().getBenefit());
                    logger.d("BBSFragment: got fresh benefit reading. currentBenefitMeterLevel:"
                            + currentBenefitMeterLevel);
                }
            }
            // show image
            Drawable benefitImg = getResources().getDrawable(
                    BENEFIT_NUMBER_IMAGES[currentBenefitMeterLevel]);
            // The same resize and scale are used as for the placeholder, so both kinds of image
            // appear at the same size.
            benefitReadingImage.setImageDrawable(UserBenefitImageUtil.resize(getResources(),
                    benefitImg, imageScalefactor));

        }
    }

    /**
     * If loading hint data throws PersistenceException, it is ignored and the hint container keeps
     * the visibility it already had.
     */
    private void setHint(Context context, boolean showHint) {
        if (showHint) {
            try {
                setHintUI(context);
            } catch (PersistenceException ex) {

            }
        } else {
            hintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Check values and refresh if it has been long enough.
     *
     * @return true if there is no reading yet or the last one is older than the refresh interval
     * @throws Exception
     */
    private boolean refreshBenefitReading() throws Exception {
        // For example, with a refresh interval of 30 minutes the limit is 30 × 60 × 1000 =
        // 1,800,000 ms; a reading generated 2,000,000 ms ago counts as stale, and 1,000,000 ms ago
        // does not.
        long generatedTime = batteryAppDb.getKeyValueDao().getLongValue(
                "AR_USER_BENEFIT_GENERATED_TIME");
        long readingRefreshMins = batteryAppDb.getPropertyDao().getLongValue(
                "SDA_BENEFIT_REFRESH_READING_MINS");
        return (currentBenefitMeterLevel < 0)
                || (System.currentTimeMillis() - generatedTime) > (readingRefreshMins * 60L * 1000L);
    }

    /**
     * Update the benefit hint UI
     *
     * @param context
     * @throws PersistenceException
     */
    private void setHintUI(Context context) throws PersistenceException {
        // Collects one candidate hint for each saving feature that is off or underused, then shows
        // a single hint and makes the container visible.
        boolean arMgmt = batteryAppDb.getPropertyDao().getBooleanValue(
                "REFRESH_MGMT_ENABLED");
        boolean wifiMgmt = batteryAppDb.getPropertyDao().getBooleanValue(
                "WIFI_MGMT_ENABLED");
        boolean lpmEnabled = batteryAppDb.getPropertyDao().getBooleanValue(
                "LPM_ENABLED");
        boolean crRegularEnabled = batteryAppDb.getPropertyDao().getBooleanValue(
                "CR_REGULAR_ENABLED");
        boolean crExtraEnabled = batteryAppDb.getPropertyDao().getBooleanValue(
                "CR_EXTRA_ENABLED");
        BatteryAppConstants.InactivityShutdownMode mode = batteryAppDb.getPropertyDao()
                .getEnumValue(BatteryAppConstants.InactivityShutdownMode.class,
                        "INACTIVITY_SHUTDOWN",
                        BatteryAppConstants.InactivityShutdownMode.OFF);
        boolean inactivitySDisOff = (mode == BatteryAppConstants.InactivityShutdownMode.OFF);
        // Compared with the BENEFIT_HINT_PER_CENT_MANAGED_APPS property; for example, 37 percent
        // managed against a threshold of 50 adds the "manage more" hint.
        int maxPctManaged = getManagedAppPercent();
        // Holds the number of installed app widgets; zero adds the widget tutorial hint.
        int lowPowerMode = AppWidgetController.getWidgetInstalledCount(context);
        List<SpannableStringBuilder> hintReason = new ArrayList<SpannableStringBuilder>();

        // If ar is enabled and less than the specified percentage of apps are
        // managed
        // show manage more apps hint.
        if (arMgmt
                && maxPctManaged < batteryAppDb.getPropertyDao().getIntValue(
                        "BENEFIT_HINT_PER_CENT_MANAGED_APPS")) {
            String resText = getString(R.string.benefit_hint_manage_more);
            // A null target makes the link switch MainActivity to tab 1 instead of starting an
            // activity.
            hintReason.add(setText(context, resText, null));
        }
        if (!arMgmt) {
            String resText = getString(R.string.benefit_hint_enable_ar);
            hintReason.add(setText(context, resText, GeneralSettingsActivity.class));
        }
        // Hint for wifi mgmt only if google services are installed
        if (!wifiMgmt && SystemUtil.isGoogleServicesInstalled(context)) {
            // The wifi hint is only offered when Google services are installed.
            String resText = getString(R.string.benefit_hint_enable_wifi);
            hintReason.add(setText(context, resText, GeneralSettingsActivity.class));
        }
        if (inactivitySDisOff) {
            String resText = getString(R.string.benefit_hint_enable_is);
            hintReason.add(setText(context, resText, InactivityPowerBoostSettingsActivity.class));
        }
        // lpm is off, hint for enabling lpm
        if (!lpmEnabled && !AppWidgetController.isLPMPresent(context)) {
            // The LPM hint is skipped if the LPM setting is on, or if isLPMPresent reports LPM for
            // this context.
            String resText = getString(R.string.benefit_hint_enable_lpm);
            hintReason.add(setText(context, resText, LPMSettingsActivity.class));
        }
        // cr is off, hint for enabling cr
        if (!crRegularEnabled && !crExtraEnabled) {
            // CR counts as enabled if either the regular or the extra mode is on.
            String resText = getString(R.string.benefit_hint_enable_cr);
            hintReason.add(setText(context, resText, CRSettingsActivity.class));
        }
        if (lowPowerMode == 0) {
            String resText = getString(R.string.benefit_hint_widgets);
            hintReason.add(setText(context, resText, WidgetsTutorialActivity.class));
        }
        SpannableStringBuilder hintTxt;
        // With no candidates, a generic hint is shown; with exactly one, it is used as is; with
        // two or more, one is picked at random on each refresh.
        if (hintReason.size() == 0) {
            String resText = getString(R.string.benefit_hint_install_new_app);
            hintTxt = setText(context, resText, null);
            benefitHintText.setText(hintTxt);
        } else if (hintReason.size() == 1) {
            hintTxt = hintReason.get(0);
            benefitHintText.setText(hintTxt);
        } else {
            hintTxt = getRandomHint(hintReason);
            benefitHintText.setText(hintTxt);
        }
        benefitHintText.setHighlightColor(Color.TRANSPARENT);
        benefitHintText.setMovementMethod(LinkMovementMethod.getInstance());
        // The container is made visible only after the hint text is set, which reverses a GONE set
        // by an earlier refresh.
        hintContainer.setVisibility(View.VISIBLE);
    }

    /**
     * @return percentage of apps in MANAGE refresh mode, between 0 and 100
     */
    private int getManagedAppPercent() {
        // Returns the share of refresh-state entries whose mode equals MANAGE, ignoring case,
        // truncated to a whole percent between 0 and 100.
        int managedCount = 0;
        int totalCount = 0;

        try {
            Collection<AppRefreshStateEntity> appStateEntities = batteryAppDb
                    .getAppRefreshStateDao().get();
            // Null entries count toward the total but never as managed; if reading the entries
            // fails, the total stays 0 and the result is 0.
            totalCount = appStateEntities.size();
            for (AppRefreshStateEntity appState : appStateEntities) {
                if (appState != null) {
                    String mode = appState.getMode();
                    if (mode != null
                            && mode.equalsIgnoreCase(BatteryAppConstants.AppRefreshMode.MANAGE
                                    .name())) {
                        managedCount++;
                    }
                }
            }
        } catch (Exception e) {
            logger.e("BBSFragment: Exception generated retrieving app refresh state", e);
        }
        int managedAppPercent = 0;
        if (totalCount > 0) {
            // The float division followed by the int cast truncates: 3 managed out of 8 gives
            // 37.5, which becomes 37.
            managedAppPercent = (int) (((float) managedCount / totalCount) * 100);
        }
        return managedAppPercent;
    }

    /**
     * Converts HTML hint text into a span and makes each link open clazz, or switch MainActivity
     * to tab 1 when clazz is null.
     */
    private SpannableStringBuilder setText(final Context con, String value, Class<?> clazz) {
        Spanned spanValue = Html.fromHtml(value);
        SpannableStringBuilder textSpan = new SpannableStringBuilder(spanValue);
        URLSpan[] urls = textSpan.getSpans(0, (spanValue).length(), URLSpan.class);
        final Class<?> goTo = clazz;
        final Context context = con;
        // The cast requires the host activity to be a MainActivity; the activity is captured now
        // so that later taps use this instance.
        final MainActivity activity = (MainActivity) getActivity();
        for (URLSpan span : urls) {
            int start = textSpan.getSpanStart(span);
            int end = textSpan.getSpanEnd(span);
            int flag = textSpan.getSpanFlags(span);

            WhiteClickableSpan ws = new WhiteClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (goTo != null) {
                        startActivity(new Intent(context, goTo));
                    } else {
                        // go to manage page
                        activity.setCurrentTab(1);
                    }
                }
            };
            // The replacement span keeps the original range and flags, and the original URL span
            // is removed afterwards.
            textSpan.setSpan(ws, start, end, flag);
            textSpan.removeSpan(span);
        }
        return textSpan;
    }

    private SpannableStringBuilder getRandomHint(List<SpannableStringBuilder> hintReasons) {
        // Only reached with two or more hints; nextInt returns an index from 0 up to size minus 1,
        // each equally likely.
        int index = new Random().nextInt(hintReasons.size());
        return hintReasons.get(index);
    }

    @Override
    public void refresh(Context context) {
        // The callback reuses onResume, so a refresh runs the same full updateUI pass as returning
        // to the screen.
        this.onResume();
    }
}
