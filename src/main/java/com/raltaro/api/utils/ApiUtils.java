package com.raltaro.api.utils;

import com.raltaro.api.models.RaltaroTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * HTTP calls to the BI server and to the Raltaro catalog. Every response it returns has its body
 * read into memory and its connection released, so callers may drop it unread.
 */
public class ApiUtils {

	private static final String TOKEN_HEADER = "TOKEN";
	private static final String RETRY_COUNT = "request.retry.count";
	private static final String BASE_URL = "raltaro.base.url";
	private static final String TOKEN = "auth.token";
	private static final CloseableHttpClient CLIENT = HttpClients.custom().disableAutomaticRetries().build();
	private static final Type TABLE_LIST = new TypeToken<List<RaltaroTable>>() {
	}.getType();

	private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	public static HttpResponse doGET(String baseUrl, String authorization, String uri) throws IOException {
		return execute(withAuthorization(new HttpGet(join(baseUrl, uri)), authorization));
	}

	/**
	 * Posts an empty body.
	 */
	public static HttpResponse doPOST(String baseUrl, String authorization, String uri) throws IOException {
		return execute(withAuthorization(new HttpPost(join(baseUrl, uri)), authorization));
	}

	/**
	 * Posts the entity to the Raltaro catalog.
	 */
	public static HttpResponse doPOST(HttpEntity entity, String uri) throws IOException {
		HttpPost post = toRaltaro(new HttpPost(), uri);
		post.setEntity(entity);
		return execute(post);
	}

	/**
	 * Uploads the files to the Raltaro catalog in one multipart request, each part named after its
	 * file.
	 * 
	 * @throws IOException
	 *             when the catalog does not answer with a 2xx status
	 */
	public static void doPOSTFiles(List<String> paths, String uri, boolean removeOld) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (String path : paths) {
			File file = new File(path);
			builder.addBinaryBody(file.getName(), file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
		}
		HttpPost post = toRaltaro(new HttpPost(), uri + "?remove_old=" + removeOld);
		post.setEntity(builder.build());
		checkSuccess(execute(post), uri);
	}

	public static String convert(InputStream stream) throws IOException {
		return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the Raltaro data sources, each with its id and title
	 */
	public List<RaltaroTable> getDataSources() throws IOException {
		return getTables("api/v1/datasource/");
	}

	/**
	 * @return the tables of one Raltaro data source, each with its name, schema name and dsId
	 */
	public List<RaltaroTable> getTablesByDataSource(int dsId) throws IOException {
		return getTables("api/v1/table/?ds_id=" + dsId);
	}

	/**
	 * @param lines
	 *            one lineage JSON object per line
	 */
	public void postLineage(String lines) throws IOException {
		String uri = "api/v1/bulk_metadata/lineage/";
		checkSuccess(doPOST(new StringEntity(lines, StandardCharsets.UTF_8), uri), uri);
	}

	private List<RaltaroTable> getTables(String uri) throws IOException {
		HttpResponse response = checkSuccess(execute(toRaltaro(new HttpGet(), uri)), uri);
		return gson.fromJson(convert(response.getEntity().getContent()), TABLE_LIST);
	}

	/**
	 * Addresses the request to the Raltaro catalog, with its token, reading the settings once.
	 */
	private static <T extends HttpRequestBase> T toRaltaro(T request, String uri) throws IOException {
		Properties properties = PropHelper.getHelper().getProperties();
		request.setURI(URI.create(join(properties.getProperty(BASE_URL), uri)));
		request.setHeader(TOKEN_HEADER, properties.getProperty(TOKEN));
		return request;
	}

	private static HttpUriRequest withAuthorization(HttpUriRequest request, String authorization) {
		if (authorization != null) {
			request.setHeader("Authorization", authorization);
		}
		return request;
	}

	private static HttpResponse checkSuccess(HttpResponse response, String uri) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status > 299) {
			throw new IOException("Raltaro answered " + response.getStatusLine() + " for " + uri + ": "
					+ convert(response.getEntity().getContent()));
		}
		return response;
	}

	/**
	 * Joins the base URL and the URI with exactly one "/".
	 */
	private static String join(String baseUrl, String uri) {
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return base + "/" + (uri.startsWith("/") ? uri.substring(1) : uri);
	}

	/**
	 * Sends the request, trying it again up to request.retry.count times when it fails with an
	 * IOException.
	 */
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		String retries = PropHelper.getHelper().getProperties().getProperty(RETRY_COUNT, "").trim();
		int retriesLeft = retries.isEmpty() ? 0 : Integer.parseInt(retries);
		while (true) {
			try (CloseableHttpResponse response = CLIENT.execute(request)) {
				if (response.getEntity() != null) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				return response;
			} catch (IOException e) {
				if (retriesLeft-- <= 0) {
					throw e;
				}
			}
		}
	}
}
