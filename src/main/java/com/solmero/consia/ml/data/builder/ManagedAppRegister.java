package com.solmero.consia.ml.data.builder;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.MLFeatureUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Set;

/**
 * This class ensures that a list of registered apps are maintained in the file system.
 * This registered app list comprises of the apps for which the system captures training data and builds
 * prediction models.
 *
 * It provides a way to quickly infer what user apps are available to the system, to have app specific features captured and
 * modelled for predictions in those apps.
 */
@Singleton
public class ManagedAppRegister {

    private static final String APPS_REGISTERED_FILE_NAME = "Apps_Registered.txt";
    private static final Logger logger = LoggerFactory.getLogger();
    private final File rootDir;
    private final String samplesFileExtension;
    private final PropertyManager pp;

    @Inject
    public ManagedAppRegister(
            @Named("RootDir") File rootDir,
            PropertyManager pp) {
        this.rootDir = rootDir;
        this.samplesFileExtension = pp.getStringProperty("SAMPLES_FILE_EXTENSION");
        this.pp = pp;
    }

    /**
     *
     * @param packageNames App packages names that represent
     *                the collection of apps that should be 'registered' withe prediction engine.
     * @return true if registration successful or was not needed, false if problem occurred during registration.
     */
    public boolean registerApps(final Set<String> packageNames) {
        final File appsRegistrationFile;

        // Empty only when the stored set and the requested set hold the same names in any order.
        // For example, stored {a, b} and requested {b, c} give {a, c}, so the file is rewritten.
        Set<String> symmetricDiff = Sets.symmetricDifference(getPackageNames(), packageNames);
        try {
            // Runs before the no-change check, so the file exists afterwards even when nothing is
            // written. Its lastModified time is what the log reports.
            appsRegistrationFile = getAppsRegistrationFile();
            final String lineSeparator = System.getProperty("line.separator");
            if (symmetricDiff.isEmpty()) {
                logger.d("ManagedAppRegister: No need to update file with registered apps, as there has been no change since last registration at %s.",
                        new Date(appsRegistrationFile.lastModified()));
                return true;
            }
            logger.d("ManagedAppRegister: Change in %d managed apps(%s). Registering: %d apps: %s to file: %s",
                    symmetricDiff.size(), symmetricDiff, packageNames.size(), packageNames, appsRegistrationFile.getAbsolutePath());
            final StringBuilder sb = new StringBuilder();
            for (String packageName : packageNames) {
                sb.append(packageName).append(lineSeparator);
            }
            // Replaces the whole file with one package name per line, so an empty set leaves an
            // empty file. getBytes uses the platform default charset, which matches the
            // Charset.defaultCharset() read in getPackageNames.
            Files.write(sb.toString().getBytes(), appsRegistrationFile);
        } catch (IOException e) {
            logger.e("MLPredictionImpl: Exception registerApps:", e);
            return false;
        }


        return true;
    }

    /**
     * Gets the package names of all registered apps, independent of whether a feature/learning file exists for them or
     * any of them are currently installed/available on the user's phone at the time of inquiry.
     * @return 0 or more app package names
     */
    public Set<String> getPackageNames() {
        final Set<String> packageNames;
        final File registeredAppsFile = new File(rootDir, APPS_REGISTERED_FILE_NAME);
        logger.d("ManagedAppRegister: Loading registered apps from file %s", registeredAppsFile);
        // A missing file and an unreadable file both come back as an empty set, the same result as
        // having registered no apps.
        if (!registeredAppsFile.exists()) {
            logger.w("ManagedAppRegister: Registered Apps file %s does not exist", registeredAppsFile);
            return ImmutableSet.of();
        }
        try {
            // Each line becomes one entry, and duplicate lines collapse into one.
            packageNames = Sets.newHashSet(Files.readLines(registeredAppsFile, Charset.defaultCharset()));
        } catch (IOException e) {
            logger.e("ManagedAppRegister: Problem encountered loading package names from file: %s", e, registeredAppsFile);
            return ImmutableSet.of();
        }

        return packageNames;

    }

    /**
     * Gets all feature files for ALL registered apps, as long as corresponding files exist based on registered app
     * information.
     * @return a Set of app feature/learning {@link File}s for registered apps.
     */
    public Set<File> getFeatureFiles() {
        final Set<String> packageNames = getPackageNames();
        final ImmutableSet.Builder<File> featureFileBuilder = ImmutableSet.builder();
        for (String packageName : packageNames) {
            final File file = getFeatureFileForApp(packageName);
            // A registered app without a feature file is left out of the result. Its file is
            // passed to MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData.
            if (!file.exists()) {
                logger.d("ManagedAppRegister: No feature file(%s) found for app: %s", file.getAbsolutePath(), packageName);
                MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(pp, file);

                continue;
            }
            featureFileBuilder.add(file);
        }
        final Set<File> featureFiles = featureFileBuilder.build();
        logger.d("ManagedAppRegister: Returning %d registered apps: %s", featureFiles.size(), featureFiles);
        return featureFiles;
    }

    File getFeatureFileForApp(final String packageName) {
        // Name is the APP prediction type name, "_", the package name, then the extension property
        // as given. No dot is added, so the property must carry any leading dot.
        final String fileName = ClassifierConstants.PredictionType.APP.getName().concat("_").concat(packageName).concat(samplesFileExtension);
        final File featureFile = new File(rootDir, fileName);
        return featureFile;
    }

    private File getAppsRegistrationFile() throws IOException {
        final File file = new File(rootDir, APPS_REGISTERED_FILE_NAME);
        if (!file.exists()) {
            // createNewFile returns false if the file appeared in the meantime. That case throws,
            // and registerApps turns it into a false result.
            if (!file.createNewFile()) {
                throw new FileNotFoundException("ManagedAppRegister: Failed to create new file: " + file.getAbsolutePath());
            }
            logger.d("ManagedAppRegister: Created new file: %s", file.getAbsolutePath());
        }
        return file;
    }
}
