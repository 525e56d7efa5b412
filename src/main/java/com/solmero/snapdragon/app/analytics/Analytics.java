/*
 * Sends launch pings to analytics partners chosen by the comma-separated SDA_ANALYTICS property.
 * Callers either name one partner through doAnalyticsFor or let doAnalytics run PingTask. PingTask
 * reads the property locally or, when asked, first refreshes it from the server and stores the
 * server value. parseEnabledPartners then turns the text into an enum set, and pingPartners sends
 * each member to its own ping method. All pinging runs on AsyncTask background threads, and every
 * database handle opened here is released in a finally block.
 */
package com.solmero.snapdragon.app.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.inject.Inject;
import com.greystripe.android.gelato.GSDownloadTracker;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.battery.app.data.utils.NetworkApiProvider;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.clientapi.network.NoOpImpl;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.system.messagebeans.AuditLogBean;
import com.solmero.consia.network.system.messagebeans.PropertyBean;
import com.solmero.consia.network.system.messagebeans.PropertyListBean;
import com.solmero.snapdragon.app.data.property.SBGProperties;
import com.solmero.snapdragon.app.utils.PreLoadUtil;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class Analytics {

	/**
	 * Partners that can be pinged; config text is matched against the constant names (GA, GS, MM),
	 * while toString gives the display label used in log messages.
	 */
	public enum Partner {
		NONE("NONE"),
		GA("Google Analytics"),
		GS("Greystripe"),
		MM("Millennial Media");
		
		private String name;
		
		Partner(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
	}
	
	private static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Application id passed with every GS download ping.
	 */
	private static final String GREYSTRIPE_APPID = "YOUR_GREYSTRIPE_APP_ID";
	
	/**
	 * Filled by injection; it must be populated before a PingTask that downloads properties runs,
	 * because initPartnersFromServer calls get() on it, and any failure there falls back to the
	 * local value.
	 */
	@Inject
    private NetworkApiProvider networkApiProvider;
	
	private boolean debugMode = false;
	private Context context;
	
	/**
	 * Built once per Analytics, so MM reads the device id at construction rather than at ping
	 * time.
	 */
	private final MM millenialMedia;
	
	/**
	 * debugMode decides whether the Google Analytics debug flag is forced on and whether MM logs
	 * response bodies.
	 */
	public Analytics(final Context context, boolean debugMode) {
		this.context = context;
		this.debugMode = debugMode;
		this.millenialMedia = new MM(context, debugMode);
	}
	
	public Analytics(final Context context) {
		this(context, false);
	}
	
	private void pingMillennialMedia() {
		this.millenialMedia.pingUsingStoSMethod();
	}
	
	private void pingGrayStripe() {
		logger.d("Analytics(): pinging: %s", Partner.GS);
		GSDownloadTracker.trackDownload(this.context, GREYSTRIPE_APPID);
	}

	private void pingGoogleAnalytics() {
		logger.d("Analytics(): pinging: %s", Partner.GA);
		
		EasyTracker.getInstance().setContext(this.context);
		
		// Apply the debug flag when no ga_debug resource is defined or in debug mode
		int gaDebugRes = this.context.getResources().getIdentifier("ga_debug","bool",  this.context.getPackageName());
		// getIdentifier returns 0 when the resource is absent; if the resource exists and
		// debugMode is false, the library's own debug setting is left untouched.
		if(gaDebugRes==0 || this.debugMode){
			GoogleAnalytics.getInstance(this.context).setDebug(this.debugMode);
		}
		
		boolean preloaded = false;
		BatteryAppDatabase db = null;
		// The pooled database is released even if the preload check throws; that exception still
		// propagates out of the background task.
		try {
			db = BatteryAppDatabaseFactory.getInstance().getDb();
			preloaded = PreLoadUtil.isMainAppPreloaded(db);
		} finally {
			if(db!=null) {
				db.release();
			}
		}
		
		// Exactly one view is sent per ping: "preload" when the main app is preloaded, otherwise
		// "home".
		if(preloaded) {
			EasyTracker.getTracker().sendView("preload");	
		} else {
			EasyTracker.getTracker().sendView("home");
		}
		
		// Pushes the queued view right away instead of waiting for the tracker's scheduled
		// dispatch.
		EasyTracker.getInstance().dispatch();
	}

	/**
	 * Pings a single partner on a background thread regardless of SDA_ANALYTICS; a null partner
	 * does nothing, and NONE starts a task that pings nothing.
	 */
	public void doAnalyticsFor(final Partner partner) {
		if(partner != null) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					pingPartners(new HashSet<Partner>(){{add(partner);}});
					return null;
				}
				
			}.execute();
		}
	}
	
	/**
	 * firstLaunch true makes PingTask refresh SDA_ANALYTICS from the server before choosing
	 * partners; false reads only the stored value.
	 */
	public void doAnalytics(final boolean firstLaunch) {
		new PingTask(firstLaunch).execute();
	}
	
	public void doAnalytics() {
		new PingTask(false).execute();
	}
	
	/**
	 * Partners are handled one after another on the calling thread, in declaration order (GA, GS,
	 * MM) when given an EnumSet; NONE matches no case and is skipped.
	 */
	private void pingPartners(Set<Partner> partners) {
		for(Partner partner : partners) {
			switch (partner) {
				case GA:
					pingGoogleAnalytics();
					break;
				case MM:
					pingMillennialMedia();
					break;	
				case GS:
					pingGrayStripe();
					break;					
			}
		}
	}
	
	/**
	 * Returns the server's SDA_ANALYTICS after saving it as the local user value. The local value
	 * is returned instead when the api is a no-op, the server lacks the property, or anything
	 * throws. Example: server lists SDA_ANALYTICS = "GA,MM" → stored and returned; server list
	 * empty → local value.
	 */
	private String initPartnersFromServer(Context context) {		
		BatteryAppDatabase db = BatteryAppDatabaseFactory.getInstance().getDb();
		boolean found = false;
		String analyticsProp = null;
		try {
			logger.d("Analytics(): Downloading latest properties...");
			DeviceInfo deviceInfo = DeviceInfoProvider.getInstance().get();
			NetworkApi api = networkApiProvider.get();
			// Returning here still runs the finally block, so the database handle is released.
			if(api instanceof NoOpImpl) {
				// no network available; use local value
				return SBGProperties.be().getPropertyValue("SDA_ANALYTICS", String.class);
			}
			PropertyListBean properties = api.getSystemResource().getProperties(
					new AuditLogBean(
							deviceInfo.getTimezone(), 
							SnapdragonSystemUtils.getDeviceId(deviceInfo), 
							deviceInfo.getAppVersion(), 
							SnapdragonSystemUtils.getMyVersion(context))); 
			logger.d("Analytics(): Finished downloading latest properties.");
			if(properties!=null && properties.getProperties() != null) {
				
				// Stops at the first matching bean, so a later bean with the same name is ignored.
				for (PropertyBean bean : properties.getProperties()) {
					if("SDA_ANALYTICS".equals(bean.getName())) {
						logger.d("Analytics(): Found %s on server. Updating local value to: %s", "SDA_ANALYTICS", bean.getData());
						analyticsProp = bean.getData();
						db.getPropertyDao().setUserValue("SDA_ANALYTICS", analyticsProp);
						found = true;
						break;
					}
				}
			} 
			if(!found) {
				logger.d("Analytics(): %s not found on server. Will use local value.", "SDA_ANALYTICS");
			}
		}
		catch(Exception e) {
			// Catches every exception, including network and persistence failures, so a failed
			// refresh never stops the pings.
			logger.e("Analytics(): Failed to download properties. Will use local value.", e, new Object[0]);
		} finally {
			db.release();
		}
		
		if(analyticsProp == null){
			// use local value
			analyticsProp = SBGProperties.be().getPropertyValue("SDA_ANALYTICS", String.class);
		}		
		
		return analyticsProp;
	}
	
	/**
	 * Matches names case-insensitively and ignores spaces around them; unknown names are dropped,
	 * and a null, empty or exactly "NONE" value gives an empty set. Example: " ga,Mm ,xyz" → {GA,
	 * MM}. Lowercase "none" passes the NONE check but parses to {NONE}, which pingPartners
	 * ignores.
	 */
	private static Collection<Partner> parseEnabledPartners(String enabledAnalyticsConfig) {
		Collection<Partner> partners = EnumSet.noneOf(Partner.class);
		
		if(!TextUtils.isEmpty(enabledAnalyticsConfig)
			&& !enabledAnalyticsConfig.equals(Partner.NONE.name())) {
			
			for(String partnerName : enabledAnalyticsConfig.split(",")) {
				
				for(Partner enumName : Partner.values()) {
					if(enumName.name().equals(partnerName.toUpperCase().trim())) {
						partners.add(enumName);
						break;
					}
				}
				
			}
			logger.d("Analytics(): enabled for partners: %s", partners);
			
		} else {
			logger.d("Analytics(): NO partners configured. Analytics will not be performed.");
		}
		
		return partners;
	}
	
	/**
	 * downloadPropertyFirst picks between the server-refresh path and the stored-property path
	 * before pinging.
	 */
	private final class PingTask extends AsyncTask<Void, Void, Void> {		
		
		private boolean downloadPropertyFirst;
		
		private PingTask(boolean downloadProps) {
			this.downloadPropertyFirst = downloadProps;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// A config such as "GA,GA" collapses to one entry, so each partner is pinged at most
			// once per task.
			Set<Partner> partners = EnumSet.noneOf(Partner.class);
			if(this.downloadPropertyFirst) {
				partners.addAll(parseEnabledPartners(initPartnersFromServer(context)));
			} else {
				partners.addAll(parseEnabledPartners(SBGProperties.be().getPropertyValue("SDA_ANALYTICS", String.class)));
			}
			
			pingPartners(partners);		
			return null;
		}
	}
}
