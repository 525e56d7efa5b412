package com.solmero.consia.ml;

import com.google.common.base.Ticker;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.algs.predict.property.PropertyManagerImpl;
import com.solmero.consia.ml.data.builder.MLModelBuilder;
import com.solmero.consia.ml.data.builder.MLModelBuilderImpl;

import java.io.File;

/**
 * The bindings of PredictionModule that model building and loading need, over a given ML data directory;
 * properties come from the Consia database.
 */
public class ModelsModule extends AbstractModule {

	private final File rootDir;

	public ModelsModule(File rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	protected void configure() {
		bind(PropertyManager.class).to(PropertyManagerImpl.class);
		bind(File.class).annotatedWith(Names.named("RootDir")).toInstance(rootDir);
		bind(Ticker.class).toInstance(Ticker.systemTicker());
		bind(MLModelBuilder.class).to(MLModelBuilderImpl.class);
	}
}
