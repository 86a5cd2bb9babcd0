/*
 * Builds small HTML snippets for messages: anchors whose href is a custom scheme prefix plus a
 * method id, a class name or a settings action, and strong-emphasised text. Every value placed by
 * MessageFormat is first HTML-escaped, so names containing angle brackets or ampersands cannot
 * break the markup.
 */
package com.zalviren.cover.events;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.messages.Messages2;

import java.text.MessageFormat;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlLinks {

	public static String methodLink(Member member) {
		String reference = StringEscapeUtils.escapeHtml4(member.toMethodId());
		String text = StringEscapeUtils.escapeHtml4(member.getName(Member.NameStyle.SIMPLY_QUALIFIED));
		// The href keeps the full escaped method id, while the visible text uses the shorter
		// SIMPLY_QUALIFIED name style.
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-method-reference:" + reference, text);
	}

	public static String methodLinks(ClassUnderTest cut) {
		// Produces one link per method, separated by ", "; a class with no methods yields an empty
		// string.
		return cut.getMethods().stream().map(HtmlLinks::methodLink).collect(Collectors.joining(", "));
	}

	public static String classLink(String clazz) {
		String reference = StringEscapeUtils.escapeHtml4(clazz);
		// The href keeps the full escaped class name, while the text shows only the simple name
		// from ClassNames.
		String text = StringEscapeUtils.escapeHtml4(ClassNames.getSimpleName(clazz));
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-class-reference:" + reference, text);
	}
	
	public static String strongText(String text) {
		return MessageFormat.format("<strong>{0}</strong>", StringEscapeUtils.escapeHtml4(text));
	}

	public static String settingsLink() {
		return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-action:change-settings", StringEscapeUtils.escapeHtml4(Messages2.settingsAction));
	}
}
