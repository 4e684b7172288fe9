/*
 * Sends HTTP requests described by a Request and maps the JSON reply onto a class chosen by the
 * caller. perform reads the method from the Request and passes its URL, headers, parameters,
 * ordered path segments, body map and timeout config to one of the do* methods. Each call builds a
 * fresh ObjectMapper and HttpClient, appends the path segments, sends the request, reads the whole
 * reply as UTF-8 text, and returns it deserialized when the status is 200 or 202. Any other status
 * is read as an error body and thrown as APIClientException, and transport or parsing failures
 * become APIClientException with code ic1001.
 */
package com.welvavia.michi.communication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavia.michi.bean.ErrorBody;
import com.welvavia.michi.exception.APIClientException;
import com.welvavia.michi.exception.APIExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpCommunication {

	private final static Logger logger = LogManager.getLogger(HttpCommunication.class);
	/**
	 * Dispatches on the request's method. Error replies are read as ErrorBody for every method
	 * here; POST gets that through the shorter doPost overload, which passes ErrorBody.class to
	 * the full one.
	 */
	public static <T> T perform(Request request, Class<T> responseType) throws APIClientException {

		// The method is logged first and then the URL. The URL shown is the base URL, before path
		// segments and parameters are added.
		logger.debug("URL: {}P | {} ", request.getMethod(), request.getUrl());
		switch (request.getMethod()) {
			case GET:
				return doGet(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getConfig(),
						responseType);
			case POST:
				return doPost(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType);
			case PUT:
				return doPut(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType);
			case DELETE:
				return doDelete(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType);
			default: {
				//no deberíamos llegar a esto, lo hago por las dudas.
				throw new APIClientException("500", "Invalid method type", APIExceptionType.INTERNAL);
			}
		}
	}

	/**
	 * Builds the query string by hand: keys go in as given, values are URL-encoded as UTF-8, and a
	 * '&' follows every pair but the last. For params {q: "a b", n: "2"} in that iteration order,
	 * the URL gets "?q=a+b&n=2". The order of pairs is the map's iteration order.
	 */
	public static <T> T doGet(String url,
							  Map<String, String> headers,
							  Map<String, String> params,
							  SortedMap<Integer, String> pathParams,
							  RequestConfig config,
							  Class<T> responseType)
			throws APIClientException {

		// A new mapper and a new client are made on each call, so the config given here affects
		// only this request.
		ObjectMapper mapper = new ObjectMapper();
		HttpClient httpClient = clientConfiguration(config);
		try {
			
			if (pathParams != null) {
				for (Integer key : pathParams.keySet()) {
					url = url + "/" + pathParams.get(key);
				}
			}
			
			if (params != null) {
				// A map that is non-null but empty still adds a bare "?" to the URL.
				String queryString = "?";

				int i = 0;
				for (String key : params.keySet()) {
					String value = params.get(key);
					// A null value skips encoding, and string concatenation then writes it as the
					// text null.
					if(value!=null){
						value = URLEncoder.encode(value, "UTF-8");
					}
					queryString = queryString
							+ key + "=" + value;
					i++;
					if (i < params.size()) {
						queryString = queryString + "&";
					}
				}
				url = url + queryString;

				logger.debug("QueryString : {}", queryString);
			}

			HttpGet httpget = new HttpGet(url);
			// Accept is set before the caller's headers. A caller-supplied Accept therefore
			// replaces it, because setHeader overwrites a header of the same name.
			httpget.setHeader("Accept", "application/json");
			if (headers != null && headers.size() > 0) {
				for (String name : headers.keySet()) {
					httpget.setHeader(name, headers.get(name));
				}
			}

			HttpResponse response = httpClient.execute(httpget);
			logger.debug("RESP STATUS : " + response.getStatusLine().toString());
			String rs = "";
			HttpEntity entity = response.getEntity();
			
			// A reply without an entity leaves rs empty. Jackson cannot map empty input, so that
			// case ends in the IOException handler below rather than returning a result.
			if (entity != null) {
				rs = inputStreamToString(entity.getContent());
			}
			
			logger.debug("RESPONSE    : " + rs);
			// Only 200 and 202 count as success. Any other code, including 201 and 204, sends the
			// body down the error path.
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 202) {
				return mapper.readValue(rs, responseType);
			} else {
				// The error reply must itself be JSON that can be read as ErrorBody. Otherwise the
				// parse failure surfaces as the generic ic1001 exception instead of the server's
				// own error.
				ErrorBody errorBody = mapper
						.readValue(rs, ErrorBody.class);
				throw new APIClientException(errorBody);
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so both handlers give the same
			// ic1001 INTERNAL exception carrying the cause's message. The stack trace appears only
			// in the log.
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		} catch (IOException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		}

	}
	/**
	 * Delegates to the full doPost with ErrorBody as the error class, so callers of this signature
	 * get the same error handling as GET.
	 */
	protected static <T> T doPost(String url,
							   Map<String, String> headers,
							   Map<String, String> params,
							   SortedMap<Integer, String> pathParams,
							   Map<String, Object> requestBody,
							   RequestConfig config,
							   Class<T> responseType)
			throws APIClientException {
		return doPost(url, headers, params, pathParams, requestBody, config, responseType, ErrorBody.class);
	}
	/**
	 * Unlike GET, parameters go through URIBuilder. It encodes both names and values, and it can
	 * raise URISyntaxException when the base URL is malformed.
	 */
	protected static <T> T doPut(String url,
								 Map<String, String> headers,
								 Map<String, String> params,
								 SortedMap<Integer, String> pathParams,
								 Map<String, Object> requestBody,
								 RequestConfig config,
								 Class<T> responseType)
			throws APIClientException {
		ObjectMapper mapper = new ObjectMapper();
		HttpClient httpClient = clientConfiguration(config);
		try {
			
			if (pathParams != null) {
				for (Integer key : pathParams.keySet()) {
					url = url + "/" + pathParams.get(key);
				}
			}
			URIBuilder builder = new URIBuilder(url);
			
			if (params != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				for (String key : params.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(key, params.get(key));
					nameValuePairs.add(p);
					logger.trace("RequestParam : " + p );
				}
				
				builder.addParameters(nameValuePairs);
			}
			
			// builder.build() yields the final URI, with the path segments and the encoded query
			// parameters.
			HttpPut httpput = new HttpPut(builder.build());
			httpput.setHeader("Accept", "application/json");
			
			if (headers != null && headers.size() > 0) {
				for (String name : headers.keySet()) {
					httpput.setHeader(name, headers.get(name));
				}
			}
			
			// The body map is expected to hold one entry; only then is that entry's value
			// serialized as JSON, and its key is never sent. For example, {"order": Map.of("id",
			// 7)} sends {"id":7}.
			if (requestBody != null && requestBody.size() > 0) {
				// This is set after the caller's headers, so it replaces any Content-type the
				// caller supplied.
				httpput.setHeader("Content-type", "application/json; charset=UTF-8");
                String jsonInString = null;
                if (requestBody.size() == 1) {
                    for (String key : requestBody.keySet()) {
                        jsonInString = mapper.writeValueAsString(requestBody.get(key));
                    }
                }
				logger.debug("RequestBody : " + jsonInString);
				httpput.setEntity(new StringEntity(jsonInString, ContentType.APPLICATION_JSON));
			}
			
			HttpResponse response = httpClient.execute(httpput);
			logger.debug("RESP STATUS : " + response.getStatusLine().toString());

			HttpEntity entity = response.getEntity();
			String rs = entity != null ? inputStreamToString(entity.getContent()) : "";
			logger.debug("RESPONSE    : " + rs);

			// Same success rule as GET: only 200 or 202 are deserialized into responseType, and
			// every other status goes to the error body.
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 202) {
				
				return mapper.readValue(rs, responseType);
			} else {
				ErrorBody errorBody = mapper.readValue(rs, ErrorBody.class);
				throw new APIClientException(errorBody);
			}
		} catch (ClientProtocolException|URISyntaxException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		} catch (IOException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		}

	}
	protected static <T> T doDelete(String url,
									Map<String, String> headers,
									Map<String, String> params,
									SortedMap<Integer, String> pathParams,
									Map<String, Object> requestBody,
									RequestConfig config,
									Class<T> responseType)
			throws APIClientException {
		ObjectMapper mapper = new ObjectMapper();
		HttpClient httpClient = clientConfiguration(config);
		try {
			
			if (pathParams != null) {
				for (Integer key : pathParams.keySet()) {
					url = url + "/" + pathParams.get(key);
				}
			}
			URIBuilder builder = new URIBuilder(url);
			if (params != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				for (String key : params.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(key, params.get(key));
					nameValuePairs.add(p);
					logger.trace("RequestParam : " + p );
				}
				builder.addParameters(nameValuePairs);
			}
			// RequestBuilder is used because it can attach an entity to a DELETE, which the plain
			// HttpDelete class cannot carry.
			RequestBuilder httpdelete = RequestBuilder.delete(builder.build());
			httpdelete.setHeader("Accept", "application/json");
			
			if (headers != null && headers.size() > 0) {
				for (String name : headers.keySet()) {
					httpdelete.setHeader(name, headers.get(name));
				}
			}
			if (requestBody != null && requestBody.size() > 0) {
				httpdelete.setHeader("Content-type", "application/json; charset=UTF-8");
                String jsonInString = null;
                // Here the entity is attached only for a single-entry map. With more entries, the
                // Content-type header is still sent but no body goes with it.
                if (requestBody.size() == 1) {
                    for (String key : requestBody.keySet()) {
                        jsonInString = mapper.writeValueAsString(requestBody.get(key));
                    }
                    httpdelete.setEntity(new StringEntity(jsonInString, ContentType.APPLICATION_JSON));
                }
            }
			
			HttpResponse response = httpClient.execute(httpdelete.build());
			logger.debug("RESP STATUS : " + response.getStatusLine().toString());
			
			HttpEntity entity = response.getEntity();
			String rs = entity != null ? inputStreamToString(entity.getContent()) : "";
			logger.debug("RESPONSE    : " + rs);

			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 202) {
				return mapper.readValue(rs, responseType);
			} else {
				ErrorBody errorBody = mapper.readValue(rs, ErrorBody.class);
				throw new APIClientException(errorBody);
			}
		} catch (ClientProtocolException|URISyntaxException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		} catch (IOException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		}
	}
	/**
	 * Returns a client whose connect and socket timeouts both come from the config's timeout,
	 * given in seconds and converted to milliseconds. For example, a timeout of 30 gives 30000 ms
	 * for each. With no config, or a config without a timeout, the library defaults apply.
	 */
	private static HttpClient clientConfiguration(RequestConfig requestCfg){
		CloseableHttpClient httpClient = null;
		if(requestCfg!=null){
			if(requestCfg.getTimeout()!=null){
				org.apache.http.client.config.RequestConfig.Builder requestCfgBuilder = org.apache.http.client.config.RequestConfig.custom();

				requestCfgBuilder.setConnectTimeout(requestCfg.getTimeout() * 1000);
				requestCfgBuilder.setSocketTimeout(requestCfg.getTimeout() * 1000);

				org.apache.http.client.config.RequestConfig rCfg = requestCfgBuilder.build();
				httpClient = HttpClientBuilder.create().setDefaultRequestConfig(rCfg).build();

			}else{
				httpClient = HttpClientBuilder.create().build();
			}
		}else{
			httpClient = HttpClientBuilder.create().build();
		}
		return httpClient;
	}
	/**
	 * Reads the stream to its end and decodes it as UTF-8, whatever charset the reply declares.
	 */
	private static String inputStreamToString(InputStream in) throws IOException {
		byte[] data = IOUtils.toByteArray(in);
		return new String(data, "utf-8");
	}

	/**
	 * Same dispatch as the other perform, except that GET and POST parse error replies into
	 * errorType. PUT and DELETE are called without it and still parse ErrorBody.
	 */
	public static <T, E extends ErrorBody> T perform(Request request, Class<T> responseType, Class<E> errorType) throws APIClientException {
		logger.debug("URL: {}P | {} ", request.getMethod(), request.getUrl());
		switch (request.getMethod()) {
			case GET:
				return doGet(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getConfig(),
						responseType,
						errorType);
			case POST:
				return doPost(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType,
						errorType);
			case PUT:
				return doPut(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType);
			case DELETE:
				return doDelete(request.getUrl(),
						request.getHeaders(),
						request.getParams(),
						request.getPathParams(),
						request.getRequestBody(),
						request.getConfig(),
						responseType);
			default: {
				//no deberíamos llegar a esto, lo hago por las dudas.
				throw new APIClientException("500", "Invalid method type", APIExceptionType.INTERNAL);
			}
		}

	}

    /**
     * esta versión incluye el type de error para utilizar en el exception handler
     */
	public static <T, E extends ErrorBody> T doGet(String url,
												   Map<String, String> headers,
												   Map<String, String> params,
												   SortedMap<Integer, String> pathParams,
												   RequestConfig config,
												   Class<T> responseType,
                                                   Class<E> errorType)
			throws APIClientException {

		// Apart from reading failures into errorType, this follows the same steps as the ErrorBody
		// version of doGet: it appends the segments, hand-builds the query, and only accepts 200
		// or 202.
		ObjectMapper mapper = new ObjectMapper();
		HttpClient httpClient = clientConfiguration(config);
		try {

			if (pathParams != null) {
				for (Integer key : pathParams.keySet()) {
					url = url + "/" + pathParams.get(key);
				}
			}

			if (params != null) {
				String queryString = "?";

				int i = 0;
				for (String key : params.keySet()) {
					String value = params.get(key);
					if(value!=null){
						value = URLEncoder.encode(value, "UTF-8");
					}
					queryString = queryString
							+ key + "=" + value;
					i++;
					if (i < params.size()) {
						queryString = queryString + "&";
					}
				}
				url = url + queryString;

				logger.debug("QueryString : {}", queryString);
			}

			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept", "application/json");
			if (headers != null && headers.size() > 0) {
				for (String name : headers.keySet()) {
					httpget.setHeader(name, headers.get(name));
				}
			}

			HttpResponse response = httpClient.execute(httpget);
			logger.debug("RESP STATUS : " + response.getStatusLine().toString());
			String rs = "";
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				rs = inputStreamToString(entity.getContent());
			}

			logger.debug("RESPONSE    : " + rs);
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 202) {
				return mapper.readValue(rs, responseType);
			} else {
				// errorType must be ErrorBody or a subclass that Jackson can build from the reply.
				// The parsed object is passed to the exception so a handler can read the specific
				// type.
				E errorBody = mapper
						.readValue(rs, errorType);
				throw new APIClientException(errorBody);
			}

		} catch (ClientProtocolException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		} catch (IOException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		}

	}

    protected static <T, E extends ErrorBody> T doPost(String url,
                                                       Map<String, String> headers,
                                                       Map<String, String> params,
                                                       SortedMap<Integer, String> pathParams,
                                                       Map<String, Object> requestBody,
                                                       RequestConfig config,
                                                       Class<T> responseType,
                                                       Class<E> errorType)
			throws APIClientException {
		// NOTE : es necesario setear los parametros de modo distinto al de get o delete
		// cuando se utiliza RequestBody

		ObjectMapper mapper = new ObjectMapper();
		// Path segments still go into the URL, but the parameters below are sent as a UTF-8
		// url-encoded form body rather than as a query string.
		HttpClient httpClient = clientConfiguration(config);
		try {

			if (pathParams != null) {
				for (Integer key : pathParams.keySet()) {
					url = url + "/" + pathParams.get(key);
				}
			}

            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Accept", "application/json");

            if (params != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				for (String key : params.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(key, params.get(key));
					nameValuePairs.add(p);
					logger.trace("RequestParam : " + p );
				}
                // los parametros se envian como formulario
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}

			if (headers != null && headers.size() > 0) {
				for (String name : headers.keySet()) {
					httppost.setHeader(name, headers.get(name));
				}
			}

			// When both params and a non-empty body are given, this setEntity replaces the form
			// entity set above, so only the JSON body is sent.
			if (requestBody != null && requestBody.size() > 0) {
				httppost.setHeader("Content-type", "application/json; charset=UTF-8");
				String jsonInString = null;
				if (requestBody.size() == 1) {
					for (String key : requestBody.keySet()) {
						jsonInString = mapper.writeValueAsString(requestBody.get(key));
					}
				}
				logger.debug("RequestBody : " + jsonInString);
				httppost.setEntity(new StringEntity(jsonInString, ContentType.APPLICATION_JSON));
			}

			HttpResponse response = httpClient.execute(httppost);
			logger.debug("RESP STATUS : " + response.getStatusLine().toString());

			HttpEntity entity = response.getEntity();
			String rs = entity != null ? inputStreamToString(entity.getContent()) : "";
			logger.debug("RESPONSE    : " + rs);

			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 202) {
                // A null responseType lets callers ignore the reply: on success the method returns
                // null without parsing, so an empty body causes no failure here.
                if(responseType==null){
                    return null;
                }
                return mapper.readValue(rs, responseType);
			} else {
				// On failure the reply is parsed into the caller's errorType rather than
				// ErrorBody, and a body that does not fit that type ends in the ic1001 handler.
				E errorBody = mapper.readValue(rs, errorType);
				throw new APIClientException(errorBody);
			}
		} catch (ClientProtocolException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		} catch (IOException e) {
			logger.error("",e);
			throw new APIClientException("ic1001", e.getMessage(), APIExceptionType.INTERNAL);
		}

	}



}
