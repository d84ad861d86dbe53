/*
 * Turns the given key bytes into a Triple DES key and wraps it as a SecureMode whose encrypt runs
 * one ECB pass with no padding. build is the only way to create one; if setup fails, the cipher
 * stays null and encrypt returns null.
 */
package com.alnolix.lar.apos.sal;

import com.alnolix.lar.larlib.secure.SecureMode;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a Secure Mode encrypting with a 3DES key in ECB mode.
 */
public class RSASecure extends SecureMode {
	private static final Logger LOG = LoggerFactory.getLogger("RSASecure");
	private Cipher cipher = null;

    public static SecureMode build(byte[] rsakey) {
        return new RSASecure(rsakey);
    }

	private RSASecure (byte[] rsakey) {
		try {
			SecretKeySpec desedeembkey = new SecretKeySpec(rsakey, 0, rsakey.length, "DESede");
			
			// With NoPadding, input must be a whole number of 8-byte blocks: 16 bytes encrypt as
			// two blocks, while 10 bytes raise IllegalBlockSizeException and encrypt returns null.
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, desedeembkey);
		} catch (NoSuchAlgorithmException e) {
			LOG.error ("Erro ao gerar chave para Secure Mode", e);
		} catch (NoSuchPaddingException e) {
			LOG.error ("Erro ao gerar chave para Secure Mode", e);
		} catch (InvalidKeyException e) {
			LOG.error ("Erro ao gerar chave para Secure Mode", e);
		}
	}

	@Override
    public byte[] encrypt(byte[] data) {
		if (cipher == null)
			return null;

		try {
			// doFinal resets the cipher, so each call encrypts its data independently with the
			// same key.
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			LOG.error ("Erro ao criptografar Secure Mode", e);
		} catch (BadPaddingException e) {
			LOG.error ("Erro ao criptografar Secure Mode", e);
		}

		return null;
	}
}
