import java.security.MessageDigest;

// Class: md5
// The MD5 digest of a text as 32 lowercase hex digits, as APOP compares it
public class md5 {
	private String text;
	private String digest = "";

	public md5(String text) {
		this.text = text;
	}

	// Method: calc
	// Called: before toString
	public void calc() {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < hash.length; i++)
				hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
			digest = hex.toString();
		} catch (Exception e) {
		}
	}

	public String toString() {
		return digest;
	}
}
