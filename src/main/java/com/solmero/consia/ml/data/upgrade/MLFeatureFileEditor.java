package com.solmero.consia.ml.data.upgrade;

import com.solmero.consia.ml.classifiers.ClassifierConstants;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Applies a batch of feature changes. The returned set names the prediction types whose sample
 * files were changed.
 */
public interface MLFeatureFileEditor {

    /**
     * Applies the feature changes to the affected models and creates new ml sample files.
     *
     * @param changes   additional feature to add.
     * @param timestamp timestamp of the new upgrade.
     * @param version   QFF version associated with the upgrade.
     * @return a set of changed models.
     */
    Set<ClassifierConstants.PredictionType> change(List<FeatureChange> changes, long timestamp, int version) throws IOException;

}
