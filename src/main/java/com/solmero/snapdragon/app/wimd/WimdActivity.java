/*
 * Runs a scripted intro for a chip screen and then lets the user open a description dialog for
 * each module. onCreate reads scales and timings from resources, registers the eight module views
 * and disables their clicks, then posts doAnimation after a delay. The circuit board and the chip
 * cover zoom together. If that zoom ends without being canceled, the cover slides and fades to
 * reveal the modules, the general info dialog opens, and the logo animates in. Closing that dialog
 * starts a glint that passes over the module views in pairs, and clicks are enabled once the last
 * pair finishes. The activity finishes when it stops, unless a dialog video was clicked.
 */
package com.solmero.snapdragon.app.wimd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.solmero.consia.battery.app.video.Video;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.SnapdragonApplication;
import com.solmero.snapdragon.app.activities.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WimdActivity extends BaseActivity
	implements View.OnClickListener, WimdModuleDescriptionDialog.OnModuleDescriptionDialogClosedListener,
	WimdModuleDescriptionDialog.OnModuleDescriptionDialogVideoClickedListener,
	WimdGeneralInfoDialog.OnGeneralInfoDialogClosedListener {

	private ImageView circuitBoard;
	private ImageView chipCover;
	private ViewGroup chipModules;
	private ImageView snapDragonLogo;
	private WimdGeneralInfoDialog wimdGeneralInfoDialog;
	private WimdModuleDescriptionDialog wimdModuleDescriptionDialog;
	/**
	 * Holds the pair of views currently glinting in doChipModuleAnimation; chipModuleBackgroundTmp
	 * keeps their own backgrounds so they can be restored when the glint ends.
	 */
	private final View[] moduleViewTmp = new View[2];
	private final Drawable[] chipModuleBackgroundTmp  = new Drawable[2];
	/**
	 * Set when a description dialog is shown and cleared only by onModuleDescriptionDialogClosed;
	 * while it is set, onClick ignores module clicks, so only one description opens at a time.
	 */
	private boolean moduleDialogOpen;

	private AnimatorSet zooCircuitBoardAnim;
	private AnimatorSet revealModulesAnim;
	private long circuitBoardZoomAnimTime;
	private long chipCoverAnimLength;
	private long chipCoverAnimFadeStartDelay;
	private float finalScaleX;
	private float finalScaleY;
	/**
	 * Reset to false in onCreate and onResume and set through the dialog's video callback; onStop
	 * keeps the activity alive only while it is true.
	 */
	private boolean videoClicked;
	/**
	 * Canceling an Animator calls onAnimationCancel and then onAnimationEnd, so these flags let
	 * the end listeners tell a cancel from a natural finish; each flag is reset just before its
	 * set starts.
	 */
	private boolean zooCircuitBoardAnimCanceled;
	private boolean revealModulesAnimCanceled;

	private Drawable glintDrawable;

	private final Handler handler = new Handler();

	/**
	 * LinkedHashSet keeps insertion order, which decides the glint pairs: with eight ids, index 0
	 * pairs cpu with nav, 1 pairs gpu with display, 2 pairs dsp with camera, and 3 pairs
	 * connectivity with multimedia. onClick also uses it to ignore views that are not modules.
	 */
	private static final Set< Integer > CHIP_MODULE_VIEW_IDS = new LinkedHashSet< Integer >() {{
		add(R.id.cpu);
		add(R.id.gpu);
		add(R.id.dsp);
		add(R.id.connectivity);
		add(R.id.multimedia);
		add(R.id.camera);
		add(R.id.display);
		add(R.id.nav);
	}};

	/**
	 * Filled in onCreate in the same order as CHIP_MODULE_VIEW_IDS, because doChipModuleAnimation
	 * indexes into it from both ends.
	 */
	private final List< View > chipModuleViews = new ArrayList< View >();

	private Animation logoInAnim;

	private WimdToolBox wimdToolBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoClicked = false;
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);
		setContentView(R.layout.wimd_main_activity);
		circuitBoard = (ImageView) findViewById(R.id.circuit_board);
		chipCover = (ImageView) findViewById(R.id.chip_cover);
		chipCover.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		circuitBoard.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		wimdModuleDescriptionDialog = (WimdModuleDescriptionDialog) findViewById(R.id.module_desc_dialog);
		wimdModuleDescriptionDialog.setOnModuleDescriptionDialogClosedListener(this);
		wimdModuleDescriptionDialog.setOnModuleDescriptionDialogVideoClickedListener(this);

		wimdGeneralInfoDialog = (WimdGeneralInfoDialog) findViewById(R.id.general_info_dialog);
		wimdGeneralInfoDialog.setOnGeneralInfoDialogClosedListener(this);

		chipModules = (ViewGroup) findViewById(R.id.chip_modules_container);
		snapDragonLogo = (ImageView) findViewById(R.id.snapdragon_logo);

		Resources res = getResources();

		// With base and pbase both 1, getFraction returns the resource fraction as a plain factor,
		// so 150% gives a scale of 1.5.
		finalScaleX = res.getFraction(R.fraction.circuit_board_final_zoom_x, 1, 1);
		finalScaleY = res.getFraction(R.fraction.circuit_board_final_zoom_y, 1, 1);

		glintDrawable = res.getDrawable(R.drawable.wimd_module_glint_9patch);

		circuitBoardZoomAnimTime = res.getInteger(R.integer.circuit_board_zoom_anim_length);

		chipCoverAnimLength = res.getInteger(R.integer.chip_cover_anim_length);
		chipCoverAnimFadeStartDelay = res.getInteger(R.integer.chip_cover_anim_fade_start_delay);

		logoInAnim = AnimationUtils.loadAnimation(this, R.anim.wimd_snapdragon_logo_in);

		zooCircuitBoardAnim = new AnimatorSet();
		revealModulesAnim = new AnimatorSet();

		wimdToolBox = WimdToolBox.get(this, getDb().getPropertyDao());

		// findViewById returns null for an id that is not in the layout, so wimd_main_activity
		// must contain all eight module views for setOnClickListener to succeed.
		for (Integer id : CHIP_MODULE_VIEW_IDS) {
			View moduleView = findViewById(id);
			moduleView.setOnClickListener(this);
			chipModuleViews.add(moduleView);
		}

		// Modules stay unclickable through the intro; the last glint step is the only place that
		// enables them.
		enableModuleButtonClicks(false);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doAnimation();
			}
		}, res.getInteger(R.integer.circuit_board_zoom_anim_start_delay));
	}

	/**
	 * Builds the dialog content from whichever module branch matches the view id. Values no branch
	 * assigns stay null, 0 or -1. Only cpu and gpu get a video, and only cpu reads a graph
	 * interval, so every other module passes a null video and an interval of -1.
	 */
	public void onClick(View view) {
		if (!CHIP_MODULE_VIEW_IDS.contains(view.getId())) {
			return;
		}
		if (moduleDialogOpen) {
			return;
		}
		String techInfo = null;
		String fullDesc = null;
		int drawableId = 0;
		String shortDesc = null;
		Video video = null;
		int interval = -1;

		String productName = null;

		try {

			if (view.getId() == R.id.cpu) {
				productName = getString(R.string.wimd_module_dlg_title_cpu);
				techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_cpu);
				fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_cpu);
				drawableId = R.drawable.wimd_cpu;
				video = videoFromProperty("SDA_WIMD_CPU_VIDEO");
				interval = getDb().getPropertyDao().getIntValue("WIMD_CPU_GRAPH_INTERVAL");
			}
			if (view.getId() == R.id.gpu) {
				productName = getString(R.string.wimd_module_dlg_title_gpu);
				techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_gpu);
				fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_gpu);
				drawableId = R.drawable.wimd_gpu;
				video = videoFromProperty("SDA_WIMD_GPU_VIDEO");
			}
		} catch (PersistenceException e) {

		}
		if (view.getId() == R.id.dsp) {
			productName = getString(R.string.wimd_module_dlg_title_dsp);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_dsp);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_dsp);
			drawableId = R.drawable.wimd_dsp;
		}
		if (view.getId() == R.id.connectivity) {
			productName = getString(R.string.wimd_module_dlg_title_connectivity);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_connectivity);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_connectivity);
			drawableId = R.drawable.wimd_connectivity;
		}
		if (view.getId() == R.id.multimedia) {
			productName = getString(R.string.wimd_module_dlg_title_multimedia);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_multimedia);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_multimedia);
			drawableId = R.drawable.wimd_multimedia;
		}
		if (view.getId() == R.id.camera) {
			productName = getString(R.string.wimd_module_dlg_title_camera);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_camera);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_camera);
			drawableId = R.drawable.wimd_camera;
		}
		if (view.getId() == R.id.display) {
			productName = getString(R.string.wimd_module_dlg_title_display);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_display);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_display);
			drawableId = R.drawable.wimd_display;
		}
		if (view.getId() == R.id.nav) {
			productName = getString(R.string.wimd_module_dlg_title_nav);
			techInfo = wimdToolBox.getSocModuleTechInfo(R.string.id_wimd_module_nav);
			fullDesc = wimdToolBox.getSocModuleDescription(R.string.id_wimd_module_nav);
			drawableId = R.drawable.wimd_location;
		}
		wimdModuleDescriptionDialog.setContent(
				productName,
				techInfo,
				fullDesc,
				drawableId,
				video,
				interval);
		// The flag is set after show, and only the dialog's closed callback clears it.
		wimdModuleDescriptionDialog.show(view);
		moduleDialogOpen = true;
	}

	@Override
	public void onModuleDescriptionDialogClosed() {
		moduleDialogOpen = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoClicked = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When the user leaves the screen it is finished, unless the stop was caused by opening a
		// module video, in which case the current state is kept for the return.
		if (!videoClicked) {
			cancelAnimations();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the open dialog first, checking the description dialog before the general
		// info dialog, and only leaves the screen when neither is showing.
		if (wimdModuleDescriptionDialog.isShowing()) {
			wimdModuleDescriptionDialog.close();
		} else if (wimdGeneralInfoDialog.isShowing()) {
			wimdGeneralInfoDialog.close();
		} else {
			super.onBackPressed();
			cancelAnimations();
			finish();
		}
	}

	@Override
	public void onOnGeneralInfoDialogClosed() {
		// Waits 1250 ms after the general info dialog closes and then starts the glint sequence at
		// the first pair.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doChipModuleAnimation(0);
			}
		}, 1250);
	}

	@Override
	public void onModuleDescriptionDialogVideoClickedListener(boolean videoClicked) {
		this.videoClicked = videoClicked;
	}

	/**
	 * Scales the board and the cover from 1 to the resource scales with one shared interpolator
	 * and one duration, so both stay aligned while they zoom. The end listener chains into
	 * revealModulesAnimation unless the set was canceled.
	 */
	private void doAnimation() {
		DecelerateInterpolator interpolator = new DecelerateInterpolator(0.9f);
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(
				circuitBoard, View.SCALE_X, 1f, finalScaleX);
		scaleXAnim.setInterpolator(interpolator);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(
				circuitBoard, View.SCALE_Y, 1f, finalScaleY);
		scaleYAnim.setInterpolator(interpolator);

		ObjectAnimator scaleXAnimCover = ObjectAnimator.ofFloat(
				chipCover, View.SCALE_X, 1f, finalScaleX);
		scaleXAnimCover.setInterpolator(interpolator);

		ObjectAnimator scaleYAnimCover = ObjectAnimator.ofFloat(
				chipCover, View.SCALE_Y, 1f, finalScaleY);
		scaleYAnimCover.setInterpolator(interpolator);

		zooCircuitBoardAnim.setDuration(circuitBoardZoomAnimTime);
		zooCircuitBoardAnim.play(scaleXAnim).with(scaleYAnim).with(scaleXAnimCover).with(scaleYAnimCover);

		zooCircuitBoardAnim.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (!zooCircuitBoardAnimCanceled) {
					revealModulesAnimation();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				zooCircuitBoardAnimCanceled = true;
			}
		});
		zooCircuitBoardAnimCanceled = false;
		zooCircuitBoardAnim.start();

	}

	private void revealModulesAnimation() {
		// The slide distance depends on screen width: a 720 px wide display moves the cover 600
		// px, and a 1080 px or wider display moves it 850 px.
		float translateX = SnapdragonApplication.getDisplayMetrics(getResources()).widthPixels <
				1080 ? 600 : 850;

		revealModulesAnim.setDuration(chipCoverAnimLength);

		ObjectAnimator trasnlateAnim = ObjectAnimator.ofFloat(chipCover, View.TRANSLATION_X, translateX);
		trasnlateAnim.setInterpolator(new AnticipateInterpolator(0.6f));

		ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(chipCover, View.ALPHA, 0);
		// The fade waits chipCoverAnimFadeStartDelay, so the cover slides opaque at first and then
		// fades while still moving.
		fadeOutAnim.setStartDelay(chipCoverAnimFadeStartDelay);

		revealModulesAnim.play(trasnlateAnim).with(fadeOutAnim);

		revealModulesAnim.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// The module container is made visible as soon as the cover starts moving, so the
				// modules show through as it slides away.
				chipModules.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Only a natural finish hides the cover, fills and shows the general info dialog,
				// and brings in the logo 900 ms later.
				if (!revealModulesAnimCanceled) {
					chipCover.setVisibility(View.GONE);
					wimdGeneralInfoDialog.setContent(
							wimdToolBox.getSocGeneralTechInfo(),
							wimdToolBox.getSocGeneralDescription()
							);
					wimdGeneralInfoDialog.show();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							snapDragonLogo.setVisibility(View.VISIBLE);
							snapDragonLogo.startAnimation(logoInAnim);
						}
					}, 900);

				}
			}


			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				revealModulesAnimCanceled = true;
			}
		});

		revealModulesAnimCanceled = false;

		revealModulesAnim.start();

	}

	/**
	 * Glints one pair at a time, taking index from the front and its mirror from the back. Each
	 * step's end listener restores backgrounds and recurses with index + 1, and recursion stops at
	 * size / 2. With eight views, steps 0 to 3 run, and clicks are enabled when nextIndex reaches
	 * 4.
	 */
	private void doChipModuleAnimation(final int index) {
		if (index >= chipModuleViews.size() / 2) {
			return;
		}
		moduleViewTmp[0] = chipModuleViews.get(index);
		moduleViewTmp[1] = chipModuleViews.get(chipModuleViews.size() -1 - index);
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.wimd_module_button_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				moduleViewTmp[0].setBackground(chipModuleBackgroundTmp[0]);
				moduleViewTmp[1].setBackground(chipModuleBackgroundTmp[1]);
				int nextIndex = index + 1;
				doChipModuleAnimation(nextIndex);
				if (nextIndex == chipModuleViews.size() / 2) {
					enableModuleButtonClicks(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The backgrounds are saved before the shared glint drawable replaces them; onAnimationEnd
		// puts them back from these slots.
		chipModuleBackgroundTmp[0] = moduleViewTmp[0].getBackground();
		chipModuleBackgroundTmp[1] = moduleViewTmp[1].getBackground();

		moduleViewTmp[0].setBackground(glintDrawable);
		moduleViewTmp[1].setBackground(glintDrawable);

		moduleViewTmp[0].startAnimation(animation);
		moduleViewTmp[1].startAnimation(animation);
	}

	private void enableModuleButtonClicks(boolean enable) {
		for (View v : chipModuleViews) {
			v.setClickable(enable);
		}
	}

	private void cancelAnimations() {
		// Each set is canceled only if it has started; cancel sets the matching canceled flag, so
		// the end listener does not start the next stage.
		if (zooCircuitBoardAnim.isStarted() || zooCircuitBoardAnim.isRunning()) {
			zooCircuitBoardAnim.cancel();
		}
		if (revealModulesAnim.isStarted() || revealModulesAnim.isRunning()) {
			revealModulesAnim.cancel();
		}
		snapDragonLogo.startAnimation(logoInAnim);
	}

	/**
	 * Parses a colon-separated property of the form id:width:height into a Video with an empty
	 * date and title and a duration of 0; for example abc:1280:720 gives id abc, width 1280 and
	 * height 720. A null or empty value returns null. A non-numeric or missing width or height is
	 * caught and logged and returns null. A PersistenceException from the DAO reaches the caller.
	 */
	private Video videoFromProperty(String propName) throws PersistenceException{
		String value = getDb().getPropertyDao().getStringValue(propName);
		Video toReturn = null;
		if (!TextUtils.isEmpty(value)) {
			try {
				String id = null;
				String date = null;
				String titile = null;
				int duration = 0;
				int width = 0;
				int heigth = 0;
				String[] props = value.split(":");
				if (props.length > 0) {
					id = props[0];
					date = "";
					titile = "";
					width = Integer.parseInt(props[1]);
					heigth = Integer.parseInt(props[2]);
					toReturn = new Video(id, date, titile, duration, width, heigth);
				}
			} catch (Exception e){
				logger.e("WimdActivity: malformed video property: %s", propName);
			}
		}
		return toReturn;
	}
}
