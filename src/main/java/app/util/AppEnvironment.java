package app.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.io.CacheFactory;
import app.io.ProductInfo;
import app.io.StreamOpener;

/**
 * A named environment kept in a process-wide registry. An instance must be registered before
 * getInstance can find it.
 */
public class AppEnvironment implements valritor.io.env.EnvironmentFlags {
	private String name;
	//
	//  Security attributes
	//
	private final boolean cacheable;
	private final boolean secure;
	private boolean trusted;
	private boolean enabled;
	private boolean offline;

	//
	//  Configurable strategy components
	//
	private final StreamOpener ioConfig;
	private final CacheFactory ioStore;
	
	//
	//  Environment-specific parameters
	//
	private URL baseUrl;
	private HashMap<String,String> properties = new HashMap<String,String>();
	private ProductInfo provider;
	
	/**
	 * Registry for environment instances, see getInstance(name)
	 */
	private static ConcurrentMap<String, AppEnvironment> instances = 
		new ConcurrentHashMap<String, AppEnvironment>();
	

	/**
	 * An unregistered name throws RuntimeException rather than returning null.
	 */
	public static AppEnvironment getInstance(String name) {
		AppEnvironment env = instances.get(name);
		if (env == null) {
			throw new RuntimeException("Environment not setup correctly");
		}
		return env;
	}


	public static AppEnvironment getOrCreate(
		String name, boolean cacheable, boolean offline, 
		boolean secure, boolean trusted, StreamOpener ioConfig, CacheFactory ioStore, URL baseUrl) {

		// A new instance is built on every call, but putIfAbsent is atomic. Concurrent callers for
		// one name therefore all receive the single registered instance. The other arguments are
		// ignored when the name already exists.
		AppEnvironment newEnv = new AppEnvironment(name, cacheable, offline, secure, trusted, ioConfig, ioStore, baseUrl);
		
		AppEnvironment previousEnv = instances.putIfAbsent(name, newEnv);
		if (previousEnv == null) {
			return newEnv;
		} else {
			return previousEnv;
		}
	}
	
	/**
	 * Registers the instance unless one is already registered under the name.
	 * @return The previously registered instance, or null.
	 */
	public static AppEnvironment registerIfAbsent(String name, AppEnvironment env) {
		// A null return means env is now the registered instance.
		return instances.putIfAbsent(name, env);
	}


	private AppEnvironment(String name, boolean cacheable, boolean offline, 
		boolean secure, boolean trusted, StreamOpener ioConfig, CacheFactory ioStore, URL baseUrl) {
		
		this.name = name;
		this.cacheable = cacheable;
		this.offline = offline;
		this.secure = secure;
		this.trusted  = trusted;
		// Starts enabled with no provider. isConnected, and isOnlineAvailable unless offline,
		// dereference provider, so setProvider must come first.
		this.enabled = true;
		this.provider = null;
		
		this.ioConfig = ioConfig;
		this.ioStore = ioStore;
		this.baseUrl = baseUrl;
	}

	public void setProvider(ProductInfo provider) {
		this.provider = provider;
	}
	
	public ProductInfo getProvider() {
		return provider;
	}


	@Override
	public final boolean isSecure() {
		return secure;
	}


	public final boolean isOnlineAvailable() {
		// Offline returns before provider is touched.
		if (offline) {
			return false;
		} else {
			return provider.isOnline();
		}
	}


	@Override
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	@Override
	public final boolean isEnabled() {
		return enabled;
	}


	
	public final boolean isConnected() {
		return provider.isConnected();
	}


	@Override
	public final boolean isTrusted() {
		return trusted;
	}


	public StreamOpener getIoConfig() {
		return ioConfig;
	}


	public CacheFactory getIoStore() {
		return ioStore;
	}


	/**
	 * Getter for the property latest value passed.
	 * @param propertyName The name of the property.
	 * @return Property value.
	 */
	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}


	/**
	 * Sets property value, stored URL-encoded.
	 * @param propertyName The name of the property.
	 * @param value The property value to set.
	 * @return Previous property value (null if this property did not exist).
	 * (Consistent with semantics of Hashtable.put(Object,Object) method.)
	 */
	public String setProperty(String propertyName, String value) {
		// Values are stored encoded, and getProperty returns them as stored, without decoding.
		String encodedValue = UrlCodec.urlEncode(value);
		return properties.put(propertyName, encodedValue);
	}


	/**
	 * Removes property.
	 * @param propertyName The name of the property to remove.
	 * @return Removed property (null if it did not exist).
	 */
	public String removeProperty(String propertyName) {
		return properties.remove(propertyName);
	}


	/**
	 * Returns the live map, so changes write through and skip the encoding done in setProperty.
	 */
	public Map<String,String> getProperties() {
		return properties;
	}


	/**
	 * Returns app URL.
	 * @return Environment URL
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/** Switches the environment offline (true) or back (false). */
	public final void setOffline(boolean offline) {
		this.offline = offline;
	}
}
