/*
 * Translates test-generation events into timer calls on a StructuredReportManager, so that test,
 * validation, class and method timings follow the run's events.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.message.BaseMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class StructuredReportingTestGenerationListener implements TestGenerationListener {

	private final StructuredReportManager reportManager;
	/**
	 * Set by the first onTestsWritten, so the method timer is ended only once, however many test
	 * files are written.
	 */
	private boolean started;

	public StructuredReportingTestGenerationListener(final StructuredReportManager reportManager) {
		this.reportManager = reportManager;
		this.started = false;
	}

	@Override
	public final void onClassesFound(final List<Member> classes) {
		this.reportManager.startTestTimer();
	}

	@Override
	public final void onComplete() {
		this.reportManager.stopTestTimer();
		this.reportManager.startValidationTimer();
	}

	/**
	 * Each new class ends the validation period begun in onComplete and resumes test timing.
	 */
	@Override
	public final void onClassBegin(final ClassUnderTest classUnderTest) {
		this.reportManager.stopValidationTimer();
		this.reportManager.startTestTimer();
	}

	@Override
	public final void onSessionMessage(final Optional<BaseMessage> err) {
		this.reportManager.stopTestTimer();
		this.reportManager.endClassTimer();
	}

	@Override
	public final void onTestsWritten(final ClassUnderTest classUnderTest, final Path testFile) {
		if (!this.started) {
			// only the first write ends the method timer
			this.started = true;
			this.reportManager.endMethodTimer();
		}
	}
}
