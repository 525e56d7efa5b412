/*
 * Gathers the fixed and sampled frequency facts for one CPU core from its cpufreq directory and
 * bundles them into a CpuCoreInfo. buildAndroid resolves every file under
 * cpuRootDirectory/cpuName/cpufreq and wraps each in a lazy supplier. Nothing is read until a
 * supplier is invoked, and each invocation rereads the current file. getCoreInfo then reads the
 * minimum and maximum frequency, the available frequency set and the per-frequency time listing.
 * It yields absent when the listing is unreadable or a min/max read fails with an IOException. The
 * usage, utilization and start time suppliers are only held and handed out through getters.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
class CoreInfoBuilder {
  private final static Logger logger = LoggerFactory.getLogger();

  private final InputSupplier<Reader> maxFreqSupplier;
  private final InputSupplier<Reader> minFreqSupplier;
  private final Supplier<Long> coreStartTimeSupplier;
  private final Supplier<Set<String>> scalingAvailableFrequenciesSupplier;
  private final InputSupplier<Reader> cpuFrequencyStateSupplier;
  private final InputSupplier<Reader> cpuUtilizationSupplier;
  private final CpuUsageSupplier cpuUsageSupplier;
  private final String cpuName;

  public CpuUsageSupplier getCpuUsageSupplier() {
    return cpuUsageSupplier;
  }

  Optional<CpuCoreInfo> getCoreInfo() {
    Optional<CpuCoreInfo> result;

    try {
      // Each of these reads the whole file, trims it and parses an int; an IOException from either
      // skips straight to the absent result.
      int minFreq = readFirstLineAsInt(minFreqSupplier);
      int maxFreq = readFirstLineAsInt(maxFreqSupplier);
      // Does not throw: read failures already come back as an empty set.
      Set<String> scalingAvailableFrequencies = scalingAvailableFrequenciesSupplier.get();
      Optional<ImmutableList<FrequencyState>> frequencyStates = CoreFrequencyStateReader
          .read(cpuFrequencyStateSupplier);

      // Only a missing frequency listing makes the result absent; an empty available-frequency set
      // still yields a CpuCoreInfo.
      if (frequencyStates.isPresent()) {
        result = Optional.of(new CpuCoreInfo(scalingAvailableFrequencies, minFreq, maxFreq,
            frequencyStates.get()));
      } else {
        result = Optional.absent();
      }
    } catch (IOException e) {
      result = Optional.absent();
    }
    return result;
  }

  static CoreInfoBuilder buildAndroid(CpuUsageSupplier cpuUsageSupplier, final File cpuRootDirectory, String cpuFrequencyStateFilename,
      String cpuUtilizationFilename, String cpuName) {
    // For example, a root of /sys/devices/system/cpu and cpuName cpu0 lead to files under
    // /sys/devices/system/cpu/cpu0/cpufreq.
    final File cpuDirectory = new File(cpuRootDirectory, cpuName);
    final File specificCpuFrequencyDirectory = new File(cpuDirectory, "cpufreq");
    InputSupplier<Reader> maxFreqSupplier = getMaxFreqSupplier(specificCpuFrequencyDirectory);
    InputSupplier<Reader> minFreqSupplier = getMinFreqSupplier(specificCpuFrequencyDirectory);
    Supplier<Set<String>> scalingAvailableFrequenciesSupplier = getScalingAvailableFrequenciesSupplier(specificCpuFrequencyDirectory);
    // Reports the cpufreq directory's last-modified time, which File.lastModified gives as 0 when
    // the directory does not exist.
    Supplier<Long> coreStartTimeSupplier = new Supplier<Long>() {
      @Override
      public Long get() {
        return specificCpuFrequencyDirectory.lastModified();
      }
    };
    // The frequency listing and utilization files share the cpufreq directory and differ only by
    // the caller-supplied filename.
    InputSupplier<Reader> cpuFrequencyStateSupplier = getCpuInfoSupplier(cpuFrequencyStateFilename,
        specificCpuFrequencyDirectory);

    InputSupplier<Reader> cpuUtilizationSupplier = getCpuInfoSupplier(cpuUtilizationFilename, specificCpuFrequencyDirectory);

    return new CoreInfoBuilder(cpuUsageSupplier, scalingAvailableFrequenciesSupplier, maxFreqSupplier,
        minFreqSupplier, coreStartTimeSupplier, cpuFrequencyStateSupplier, cpuUtilizationSupplier,
        cpuName);
  }

  private static Supplier<Set<String>> getScalingAvailableFrequenciesSupplier(final File specificCpuFrequencyDirectory) {
    return new ScalingAvailableFrequenciesSupplier(specificCpuFrequencyDirectory);
  }

  private static InputSupplier<Reader> getCpuInfoSupplier(final String cpuStateFilename,
      final File specificCpuFrequencyDirectory) {
    return new InputSupplier<Reader>() {

      @Override
      public Reader getInput() throws IOException {
        // Opens a fresh reader with the platform default charset on every call; the Guava
        // CharStreams helpers that call getInput close it.
        return Files.newReader(new File(specificCpuFrequencyDirectory, cpuStateFilename), Charset.defaultCharset());
      }
    };
  }

  private static InputSupplier<Reader> getMinFreqSupplier(final File specificCpuFrequencyDirectory) {
    return new InputSupplier<Reader>() {

      @Override
      public Reader getInput() throws IOException {
        String filenameMinFreqInHertz = "cpuinfo_min_freq";
        return Files.newReader(new File(specificCpuFrequencyDirectory, filenameMinFreqInHertz), Charset.defaultCharset());
      }
    };
  }

  private static InputSupplier<Reader> getMaxFreqSupplier(final File specificCpuFrequencyDirectory) {
    return new InputSupplier<Reader>() {

      @Override
      public Reader getInput() throws IOException {
        String filenameMaxFreqInHertz = "cpuinfo_max_freq";
        return Files.newReader(new File(specificCpuFrequencyDirectory, filenameMaxFreqInHertz),
            Charset.defaultCharset());
      }
    };
  }

  @VisibleForTesting
  CoreInfoBuilder(CpuUsageSupplier cpuUsageSupplier, Supplier<Set<String>> scalingAvailableFrequenciesSupplier,
      InputSupplier<Reader> maxFreqSupplier,
      InputSupplier<Reader> minFreqSupplier, Supplier<Long> coreStartTimeSupplier,
      InputSupplier<Reader> cpuFrequencyStateSupplier, InputSupplier<Reader> cpuUtilizationSupplier, String cpuName) {
    super();
    this.maxFreqSupplier = maxFreqSupplier;
    this.minFreqSupplier = minFreqSupplier;
    this.cpuUsageSupplier = cpuUsageSupplier;
    this.coreStartTimeSupplier = coreStartTimeSupplier;
    this.scalingAvailableFrequenciesSupplier = scalingAvailableFrequenciesSupplier;
    this.cpuFrequencyStateSupplier = cpuFrequencyStateSupplier;
    this.cpuUtilizationSupplier = cpuUtilizationSupplier;
    this.cpuName = cpuName;
  }

  String getCpuName() {
    return cpuName;
  }

  InputSupplier<Reader> getCpuFrequencyStateSupplier() {
    return cpuFrequencyStateSupplier;
  }

  InputSupplier<Reader> getCpuUtilizationSupplier() {
    return cpuUtilizationSupplier;
  }

  private static int readFirstLineAsInt(InputSupplier<Reader> fileSupplier) throws IOException {
    // Reads the entire content rather than only the first line, so 1512000 followed by a newline
    // trims to 1512000, while any other text throws NumberFormatException.
    String string = CharStreams.toString(fileSupplier);
    String trimmedContent = string.trim();
    return Integer.valueOf(trimmedContent);
  }

  /**
   * Lists the frequencies the core may be scaled to, each integer-divided by 1000 and kept as a
   * string, and turns any failure into an empty set.
   */
  private static final class ScalingAvailableFrequenciesSupplier implements Supplier<Set<String>> {
    private final File availableFrequenciesFile;
    private final File specificCpuFrequencyDirectory;

    private ScalingAvailableFrequenciesSupplier(File specificCpuFrequencyDirectory) {
      this.specificCpuFrequencyDirectory = specificCpuFrequencyDirectory;
      this.availableFrequenciesFile = new File(specificCpuFrequencyDirectory,
          "scaling_available_frequencies");
    }

    @Override
    public Set<String> get() {
      Set<String> result;

      try {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        // Entries collect in the builder first, so a failure halfway discards the partial set
        // instead of returning it.
        extractPossibleFreqsFromFile(specificCpuFrequencyDirectory, builder);
        result = builder.build();
      } catch (Exception e) {
        // Any exception, including a non-numeric entry, is logged with the file and ends in an
        // empty set.
        logger.e("Problem reading available frequencies file", e, availableFrequenciesFile);
        result = Collections.emptySet();
      }

      return result;
    }

    private void extractPossibleFreqsFromFile(File specificCpuFrequencyDirectory,
        ImmutableSet.Builder<String> builder) throws IOException {
      String availableFrequencies = Files.toString(availableFrequenciesFile, Charset.defaultCharset());
      // Splitting on runs of whitespace drops trailing empties, so 300000 600000 followed by a
      // newline gives two tokens.
      String[] freqsInHertz = availableFrequencies.split("\\s+");
      for (String freq : freqsInHertz) {
        // Integer division truncates: 300000 becomes 300 and 1512500 becomes 1512.
        builder.add(Integer.valueOf(freq) / 1000 + "");
      }
    }
  }

  public Supplier<Long> getCoreStartTimeSupplier() {
    return coreStartTimeSupplier;
  }

}
