/*
 * Builds one collapsible summary row ("lozenge") for a time-capsule screen. The row holds an icon,
 * a title, a summary and a pie ring, and it expands into a panel with a two-series, 24-bar hourly
 * graph, quarter axis labels, time labels and an optional app dropdown. Subclasses supply the
 * title, the icon, feature availability and the values. updateData runs the subclass's
 * setViewValues on an AsyncTask, stores the result in myValue, then pushes it into the views
 * through setTimeCapsuleValues and updateExpandedGraphData. init must run first, from the second
 * constructor or from onAttach, because every setter dereferences the inflated views.
 */
package com.solmero.snapdragon.app.fragments.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solmero.consia.battery.app.data.entities.AppRefreshStateEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.timecapsule.data.ActivityData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/*
 *Extends BaseFragment because we need to access the unique frame layout Id associated with this fragment
 */

public abstract class TimeCapsuleLozengeFragment extends BaseFragment {
    protected static Logger logger = LoggerFactory.getLogger();
    /**
     * Twenty-four zeros, one per hourly bar, used by updateExpandedGraphData when a series is null
     * or shorter than 24. Arrays.asList returns a fixed-size list, so callers must not resize it.
     */
    protected static final List<Integer> EMPTY_VALUES = Arrays.asList(0,0,0,0,  0,0,0,0,  0,0,0,0,  0,0,0,0,  0,0,0,0,  0,0,0,0);
    //Views referenced by the files
    private LinearLayout expandableBox;
    private ImageView icon;
    private TextView title;
    private TextView summary;
    private ViewGroup graphBox;
    private ImageView graph;
    private ProgressBar progressBar;
    private ViewGroup visibleBox;

    //Views/variables packed away only to be pulled out by setExpandedGraph(...) and expand()
    private View expandedGraph;
    private ImageView label2color;
    private TextView q1;
    private TextView q2;
    private TextView q3;
    private TextView q4;
    private TextView label1;
    private TextView label2;
    private CharSequence label1Text;
    private CharSequence label2Text;
    private View barBox;
    /**
     * barGroups, data1Graphs and data2Graphs are filled by setExpandedView with 24 entries each,
     * and index 0 is the first hour bar.
     */
    private List<ViewGroup> barGroups;
    private List<ImageView> data1Graphs;
    private List<ImageView> data2Graphs;
    private List<TextView> timeLabels;
    private RelativeLayout xLabelBox;
    /**
     * These two series are only stored by setExpandedGraph/setExpandedGraph2;
     * updateExpandedGraphData converts them into bar heights.
     */
    private List<Integer> dataPoints;
    private List<Integer> dataPoints2;
    /**
     * The value drawn at the top of the graph. Larger data values are clamped to it, and series 2
     * is scaled by the same maximum.
     */
    private int maxValue;
    private boolean percent;

    /**
     * The static formatter uses pattern "a", so it outputs only the AM/PM marker; setTimes
     * lowercases the result.
     */
    private static SimpleDateFormat amPmFormat = new SimpleDateFormat("a");
    /**
     * setTimes reuses this Calendar and resets it to the current time on each call before shifting
     * it.
     */
    private final Calendar cal = Calendar.getInstance();
    /**
     * The natural height of the expandable box. It is measured on the first expand and kept while
     * positive, so later expands animate to this cached value.
     */
    private int targtetHeight = 0;
    private ViewGroup pieLabel;
    protected ActivityData activityData;
    private Spinner dropDown;
    /**
     * The package of the app chosen in the dropdown, or null when the null "all" entry is chosen;
     * subclasses can read it when computing values.
     */
    protected String itemSelected = null;
    private List<AppRefreshStateEntity> listItems;
    /**
     * Set by setExpandedGraph/setExpandedGraph2 and cleared through setDataLoaded(false) when the
     * fragment is disabled or the feature is unavailable.
     */
    private boolean dataLoaded = false;
    /**
     * Starts true. Only the final frame of expand() sets it false and only the final frame of
     * collapse() sets it true, so it lags behind a running animation.
     */
    private boolean collapsed = true;
    private View.OnClickListener onClick;
    /**
     * Gates expand(). setLoading turns it off while loading, and updateData turns it off when the
     * feature is unavailable; turning it off does not collapse an open panel.
     */
    private boolean canBeExpanded = true;
    private boolean enabled = true;
    protected Context context;
    private View myView;
    /**
     * The last result delivered by the background task. setTimeCapsuleValues() with no arguments
     * re-applies it without recomputing.
     */
    private TimeCapsuleValues myValue;
    /**
     * scrollView and parent are used only by expand() to scroll this fragment's frame into view.
     * They come from the activity in onAttach or from setParentContainer.
     */
    private ScrollView scrollView;
    private ViewGroup parent;
    /**
     * Set by init once the views are inflated. It makes onAttach skip its lookups and first load
     * on later attaches, and also when the eager constructor already ran.
     */
    private boolean initialized;

