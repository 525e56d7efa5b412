package com.solmero.consia.client;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.app.common.DeviceStatus;
import com.solmero.consia.app.common.DeviceStatusProvider;
import com.solmero.consia.app.common.chipset.validator.ChipsetValidator;
import com.solmero.consia.client.chipset.validator.ChipsetValidatorProvider;
import com.solmero.consia.client.predict.PredictionModule;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.RemoteServiceImpl;
import com.solmero.consia.location.PlacesModule;
import com.solmero.consia.math.TrigCalc;
import com.solmero.consia.math.TrigCalcProvider;

/**
 * What ConsiaCommonModule binds (but the network API, not built yet), with what the app's module binds for Consia.
 */
public class ConsiaTestModule extends AbstractModule {

	@Override
	protected void configure() {
		install(new ConsiaCoreModule());
		bind(DeviceStatus.class).toProvider(DeviceStatusProvider.class).in(Scopes.SINGLETON);
		bind(ChipsetValidator.class).toProvider(ChipsetValidatorProvider.class);
		install(new PlacesModule());
		bind(TrigCalc.class).toProvider(TrigCalcProvider.class);
		bind(PropertyManager.class).toInstance(new PropertyManagerImpl());
		install(new PredictionModule(null));
		bindConstant().annotatedWith(Names.named("appMlModelsList")).to("");
		bind(ConsiaService.class).to(RemoteServiceImpl.class);
	}
}
