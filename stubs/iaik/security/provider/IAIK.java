/*
 * Stand-in for the IAIK-JCE provider iaik.security.provider.IAIK (not served by any registry): the
 * algorithms the project asks of it are served by BouncyCastle, which addAsProvider registers.
 */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

	public static void addAsProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
