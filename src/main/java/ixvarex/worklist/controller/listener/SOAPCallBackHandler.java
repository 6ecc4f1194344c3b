package ixvarex.worklist.controller.listener;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.webservice.factory.WSServiceAnalyzer;

import java.net.URL;
import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStateListener;

/**
 * This "wrapper" class for a {@link WorkListItemStateListener}
 * maps <code>onSuccess</code>-events, etc. to a webservice target.
 * It implements also the {@link ConfigurableObject}-interface.
 *
 */
public class SOAPCallBackHandler 
		implements WorkListItemStateListener,
				ConfigurableObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This stays null after the no-argument constructor until loadConfiguration runs. The
	 * callbacks depend on it being set.
	 */
	private WorkListItemStateListener remoteListener;
	private String id;
	
	/**
	 * This constructor is used when the handler is built from configuration. loadConfiguration
	 * must follow it.
	 */
	public SOAPCallBackHandler(){
	}
	
	/**
	 * For programmatic creation.
	 * 
	 * @param endpoint URL of the webservice target
	 * @param userName user for the webservice target
	 * @param password password for the webservice target
	 * @param id identifier of this callback
	 * @throws Exception
	 */
	public SOAPCallBackHandler(String endpoint,String userName, String password,String id) throws Exception
	{
		this.id = id;
		remoteListener = (WorkListItemStateListener)WSServiceAnalyzer.createProxy(new URL(endpoint),WorkListItemStateListener.class,userName,password);
		
	}

	public void releaseService() {
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		
		// These are the configuration child elements "endpoint", "user", "password" and
		// "callback-id".
		String endpoint = configurationElement.getChildContent("endpoint");
		String username = configurationElement.getChildContent("user");
		String password = configurationElement.getChildContent("password");
		String id = configurationElement.getChildContent("callback-id");
		
		// The proxy is created before the id is assigned. If URL parsing or proxy creation throws,
		// the previous id and listener remain.
		remoteListener = (WorkListItemStateListener)WSServiceAnalyzer.createProxy(new URL(endpoint),WorkListItemStateListener.class,username,password);
		this.id = id;
	}

	@Override
	public String getIdentifier() {
		return id;
	}

	@Override
	public void onSuccess(String entryIdentifier,
			Map<String, Object> resultParameters, CallbackInfo callbackInfo,
			int resultCode, String resultLabel, Map<String, String> controlPropy) throws Exception {
		
		// Exceptions from the remote call propagate unchanged to the caller.
		remoteListener.onSuccess(entryIdentifier, resultParameters, callbackInfo, resultCode, resultLabel, controlPropy);
	}

	@Override
	public void onFailure(String entryIdentifier, String description,
			Exception e, CallbackInfo callbackInfo) throws Exception {

		remoteListener.onFailure(entryIdentifier, description, e, callbackInfo);
	}
}
