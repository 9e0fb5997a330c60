package app.quiz.ui;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads a licence key. A key is the Base64 of its text and the Base64 of that text's
 * SHA256withRSA signature, joined by '.'; the text holds one "name|value" row a line, and row 0
 * gives the ids of the banks it supports. The bank's public key is the Base64 of its X.509 form.
 */
public class LicenseParser {
	public static String[][] parse(String key, String publicKey) throws Exception {
		// All whitespace is removed first, so a key pasted over several lines still parses.
		String[] parts = key.replaceAll("\\s", "").split("\\.");
		if (parts.length != 2) {
			throw new Exception("The license key is not in the expected form");
		}
		Base64.Decoder b64 = Base64.getDecoder();
		byte[] text = b64.decode(parts[0]);
		PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b64.decode(publicKey.replaceAll("\\s", ""))));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(pk);
		signature.update(text);
		// The text is read only after its signature checks out against the bank's public key.
		if (!signature.verify(b64.decode(parts[1]))) {
			throw new Exception("The license key is not signed for this bank");
		}
		// Rows split on both LF and CRLF line ends.
		String[] lines = new String(text, "UTF-8").split("\r?\n");
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// The split is at the first '|' only, so a value may itself hold '|'. A row with no
			// '|' gets an empty value.
			String[] row = lines[i].split("\\|", 2);
			rows[i] = row.length == 2 ? row : new String[] {row[0], ""};
		}
		return rows;
	}
}
