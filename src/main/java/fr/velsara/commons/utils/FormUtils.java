package fr.velsara.commons.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Classe utilitaires pour effectuer divers traitement
 *
 */
public class FormUtils {

	/**
	 * Indique si une addresse est bien valide
	 */
	public static final boolean isValidEmail(CharSequence target) {
	    // Null and empty input return false before the pattern is tried.
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}

}
