/*
 * Turns a quality rating into lines of display text from a message bundle. The no-Spring unit test
 * quality yields its bundle message lines followed by the summary lines of the ProtoConverters
 * source. Skeleton quality yields its own bundle message lines, and any other quality yields none.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.tir.quality.NoSpringUnitTestQuality;
import com.zalviren.tir.quality.Quality;
import com.zalviren.tir.quality.SkeletonQuality;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Allows access to internationalized quality messages with the corresponding bundle of properties.
 */
public final class QualityRatingProvider {
	/**
	 * Loaded once per instance. getString throws MissingResourceException if a key used below is
	 * absent.
	 */
	private final ResourceBundle messageBundle =
			ResourceBundle.getBundle("com/zalviren/jdt-translator/i18n/messages");
	private final ProtoConverters ratingSource;
	
	public QualityRatingProvider(ProtoConverters ratingSource) {
		this.ratingSource = ratingSource;
	}
	
	public final List<String> qualityRatingsFor(Quality quality, MethodGroup methodGroup) {
		if (quality instanceof NoSpringUnitTestQuality) {
			NoSpringUnitTestQuality noSpringQuality = (NoSpringUnitTestQuality) quality;
			final String[] noSpringMessage = StringHelper.splitLines(
					messageBundle.getString("quality_rating_no_spring_unit_test"));
			noSpringQuality.getMessage();
			// The summary is read from the converter source on every call, so the lines reflect
			// its state at that moment.
			final String[] ratingLines = StringHelper.splitLines(ratingSource.getSummary());
			return Stream.concat(Arrays.stream(noSpringMessage), Arrays.stream(ratingLines))
					.collect(Collectors.toList());
		} else if (quality instanceof SkeletonQuality) {
			String skeleton = messageBundle.getString("quality_rating_skeleton");
			// Arrays.asList is fixed-size and the fallback list is immutable, so callers must not
			// add to the returned lists.
			return Arrays.asList(StringHelper.splitLines(skeleton));
		} else {
			return Collections.emptyList();
		}
	}
}
