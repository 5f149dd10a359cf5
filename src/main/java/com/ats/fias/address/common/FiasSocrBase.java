package com.ats.fias.address.common;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class FiasSocrBase {
	
	/**
	 * The lookup is exact and case-sensitive. A short name not listed, or spelled differently,
	 * gets only a trailing space.
	 */
	private static final HashSet<String> socrWithDots = new HashSet<String>(
			Arrays.asList(
					"г","п","тер","у","дп","кп","пгт","рп","м","мкр","лпх",
					"нп","рзд","с","сл","ст","снт","х","гск","дор","км","наб",
					"пер","пл","платф","стр","туп","ул","ш","днп","д"
			));
	
	public static final String HOUSE_SHORT_NAME = "д. ";
	public static final String BUILDNUM_SHORT_NAME = "к. ";
	public static final String STRUCNUM_SHORT_NAME = "стр. ";
	
	
	/**
	 * Функция принимает сокращение и возвращает его вместе с разделителем:
	 * точка и пробел для известных сокращений, иначе только пробел.
	 * Например: 
	 * ш      -> "ш. "
	 * просп  -> "просп "
	 * ул     -> "ул. "
	 * 
	 * @param shortName
	 * @return formatedShortName
	 */ 
	public static String formatShortName(final String shortName) {
		String formatedShortName = "";
		
		// A null or empty short name gives "", so callers add no separator.
		if(StringUtils.isEmpty(shortName)){
			return formatedShortName;
		}

		if (socrWithDots.contains(shortName)){
			formatedShortName = shortName + ". ";
		} else {
			formatedShortName = shortName + " ";
		}
		
		return formatedShortName;
	}

}
