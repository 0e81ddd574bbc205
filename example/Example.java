import java.util.Locale;

import com.lanvebex.visualization.AuthenticityChecker;
import com.lanvebex.visualization.ViscaURLBuilder;

/**
 * @brief Example of a caller: builds a secured URL to a VISCA unit, then checks its signature as the VISCA server would.
 *
 * The key is found by AuthenticityChecker.DefaultKey() (for example with CATInstallPath=example).
 */
public class Example
{
	public static void main(String[] args)
	{
		if(args.length<5)
		{
			System.err.println("Usage: Example <root URL> <service> <id> <version> <representation type> [field]");
			System.exit(2);
		}
		final String service = args[1], id = args[2];
		final String key = ViscaURLBuilder.buildDerivedAccessKey(service, id, args.length>5 ? args[5] : null, null, args[3], args[4]);
		final String url = ViscaURLBuilder.buildUnitGetURL(args[0], service, id, key);
		System.out.println(url);

		// Server side: the signature covers the key up to the end of "id" (the whole key with a field), SERVICE, id and ts
		final int tsPos = url.lastIndexOf("&ts="), sgnPos = url.lastIndexOf("&sgn=");
		// Without a field only the key up to the '&' after id is signed, e.g.
		// "/api/v1/rep?s=img&id=ABC&v=1.0" gives "/api/v1/rep?s=img&id=ABC".
		final String signed = key.contains("&f=") ? key : key.substring(0, key.indexOf('&', key.indexOf("&id=")+1));
		// Service is signed upper-cased and id lower-cased, whatever case the caller gave.
		final boolean holds = new AuthenticityChecker().Check(url.substring(sgnPos+5), signed,
			service.toUpperCase(Locale.ENGLISH), id.toLowerCase(Locale.ENGLISH), url.substring(tsPos+4, sgnPos));
		System.out.println("Signature " + (holds ? "holds" : "does not hold"));
		// Exit code 1 is a failed check, 2 a usage error.
		if(!holds)	System.exit(1);
	}
}
