package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

	@Test
	public void tagsBecomeStyledSpansInsideTheFullPage() {
		String clean = "<span class=\"strong\">a</span> <span class='em'>b</span> <span class='underline'>c</span> <STRONG>d</STRONG>";
		assertEquals(clean, HtmlUtils.cleanHtml("<strong>a</strong> <em>b</em> <u>c</u> <STRONG>d</STRONG>"));
		assertEquals("<!doctype html><html><head>"
				+ "<link rel='stylesheet' type='text/css' href='file:///android_asset/base.css' />"
				+ "<link rel='stylesheet' type='text/css' href='file:///android_asset/styles.css' />"
				+ "</head><body>" + clean + "</body></html>",
				HtmlUtils.addHtmlBody("<strong>a</strong> <em>b</em> <u>c</u> <STRONG>d</STRONG>"));
	}
}
