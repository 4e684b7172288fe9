/*
 * Builds one client from a TrackingInfo that sets only the environment, then resolves each
 * argument in turn through getApiUrl. A failure prints the exception where the URL would be, and
 * the loop goes on to the next code.
 */
import com.welvavia.michi.bean.TrackingInfo;
import com.welvavia.michi.client.MichiBaseClient;
import com.welvavia.michi.exception.APIClientException;

/**
 * Prints the URL that discovery resolves for each code on the command line, for the environment
 * given by -Denv (dev when unset). The discovery URL comes from -Ddiscovery_url.
 */
public class ResolveCodes extends MichiBaseClient {

	public ResolveCodes(TrackingInfo trackingInfo) {
		super(trackingInfo);
	}

	public static void main(String[] args) {
		TrackingInfo info = new TrackingInfo();
		info.setEnvironment(System.getProperty("env", "dev"));
		ResolveCodes client = new ResolveCodes(info);
		for (String code : args) {
			try {
				System.out.println(code + " -> " + client.getApiUrl(code));
			} catch (APIClientException e) {
				System.out.println(code + " -> " + e);
			}
		}
	}
}
