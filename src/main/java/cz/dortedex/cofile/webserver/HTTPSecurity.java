/*
 * Puts an optional password in front of the web server. If no password is saved in the default
 * shared preferences when the object is built, checkLogin lets every request through. Otherwise it
 * accepts requests that carry a known session id cookie. A POST to /login with a body goes to the
 * password check, and any other request gets the login form. A correct password creates a random
 * id, sends it as a cookie, records it in the in-memory logins map and redirects to "/", so
 * sessions last only as long as this object.
 */
package cz.dortedex.cofile.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.dortedex.cofile.R;
import cz.dortedex.jslib.crypt.CryptText;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

public class HTTPSecurity {

	Context context;
	/**
	 * Set only in the constructor, so a password saved later has no effect on an existing
	 * instance.
	 */
	private Boolean loginOK = false;
	/**
	 * Session ids issued by this instance. Only true is ever stored, and a lookup miss counts as
	 * not logged in.
	 */
	Map<String, Boolean> logins = new HashMap<String, Boolean>();
	SharedPreferences pref;
	private static final int COOKIE_EXPIRY_SECONDS = 3600;
	
	public HTTPSecurity(Context context) {
		this.context = context;
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getString("webServerPassword", "").equals("")) {
			loginOK = true;
		}
	}

	/**
	 * A false result means the response already holds the login form. The caller should send it as
	 * it is and not serve the request.
	 */
	public Boolean checkLogin(HttpRequest request, HttpResponse response, HttpContext context, String requestData) {
		
		if (!loginOK) {
			try {
				Boolean isLogin = false;
				
				Header cookies = request.getFirstHeader("Cookie");
				if (cookies != null) {
					String cookie = cookies.getValue();
					// Reads from just after "id=" to the end of the header, e.g. "Cookie: id=k3f9"
					// gives "k3f9", which is then looked up in logins.
					cookie = cookie.substring(cookie.indexOf("id=") + "id=".length());
					isLogin = logins.get(cookie);
					if (isLogin == null) {
						isLogin = false;
					}
				}
				
				if (!isLogin) {
					RequestLine requestLine = request.getRequestLine();
					// Only a POST to exactly "/login" with a body can log in. Every other request
					// without a session gets the form without an error text.
					if (requestLine.getMethod().equals("POST") && requestData != null && requestLine.getUri().equals("/login")) {
						if (!handleLoginRequest(requestData, request, requestLine, response)) {
							return false;
						}
					} else {
						sendLoginForm(requestLine, response, false);
						return false; 
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		
		}
		
		return true;
	}

	/**
	 * Returns true only when the received password equals the decrypted saved one. On success it
	 * also fills the response with a cookie and a redirect, and otherwise it re-sends the form
	 * with the error shown.
	 */
	private Boolean handleLoginRequest(String requestData, HttpRequest request, RequestLine requestLine, HttpResponse response) throws HttpException, IOException {

		Boolean loginSuccess = false;
		String contentType = "text/html";
		// The password is everything after the first "=" in the form body, URL-decoded, e.g.
		// "pw=a%20b" gives "a b".
		String passwordReceived = URLDecoder.decode(requestData.substring(requestData.indexOf("=") + 1), "UTF-8");
		String passwordSaved = pref.getString("webServerPassword", "");
		String decryptData = "";
		try {
			// If decryption throws, decryptData stays "", and the check below then refuses every
			// password.
			decryptData = CryptText.decrypt("cz.dortedex.cofile", null, passwordSaved);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A set password is never stored as an encrypted "", so "" here means the stored value did
		// not decrypt (CryptText gives "" then), and it must not let an empty password in.
 		if (!decryptData.isEmpty() && passwordReceived.equals(decryptData)) {
			loginSuccess = true;
			String cookie = createCookie();
			// The cookie is sent without attributes, so the browser keeps it for the current
			// session only.
			response.addHeader("Set-Cookie", "id=" + cookie);
			logins.put(cookie, true);

			HttpEntity entity = new EntityTemplate(new ContentProducer() {
				public void writeTo(final OutputStream outstream) throws IOException {
					OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
					
					String resp = Utility.getAssetsString(context, "login.html");
					resp = resp.replace("%%LABEL_LOGIN_TITLE%%", context.getString(R.string.webserver_notes_login_title));
					resp = resp.replace("%%LABEL_LOGIN_SUBMIT%%", context.getString(R.string.webserver_notes_login_submit));
					resp = resp.replace("%%LABEL_LOGIN_ERROR%%", context.getString(R.string.webserver_notes_login_error));
					writer.write(resp);
					writer.flush();
				}
			});
			((EntityTemplate) entity).setContentType(contentType);
			response.setHeader("Content-type", contentType);
			response.addHeader("Location", "/");
			response.addHeader("Content-Location", "/");
			response.addHeader("Host", "/");
			// The 301 with Location "/" makes the browser request the root page again, this time
			// sending the new cookie.
			response.setStatusCode(301);
			response.setEntity(entity);
			
		} else {
			// A wrong password makes checkLogin return false, so the form with the error label is
			// what the client gets.
			sendLoginForm(requestLine, response, true);
		}
		return loginSuccess;
	}

	/**
	 * showError is final because the anonymous ContentProducer reads it later, when the body is
	 * written.
	 */
	private void sendLoginForm(RequestLine requestLine, HttpResponse response, final Boolean showError) throws UnsupportedEncodingException, HttpException, IOException {
		String contentType = "text/html";

		HttpEntity entity = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				
				String resp = Utility.getAssetsString(context, "login.html");
				resp = resp.replace("%%LABEL_LOGIN_TITLE%%", context.getString(R.string.webserver_notes_login_title));
				resp = resp.replace("%%LABEL_LOGIN_SUBMIT%%", context.getString(R.string.webserver_notes_login_submit));
				
				if (showError) {
					resp = resp.replace("%%LABEL_LOGIN_ERROR%%", context.getString(R.string.webserver_notes_login_error));
				} else {
					// Without an error, the placeholder is removed so that no marker text appears
					// on the page.
					resp = resp.replace("%%LABEL_LOGIN_ERROR%%", "");
				}
				
				writer.write(resp);
				writer.flush();
			}
		});
		response.setHeader("Content-type", contentType);
		((EntityTemplate) entity).setContentType(contentType);
		response.setEntity(entity);
	}

	/**
	 * Makes a random session id from a SecureRandom long, written in base 36. For example, the
	 * value 35 becomes "z".
	 */
	private String createCookie() {
		Random r = new SecureRandom();
		String value = Long.toString(Math.abs(r.nextLong()), 36);
		ContentValues values = new ContentValues();
		values.put("name", "id");
		values.put("value", value);
		values.put("expiry", (int) System.currentTimeMillis() / 1000 + COOKIE_EXPIRY_SECONDS);
		return value;
	}

}
