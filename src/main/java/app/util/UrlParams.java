/*
 * Builds a flat string map of a URL's parts and query parameters, all keyed under a caller-given
 * prefix. The constructor stores the raw string under the prefix itself, then tries java.net.URL.
 * On success, parseUrl adds protocol, host, port, path, authority and query entries and expands
 * the query. If the string is not a URL, the whole string is read as a query instead.
 * getProperties returns the live map.
 */
package app.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility Class for Parsing a url string for named parameters.
 *
 */
public class UrlParams implements PropertySource{

    private final char queryMarker = '?';

    private Map<String,String> params = new HashMap<String,String>();

    public UrlParams(String url,String paramName) {

        params.put(paramName,url);

        try {
            final URL parsed = new URL(url);
            parseUrl(parsed,paramName);

        } catch (MalformedURLException e) {
            parseQuery(url,paramName + '.' + "query");
        }
    }

    private void parseUrl(URL url,String paramName){

        params.put(paramName + '.' + "protocol",url.getProtocol());
        params.put(paramName + '.' + "host",url.getHost());
        // getPort gives -1 when the URL names no port, so that entry then holds "-1".
        params.put(paramName + '.' + "port",Integer.toString(url.getPort()));
        params.put(paramName + '.' + "path",url.getPath());
        params.put(paramName + '.' + "authority",url.getAuthority());
        params.put(paramName + '.' + "query",url.getQuery());
        if( url.getQuery() != null ){
            parseQuery(url.getQuery(), paramName + '.' + "query");
        }
    }

    private void parseQuery(String query,String paramName){

        // A query lacking '?' gets one prepended, so "a=1" becomes "?a=1"; a string with '?'
        // anywhere is passed on unchanged.
        if(query.indexOf(queryMarker) == -1){
            query = queryMarker + query;
        }

        final Map<String,String> qparams = QueryParams.parseQueryParams(query);

        final Set<String> qparamKeys = qparams.keySet();

        for(String key: qparamKeys){

            params.put(paramName + '.' + key,qparams.get(key));
        }

    }

    @Override
    public Map<String,String> getProperties(){
        return params;
    }
}
