/*
 * Multipart URL request that, after the base class prepares the connection, applies the cookies
 * given to setCookies to it as an HTTP connection.
 */
package ji.net.multipart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.Cookie;

import ji.logging.jiLogger;
import ji.streamer.servlet.jiServerModuleServlet;

public class CookieHttpRequest extends MultipartUrlRequest {

    private Cookie[] cookies;

    /**
     * Stores the given part factory as the request's source; the base constructor receives null in
     * two of its arguments.
     */
    public CookieHttpRequest(String httpId, URL url, jiLogger logger, PartFactory reader) {
        super(httpId, url, null, logger, null);
        this.source = reader;
    }
    
    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }
    
    @Override
    protected void prepareConnection(URLConnection urlConn) {
        super.prepareConnection(urlConn);
        jiServerModuleServlet.applyCookies((HttpURLConnection)urlConn, cookies, super.logger);
    }
}
