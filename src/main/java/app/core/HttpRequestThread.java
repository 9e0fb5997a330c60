/*
 * Performs one HTTP request on its own thread: the caller starts it, waits for it to end (for
 * example with join), then reads response or error, which only run writes. With no parameters it
 * sends a GET and decodes the body as UTF-8; with parameters it sends a form-encoded POST whose
 * reply is kept only on status 200. Both use WebUtils.proxy when set and WebUtils.connectTimeout.
 */
package app.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/** A helper class to fetch data (GET or POST) using a new thread. 
 */
class HttpRequestThread extends Thread {
			
		/** The HTTP response. Null if not successful*/
		public String response;
		/** The exception that caused this to fail*/
		public Exception error;
		
		private String url;
		private Map<String, String> params;
		
		public HttpRequestThread(String url){
			this(url,null);
		}
		
		public HttpRequestThread(String url, Map<String, String> params){
			super();
			if(url.indexOf("://")==-1){
				url = "https://"+url;
			}
			this.url = url;
			this.params = params;
			// As a daemon the thread does not keep the JVM running if the application exits before
			// the request ends.
			this.setDaemon(true);
		}
		
		public void run(){
			try {
				URL url = new URL(this.url);
				URLConnection uc = null;
				if(WebUtils.proxy==null){
					 uc = url.openConnection();
				} else {
					uc = url.openConnection(WebUtils.proxy);
				}
				
				uc.setConnectTimeout(WebUtils.connectTimeout);
				if(params == null || params.size() == 0){
					//GET
					InputStream is = uc.getInputStream();
					// Collecting all bytes before decoding keeps multi-byte UTF-8 characters
					// intact.
					int b = -1;
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try {
						while((b=is.read())!=-1){
							os.write(b);
						}
					} finally {
						is.close();
					}
					response = new String(os.toByteArray(),"UTF-8");
				} else {
					//post
					HttpURLConnection con = (HttpURLConnection)uc;
					// Only the POST path sets a read timeout, so a stalled server fails after
					// 15000 ms without data.
					con.setReadTimeout(15000);	
					con.setRequestMethod("POST");	
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)"); 
					//add authorization header if needed.
					if(WebUtils.proxyAuth != null){
						con.setRequestProperty("Proxy-Authorization", WebUtils.proxyAuth);
					}
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					con.setRequestProperty("Referer", "http://vendor.example/etsviewer");
					OutputStream os = con.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					String q = encodeParams(params);
					writer.write(q);
					writer.flush();
					writer.close();
					os.close();
					if(con.getResponseCode()==HttpURLConnection.HTTP_OK){
						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
						String line;
						response = "";
						// readLine drops line breaks, so a reply of "a\nb" is stored as "ab".
						while((line=br.readLine())!=null){
							response += line;
						}
						br.close();
					} else {
						// A non-200 status yields null with error still null, which tells it apart
						// from a thrown exception.
						response = null;
					}						
				}
			} catch (Exception e) {
				this.response = null;
				this.error = e;
			}
		}
		
		/**
		 * Joins URL-encoded pairs with "&", so {"q":"a b"} gives "q=a+b" and an empty map gives
		 * "".
		 */
		private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException{
			if(params==null) return "";
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for(Map.Entry<String,String> e:params.entrySet()){
				if(first){
					first = false;
				}else{
					result.append("&");
				}
				result.append(URLEncoder.encode(e.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			return result.toString();
		}
		
	}
