/*
 * Builds classifiers from sample feature files kept under one root directory. buildModels first
 * loads a shared all-cases data set, then builds the place-move, place, app and phone models in
 * that order. The place-move, app and phone builders merge their own positive samples with that
 * shared data before training, while the place model is trained from its own file alone. Settings
 * come from the PropertyManager and are read on each call, and the list of apps comes from a
 * registry text file. Each model step logs and swallows its own exceptions, so one failing model
 * does not stop the ones after it.
 */
package com.solmero.consia.ml.data;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class MLModelBuilder  {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Every sample, registry and merged file name is resolved against this directory, and it is
     * also handed to each buildClassifier call.
     */
    private final File rootDir;
    /**
     * Supplies the PREDICT_* flags and file extensions; they are looked up each time a build runs,
     * not cached here.
     */
    private final PropertyManager pp;
    private final MLFeatureUtils mlFeatureUtils;

    /**
     * Guice injects all three values, taking the root directory from the binding named RootDir.
     */
    @Inject
    public MLModelBuilder (final MLFeatureUtils mlFeatureUtils,
                           @Named("RootDir") final File rootDir,
                           final PropertyManager pp) {
        this.rootDir = rootDir;
        this.pp = pp;
        this.mlFeatureUtils = mlFeatureUtils;
    }

    /**
     * load the all features cases file, pass it as pruner to each of the place move,
     * phone on and apps models
     */
    public void buildModels() {

        // Loaded first and outside any try in this method, so an exception here leaves buildModels
        // before any model is built; the same records are then reused by three of the builders.
        DataRecords prunedData = loadAllCasesFile();
        buildPlaceMoveModel(prunedData);		
        // Takes no pruned data, because the place model is trained from its own samples file only.
        buildPlaceModel();
        buildAppModels(prunedData);
        buildPhoneModel(prunedData);
    }

	/**
	 * single file for all cases
	 */
	@VisibleForTesting
	DataRecords loadAllCasesFile() {
        // The name comes from a static helper with no prediction type, so every model shares this
        // one file.
        String allCaseFilename = MLFeatureUtils.getAllCasesSamplesFilename();
        logger.d("MLModelBuilder: Loading file: %s ", allCaseFilename);

        File allCasesFeatureFile = new File(rootDir, allCaseFilename);

        return mlFeatureUtils.loadFeaturesFile(allCasesFeatureFile);
    }

	/**
	 * Builds the PHONEON model only when its positive-samples file exists; any exception is logged
	 * and not rethrown.
	 */
	private void buildPhoneModel(DataRecords prunedData) {
        try {
                long start = System.currentTimeMillis();

                boolean useLatestPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");

                // build classifiers for phone on/off
                File cf = new File(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PHONEON, ""));
                if (cf.exists()) {
                        logger.d("MLModelBuilder: Loading file: %s", cf.getName());
                        DataRecords dr = mlFeatureUtils.getDataViaMerge(cf, prunedData, useLatestPositive, true);

                        // write out the filtered file to inspect if we need
                        boolean dumpFile = Boolean.parseBoolean(pp.getStringProperty("PREDICT_WRITE_MERGED_FILE", "false"));
                        if (dumpFile) {
                                logger.d("MLModelBuilder: Writing merged file: %s .merged", cf.getName());
                                // The dump sits beside the source file, so foo.qff is written as
                                // foo.qff.merged.
                                dr.writeDataRecordsToFile(cf.getAbsolutePath() + ".merged", dr, true);
                        }

                        // Merged data with zero records is skipped, so no classifier is built from
                        // an empty set.
                        if (dr.getNumRecords() > 0) {
                                // The extension removed here is always ".qff" and does not follow
                                // SAMPLES_FILE_EXTENSION as the app path does.
                                String m = cf.getName().replace(".qff", "");

                                mlFeatureUtils.buildClassifier(rootDir,
                                                               dr,
                                                               m,
                                                               ClassifierConstants.PredictionType.PHONEON,
                                                               null);
                        }
                }

                long start2 = System.currentTimeMillis();
                logger.d("MLModelBuilder: Time to build and phone model: %d ms", start2 - start);

        } catch (Exception e) {
                logger.e("MLModelBuilder: exception processing phoneOn qff file.", e);
        }
	}

	/**
	 * Load and build training models for different app usages. We can either write to a single file
	 * or create models for each app separately.
	 */
	@VisibleForTesting
    void buildAppModels(DataRecords prunedData) {
        // This start time is passed to buildIndividualModelFiles, so its logged time also covers
        // reading the registry.
        long start = System.currentTimeMillis();

        // Individual model files default to on and the single file defaults to off; if both are
        // on, both are built from the same appFiles list.
        boolean writeSingleModelFile = Boolean.parseBoolean(pp.getStringProperty("PREDICT_WRITE_SINGLE_MODEL_FILE", "false"));
        boolean writeIndividualModelFiles = Boolean.parseBoolean(pp.getStringProperty("PREDICT_WRITE_INDIVIDUAL_MODEL_FILES", "true"));
        String ext = pp.getStringProperty("SAMPLES_FILE_EXTENSION", ".qff");
        boolean useLatestPositive = pp.getBooleanProperty("PREDICT_ML_USE_LAST_POSITIVE");

        // The registry is read once and the list is shared by both build paths below.
        List<File> appFiles = getRegisteredAppFiles();

        if (writeIndividualModelFiles) {
                // load each app training file and build a model for it
                buildIndividualModelFiles(prunedData, start, ext, useLatestPositive, appFiles);
        }

        if (writeSingleModelFile) {
                // The single-file build is caught as one unit, so one bad app fails the whole
                // file, unlike the per-file catch in the individual path.
                try {
                        mlFeatureUtils.buildAndSaveModelsToSingleFile(rootDir.getPath(),
                                                                      appFiles,
                                                                      prunedData,
                                                                      ClassifierConstants.PredictionType.APP,
                                                                      useLatestPositive,
                                                                      true,
                                                                      null);
                } catch (Exception e) {
                        logger.e("MLModelBuilder: exception processing buildAndSaveModelsToSingleFile: ", e);
                }

        }

        // The logged total spans both the individual path and the single-file path.
        long start2 = System.currentTimeMillis();
        logger.d("MLModelBuilder: Time to build App models: %d ms", start2 - start);
    }

	/**
	 * Each app file has its own try, so a failing app is logged and the loop goes on to the next.
	 */
	private void buildIndividualModelFiles(DataRecords prunedData,
                                           long start, String ext,
                                           boolean useLatestPositive,
                                           List<File> appFiles) {
        for (File file : appFiles) {
                try {
                        logger.d("MLModelBuilder: Loading file: %s", file.getName());

                        // Resolving the bare name under rootDir gives the same path that
                        // getRegisteredAppFiles already built.
                        File cf = new File(rootDir, file.getName());

                        DataRecords dr = mlFeatureUtils.getDataViaMerge(cf, prunedData, useLatestPositive, true);

                        // write out the filtered file to inspect if we need
                        boolean dumpFile = Boolean.parseBoolean(pp.getStringProperty("PREDICT_WRITE_MERGED_FILE", "false"));
                        if (dumpFile) {
                                logger.d("MLModelBuilder: Writing merged file: %s", file.getName());
                                dr.writeDataRecordsToFile(cf.getAbsolutePath() + ".merged", dr, true);
                        }

                        if (dr.getNumRecords() > 0) {
                                // replace removes every occurrence of ext, e.g. P_mail.qff with
                                // ext ".qff" gives the model name P_mail.
                                String m = file.getName().replace(ext, "");
                                mlFeatureUtils.buildClassifier(rootDir,
                                                               dr,
                                                               m,
                                                               ClassifierConstants.PredictionType.APP,
                                                               null);
                        }

                } catch (Exception e) {
                        logger.e("MLModelBuilder: exception processing " + ext + " file: ", e);
                }
        }

        long start2 = System.currentTimeMillis();
        logger.d("MLModelBuilder: Time to build and save individual models: %d ms", start2 - start);
	}

	/**
	 * Builds the PLACE model straight from its samples file with no merge against the pruned data;
	 * any exception is logged and not rethrown.
	 */
	private void buildPlaceModel() {
        try {
                long start = System.currentTimeMillis();

                // build the place model from the place samples file
                String placeSamplesFilename = MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PLACE, "");
                File placeFeaturesFile = new File(rootDir, placeSamplesFilename);

                if (placeFeaturesFile.exists()) {
                        logger.d("PredictService: Loading file: %s ", placeFeaturesFile.getName());
                        DataRecords placeData = mlFeatureUtils.loadFeaturesFile(placeFeaturesFile);
                        // remove the first three attributes
                        placeData.removeAttribute(0);
                        placeData.removeAttribute(0);
                        placeData.removeAttribute(0);
                        // remove dependent attributes
                        placeData.removeAttribute("mins_in_place");
                        placeData.removeAttribute("mins_spent_in_last_place");
                        placeData.removeAttribute("mins_spent_in_second_last_place");

                        // The sample is logged and a model built only when records remain after
                        // the attributes are removed.
                        if (placeData.getNumRecords() > 0) {
                                DataRecord dr = placeData.getDataRecords().get(0);
                                logger.d("MLModelBuilder: place sample %s" + dr.getAttributeValues());
                                // As in the phone path, ".qff" is fixed here and does not follow
                                // SAMPLES_FILE_EXTENSION.
                                String m = placeFeaturesFile.getName().replace(".qff", "");

                                mlFeatureUtils.buildClassifier(rootDir,
                                                               placeData,
                                                               m,
                                                               ClassifierConstants.PredictionType.PLACE,
                                                               null);
                        }
                }

                long start2 = System.currentTimeMillis();
                logger.d("MLModelBuilder: Time to build Place model: %d ms", start2 - start);

        } catch (Exception e) {
                logger.e("MLModelBuilder: exception processing place qff file.", e);
        }
	}
	
	/**
	 * Builds the PLACEMOVE model only when its positive-samples file exists; failures are logged
	 * and not rethrown.
	 */
	private void buildPlaceMoveModel(DataRecords prunedData) {
        try {
                long start = System.currentTimeMillis();

                File cf = new File(rootDir, MLFeatureUtils.getPositiveSamplesFilename(ClassifierConstants.PredictionType.PLACEMOVE, ""));
                if (cf.exists()) {
                        // Passes false as the third argument regardless of
                        // PREDICT_ML_USE_LAST_POSITIVE, which the phone and app merges both read.
                        DataRecords dr = mlFeatureUtils.getDataViaMerge(cf, prunedData, false, true);

                        // write out the filtered file to inspect if we need
                        boolean dumpFile = Boolean.parseBoolean(pp.getStringProperty("PREDICT_WRITE_MERGED_FILE", "false"));
                        if (dumpFile) {
                                logger.d("MLModelBuilder: Writing merged file: %s .merged", cf.getName());
                                dr.writeDataRecordsToFile(cf.getAbsolutePath() + ".merged", dr, true);
                        }

                        if (dr.getNumRecords() > 0) {
                                String m = cf.getName().replace(".qff", "");

                                mlFeatureUtils.buildClassifier(rootDir,
                                                               dr,
                                                               m,
                                                               ClassifierConstants.PredictionType.PLACEMOVE,
                                                               null);
                        }
                }

                long start2 = System.currentTimeMillis();
                logger.d("MLModelBuilder: Time to build Place Move model: %d ms", start2 - start);
        } catch (Exception e) {
                logger.e("MLModelBuilder: exception processing placeMove qff file.", e);
        }
	}

	/**
	 * Names are taken from the registered file names in registry order, not from any usage counts.
	 */
	public List<String> getMostUsedApps() {
        List<String> list = new ArrayList<String>();
        List<File> appFiles = getRegisteredAppFiles();
        for (File f : appFiles) {
                // Every "App", ".qff" and "_" is removed wherever it appears, e.g. App_mail.qff
                // becomes _mail.qff, then _mail, then mail; ".qff" is fixed here whatever
                // SAMPLES_FILE_EXTENSION says.
                String app = f.getName().replace("App","").replace(".qff", "").replace("_", "");
                list.add(app);
        }

        return list;
	}

	// loading test
	void loadTest(List <File> appFiles) {
        long start = System.currentTimeMillis();
        String ext = pp.getStringProperty("SAMPLES_FILE_EXTENSION", ".qff");
        String mdlExt = pp.getStringProperty("MODEL_SAVED_FILE_EXTENSION", ".mdl");

        // load the saved model for each app
        for (File appFeatureFile: appFiles) {
                try {
                        logger.d("MLModelBuilder: Loading file: %s ", appFeatureFile.getName());

                        // With the defaults, feature file x.qff maps to the model file x.mdl under
                        // rootDir.
                        String modelName = appFeatureFile.getName().replace(ext, "");

                        new FeatureFileLoader(pp).loadDataModelFast(rootDir, modelName + mdlExt, ClassifierConstants.PredictionType.APP);

                } catch (Exception e) {
                        logger.e("MLModelBuilder: exception processing qff file: ", e);
                }
        }

        long start2 = System.currentTimeMillis();
        logger.d("MLPredictionImpl: Time to load individual data models: %d ms", start2 -start);
	}
    /**
     * Returns a list that is never null; it is empty when the registry is missing, and after a
     * read error it holds only the files found before the failure.
     */
    private List<File> getRegisteredAppFiles() {

        FileReader fileReader = null;
        BufferedReader bfr = null;
        List <File> appFiles = new ArrayList<File>();

        File f = new File(rootDir.getPath(), "Apps_Registered.txt");

        logger.d("MLModelBuilder: getRegisteredAppFiles from file %s", f);

        if (f.exists()) {
                try {
                        String ext = pp.getStringProperty("SAMPLES_FILE_EXTENSION", ".qff");
                        String line;
                        fileReader = new FileReader(f);
                        bfr = new BufferedReader(fileReader);

                        line = bfr.readLine();
                        while (line != null) {
                                // find the feature file for each app
                                File af = new File(rootDir.getPath(), ClassifierConstants.PredictionType.APP.getName() + "_" +  line + ext);
                                // Registered apps with no samples file are left out silently.
                                if (af.exists()) {
                                        appFiles.add(af);
                                }
                                line = bfr.readLine();
                        }
                } catch (Exception e) {
                        logger.e("MLModelBuilder: exception getRegisteredAppFiles.", e);
                } finally {
                        // Closing the BufferedReader also closes the FileReader it wraps, so the
                        // second close has no further effect; errors from either close are
                        // ignored.
                        try {
                                if (bfr != null)
                                        bfr.close();
                        } catch (Exception e) {}
                        try {
                                if (fileReader != null)
                                        fileReader.close();
                        } catch (Exception e) {}
                }
        }

        logger.d("MLModelBuilder: getRegisteredAppFiles has returned %d files.", appFiles.size());
        return appFiles;
	}

}
