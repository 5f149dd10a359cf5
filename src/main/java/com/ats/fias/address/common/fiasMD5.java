package com.ats.fias.address.common;

import org.apache.commons.codec.digest.DigestUtils;

public class fiasMD5 {
	
	/**
	 * Функция возвращает MD5-хеш строки в шестнадцатеричном виде.
	 * */	
	public static String getMD5UID(String input){
		// Always 32 lowercase hex characters; the input is hashed as UTF-8 bytes.
		return DigestUtils.md5Hex(input);
	}

}
