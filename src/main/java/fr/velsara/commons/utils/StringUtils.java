package fr.velsara.commons.utils;

import android.content.Context;

import com.example.indelebilcommons.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	/**
	 * Equivalent du join() de PHP.
	 * 
	 * @param elements
	 *            Les éléments à joindre
	 * @param glue
	 *            La colle à mettre entre deux
	 * @return Le texte
	 */
	public static String join(String[] elements, String glue) {
		StringBuilder builder = new StringBuilder();
		// Glue goes only between elements: {"a","b"} with "," gives "a,b". An empty array gives
		// "".
		for (int i = 0, length = elements.length; i < length; i++) {
			if (i > 0) {
				builder.append(glue);
			}
			builder.append(elements[i]);
		}
		return builder.toString();
	}

	/**
	 * Recherche une chaîne dans un tableau de chaîne.
	 * 
	 * @param array
	 *            Le tableau de chaîne
	 * @param search
	 *            La chaîne en question
	 * @return True si elle s'y trouve, sinon false.
	 */
	public static boolean inArray(String[] array, String search) {

		boolean found = false;

		for (int i = 0; i < array.length; i++) {

			// A null element throws, and a null search is never found.
			if (array[i].equals(search)) {
				found = true;
				break;
			}
		}

		return found;
	}
	
	/**
	 * duration is in seconds: 125 gives "2'05", 45 gives "0'45", 120 gives "2'". At 3600 or more h
	 * is at least 1, so the early return is always taken, with the context's text for more_than.
	 */
	public static String formatTime(Context context, int duration) {
		String txt = "";
		if (duration >= 3600) {
			int h = duration / 3600;
			duration = duration % 3600;
			if (h >= 1) {
				return context.getString(R.string.more_than) + " 1h";
			}
			txt += h + "'";
		}
		if (duration >= 60) {
			int m = duration / 60 ;
			duration = duration % 60 ;
			txt += m + "'";
		}
		if (duration > 0) {
			if (txt == "") {
				txt = "0'";
			}
			txt += (duration < 10 ? "0" + duration : duration);
		}
		return txt;
	}

	public static String readFile(String path) {
		FileInputStream stream = null;
		FileChannel fc = null;
		MappedByteBuffer mbb = null;
		String everything = "";

		try {
			stream = new FileInputStream(path);
			fc = stream.getChannel();
			// The whole file is mapped at once. The bytes are decoded with the platform default
			// charset, and any failure returns "".
			mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

			int cap = mbb.capacity();
			if (cap > 0) {
				mbb.clear();
				byte[] b = new byte[cap];
				mbb.get(b, 0, b.length);
				everything = new String(b);
			}

			fc.close();

		} catch (FileNotFoundException e) {
			System.err.println("File not found: " + e);
		} catch (IOException e) {
			System.err.println("I/O problems: " + e);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ignore) {
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
		return everything;
	}
	
	public static String ensureNiceLineBreaks(String text) {
		// Non breakable space entre un mot et un ? ! ; ou :
		text = text.replace(" ?", "\u00A0?");
		text = text.replace(" !", "\u00A0!");
		text = text.replace(" ;", "\u00A0;");
		text = text.replace(" :", "\u00A0:");
		return text;
	}
	
	public static String stripComments(String docxml) {
		docxml = docxml.replaceAll("/\\*[\\s\\S]*?\\*/", "");
		return docxml;
	}
	
	public static String timestampToDate(long timestamp) {
		// The timestamp is in milliseconds and is formatted in the default time zone.
		SimpleDateFormat formateur = new SimpleDateFormat("dd/MM/yyyy",
				new Locale("fr"));
		return formateur.format(new Date(timestamp));
	}
	
	public static String[] betterSplit(String chaine, String sep) {
		String[] infos = {};
		// sep is a regular expression. Empty input gives an empty array rather than {""}, and
		// trailing empty fields are dropped.
		if (!"".equals(chaine)) {
			infos = chaine.split(sep);
		}
		return infos;
	}
}
