/*
 * Keeps a plain-text list of registered package names, one per line, in Apps_Registered.txt under
 * the injected root directory, and maps each name to a per-app feature samples file. registerApps
 * rewrites the list only when the requested set differs from what getPackageNames reads back.
 * getFeatureFiles turns the stored names into the feature files that exist and calls
 * MLFeatureUtils for each app whose file is missing. File naming depends on the
 * SAMPLES_FILE_EXTENSION property, read once at construction.
 */
package com.solmero.consia.ml_new.data.builder;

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
import com.solmero.consia.ml_new.data.MLFeatureUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Set;

@Singleton
public class ManagedAppRegister {

    private static final String APPS_REGISTERED_FILE_NAME = "Apps_Registered.txt";
    private static final Logger logger = LoggerFactory.getLogger();

    private final File rootDir;
    private final String samplesFileExtension;
    private final PropertyManager propertyManager;

    @Inject
    public ManagedAppRegister(@Named("RootDir") File rootDir,
            PropertyManager propertyManager) {
        this.rootDir = rootDir;
        this.samplesFileExtension = propertyManager
                .getStringProperty("SAMPLES_FILE_EXTENSION");
        this.propertyManager = propertyManager;
    }

    public boolean registerApps(Set<String> packageNamesToRegister) {
        try {
            // The symmetric difference holds names present in exactly one of the two sets; stored
            // {a, b} against requested {b, c} gives {a, c} and triggers a rewrite, while equal
            // sets give an empty difference.
            final Set<String> difference = Sets.symmetricDifference(getPackageNames(),
                    packageNamesToRegister);
            // Creates an empty registration file when none exists, so the lastModified time logged
            // below refers to a real file; a first call with an empty request finds no difference
            // and leaves only this empty file.
            final File appsRegFile = getAppsRegistrationFile();
            if (difference.isEmpty()) {
                logger.d("ManagedAppRegister: No need to update file with registered apps, as there has been no change since last registration at %s.",
                            new Date(appsRegFile.lastModified()));
                return true;
            }
            logger.d("ManagedAppRegister: Change in %d managed apps(%s). Registering: %d apps: %s to file: %s",
                    difference.size(), difference,
                    packageNamesToRegister.size(),
                    packageNamesToRegister, appsRegFile.getAbsolutePath());
            final String endl = System.getProperty("line.separator");
            StringBuilder allPkgNames = new StringBuilder();
            for (String pkgName : packageNamesToRegister) {
                allPkgNames.append(pkgName).append(endl);
            }
            // The whole file is overwritten with the full requested set, not just the changes,
            // encoded in the platform default charset that getPackageNames also reads with.
            Files.write(allPkgNames.toString().getBytes(), appsRegFile);
        } catch (final IOException e) {
            logger.e("MLPredictionImpl: Exception registerApps:", e);
            return false;
        }
        return true;
    }

    public Set<String> getPackageNames() {
        final File appsRegFile = new File(rootDir, ManagedAppRegister.APPS_REGISTERED_FILE_NAME);
        logger.d("ManagedAppRegister: Loading registered apps from file %s", appsRegFile);
        Set<String> appNames;
        // A missing file and a read failure both yield an empty set; only the log tells them apart
        // from an empty registration.
        if (!appsRegFile.exists()) {
            logger.w("ManagedAppRegister: Registered Apps file %s does not exist", appsRegFile);
            appNames = ImmutableSet.of();
        } else {
            try {
                // Reading into a HashSet collapses duplicate lines, and unlike the empty-case
                // ImmutableSet the result is mutable.
                appNames = Sets.newHashSet(Files
                        .readLines(appsRegFile, Charset.defaultCharset())
                        );
            } catch (IOException e) {
                logger.e("ManagedAppRegister: Problem encountered loading package names from file: %s", e, appsRegFile);
                appNames = ImmutableSet.of();
            }
        }
        return appNames;
    }

    public Set<File> getFeatureFiles() {
        final Set<String> packageNames = getPackageNames();
        final ImmutableSet.Builder<File> allFiles = ImmutableSet.builder();
        for (final String pkgName : packageNames) {
            final File featureFileForApp = getFeatureFileForApp(pkgName);
            // Registered apps without a feature file are left out of the result, and
            // MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData is called with that
            // missing file as a side effect of this lookup.
            if (!featureFileForApp.exists()) {
                logger.d("ManagedAppRegister: No feature file(%s) found for app: %s", 
                        featureFileForApp.getAbsolutePath(), pkgName);
                MLFeatureUtils.deleteOldModelFileAsFeatureFileHasNoRecentData(propertyManager, featureFileForApp);
                continue;
            } 
            allFiles.add(featureFileForApp);
        }
        final Set<File> allFeatureFiles = allFiles.build();
        logger.d("ManagedAppRegister: Returning %d registered apps: %s", allFeatureFiles.size(), allFeatureFiles);
        return allFeatureFiles;
    }

    File getFeatureFileForApp(String pkgName) {
        // The name is the APP prediction type's name, an underscore, the package name and the
        // configured extension, e.g. <APP name>_com.example.mail<extension>.
        final String fileName = ClassifierConstants.PredictionType.APP.getName()
                .concat("_")
                .concat(pkgName)
                .concat(samplesFileExtension);
        return new File(rootDir, fileName);
    }

    private File getAppsRegistrationFile() throws IOException {
        final File appsRegFile = new File(rootDir,
                ManagedAppRegister.APPS_REGISTERED_FILE_NAME);
        // When createNewFile returns false the result is a FileNotFoundException, which
        // registerApps catches and reports as false.
        if (!appsRegFile.exists()) {
            final boolean newFile = appsRegFile.createNewFile();
            if (!newFile) {
                throw new FileNotFoundException("ManagedAppRegister: Failed to create new file: "
                        + appsRegFile.getAbsolutePath());
            } else {
                logger.d("ManagedAppRegister: Created new file: %s", appsRegFile.getAbsolutePath());
            }
        }
        return appsRegFile;
    }
}
