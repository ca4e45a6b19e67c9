/*
 * Probes the network with an HTTP GET to a fixed address and turns the outcome into a verdict
 * string in MainActivity.verify, keeping the last SSL exception message in log. StartThread runs
 * the probe on a worker thread and waits for it, so the verdict is set when it returns.
 * Status_Code branches on the status code. A 200 page is scanned by code200_check for a meta
 * refresh or script redirect, and a 301 or 302 leads to a redirect check against a fixed login
 * URL. Any URL found is fetched again by SSL_Check, and the static flags and retry counters are
 * shared across these calls.
 */
package org.galvovel.wifi.wifiguardian;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class HTTPGetTask implements Runnable{
	/**
	 * Read chunk size for code200_check, which searches each chunk on its own for its markers.
	 */
	static final int BUF_SIZE = 512;

	static int code;
	static boolean pub = false;
	static boolean https = true;
	public static String log="";

	/**
	 * Verdicts written to MainActivity.verify: critical when a 301 chain ends off https or its SSL
	 * retry fails, medium after a repeated SSL peer failure, low after a successful check fetch,
	 * automatic for a script or URL-less refresh, code200 for a plain page, error on I/O failure
	 * or other status codes.
	 */
	public final String critical = "cri";
	public final String high = "high";
	public final String medium = "httpss";
	public final String low = "https";
	public final String automatic = "auto";
	public final String code200 = "200";
	public final String error = "er2";

	/**
	 * Instance counters kept across recursive retries. An SSL peer failure is retried once, and an
	 * I/O failure in Status_Code is retried twice, so the third attempt is the last; each counter
	 * resets to 0 when its budget is spent.
	 */
	int ioRetryCount = 0;
	int sslRetryCount = 0;

	/**
	 * Fixed target for the 301 and 302 checks; the response's own redirect location is not read.
	 */
	final String redir = "http://login.yahoo.co.jp/config/login";

	/**
	 * join blocks the caller until run ends; if interrupted, it only logs and may return before a
	 * verdict is set.
	 */
	public void StartThread(){
		Thread th = new Thread(this);
		th.start();
		Log.d("TEST", "HTTPGetThread Start");

		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d("TEST", "HTTPGetThread finish");
	}


	@Override
	public void run() {
		Status_Code();

	}

	public void Status_Code(){
		DefaultHttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			// Redirects are disabled so a 301 or 302 reaches the status branches below instead of
			// being followed.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 8000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 8000);
			HttpClientParams.setRedirecting(httpclient.getParams(), false);
			HttpGet get = new HttpGet("http://www.yahoo.com");

			HttpResponse response = httpclient.execute(get);
			code = response.getStatusLine().getStatusCode();
			HttpEntity html = response.getEntity();
			InputStream content = html.getContent();


			if (code == 200){
				pub = true;
				String res = code200_check(content);

				if(res == "null"){
					MainActivity.verify = code200;
				}else if(res == "js"){
					MainActivity.verify = automatic;
				}else if(res == "code200"){
					MainActivity.verify = automatic;
				}else if(res.indexOf(low) != -1){
					https = true;
					SSL_Check(res);
				}else if(res.indexOf("http") != -1){
					Pattern p=Pattern.compile("http");
					Matcher m=p.matcher(res);
					res = m.replaceFirst("https");
					https = false;
					SSL_Check(res);
				}else{
					MainActivity.verify = automatic;
				}


			}else if (code == 301){
				SSL_Check301(redir);
			}else if(code == 302){
				pub = true;

				SSL_Check302(redir);
			}else{
				MainActivity.verify = error;
			}
		}catch(SSLPeerUnverifiedException d){
			d.printStackTrace();
			if (sslRetryCount > 0){
				sslRetryCount = 0;
				log = d.getMessage();
				MainActivity.verify = medium;
			}else{
				sslRetryCount=sslRetryCount+1;
				Status_Code();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (ioRetryCount > 1) {
				ioRetryCount=0;
				MainActivity.verify = error;
			}else{
				ioRetryCount=ioRetryCount+1;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException f) {
					f.printStackTrace();
				}
				Status_Code();
			}
		} finally {
			// Every attempt, including one that recursed, shuts down its own connection manager
			// here.
			httpclient.getConnectionManager().shutdown();
		}
	}

	//301リダイレクトのときのhttpsチェック
	public void SSL_Check301(String URL){
		// Redirects keep the client default here, so after execute the context holds the last
		// request and target host of the chain.
		DefaultHttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 8000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 8000);
			HttpGet get = new HttpGet(URL);

			//リダイレクト先のログを取得するための動作
			BasicHttpContext context = new BasicHttpContext();
			@SuppressWarnings("unused")
			HttpResponse response = httpclient.execute(get, context);

			//ログから情報を取得
			HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
			HttpHost currentHost = (HttpHost) context.getAttribute("http.target_host");
			String currentUrl = null;

			if (currentReq.getURI().isAbsolute()) {
				currentUrl = currentReq.getURI().toString();
			}else {
				currentUrl = currentHost.toURI()+ currentReq.getURI();
			}

			if (currentUrl.indexOf("https://") != -1) {
				MainActivity.verify = low;
			}else{
				MainActivity.verify = critical;
			}


		}catch(SSLPeerUnverifiedException d){
			// One retry of the same URL, then the stored message and a critical verdict.
			d.printStackTrace();
			if (sslRetryCount > 0){
				sslRetryCount = 0;
				log = d.getMessage();
				MainActivity.verify = critical;
			}else{
				sslRetryCount=sslRetryCount+1;
				SSL_Check301(URL);
			}
		}catch(IOException e){
			e.printStackTrace();
			MainActivity.verify = error;
		}finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	//302リダイレクトのときのhttpsチェック
	public void SSL_Check302(String URL){
		// trustStore.load(null, null) creates an empty store, which is passed to
		// LowSecuritySSLSocketFactory; hostname checks are then switched off with
		// ALLOW_ALL_HOSTNAME_VERIFIER.
		KeyStore trustStore = null;
		try {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			trustStore.load(null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(CertificateException e){
			e.printStackTrace();
		}

		SSLSocketFactory sf = null;
		try {
			sf = new LowSecuritySSLSocketFactory(trustStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		// Plain http goes to port 80 and https through the custom factory on port 443.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		DefaultHttpClient httpclient = null;

		try {
			httpclient = new DefaultHttpClient(ccm, params);

			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 8000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 8000);
			HttpGet get = new HttpGet(URL);

			//リダイレクト先のログを取得するための動作
			BasicHttpContext context = new BasicHttpContext();
			HttpResponse response = httpclient.execute(get, context);
			HttpEntity html = response.getEntity();
			InputStream content = html.getContent();

			HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
			HttpHost currentHost = (HttpHost) context.getAttribute("http.target_host");
			String currentUrl = null;
			if (currentReq.getURI().isAbsolute()) {
				currentUrl = currentReq.getURI().toString();
			} else {
				currentUrl = currentHost.toURI()+ currentReq.getURI();
			}

			// The body scanned is that of the last page in the redirect chain.
			String res = code200_check(content);

			// A refresh URL found in the page takes precedence over the final redirect target
			if(res.indexOf("http") != -1){
				if(res.indexOf(low) != -1){
					https = true;
					SSL_Check(res);
				}else{
					Pattern p=Pattern.compile("http");
					Matcher m=p.matcher(res);
					res = m.replaceFirst("https");
					https = false;
					SSL_Check(res);
				}
			}else if(currentUrl.indexOf("https://") == -1){
				Pattern p=Pattern.compile("http");
				Matcher m=p.matcher(currentUrl);
				currentUrl = m.replaceFirst("https");
				https = false;
				SSL_Check(currentUrl);//リダイレクト先のページごとにチェック
			}else{
				https = true;
				SSL_Check(currentUrl);//リダイレクト先のページごとにチェック
			}

		} catch (IOException e) {
			e.printStackTrace();
			MainActivity.verify = error;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Shorter 5 s timeouts apply here; any response, whatever its status, sets low.
	 */
	public void SSL_Check(String URL){
		DefaultHttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 5000);
			HttpGet get = new HttpGet(URL);

			BasicHttpContext context = new BasicHttpContext();

			@SuppressWarnings("unused")
			HttpResponse response = httpclient.execute(get, context);

			if (https) {
				MainActivity.verify = low;
			} else {
				MainActivity.verify = low;
			}
		}catch(SSLPeerUnverifiedException d){
			// A second SSL peer failure on the same URL sets medium and stores the message.
			d.printStackTrace();
			if (sslRetryCount > 0){
				sslRetryCount = 0;
				log = d.getMessage();
				if(https){
					MainActivity.verify = medium;
				}else{
					MainActivity.verify = medium;
				}
			}else{
				sslRetryCount=sslRetryCount+1;
				SSL_Check(URL);
			}
		}catch (IOException e) {
			e.printStackTrace();
			MainActivity.verify = error;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}


	/**
	 * Returns "null" when the stream ends with neither marker. A chunk with http-equiv but no
	 * refresh keeps the loop reading, and the first chunk holding a refresh or location.href ends
	 * it.
	 */
	public String code200_check(InputStream in) throws IOException {
		String s;
		byte[] buf = new byte[BUF_SIZE];
		String res = "null";

		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			s = new String(buf, 0, n);
			if (s.indexOf("http-equiv") != -1) {
				if (s.indexOf("refresh") != -1 || s.indexOf("Refresh") != -1|| s.indexOf("REFRESH") != -1) {
					StringBuffer newStr = new StringBuffer(s);
					Pattern p = Pattern.compile(" ");
					Matcher m = p.matcher(newStr);

					newStr = new StringBuffer(m.replaceAll(""));

					p = Pattern.compile(";URL=.*?\"" , Pattern.CASE_INSENSITIVE);
					m = p.matcher(newStr);

					if(m.find()){
						res = m.group().replaceFirst("(?i);URL=", "").replace("\"", "");
						Log.d("TEST",res);

					}else{
						// A refresh with no URL part is reported as "code200".
						res = "code200";
					}
					break;
				}
			}else if (s.indexOf("location.href") != -1) {
				res = "js";
				break;
			}else{
				continue;
			}
		}
		return res;
	}
}
