/*
 * STAND-IN launcher: starts the stand-ins for the Looker API and the Raltaro catalog on this
 * machine. Test code only.
 */
package com.raltaro.stubs;

import java.io.File;

/**
 * Usage: StubServers looker-data.json raltaro-data.json out-folder [looker-port [catalog-port]].
 * The ports default to 19999 and 80 (LookerDriver's default catalog URL is http://localhost/).
 */
public class StubServers {

	public static void main(String[] args) throws Exception {
		int lookerPort = args.length > 3 ? Integer.parseInt(args[3]) : 19999;
		int catalogPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;
		LookerApiStub looker = new LookerApiStub(new File(args[0]), lookerPort);
		RaltaroCatalogStub catalog = new RaltaroCatalogStub(new File(args[1]), new File(args[2]), catalogPort);
		System.out.println("Looker API stand-in on http://localhost:" + looker.getPort() + "/api/3.1/");
		System.out.println("Raltaro catalog stand-in on http://localhost:" + catalog.getPort() + "/api/v1/, keeping what it is sent in "
				+ new File(args[2]).getAbsolutePath());
	}
}
