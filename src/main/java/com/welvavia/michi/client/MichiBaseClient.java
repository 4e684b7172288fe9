package com.welvavia.michi.client;

import com.welvavia.michi.bean.TrackingInfo;
import com.welvavia.michi.communication.HttpCommunication;
import com.welvavia.michi.communication.Request;
import com.welvavia.michi.constants.MichiConstants;
import com.welvavia.michi.discovery.bean.RegistrationBean;
import com.welvavia.michi.discovery.config.DiscoveryConfig;
import com.welvavia.michi.exception.APIClientException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for clients that turn a service code into a URL through the discovery service. Resolutions
 * live in static maps shared by every instance and keyed by the code together with the environment
 * and the discovery endpoint of the TrackingInfo.
 */
public abstract class MichiBaseClient 
{
	private static Logger logger = LogManager.getLogger(MichiBaseClient.class);
	private TrackingInfo trackingInfo;
	private static Map<String,RegistrationBean> apiCache = new ConcurrentHashMap<String,RegistrationBean>();
	private static Map<String,Calendar> apiCacheTime = new ConcurrentHashMap<String,Calendar>();
	
	public MichiBaseClient(TrackingInfo trackingInfo)
	{
		this.setTrackingInfo(trackingInfo);
	}

	public TrackingInfo getTrackingInfo() 
	{
		return trackingInfo;
	}
	
	private void setTrackingInfo(TrackingInfo trackingInfo) 
	{
		this.trackingInfo = trackingInfo;
	}

	/**
	 * Returns the registered service URL for the code, and throws when discovery lists no
	 * registration for it.
	 */
	public String getApiUrl(String apiCode) throws APIClientException
	{
		RegistrationBean api = getApi(apiCode);
		if (api==null)
		{
			throw new APIClientException(null);
		}
		return api.getUrlService();
	}
	
	private RegistrationBean getApi(String apiCode) throws APIClientException{
		
		String key = apiCode + "|" + (trackingInfo!=null ? trackingInfo.getEnvironment() + "|" + trackingInfo.getDiscoveryEndpoint() : "");
		Calendar cacheTime = apiCacheTime.get(key);
		
		//operacion de cache
		if (cacheTime!=null && !cacheTime.before(Calendar.getInstance())){
			return apiCache.get(key);
		}
		
		String discoveryUrl = null;
		//primero se usa el discovery de la configuracion del serverInfo, luego el del classpath.
		if (trackingInfo!=null && trackingInfo.getDiscoveryEndpoint() != null)
		{
			discoveryUrl = trackingInfo.getDiscoveryEndpoint();
			logger.debug("Se utilizara el discovery del serverInfo : {}", discoveryUrl);
		}
		else
		{
			//Buscamos el discovery en Configuracion local.
			discoveryUrl = DiscoveryConfig.getDiscoveryUrl(); 
			logger.debug("Se utilizara el discovery del classpath : {}", discoveryUrl);
		}
		
		// Se construye el Request al Discovery
		Request request = new Request(this.getTrackingInfo());
		// The code is appended as a path segment after "/query", so code "abc" queries
		// discoveryUrl + "/query/abc".
		request.setUrl(discoveryUrl + "/query")
		       .setMethod(Request.Method.GET)
		       .addHeader(MichiConstants.HEADER_API_KEY, "no-hace-falta-apikey")
		       .addPathParam(0, apiCode);

		// Se llama al service de discovery
		RegistrationBean[] apisRegistrados = HttpCommunication.perform(request, RegistrationBean[].class);
		
		List<RegistrationBean> apis = Arrays.asList(apisRegistrados);
		
		logger.debug("Se encontro {} apis de {} para llamar",apis.size(),apiCode);
		if(!apis.isEmpty()){
			
			RegistrationBean api = apis.get(0);
			
			//si hay varias, discriminamos por environment
			if(apis.size()>1){
				logger.debug("Pasamos a discrimar cual api usar");
				
				Boolean isSet = false;
				if (trackingInfo!=null){
					logger.debug("Existe trackingInfo, verificamos si esta seteado el enviroment. TI: {}", trackingInfo);
					if(trackingInfo.getEnvironment() != null && !isSet ){
						logger.debug("Esta seteado el enviroment en el trackingInfo y su valor es : {}", trackingInfo.getEnvironment());
						for (RegistrationBean registrationBean: apis){
							if(registrationBean.getInstanceId().equalsIgnoreCase(trackingInfo.getEnvironment())){
								api = registrationBean;
								isSet=true;
								logger.debug("Se encontro coincidencia con el enviroment, se utilizara este");
								break;
							}
						}	
					}
				}
				
				if(System.getProperty("michi.default.env") != null && !isSet ){
					String defaultEnv = System.getProperty("michi.default.env");
					logger.debug("No se encontro coincidencia con el env del trakingInfo, buscaremos por la variable de desarrollo por defecto: " + defaultEnv);
					
					for (RegistrationBean registrationBean: apis){
						if(registrationBean.getInstanceId().equalsIgnoreCase(defaultEnv.trim())){
							api = registrationBean;
							isSet=true;
							logger.debug("Se encontro coincidencia con el enviroment de la variable de desarrollo por defecto, se utilizara este");
							break;
						}
					}	
				}
				
				if(!isSet){
					logger.debug("No se pudo discriminar de ninguna forma, se usara el primero que llego");
				}
			}
			
			logger.debug(String.format("El api de %s a utilizar es %s del env %s ", apiCode, api.getServerId(), api.getInstanceId()));
			
			// se pone en cache la resolucion con un plazo fijo de 5 minutos
			apiCache.put(key, api);
			Calendar now = Calendar.getInstance();
			now.add(Calendar.MINUTE, 5);
			apiCacheTime.put(key, now);
			//se devuelve el cacheado
			return apiCache.get(key);
		}
		
		logger.debug("No esta registrado ningun api de {}",apiCode);
		
		return null;


	}

	
}
