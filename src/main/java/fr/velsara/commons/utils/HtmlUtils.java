package fr.velsara.commons.utils;

public class HtmlUtils {

	/**
	 * Ajoute l'entête HTML/body au code HTML.
	 * 
	 * @param html
	 *            Le code HTML juste pour le texte
	 * @return La page HTML complète
	 */
	public static String addHtmlBody(String html) {
		String out = "<!doctype html><html><head>";
		out += "<link rel='stylesheet' type='text/css' href='file:///android_asset/base.css' />";
		out += "<link rel='stylesheet' type='text/css' href='file:///android_asset/styles.css' />";
		out += "</head><body>";
		out += cleanHtml(html);
		out += "</body></html>";
		return out;
	}

	/**
	 * Only these exact lowercase tags without attributes are rewritten into class-styled spans.
	 */
	public static String cleanHtml(String html) {
		html = html.replace("<strong>", "<span class=\"strong\">");
		html = html.replace("</strong>", "</span>");
		html = html.replace("<em>", "<span class='em'>");
		html = html.replace("</em>", "</span>");
		html = html.replace("<u>", "<span class='underline'>");
		html = html.replace("</u>", "</span>");
		return html;
	}

}
