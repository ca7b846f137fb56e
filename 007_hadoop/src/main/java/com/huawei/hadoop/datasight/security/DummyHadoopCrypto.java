/*
 * Joins the plain text and key, skipping any that is null, and upper-cases the result, so
 * encrypt("ab", "k1") gives "ABK1"; decrypt throws on every call.
 */
package com.huawei.hadoop.datasight.security;

class DummyHadoopCrypto implements HadoopCrypto {

	@Override
	public String encrypt(String plainText, String key) throws Exception {
		StringBuffer buffer = new StringBuffer("");
		if ( plainText != null) {
			buffer.append(plainText) ;  
		}
		if (key != null) {
			buffer.append(key);
		}
		return buffer.toString().toUpperCase();
	}

	@Override
	public String decrypt(String cipherText, String key) throws Exception {
		throw new Exception("Not yet Implemented");
	}

}
