/*
 * Parses a CPU core's per-frequency time listing into FrequencyState entries, and computes how
 * much time each frequency gained between two readings. read turns each line into a frequency/time
 * pair and wraps the list in Optional, giving absent when reading fails with an IOException.
 * getDelta subtracts an earlier list from a later one position by position.
 */
package com.solmero.consia.featurecapture.cpu;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.LineProcessor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

class CoreFrequencyStateReader {
  private static final Logger logger = LoggerFactory.getLogger();

  static Optional<ImmutableList<FrequencyState>> read(InputSupplier<Reader> cpuFrequencyStateSupplier) {
    Optional<ImmutableList<FrequencyState>> result;
    try {
      // readLines opens a reader from the supplier, feeds each line to a new processor and closes
      // the reader.
      result = Optional.of(CharStreams.readLines(cpuFrequencyStateSupplier, new CoreFrequencyLineProcessor()));
    } catch (FileNotFoundException e) {
      // For a missing file only the exception's message goes to the log, while other IOExceptions
      // pass the exception itself.
      logger.v("Problem reading frequency state, file not found %s", e.getMessage());
      result = Optional.absent();
    } catch (IOException e) {
      logger.v("Problem reading frequency state", e);
      result = Optional.absent();
    }
    return result;
  }

  static ImmutableList<FrequencyState> getDelta(ImmutableList<FrequencyState> previousFrequencyState,
      ImmutableList<FrequencyState> frequencyStates) {
    // With no earlier reading the current list is returned unchanged, so the first sample counts
    // as the full delta.
    if (!previousFrequencyState.isEmpty()) {
      // Lists must line up index by index: a nonempty current list of a different size throws
      // IllegalArgumentException, while an empty current list gives an empty delta.
      Preconditions.checkArgument(frequencyStates.isEmpty()
          || previousFrequencyState.size() == frequencyStates.size());

      ImmutableList.Builder<FrequencyState> delta = ImmutableList.builder();

      for (int i = 0; i < frequencyStates.size(); i++) {
        FrequencyState frequencyState = frequencyStates.get(i);
        FrequencyState frequencyState2 = previousFrequencyState.get(i);

        // Earlier (300000, 100) and now (300000, 130) give (300000, 30); the frequency is taken
        // from the current entry.
        int deltaTime = frequencyState.getCpuTimeSpentAtFrequency()
            - frequencyState2.getCpuTimeSpentAtFrequency();
        FrequencyState freqDelta = new FrequencyState(frequencyState.getCpuFrequencyHertz(),
            deltaTime);
        delta.add(freqDelta);
      }

      return delta.build();
    }

    return frequencyStates;
  }

  private static final class CoreFrequencyLineProcessor implements LineProcessor<ImmutableList<FrequencyState>> {
    private final ImmutableList.Builder<FrequencyState> frequencyStates = ImmutableList.builder();

    @Override
    public boolean processLine(String line) throws IOException {
      // Expects a frequency and a time separated by one space, as in 300000 120; a missing second
      // token throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
      // and read catches neither.
      String[] splitLine = line.split(" ");
      int frequency = Integer.valueOf(splitLine[0]);
      int time = Integer.valueOf(splitLine[1]);
      FrequencyState frequencyState = new FrequencyState(frequency, time);
      frequencyStates.add(frequencyState);
      // Returning true keeps reading to the end of input.
      return true;
    }

    @Override
    public ImmutableList<FrequencyState> getResult() {
      return frequencyStates.build();
    }
  }
}
