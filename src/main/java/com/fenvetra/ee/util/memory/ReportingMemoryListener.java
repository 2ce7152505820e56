package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.LogAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes each measurement of a {@link MemoryCalculator} as a line of {@value #REPORT_FILE} in the logs directory,
 * and logs its alerts.
 */
public class ReportingMemoryListener implements MemoryAlertListener {

	static final String REPORT_FILE = "memory-report.log";

	private final LogAdapter log;
	private final File reportFile;

	public ReportingMemoryListener(LogAdapter log, String logsDir) {
		this.log = log;
		this.reportFile = new File(logsDir, REPORT_FILE);
	}

	public void memoryAlert(String name, String message) {
		log.warn(name + ": " + message);
	}

	/** One measurement: the object's name, the bytes of its graph and the number of objects in it. */
	public synchronized void memoryMeasured(String name, long bytes, int objects) {
		try (PrintWriter out = new PrintWriter(new FileWriter(reportFile, true))) {
			out.println(new Date() + "\t" + name + "\t" + bytes + "\t" + objects);
		} catch (IOException e) {
			log.error(reportFile.getPath(), e);
		}
	}
}
