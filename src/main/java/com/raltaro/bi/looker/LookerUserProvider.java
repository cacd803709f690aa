/*
 * Fetches the user list from the BI REST API, turns each entry into a BIUser, and returns the list
 * serialized as UTF-8 bytes. getUsers first gets a bearer token from LookerUtils.getAccessToken,
 * using the base URL and client credentials from GBMConfig. It then sends a GET to the users
 * endpoint and parses the JSON body. While building the list it also collects an id-to-email map,
 * which it puts in the GBMObjectStore under "users" for other code to read. Any exception is
 * printed to stdout and turns the result into null.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIUser;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIUserProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerUserProvider implements BIUserProvider {
	private Logger logger = Logger.getLogger(LookerUserProvider.class);
	/**
	 * The trailing "?" is needed because getAccessToken appends "client_id=..." straight onto this
	 * string.
	 */
	private static final String DEFAULT_URL = "api/3.1/login?";
	/**
	 * DEFAULT_API + USERS_API gives the path "api/3.1/users" that is passed to doGET.
	 */
	private static final String DEFAULT_API = "api/3.1";
	private static final String USERS_API = "/users";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String ID = "id";
	private static final String EMAIL = "email";

	private GBMConfig gbmConfig;
	private File baseFolder = null;
	/**
	 * The store getUsers writes the "users" map into.
	 */
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	public LookerUserProvider(File baseFolder, GBMConfig config) {
		setBaseFolder(baseFolder);
		this.gbmConfig = config;
	}

	@SuppressWarnings("unchecked")
	@Override
	public InputStream getUsers() {
        try {
            List<BIUser> biUserList = new ArrayList<BIUser>();
            Map<String, String> usersMap = new HashMap<String, String>();
            // getAccessToken returns an empty string when login fails, so the GET then goes out
            // with the bare header "Bearer " and the status check below decides the result.
            String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
            HttpResponse httpResponse = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + USERS_API);
            // A body that is not a JSON array stores an empty map and returns an empty serialized
            // list. A status other than 200 stores an empty map too, but returns null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = ApiUtils.convert(httpResponse.getEntity().getContent());
                JSONParser parser = new JSONParser();
                Object obj = parser.parse(responseString);
                if (obj instanceof JSONArray) {
                    JSONArray usersObjectArray = (JSONArray) obj;
                    out("Total Users from Response : " + usersObjectArray.size());
                    for (int i = 0; i < usersObjectArray.size(); i++) {
                        // Each array element is cast to JSONObject. A non-object element throws
                        // ClassCastException, which the catch below turns into a null return, and
                        // the map is then never stored.
                        JSONObject userObj = (JSONObject) usersObjectArray.get(i);
                        BIUser biUser = getBIUser(userObj);
                        biUserList.add(biUser);
                        // Keys are id strings, the form getPermissions looks them up by. A user
                        // without an email is listed but not mapped.
                        if (userObj.get(EMAIL) != null)
                            usersMap.put(userObj.get(ID).toString(), userObj.get(EMAIL).toString());
                        out("Added user: "+biUser.toString());
                    }
                }
            }
            gbmObjectStore.put("users", usersMap);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                out("Got an invalid HTTP Response, returning null.");
                out(httpResponse);
                return null;
            }
            // An empty list still serializes and comes back as a stream, so a null return signals
            // only a failed request or an exception.
            String serializedString = FileUtils.serialize(biUserList);
            return new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
		} catch(Exception ex) {
			// Network errors, parse errors and a user with no id all end here. The same null
			// return covers each of them, so callers cannot tell these causes apart.
			out(ex.getMessage());
			out("Unable to locate any users. Returning null");
			return null;
		}
	}

	/**
	 * Name is "first last", just first when lastName is absent, and the email when firstName is
	 * absent; null when both are absent. The id must be present; otherwise this throws
	 * NullPointerException.
	 */
	private BIUser getBIUser(JSONObject userObject) {
		BIUser biUser = new BIUser();
		// json-simple parses JSON integers as Long, so an id of 7 becomes the key "7". For
		// {"id":7,"firstName":"Ana","lastName":"Ruiz"} the result has key "7" and name "Ana Ruiz".
		biUser.setKey(userObject.get(ID).toString());
		String name;
		if (userObject.get(FIRST_NAME) != null) {
			name = userObject.get(FIRST_NAME).toString();
			if (userObject.get(LAST_NAME) != null) {
				name = name + " " + userObject.get(LAST_NAME).toString();
			}
		} else {
			// The email is cast, not converted with toString, so a non-string email throws
			// ClassCastException and fails the whole getUsers call.
			name = (String) userObject.get(EMAIL);
		}
		biUser.setName(name);
		return biUser;
	}

	public File getBaseFolder() {
		return baseFolder;
	}

	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Messages go to stdout; the log4j logger field is not written to here.
	 */
	private void out(Object str) {
		System.out.println(str);
	}

}
