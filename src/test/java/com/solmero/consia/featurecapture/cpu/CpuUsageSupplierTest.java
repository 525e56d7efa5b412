package com.solmero.consia.featurecapture.cpu;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.io.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.Charset;

// reading the CPU needs no app start: a plain Application stands in
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CpuUsageSupplierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Samples the first contents, which show no usage yet, then writes the second and waits until the cached sample expires. */
	private CpuUsageSupplier sampledTwice(int cores, String first, String second) throws Exception {
		File stat = folder.newFile("stat");
		Files.write(first, stat, Charset.defaultCharset());
		CpuUsageSupplier supplier = new CpuUsageSupplier(stat, cores);

		assertEquals(0f, supplier.get().getCpuUsageTime(), 0f);

		Files.write(second, stat, Charset.defaultCharset());
		Thread.sleep(1100);
		return supplier;
	}

	@Test
	public void usageIsTheBusyShareOfTheTimeBetweenTwoSamples() throws Exception {
		// columns: name user nice system idle iowait irq softirq
		CpuUsageSupplier supplier = sampledTwice(1, "cpu 100 0 100 800 0 0 0\ncpu0 100 0 100 800 0 0 0\n",
				"cpu 250 0 150 1000 100 0 0\ncpu0 250 0 150 1000 100 0 0\n");
		CpuUsage usage = supplier.get();

		// 500 ticks passed: 200 idle, 100 in iowait
		assertEquals(0.6f, usage.getCpuUsageTime(), 0.0001f);
		assertEquals(0.4f, usage.getCpuIdleTime(), 0.0001f);
		assertEquals(0.2f, usage.getIowaitTime(), 0.0001f);
		assertEquals(0.6f, supplier.getForSpecificCore("cpu0").getCpuUsageTime(), 0.0001f);
	}

	@Test
	public void aCoreThatIsOfflineAndThenComesOnlineReadsAsIdle() throws Exception {
		// the second core is offline: the file lists the cores that are on, then its other counters
		CpuUsageSupplier supplier = sampledTwice(2, "cpu 100 0 100 800 0 0 0\ncpu0 100 0 100 800 0 0 0\nctxt 100\n",
				"cpu 200 0 100 800 0 0 0\ncpu0 100 0 100 800 0 0 0\ncpu1 100 0 0 0 0 0 0\nctxt 200\n");
		supplier.get();

		assertEquals(0f, supplier.getForSpecificCore("cpu1").getCpuUsageTime(), 0f);
	}
}