    /**
     * Leaves myView null until onAttach calls init, so the fragment can be recreated by the
     * framework with no arguments.
     */
    public TimeCapsuleLozengeFragment()
    {
        //Default No-Op so that Fragments can re-instantiate this themselves
        this.initialized=false;
    }
    
    /**
     * Inflates the views immediately, which also marks the fragment initialized. onAttach then
     * skips its container lookups and data load, so callers must use setParentContainer and
     * updateData themselves.
     */
    public TimeCapsuleLozengeFragment(Context appContext, LayoutInflater inflater)
    {
        init(appContext, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Never inflates here; it returns the view built by init. init must have run, via the
        // constructor or onAttach, before the framework asks for the view.
        return myView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        if (!this.initialized)
        {
            init(activity,activity.getLayoutInflater());

            // Finds the activity's scroll view and lozenge list for expand()'s scroll-into-view
            // step; the casts assume those ids hold these view types.
            this.scrollView = (ScrollView) activity.findViewById(R.id.summary_list);
            this.parent = (ViewGroup) activity.findViewById(R.id.lozenges_list);
            // Starts the first load right after the views exist.
            updateData();
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // A reload on resume happens only when the feature is reported unavailable or the fragment
        // was disabled. updateData rechecks availability and starts the task if the feature is now
        // on.
        if (isFeatureEnabled() == false || !this.enabled)
            updateData();
        super.onResume();
    }

    /**
     * Inflates the lozenge layout once and wires up its views.
     */
    private void init(Context appContext, LayoutInflater inflater)
    {
        this.context = appContext;
        // Inflation is skipped when a view already exists, so a repeated init only replaces the
        // context.
        if (this.myView == null) {
            this.myView = inflater.inflate(R.layout.frag_timecapsule_item, null, false);
            this.expandableBox = (LinearLayout) this.myView.findViewById(R.id.expandbox);
            this.title = (TextView) this.myView.findViewById(R.id.title);
            this.summary = (TextView) this.myView.findViewById(R.id.summary);
            this.graphBox = (ViewGroup) this.myView.findViewById(R.id.graphbox);
            this.visibleBox = (ViewGroup) this.myView.findViewById(R.id.visiblebox);
            this.graph = (ImageView) this.myView.findViewById(R.id.graph);
            this.pieLabel = (ViewGroup) this.myView.findViewById(R.id.pielabel);
            this.icon = (ImageView) this.myView.findViewById(R.id.icon);
            this.progressBar = (ProgressBar) this.myView.findViewById(R.id.progress_bar);

            // Must follow the lookups above because setExpandedView adds into expandableBox and
            // resolves ids through this.context, which is assigned first.
            setExpandedView(inflater.inflate(R.layout.view_timecapsule_graph, null, false));
            // getTitle and getIcon are subclass methods that may be called from inside this
            // class's constructor, before subclass fields are assigned, so their implementations
            // should not depend on instance fields.
            setTitle(getTitle());
            setIcon(getIcon());
            // The default toggle listener goes on visibleBox, not on the root view.
            this.onClick = new TimeCapsuleOnClickListener();
            this.visibleBox.setOnClickListener(this.onClick);
            this.initialized=true;
        }
    }
    
    
    public void setActivityData(ActivityData activityData)
    {
        this.activityData = activityData;
    }

    public void setTitle(CharSequence title)
    {
        this.title.setText(title);
    }

    public void setSummary(CharSequence summary)
    {
        this.summary.setText(summary);
    }

    /**
     * Replaces any panel attached earlier and re-resolves every graph view from the new one. The
     * layout must contain ids bars1 to bars24, each with bar1 and bar2 children, because a missing
     * bars id makes barGroup null and the next findViewById throws.
     */
    public void setExpandedView(View expandedGraph)
    {
        if (this.expandedGraph != null)
            this.expandableBox.removeView(this.expandedGraph);

        this.q1 = (TextView) expandedGraph.findViewById(R.id.q1);
        this.q2 = (TextView) expandedGraph.findViewById(R.id.q2);
        this.q3 = (TextView) expandedGraph.findViewById(R.id.q3);
        this.q4 = (TextView) expandedGraph.findViewById(R.id.q4);
        this.label1 = (TextView) expandedGraph.findViewById(R.id.label1);
        this.label2 = (TextView) expandedGraph.findViewById(R.id.label2);
        this.label2color = (ImageView) expandedGraph.findViewById(R.id.label2color);
        this.dropDown = (Spinner) expandedGraph.findViewById(R.id.dropdown);
        this.barBox = expandedGraph.findViewById(R.id.barbox);
        this.barGroups = new ArrayList<ViewGroup>(24);
        this.data1Graphs = new ArrayList<ImageView>(24);
        this.data2Graphs = new ArrayList<ImageView>(24);
        for(int i=1; i<=24;i++)
        {
            // Ids are resolved by name at runtime, for example "bars7" for the seventh hour bar.
            int viewId = this.context.getResources().getIdentifier("bars"+i, "id", this.context.getPackageName());
            ViewGroup barGroup = (ViewGroup) expandedGraph.findViewById(viewId);
            ImageView bar1 = (ImageView) barGroup.findViewById(R.id.bar1);
            ImageView bar2 = (ImageView) barGroup.findViewById(R.id.bar2);
            this.barGroups.add(barGroup);
            this.data1Graphs.add(bar1);
            this.data2Graphs.add(bar2);
        }

        // All 24 t labels are collected, growing past the initial capacity of 8, though setTimes
        // only writes the first eight.
        this.timeLabels = new ArrayList<TextView>(8);
        for(int i=1; i<=24;i++)
        {
            int viewId = this.context.getResources().getIdentifier("t"+i, "id", this.context.getPackageName());
            this.timeLabels.add((TextView) expandedGraph.findViewById(viewId));
        }
        this.xLabelBox = (RelativeLayout) expandedGraph.findViewById(R.id.xlabelbox);

        // The panel is added before the field is reassigned, so the next call removes exactly this
        // panel.
        this.expandableBox.addView(expandedGraph);
        this.expandedGraph = expandedGraph;

    }

    /**
     * Only affects later expand() calls; a panel that is already open stays open.
     */
    public void enableExpandedView(boolean enable)
    {
        this.canBeExpanded = enable;
    }

    /**
     * Only stores the data. Nothing is drawn until updateExpandedGraphData and updateGraphLabels
     * run, which setTimeCapsuleValues and the click listener arrange.
     */
    public void setExpandedGraph(CharSequence label, List<Integer> data, int maxValue, boolean percent)
    {
        this.dataLoaded = true;
        this.dataPoints = data;
        this.maxValue = maxValue;
        this.percent = percent;
        this.label1Text = label;
    }

    /**
     * The second series shares the first series's maxValue. A null label makes
     * updateExpandedGraphData hide its legend and colour swatch.
     */
    public void setExpandedGraph2(CharSequence label, List<Integer> data)
    {
        this.dataLoaded = true;
        this.dataPoints2 = data;
        this.label2Text = label;
    }

    /**
     * Replaces the stored listener and puts it on the root view, while the default listener stays
     * attached to visibleBox.
     */
    public void setOnClickListener(View.OnClickListener onClick) {
        this.onClick = onClick;
        if (this.myView != null)
            this.myView.setOnClickListener(this.onClick);
    }

    public void updateExpandedGraphData()
    {
        // A null label leaves the previous text in place.
        if (this.label1Text != null)
            this.label1.setText(this.label1Text);
        if (this.label2Text != null)
        {
            this.label2.setVisibility(View.VISIBLE);
            this.label2color.setVisibility(View.VISIBLE);
            this.label2.setText(this.label2Text);
        }
        else
        {
            this.label2.setVisibility(View.GONE);
            this.label2color.setVisibility(View.GONE);
        }

        // Short or missing series fall back to all zeros, which hides every bar of that series.
        if (this.dataPoints == null || this.dataPoints.size() < 24)
            this.dataPoints = EMPTY_VALUES;
        if (this.dataPoints2 == null || this.dataPoints2.size() < 24)
            this.dataPoints2 = EMPTY_VALUES;
        // The bar area height in pixels inside barBox's padding; it relies on barBox having been
        // measured by an earlier layout.
        int height = this.barBox.getMeasuredHeight()-this.barBox.getPaddingTop()-this.barBox.getPaddingBottom();
        this.data1Graphs.get(0).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.data2Graphs.get(0).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The difference between the natural widths of the first bar1 and bar2 views. It is
        // subtracted from series-2 heights and from the minimum bar size.
        int borderHeights = this.data1Graphs.get(0).getMeasuredWidth()-this.data2Graphs.get(0).getMeasuredWidth();
        for(int i=1; i<=24;i++)
        {   
            int dataValue = this.dataPoints.get(i-1);
            if (dataValue > this.maxValue)
                dataValue = this.maxValue;
            // Example: maxValue 100, height 200 and value 30 give 0.3*200 = 60 px. Clamping first
            // keeps every bar within height.
            int data1 = (int)(((float)dataValue/(float)(this.maxValue))*height);
            int dataValue2 = this.dataPoints2.get(i-1);
            if (dataValue2 > this.maxValue)
                dataValue2 = this.maxValue;
            // The same scaling minus the border difference: with borderHeights 4, a value of 30
            // gives 60 - 4 = 56 px.
            int data2 = ((int)(((float)(dataValue2)/(float) this.maxValue)*height))-borderHeights;


            ImageView bar1 = this.data1Graphs.get(i-1);
            bar1.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int barWidth = bar1.getMeasuredWidth()-borderHeights;
            // A non-zero bar is at least its own measured width minus the border difference, so
            // tiny values stay visible.
            if (data1 < barWidth)
                data1 = barWidth;

            ImageView bar2 = this.data2Graphs.get(i-1);
            bar2.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            barWidth = bar2.getMeasuredWidth()-borderHeights;
            if (data2 < barWidth)
                data2 = barWidth;

            // A non-positive value hides its bar entirely, overriding the minimum size. Heights
            // are written straight into the existing layout params.
            if (dataValue <= 0 && dataValue2 <= 0)
            {
                bar1.getLayoutParams().height = 0;
                bar2.getLayoutParams().height = 0;
            }
            else if (dataValue > 0 && dataValue2 <= 0)
            {
                bar1.getLayoutParams().height = data1;
                bar2.getLayoutParams().height = 0;
            }
            else if (dataValue <= 0 && dataValue2 > 0)
            {
                bar1.getLayoutParams().height = 0;
                bar2.getLayoutParams().height = data2;
            }
            else
            {
                bar1.getLayoutParams().height = data1;
                bar2.getLayoutParams().height = data2;
            }

        }
    }

    private void updateGraphLabels()
    {
        // Uses integer division: maxValue 10 gives ticks 2, 4 and 6, and the top label shows
        // maxValue itself, 10.
        int quarterValue =  maxValue/4;
        if (this.percent)
        {
            // In percent mode the axis labels are fixed and ignore maxValue.
            q1.setText(String.valueOf("25%"));
            q2.setText(String.valueOf("50%"));
            q3.setText(String.valueOf("75%"));
            q4.setText(String.valueOf("100%"));
        }
        else
        {
            q1.setText(String.valueOf(quarterValue));
            q2.setText(String.valueOf(quarterValue*2));
            q3.setText(String.valueOf(quarterValue*3));
            q4.setText(String.valueOf(maxValue));
        }
    }
    /**
     * Labels the x axis with eight times three hours apart, ending at the latest hour that is a
     * multiple of three and lies below the current hour, and centres each label over its bar. It
     * needs measured widths and X positions, which is why expand() calls it from a layout
     * listener.
     */
    private void setTimes()
    {
        final int paddingLeft = this.xLabelBox.getPaddingLeft();
        final int paddingRight = this.xLabelBox.getPaddingRight();
        final int graphWidth = this.xLabelBox.getMeasuredWidth();
        final int usableWidth = graphWidth-paddingLeft-paddingRight;

        //One bar per hour across the usable width
        final int  bar_width = usableWidth/24;
        boolean use12=true;
        cal.setTimeInMillis(System.currentTimeMillis());
        // Starts from the previous hour of the day.
        int startHour = cal.get(Calendar.HOUR_OF_DAY) - 1;
        if (startHour == -1) {
            startHour = 11;
        }
        // Rounds down to a multiple of three and moves cal back by the same amount so the AM/PM
        // marker matches. At 14:xx, startHour becomes 12 and cal 13:xx.
        int offset = startHour%3;
        if (offset == 1)
        {
            cal.add(Calendar.HOUR_OF_DAY, -1);
            startHour=startHour-1;
        }
        else if (offset == 2)
        {
            cal.add(Calendar.HOUR_OF_DAY, -2);
            startHour=startHour-2;
        }

        // Converts to a 12-hour clock value.
        if (startHour > 12)
            startHour=startHour-12;

        // am is the marker of cal's time and pm the marker twelve hours later, which is the
        // opposite half of the day. At 13:xx in an English locale, am holds "pm" and pm holds
        // "am".
        String am = amPmFormat.format(cal.getTime()).toLowerCase();
        cal.add(Calendar.HOUR_OF_DAY, 12);
        String pm = amPmFormat.format(cal.getTime()).toLowerCase();

        // Fills the labels backward from the eighth. At 14:xx, labels 8 down to 1 read 12pm, 9, 6,
        // 3, 12am, 9, 6, 3.
        for (int i=8;i>=1;i--) {
            TextView time_label = this.timeLabels.get(i-1);
            String hour;
            // use12 alternates: the first 12 met uses the marker of the starting time, and the
            // next one uses the opposite marker.
            if (startHour == 0 || startHour == 12)
            {
                if (use12) {
                    hour = "12" + am;
                    use12 = false;
                }
                else {
                    hour = "12" + pm;
                    use12 = true;
                }
            }
            else
                hour = String.valueOf(startHour);
            time_label.setText(hour);

            // Label i sits over bar group i*3-offset-1. At 14:xx, where offset is 1, label 8 is
            // centred over group 22 and label 4 over group 10.
            ViewGroup graph = this.barGroups.get((i*3)-offset-1);
            final float xoffset = graph.getX();
            final int x = (int) ((graph.getWidth()/2)+xoffset-(time_label.getWidth()/2));
            time_label.setX(x);
            // Steps back three hours and wraps within 1 to 12, so 3 becomes 0 and then 12.
            startHour -= 3;
            if (startHour <= 0)
                startHour+=12;
        }
    }

    public void setIcon(int resId) {
        this.icon.setImageResource(resId);
    }

    public void setDropDownMenu(int defaultItem, List<AppRefreshStateEntity> items)
    {
        // The visibility follows every call, but setItems keeps only the first non-empty list it
        // receives.
        if (items != null && items.size() > 0) {
            setItems(defaultItem, items);
            this.dropDown.setVisibility(View.VISIBLE);
        }
        else
            this.dropDown.setVisibility(View.GONE);
    }

    /**
     * Converts data1's share of data1+data2 into one of 25 ring images, rounding half up; 3
     * against 1 gives 0.75*24 = 18. Any negative input hides the pie label and shows the grey
     * ring, which setEnabled requests with -1, -1.
     */
    public void setPieValue(int data1, int data2)
    {
        if (data1 >= 0 && data2 >=0)
        {
            pieLabel.setVisibility(View.VISIBLE);
            // When both inputs are zero, 0/0 is NaN, which casts to 0, so ring 0 is shown.
            float f = ((float)data1/(float)(data1+data2))*24;
            int value = (int) f;
            float precision = f-value;
            if (precision >= 0.5)
                value = value + 1;
            if (value >=0)
            {
                if (value > 24)
                    value = 24;
            }
            else
                value = 0;

            // Partial data stays visible at the ends. 1 against 99 computes 0.24, which becomes 0
            // but is shown as 1, and 99 against 1 rounds to 24 but is shown as 23. A full or empty
            // ring therefore appears only when one side is zero.
            if (value == 0 && data1 > 0)
                value = 1;
            else if (value == 24 && data2 > 0)
                value = value - 1;

            this.graph.setImageResource(getPieResId(value));

        }
        else
        {
            pieLabel.setVisibility(View.GONE);
            this.graph.setImageResource(R.drawable.activity_ring_grey);
        }
    }
    /**
     * Any value outside 0 to 24 maps to the grey ring.
     */
    private int getPieResId(int value)
    {
        switch (value)
        {
            case 0:
                return R.drawable.activity_ring_0;
            case 1:
                return R.drawable.activity_ring_1;
            case 2:
                return R.drawable.activity_ring_2;
            case 3:
                return R.drawable.activity_ring_3;
            case 4:
                return R.drawable.activity_ring_4;
            case 5:
                return R.drawable.activity_ring_5;
            case 6:
                return R.drawable.activity_ring_6;
            case 7:
                return R.drawable.activity_ring_7;
            case 8:
                return R.drawable.activity_ring_8;
            case 9:
                return R.drawable.activity_ring_9;
            case 10:
                return R.drawable.activity_ring_10;
            case 11:
                return R.drawable.activity_ring_11;
            case 12:
                return R.drawable.activity_ring_12;
            case 13:
                return R.drawable.activity_ring_13;
            case 14:
                return R.drawable.activity_ring_14;
            case 15:
                return R.drawable.activity_ring_15;
            case 16:
                return R.drawable.activity_ring_16;
            case 17:
                return R.drawable.activity_ring_17;
            case 18:
                return R.drawable.activity_ring_18;
            case 19:
                return R.drawable.activity_ring_19;
            case 20:
                return R.drawable.activity_ring_20;
            case 21:
                return R.drawable.activity_ring_21;
            case 22:
                return R.drawable.activity_ring_22;
            case 23:
                return R.drawable.activity_ring_23;
            case 24:
                return R.drawable.activity_ring_24;
            default:
                return R.drawable.activity_ring_grey;
        }
    }

    /*
    This is the icon that is going to be used for the summary screen analysis
     */
    public void setGraph(ImageView view)
    {
        // Swaps the ImageView inside graphBox; later setPieValue calls draw into the new view.
        if (this.graph != null)
            this.graphBox.removeView(this.graph);
        this.graphBox.addView(view);
        this.graph = view;
    }

    /*
     *  Use this call to explicitly enable/disable the fragment.  This
     *  can be used based on the capabilities of the device.
     */
    public void setEnabled(boolean enabled, String errorMsg) {
        // Disabling replaces the summary, clears the loaded flag, greys the pie, dims the row to
        // 60% and collapses an open panel. Enabling only restores full opacity and reloads
        // nothing. Without a view, only the flag changes.
        this.enabled = enabled;
        if (this.myView != null) {
            if (!enabled) {
                if (errorMsg == null)
                    setSummary(this.context.getString(R.string.activity_error_msg_feature_disabled));
                else
                    setSummary(errorMsg);
                setDataLoaded(false);
                setPieValue(-1, -1);
                this.myView.setAlpha(0.6F);
                if (!isCollapsed())
                    collapse();
            } else
                this.myView.setAlpha(1.0F);
            this.myView.setEnabled(enabled);
        }
    }

    public void setEnabled(boolean enabled)
    {
        setEnabled(enabled, null);
    }


    /**
     * Runs once per fragment: later calls are ignored while listItems is set. defaultItem must be
     * a valid index. A null entry stands for "all": it shows the legend-all string and selecting
     * it sets itemSelected to null.
     */
    private void setItems(int defaultItem, List<AppRefreshStateEntity> items)
    {
        if (this.listItems == null) {
            this.listItems = items;
            AppRefreshStateEntity selected = items.get(defaultItem);
            if (selected != null)
                this.itemSelected = selected.getPkg();
            else
                this.itemSelected = null;
            CharSequence[] sItems = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) {
                AppRefreshStateEntity e = items.get(i);
                if (e == null)
                    sItems[i] = context.getString(R.string.activity_graph_legend_all);
                else
                    sItems[i] = e.getName();
            }
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this.context,
                    android.R.layout.simple_spinner_item, sItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.dropDown.setAdapter(adapter);
            // Reloads only when the selection really changes, comparing packages
            // case-insensitively. A callback for the already selected default item therefore
            // starts no task.
            this.dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                                    {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                            AppRefreshStateEntity item = listItems.get(position);
                                                            if (item != null) {
                                                                if (itemSelected == null || !itemSelected.equalsIgnoreCase(item.getPkg())) {
                                                                    itemSelected = item.getPkg();
                                                                    updateData();
                                                                }
                                                            } else {
                                                                if (itemSelected != null) {
                                                                    itemSelected = null;
                                                                    updateData();
                                                                }
                                                            }

                                                        }

                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> parent) {

                                                        }
                                                    }
            );
        }
    }

    /*
     * This method will set the view values according to the last calculated
     *  values.  This call should NOT run any tasks/calculate any values.
     */
    public void setTimeCapsuleValues()
    {
        // Re-applies only when a result exists and the fragment is enabled.
        if (this.myValue != null && this.enabled)
            setTimeCapsuleValues(this.myValue);
    }

    public void setParentContainer(ScrollView scrollView, ViewGroup parentLayout)
    {
        this.scrollView = scrollView;
        this.parent = parentLayout;
    }
    /*
     * This method will set the view values from the TimeCapsuleValues container.
     */
    public void setTimeCapsuleValues(TimeCapsuleValues myValues)
    {
        setTimeCapsuleValues(myValues.label1, myValues.data1,
                myValues.label2, myValues.data2,
                myValues.maxValue, myValues.percent, myValues.summary, myValues.pieValueWhite, myValues.pieValueRed, myValues.items,
                myValues.enabled);
    }

    /**
     * The order matters because setEnabled runs last. When enabled is false it reuses summary as
     * the message and overrides the pie and collapse state, so summary must be non-null.
     */
    public void setTimeCapsuleValues(String label1, List<Integer> value1,
                                     String label2, List<Integer> value2,
                                     int maxValue, boolean percent, CharSequence summary, int pieWhite, int pieRed,
                                     List<AppRefreshStateEntity> items, boolean enabled)
    {
        setExpandedGraph(label1, value1, maxValue, percent);
        setExpandedGraph2(label2, value2);
        setSummary(summary);
        setPieValue(pieWhite, pieRed);
        // A null list leaves the dropdown as it was.
        if (items != null)
            setDropDownMenu(0, items);
        updateGraphLabels();
        setEnabled(enabled, summary.toString());
    }

    /*
     * All the logic for how the view behaves when it is loading
     */
    public void setLoading(boolean isLoading)
    {
        // While loading, the panel collapses, the row content is hidden behind the progress bar,
        // and expansion is blocked until loading ends.
        if (isLoading)
        {
            collapse();
            progressBar.setVisibility(View.VISIBLE);
            this.visibleBox.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.INVISIBLE);
            this.visibleBox.setVisibility(View.VISIBLE);
        }
        enableExpandedView(!isLoading);
    }

    /*
     * This will Allow the class to be consulted whether the class has loaded all its data or not.
     */
    public boolean isDataLoaded()
    {
        return this.dataLoaded;
    }

    /*
    Determine state of view
     */
    public boolean isCollapsed()
    {
        return collapsed;
    }
    public boolean isViewExpandable()
    {
        return canBeExpanded;
    }

    public void setDataLoaded(boolean loaded)
    {
        this.dataLoaded = loaded;
    }

    /*
    Change state of view
     */
    public void expand()
    {
        // set Visible
        if (this.canBeExpanded)
        {
            // The natural height is measured each time but cached only on the first expand, while
            // targtetHeight is still zero.
            this.expandableBox.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (this.targtetHeight <= 0)
                this.targtetHeight = this.expandableBox.getMeasuredHeight();
            // Starts at zero height while visible so the animation grows the box from nothing.
            this.expandableBox.getLayoutParams().height = 0;
            this.expandableBox.setVisibility(View.VISIBLE);

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Grows linearly towards targtetHeight, then switches to WRAP_CONTENT on the
                    // last frame so the panel can resize to later content.
                    TimeCapsuleLozengeFragment.this.expandableBox.getLayoutParams().height =
                            interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                    TimeCapsuleLozengeFragment.this.expandableBox.requestLayout();
                    //only the final frame of the animation finishes the expansion
                    if (interpolatedTime == 1) {
                        // setTimes needs final positions, so it waits for the next layout pass.
                        // The listener removes itself to run once, and API levels below 16 only
                        // offer the older removal method.
                        expandableBox.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (Build.VERSION.SDK_INT < 16) {
                                        expandableBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        expandableBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                    //set Times here because we need to be able to get width and height for X axis position and to do that we need bounds
                                    setTimes();
                                }
                            }
                        );
                      // Marks the panel expanded, then finds the child of the lozenge list whose
                      // id equals this fragment's frame id and asks the scroll view to show that
                      // rectangle. Errors are logged, not thrown.
                      collapsed=false;
                      if (scrollView != null && parent != null) {
                          try {
                              for (int i = 0; i < parent.getChildCount(); i++) {
                                  View child = parent.getChildAt(i);
                                  if (child.getId() == getFrameLayoutId()) {
                                      scrollView.requestChildRectangleOnScreen(getView(), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()), true);
                                  }
                              }
                          } catch (Exception e)
                          {
                              logger.e("TimeCapsuleItemView.expand()", e);
                          }
                      }

                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // The duration in milliseconds equals the height in dp, so 300 px at density 2
            // animates for 150 ms.
            a.setDuration((int) (this.targtetHeight / expandableBox.getContext().getResources().getDisplayMetrics().density));
            this.expandableBox.startAnimation(a);
        }
    }

    public void collapse() {
        // Shrinks from the current measured height to zero and sets GONE on the last frame;
        // expand() resets the height before growing again.
        final int initialHeight = expandableBox.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    TimeCapsuleLozengeFragment.this.expandableBox.setVisibility(View.GONE);
                    collapsed = true;

                } else {
                    TimeCapsuleLozengeFragment.this.expandableBox.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    expandableBox.requestLayout();

                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Uses the same one-dp-per-millisecond speed as expand().
        a.setDuration((int) (initialHeight / expandableBox.getContext().getResources().getDisplayMetrics().density));
        expandableBox.startAnimation(a);
    }

    /**
     * Splits minutes into hours and remaining minutes for the activity_time format; 135 gives 2
     * and 15.
     */
    String getMinsString(int minutes)
    {
        return this.context.getString(R.string.activity_time, minutes/60, minutes%60);
    }

    /**
     * Toggles the panel. When opening, it refreshes the bar heights right after the animation
     * starts.
     */
    private class TimeCapsuleOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (!isCollapsed())
            {
                TimeCapsuleLozengeFragment.this.collapse();
                TimeCapsuleLozengeFragment.this.getView().invalidate();
            }
            else
            {
                TimeCapsuleLozengeFragment.this.expand();
                TimeCapsuleLozengeFragment.this.updateExpandedGraphData();
                TimeCapsuleLozengeFragment.this.getView().invalidate();
            }
        }
    }

    //Subclasses implement this method to determine which icon is used for the fragment.
    protected abstract int getIcon();
    //Subclasses of this implement this method to determine what title should be used for the fragment.
    protected abstract String getTitle();

    //Subclasses of this implement this method to give the fragment's name.
    protected abstract String getName();

    //This method will be called in the background when the fragment loads its data.
    // This method should be careful since its definition may be demanding of device resources.
    public abstract TimeCapsuleValues setViewValues() throws Exception;
    
    //Whether the feature shown by this fragment is available.
    protected abstract boolean isFeatureEnabled();
    
    //If not feature enabled this method will be called to set the summary.
    protected abstract String getErrorString();

    /**
     * The id of the frame hosting this fragment in the lozenge list; expand() matches it against
     * child ids to choose what to scroll to.
     */
    protected abstract int getFrameLayoutId();


    /*
     * Loads the values to display through setViewValues(), which sub classes
     * implement, falling back to the default values on failure.
     */
    public TimeCapsuleValues setValuesViewValues()
    {
        // Runs on the background thread of TimeCapsuleTask and loads the shared ActivityData first
        // if none was set. Any exception, including a null return from setViewValues, yields
        // getDefaultValues marked disabled, which then disables the row.
        TimeCapsuleValues value;
        try {
            if (this.activityData == null) {
                this.activityData = ActivityDataSingleton.getLoadedInstance();
            }
            value = setViewValues();
            value.enabled = true;
        } catch (Exception e)
        {
            value = getDefaultValues();
            value.enabled = false;
        }
        return value;
    }

    /**
     * Must return a non-null object because its enabled flag is overwritten outside the try.
     */
    public abstract TimeCapsuleValues getDefaultValues();

    /**
     * Computes values with setValuesViewValues off the UI thread, then applies them in
     * onPostExecute on the UI thread.
     */
    private class TimeCapsuleTask extends AsyncTask<Void,Void,TimeCapsuleValues>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TimeCapsuleValues values)
        {
            // The result is kept even when the fragment is detached so it can be re-applied later;
            // views are updated only while it is added, but loading always ends.
            TimeCapsuleLozengeFragment.this.myValue = values;
            if (TimeCapsuleLozengeFragment.this.isAdded())
            {
                TimeCapsuleLozengeFragment.this.setTimeCapsuleValues();
                TimeCapsuleLozengeFragment.this.updateExpandedGraphData();
            }
            TimeCapsuleLozengeFragment.this.setLoading(false);
            super.onPostExecute(values);
        }

        @Override
        protected TimeCapsuleValues doInBackground(Void... params) {
            return TimeCapsuleLozengeFragment.this.setValuesViewValues();
        }
    }

    /**
     * Checks availability: an unavailable feature disables the row with the subclass error and
     * blocks expansion. An available one enables the row and starts a new background task on each
     * call.
     */
    public void updateData()
    {
        boolean enabled = isFeatureEnabled();
        String err = null;
        if (!enabled)
        {
            err = getErrorString();
            setDataLoaded(false);
        }
        setEnabled(enabled, err);
        enableExpandedView(enabled);
        if (enabled)
            new TimeCapsuleTask().execute();
    }


}
