package com.solmero.consia.client.queryapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.google.common.io.ByteStreams;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.Stage;
import com.google.inject.name.Names;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.DeviceStatusProvider;
import com.solmero.consia.client.predict.PredictionModule;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.aidl.StatusParcelable;
import com.solmero.consia.client.queryapi.impl.RemoteServiceImpl;
import com.solmero.consia.client.queryapi.impl.aidl.ConsiaAidlService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseRule;
import com.solmero.consia.location.PlacesModule;
import com.solmero.consia.math.TrigCalc;
import com.solmero.consia.math.TrigCalcProvider;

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
import org.robolectric.shadows.ShadowBinder;

import java.net.HttpURLConnection;

import roboguice.RoboGuice;

// the query API needs no app start: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsiaServiceTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public ConsiaDatabaseRule database = new ConsiaDatabaseRule();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ConsiaDatabase db;
	private Injector injector;

	@Before
	public void startConsia() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = database.db();
		database.set("ML_DATA_DIR_PATH", folder.getRoot().getPath());
		db.getPropertyDao().setUserValue("APP_ON", "TRUE");
		db.getPropertyDao().setUserValue("APP_INSTALL_DATE", String.valueOf(System.currentTimeMillis() - 30 * DAY));
		// the injector of ConsiaCommonModule's modules, with what the app module binds
		injector = RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app),
				new PlacesModule(), new PredictionModule(null), new AbstractModule() {
					@Override
					protected void configure() {
						bind(PropertyManager.class).toInstance(new PropertyManagerImpl());
						bind(TrigCalc.class).toProvider(TrigCalcProvider.class);
						bind(DeviceStatus.class).toProvider(DeviceStatusProvider.class).in(Scopes.SINGLETON);
						bindConstant().annotatedWith(Names.named("appMlModelsList")).to("");
						bind(ConsiaService.class).to(RemoteServiceImpl.class);
					}
				});
	}

	@After
	public void stopConsia() {
		ShadowBinder.reset();
		RoboGuice.util.reset();
	}

	/** The service as a client in another process binds it: each call is marshalled through the binder. */
	private ConsiaService bind() {
		final IBinder service = Robolectric.buildService(ConsiaAidlService.class).create().get()
				.onBind(new Intent(ConsiaService.class.getName()));
		return ConsiaService.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		});
	}

	/** Calls come from another app, uid 10099, signed with the given certificate. */
	private void callFromApp(String packageName, String certificate) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {new Signature(ByteStreams.toByteArray(getClass().getResourceAsStream(certificate)))};
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(10099, packageName);
		ShadowBinder.setCallingUid(10099);
		ShadowBinder.setCallingPid(Process.myPid() + 1);
	}

	@Test
	public void sameProcessCallerIsTrustedAndEachCallIsLogged() throws Exception {
		db.getPropertyDao().setUserValue("LOG_API", "true");
		StatusParcelable status = new StatusParcelable();

		assertTrue(bind().ping(status));
		assertTrue(status.isOk());
		assertEquals(1, db.getLogApiDao().get().size());
	}

	@Test
	public void debugSignedAppIsAcceptedWithItsKey() throws Exception {
		callFromApp("com.example.debug", "debug.der");
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();

		assertTrue(consia.authenticate("any key", status));
		assertTrue(consia.ping(status));
		assertTrue(status.isOk());
	}

	@Test
	public void otherAppWithAnInvalidKeyIsRefused() throws Exception {
		callFromApp("com.example.other", "other.der");
		ConsiaService consia = bind();
		StatusParcelable status = new StatusParcelable();

		assertFalse(consia.authenticate("bm90IGEga2V5", status));
		assertEquals(HttpURLConnection.HTTP_FORBIDDEN, status.getCode());
		assertFalse(consia.ping(status));
		assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, status.getCode());
	}

	@Test
	public void callsAreRefusedWhileConsiaIsOff() throws Exception {
		db.getPropertyDao().setUserValue("APP_ON", "FALSE");
		StatusParcelable status = new StatusParcelable();

		assertFalse(bind().ping(status));
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, status.getCode());
	}
}
