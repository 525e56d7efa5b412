/*
 * Groups a list of feature changes by prediction model type and appends each new attribute, with
 * its default value, to that model's feature files. Each file is then saved with the old and new
 * version. For APP, every matching sample file in the root directory is edited; any other type has
 * one file, opened through MLFeatureFile.getInstance. change returns the types whose changes were
 * applied. A type whose file is missing is logged and left out, while any other IOException
 * propagates and stops the remaining types.
 */
package com.solmero.consia.ml.data.upgrade;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.attribute.Attribute;
import com.solmero.consia.ml.data.attribute.AttributeReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class MLFeatureFileEditorImpl implements MLFeatureFileEditor {

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Directory holding the feature files; tempDir is only passed through to
	 * MLFeatureFile.getInstance.
	 */
	private final File rootDir;
	private final File tempDir;

	@Inject
	public MLFeatureFileEditorImpl(@Named("RootDir") File rootDir,
			@Named("TempDir") File tempDir) {
		this.rootDir = rootDir;
		this.tempDir = tempDir;
	}

	/**
	 * A null list gives an empty mutable multimap, so change loops zero times and returns an empty
	 * set. Otherwise keys keep first-seen order and values keep list order; for example PLACE,
	 * ALL, PLACE yields keys PLACE then ALL, with two changes under PLACE.
	 */
	private Multimap<PredictionType, FeatureChange> getModelChanges(
			@Nullable List<FeatureChange> changes) {
		Multimap<PredictionType, FeatureChange> changeMap;
		if (changes == null) {
			changeMap = ArrayListMultimap.create();
		} else {
			ImmutableMultimap.Builder<PredictionType, FeatureChange> builder = ImmutableMultimap
					.builder();
			for (FeatureChange featureChange : changes) {
				builder.put(featureChange.getModelType(), featureChange);
			}
			changeMap = builder.build();
		}
		return changeMap;
	}

	private void applyChangeList(PredictionType predictionModel,
			@Nullable Collection<FeatureChange> changes, long oldVersion,
			int newVersion) throws IOException {
		// With nothing to add, no file is opened or saved.
		if (changes == null || changes.isEmpty()) {
			return;
		}
		// APP samples are spread over several files, so each is edited separately.
		if (predictionModel.equals(PredictionType.APP)) {
			addAttibuteToMultiSampleFiles(predictionModel, changes, oldVersion,
					newVersion);
		} else {
			// modify qff file
			MLFeatureFile featureFile = MLFeatureFile.getInstance(rootDir,
					predictionModel, tempDir);
			for (FeatureChange change : changes) {
				featureFile.addAttribute(
						getAttribute(change.getAttributeName(),
								change.getAttributeType()),
						change.getDefaultValue());
			}
			// Saved once, after every attribute is added, so a model's file is written a single
			// time.
			featureFile.save(oldVersion, newVersion);
		}
	}

	private Attribute getAttribute(String name, String type) {
		String attributeString[] = { "@attribute", name, type };
		return AttributeReader.parseAttribute(attributeString);
	}

	private File[] getSampleFilesOfType(final PredictionType predictType) {
		File dir = rootDir;
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// For a type name N, "N_1.qff" is accepted but "N.qff" and "N_1.txt" are not.
				return name.startsWith(predictType.getName() + "_")
						&& name.endsWith(".qff");
			}
		});
		return files;
	}

	private void addAttibuteToMultiSampleFiles(PredictionType predictionModel,
			Collection<FeatureChange> changes, long oldVersion, int newVersion)
			throws IOException {
		// Each file is saved on its own, so an IOException on one file leaves the files already
		// saved in their new form.
		File files[] = getSampleFilesOfType(predictionModel);
		for (File file : files) {
			MLFeatureFile featureFile = MLFeatureFile.getInstance(file, tempDir);
			for (FeatureChange change : changes) {
				featureFile.addAttribute(
						getAttribute(change.getAttributeName(),
								change.getAttributeType()),
						change.getDefaultValue());
			}
			featureFile.save(oldVersion, newVersion);
		}
	}

	@Override
	public Set<PredictionType> change(List<FeatureChange> featureChangeList,
			long oldVersion, int newVersion) throws IOException {
		ImmutableSet.Builder<PredictionType> modelUpdated = ImmutableSet
				.builder();
		Multimap<PredictionType, FeatureChange> changes = getModelChanges(featureChangeList);
		// Types are visited in the order they first appear in the change list.
		for (PredictionType predictionModel : changes.keySet()) {
			try {
				Collection<FeatureChange> modelChanges = changes
						.get(predictionModel);
				applyChangeList(predictionModel, modelChanges, oldVersion,
						newVersion);
				// Reached only if applyChangeList returned normally, so a type whose file was not
				// found is not reported as updated.
				modelUpdated.add(predictionModel);
			} catch (FileNotFoundException e) {
				// qff files may not be present; log and continue
				logger.i("MLSampleFileEditor: QFF file not found for prediction type "
						+ predictionModel);
			}
		}
		return modelUpdated.build();
	}

}
