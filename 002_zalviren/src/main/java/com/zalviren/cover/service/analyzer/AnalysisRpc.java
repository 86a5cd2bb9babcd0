/*
 * Declares the blocking analysis calls, which are keyed by the int id that newAnalysisRequest
 * returns and that nextAnalysisResult and closeAnalysisRequest then take.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.report.model.AnalysisReport;
import com.zalviren.cover.ris.trace.print.ReportSettings;
import com.zalviren.cover.service.ServiceClient;

import java.util.List;

/** Exposes the main interface for working with the analysis service. */
public interface AnalysisRpc extends ServiceClient {

  void configureAnalysisDriver(ReportSettings options);

  int newAnalysisRequest(List<Member> methods);

  AnalysisReport nextAnalysisResult(int requestId);

  void closeAnalysisRequest(int requestId);
}
