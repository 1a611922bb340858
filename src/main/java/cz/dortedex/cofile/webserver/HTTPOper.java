/*
 * Handles file traffic for the web interface. uploadFile saves one part of a multipart request
 * body into a target directory and answers with the stored name. processFile serves static assets,
 * which come from the shared FileCache or, on a cache miss, from the app's asset folder, where
 * they are then added to the cache. lang.js is instead built on each request, with localized
 * strings filled in. Both methods catch every exception and return false, so the caller has to
 * build the error response.
 */
package cz.dortedex.cofile.webserver;

import android.content.Context;
import android.content.res.AssetManager;

import cz.dortedex.cofile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;

public class HTTPOper {

	Context context;
	FileCache fileCache;
	
	public HTTPOper(Context context, FileCache fileCache) {
		this.context = context;
		this.fileCache = fileCache;
	}

	/**
	 * Returns true once the part body is written to disk and the response carries the stored file
	 * name. It returns false for any failure, for example a missing Content-Type header, which
	 * makes getFirstHeader return null.
	 */
	public Boolean uploadFile(HttpRequest request, HttpResponse response, HttpEntity entityData, String requestData, String targetDir) {
		
		Boolean success = true;
		try {
			String fileName = null;
			Header contentType = request.getFirstHeader("Content-Type");
			String contentTypeVal = contentType.getValue();
			// Takes everything after "boundary=" to the end of the header, e.g.
			// "multipart/form-data; boundary=XyZ" gives "XyZ".
			String boundary = contentTypeVal.substring(contentTypeVal.indexOf("boundary=") + "boundary=".length());
			InputStream input = entityData.getContent();
			MultipartStream multipartStream = new MultipartStream(input, boundary.getBytes());
			// Only a single part is handled: its headers are read here and its body is written
			// below.
			String headers = multipartStream.readHeaders();
			StringTokenizer tokens = new StringTokenizer(headers, ";", false);
			// Stops at the first filename token. For example, `form-data; name="f";
			// filename="a.txt"` yields the token `filename="a.txt"`, and cutting from after the
			// opening quote to the last quote gives a.txt.
			while (tokens.hasMoreTokens() && fileName == null ) {
				String token = tokens.nextToken().trim();
				if (token.startsWith("filename=")) {
					// the name as the browser sent it, not URL-encoded
					fileName = token.substring("filename=\"".length(), token.lastIndexOf("\""));
				}
			}
			// A part without a filename is saved under the current time in milliseconds, e.g.
			// "1700000000000".
			if (fileName == null) {
				fileName = String.valueOf(System.currentTimeMillis());
			}
			File uploadFile = new File(targetDir , fileName);
			// Comparing canonical paths rejects names such as "../x" that resolve outside
			// targetDir. The thrown IOException ends in the catch below, so the method returns
			// false and nothing is written.
			if (!isInsideDir(new File(targetDir, "."), uploadFile)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			// FileOutputStream replaces any existing file with the same name.
			FileOutputStream output = new FileOutputStream(uploadFile);
			try {
				multipartStream.readBodyData(output);
			} finally {
				output.close();
			}
			
			// The client gets back the name under which the file was stored.
			HttpEntity entity = new StringEntity(fileName);
			
			response.setHeader("Content-Type", "text/html");
			response.setEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Returns true when the response has a body set. The asset path is the URI without its first
	 * "/", e.g. "/css/main.css" becomes "css/main.css".
	 */
	public Boolean processFile(HttpRequest request, HttpResponse response) {
		
		Boolean success = false;
		
		RequestLine requestLine = request.getRequestLine();
		final String fileName = requestLine.getUri().replaceFirst("/", "");
		
		try {
			// Matches "lang.js" anywhere in the path, not only as the whole name.
			if (fileName.indexOf("lang.js") != -1) {
				// language script with localized placeholders filled in
				HttpEntity entity = new EntityTemplate(new ContentProducer() {
					// EntityTemplate calls this only when the response body is written, so the
					// asset is read and its placeholders are replaced on each send, and the result
					// is never cached.
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						
						String jsLang = Utility.getAssetsString(context, fileName);
						
						jsLang = jsLang.replace("%%DIR_NEW_TITLE%%", context.getString(R.string.webserver_dir_create_dir));
						jsLang = jsLang.replace("%%DIR_RENAME_TITLE%%", context.getString(R.string.webserver_dir_rename_dir));
						jsLang = jsLang.replace("%%DIR_UPLOAD_TITLE%%", context.getString(R.string.webserver_dir_upload_dir));
						jsLang = jsLang.replace("%%DIR_DELETE_QUESTION%%", context.getString(R.string.webserver_dir_delete_dir_question));
						
						writer.write(jsLang);
						writer.flush();
					}
				});
				((EntityTemplate) entity).setContentType("text/javascript");
				response.setEntity(entity);
				success = true;
			} else {

				// On a cache hit the asset folder is skipped.
				ByteArrayEntity byteArrayFile = fileCache.getFile(fileName);
				
				if (byteArrayFile == null) {
					AssetManager assetManager = context.getAssets();
					// AssetManager.open throws for a missing asset. The catch then leaves success
					// false.
					InputStream ims = assetManager.open(fileName);
					if (ims != null) {
						byteArrayFile = Utility.convertIs(ims);
						fileCache.addFile(fileName, byteArrayFile);
						ims.close();
					}
				}
				
				// Checks whether each extension text occurs anywhere in the name, in the order
				// css, js, png. A name with none of them is sent with an empty Content-Type value.
				String contentType = "";
				if (fileName.lastIndexOf(".css") != -1) {
					contentType = "text/css";
				} else if (fileName.lastIndexOf(".js") != -1) {
					contentType = "text/javascript";
				} else if (fileName.lastIndexOf(".png") != -1) {
					contentType = "image/png";
				}
				
				if (byteArrayFile != null) {
					response.setEntity(byteArrayFile);
					response.setHeader("Content-Type", contentType);
					success = true;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

}
