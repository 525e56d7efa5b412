package com.solmero.consia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.data.dao.BaseDao;
import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.utils.DeviceInfoProvider;
import com.solmero.consia.battery.app.data.utils.NetworkApiProvider;
import com.solmero.consia.battery.app.handlers.videofiledownload.impl.VideoFileDownloadHandlerImpl;
import com.solmero.consia.battery.app.handlers.wifi.impl.WifiEngineInputImpl;
import com.solmero.consia.battery.app.services.AppVersionUpdateService;
import com.solmero.consia.battery.app.property.impl.BESystemUpdateImpl;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.consia.network.system.SystemResource;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.AppVersionUpdateActivity;
import com.solmero.snapdragon.app.fragments.extras.ExtrasFragment;
import com.solmero.snapdragon.app.fragments.extras.VideoListAdapter;
import com.solmero.snapdragon.app.services.DataUploadService;
import com.solmero.snapdragon.app.services.NotificationUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roboguice.RoboGuice;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

// these jobs need no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private BackendServer server;
	private BatteryAppDatabase db;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new BackendServer(0, folder.getRoot());
		BatteryAppDatabaseFactory.initDb(app, null);
		db = BatteryAppDatabaseFactory.getInstance().getDb();
	}

	@After
	public void stopServer() {
		server.stop();
		BatteryAppDatabaseFactory factory = BatteryAppDatabaseFactory.getInstance();
		while (factory.getInstanceCount() > 0) {
			factory.release(true);
		}
		BaseDao.setDefaultObjectCache(null);
		ConsiaDatabaseFactory consia = ConsiaDatabaseFactory.getInstance();
		while (consia != null && consia.getInstanceCount() > 0) {
			consia.release(true);
		}
	}

	private static List<String> packages(Collection<AppRefreshInfoEntity> apps) {
		List<String> packages = new ArrayList<String>();
		for (AppRefreshInfoEntity info : apps) {
			packages.add(info.getPkg());
		}
		return packages;
	}

	private void serve(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(content, file, Charset.forName("UTF-8"));
	}

	@Test
	public void dataAndMlDataUploadsAreStoredByTheServer() throws Exception {
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		PropertyDao consiaProperties = ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao();
		consiaProperties.setUserValue("SERVER_URL", server.url("/consia"));
		consiaProperties.setUserValue("ML_DATA_DIR_PATH", folder.newFolder("ml-data").getPath());
		consiaProperties.setUserValue("CONSIA_TEMP_PATH", folder.newFolder("tmp").getPath());
		Files.write("samples", new File(folder.getRoot(), "ml-data/battery.qff"), Charset.forName("UTF-8"));
		db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_USER_OPT_IN", "true");
		long now = System.currentTimeMillis();

		Robolectric.buildService(DataUploadService.class).create().get().doWakefulWork(new Intent(), now);

		String ciid = db.getPropertyDao().getStringValue("SDA_CIID");
		String upload = Files.toString(new File(folder.getRoot(), "consia/snapdragon/dataupload/1.json"), Charset.forName("UTF-8"));
		assertTrue(upload, upload.contains("\"ciid\":\"" + ciid + "\""));
		assertEquals(now, db.getKeyValueDao().getLongValue("SDA_LAST_DATA_UPLOAD_TIME"));
		// the ML data goes up zipped, as the multipart part filePart
		File mlUpload = new File(folder.getRoot(), "consia/snapdragon/mldataupload/" + ciid + "/"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/ml-data.zip");
		ZipFile zip = new ZipFile(mlUpload);
		assertEquals("samples", new String(ByteStreams.toByteArray(zip.getInputStream(zip.getEntry("battery.qff"))), "UTF-8"));
		zip.close();
	}

	@Test
	public void anUploadWithoutEventsKeepsTheLastUploadedEventId() throws Exception {
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		PropertyDao consiaProperties = ConsiaDatabaseFactory.getInstance().getDb().getPropertyDao();
		consiaProperties.setUserValue("SERVER_URL", server.url("/consia"));
		consiaProperties.setUserValue("PREDICT_ML_UPLOAD_DATA_ENABLED", "false");
		db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_INCLUDE_EVENTS", "false");
		db.getPropertyDao().setUserValue("SDA_DATA_UPLOAD_USER_OPT_IN", "true");
		db.getKeyValueDao().setValue("SDA_LAST_UPLOADED_EVENT_ID", "42");

		Robolectric.buildService(DataUploadService.class).create().get().doWakefulWork(new Intent(), System.currentTimeMillis());

		assertTrue(new File(folder.getRoot(), "consia/snapdragon/dataupload/1.json").exists());
		assertEquals(42, db.getKeyValueDao().getLongValue("SDA_LAST_UPLOADED_EVENT_ID"));
	}

	@Test
	public void systemUpdateStoresTheServersAppRefreshListAndProperties() throws Exception {
		serve("be/system/apprefreshinfolist.json", "{\"appRefreshInfoList\":[{\"name\":\"Mail\",\"pkg\":\"com.example.mail\","
				+ "\"defaultState\":\"TRUE\",\"reprieveFrequency\":2,\"reprieveDuration\":60}]}");
		serve("be/system/property.json", "{\"properties\":[{\"name\":\"LPM_PERCENTAGE_THRESHOLD\",\"data\":\"25\"}]}");
		db.getPropertyDao().setUserValue("SERVER_URL_BE", server.url("/be"));
		db.getPropertyDao().setUserValue("DOWNLOAD_APP_REFRESH_INFO_LIST_ENABLED", "true");
		DeviceInfoProvider.init((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE), app, null);

		// as SystemUpdateService runs them
		NetworkApi networkApi = new NetworkApiProvider(app.getPackageName()).get();
		new BESystemUpdateImpl().downloadAppRefreshInfo(db.getAppRefreshInfoDao(), db.getPropertyDao(), networkApi);
		new BESystemUpdateImpl().downloadProperties(app, db.getPropertyDao(), networkApi);

		assertTrue(packages(db.getAppRefreshInfoDao().get()).contains("com.example.mail"));
		// the next update keeps one row of each built-in app
		new BESystemUpdateImpl().downloadAppRefreshInfo(db.getAppRefreshInfoDao(), db.getPropertyDao(), networkApi);
		assertEquals(1, Collections.frequency(packages(db.getAppRefreshInfoDao().get()), "com.google.android.gsf"));
		assertEquals("25", db.getPropertyDao().getStringValue("LPM_PERCENTAGE_THRESHOLD"));
		String auditLog = Files.toString(new File(folder.getRoot(), "be/system/property/1.json"), Charset.forName("UTF-8"));
		assertTrue(auditLog, auditLog.contains("\"versionCode\":52"));
	}

	@Test
	public void failSafeClientFallsBackToTheBackupServer() throws Exception {
		serve("backup/system/eventblacklist.json", "{\"blacklist\":[{\"name\":\"com.example.launcher\",\"category\":\"APP\",\"detail\":\"\"}]}");
		BackendServer down = new BackendServer(0, folder.getRoot());
		down.stop();
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		ConsiaDatabase consiaDb = ConsiaDatabaseFactory.getInstance().getDb();
		consiaDb.getPropertyDao().setUserValue("SERVER_URL", down.url("/main"));
		consiaDb.getPropertyDao().setUserValue("SERVER_URL2", server.url("/backup"));

		SystemResource systemResource = new com.solmero.consia.client.serverapi.NetworkApiProvider(new DeviceInfo()).get().getSystemResource();
		new ConsiaSystemUpdateImpl().downloadEventBlacklist(app, systemResource, consiaDb.getPropertyDao(), consiaDb.getEventBlacklistDao());

		assertEquals("com.example.launcher", consiaDb.getEventBlacklistDao().get().iterator().next().getName());
	}

	@Test
	public void newerVersionInTheUpdateManifestPostsTheUpdateNotification() throws Exception {
		serve("dl/update.xml", "<appVersionUpdate><currentVersion>53</currentVersion><whatsNew>Faster</whatsNew>"
				+ "<downloadUrl>http://127.0.0.1/sbg.apk</downloadUrl><appStores/></appVersionUpdate>");
		db.getPropertyDao().setUserValue("APP_PRELOADED_ON_DEVICE", "true");
		db.getPropertyDao().setUserValue("SDA_UPDATE_SERVER_URL", server.url("/dl/update.xml"));

		Robolectric.buildService(AppVersionUpdateService.class).create().get().doWakefulWork(new Intent(), 0);
		// the broadcast reaches NotificationUpdateReceiver, which starts NotificationUpdateService
		shadowOf(Looper.getMainLooper()).idle();
		Intent show = shadowOf(app).getNextStartedService();
		assertEquals(NotificationUpdateService.class.getName(), show.getComponent().getClassName());
		Robolectric.buildService(NotificationUpdateService.class, show).create().get().doWakefulWork(show, 0);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("The Play Store is not available.", String.valueOf(notification.tickerText));
		Intent update = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppVersionUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("http://127.0.0.1/sbg.apk", update.getStringExtra(AppVersionUpdateService.DOWNLOAD_URL));
	}

	@Test
	public void downloadedVideosFileIsListedOnTheExtrasTab() throws Exception {
		serve("videos/videos.xml", "<videos><video><localeVersion><id>v1</id><title>Save battery</title>"
				+ "<thumbnailUrl>http://127.0.0.1/v1.jpg</thumbnailUrl></localeVersion>"
				+ "<durationMinutes>2</durationMinutes><durationSeconds>5</durationSeconds><weighting>3</weighting></video></videos>");
		db.getPropertyDao().setUserValue("UTUBE_VIDEOS_FILE_DOWNLOAD_URL", server.url("/videos/videos.xml"));

		new VideoFileDownloadHandlerImpl(app).downloadVideosFile();

		// the Extras tab, not made visible: laying out a row would load its thumbnail from YouTube
		ConsiaDatabaseFactory.initDb(app, 0L, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
		ExtrasFragment extras = ExtrasFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(extras, "extras").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) extras.getView().findViewById(R.id.vid_list);
		VideoListAdapter videos = (VideoListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, videos.getCount());
		assertEquals("Save battery", videos.getItem(0).getTitle());
	}

	@Test
	public void probeAnsweredWith204SaysWifiWorksAndAnyOtherAnswerDoesNot() throws Exception {
		serve("portal.html", "<html>Sign in</html>");
		WifiEngineInputImpl input = new WifiEngineInputImpl(app, db.getKeyValueDao(), db.getGlobalRefreshStateDao(), db.getPropertyDao());

		db.getPropertyDao().setUserValue("WIFI_TEST_HTTP_CONNECTION_URL", server.url("/generate_204"));
		assertTrue(input.isConnectedToInternet());
		// a captive portal answers 200 with its page
		db.getPropertyDao().setUserValue("WIFI_TEST_HTTP_CONNECTION_URL", server.url("/portal.html"));
		assertFalse(input.isConnectedToInternet());
	}
}
