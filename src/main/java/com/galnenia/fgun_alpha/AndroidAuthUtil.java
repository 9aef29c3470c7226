/*
 * Obtains an access token from an auth server, starting from a Google account on the device.
 * GetGalneniaToken(Activity) loads or prompts for the account name via GetGoogleId, then retries
 * the two-argument GetGalneniaToken. That method takes a Google auth token from GetGoogleToken,
 * trades it over TLS sockets for an ACSID cookie, and trades the cookie for the access token.
 * Inside, failures are exceptions; at the public entry point they become an empty string plus an
 * error code set on UnityGalneniaPluginActivity. All of this blocks on dialogs, AccountManager
 * futures and network I/O.
 */
package com.galnenia.fgun_alpha;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AndroidAuthUtil {
    /**
     * Attempts per network step: the outer retries in GetGalneniaToken(Activity) and each socket
     * request loop.
     */
    private final int CONNECTION_TRY_COUNT = 3;
    /**
     * Number of 100 ms polls for a token after the user has been sent through the account's
     * approval intent.
     */
    private final int ASOBIMOTOKEN_TRY_COUNT = 10;

    
    public AndroidAuthUtil() {
    }

    public String GetGoogleId() {
        String googleId = null;
        byte data[] = null;

        try {
            // A load failure is only logged and treated like no saved account, which leads to the
            // prompt below.
            data = UnityGalneniaPluginActivity.rootActivity.LoadBinTry("googleid");
        }
        catch ( Exception e) {
            Log.d("UnityGalneniaPlugin","error:" + e.toString() );
        }        

        // The bytes round-trip through the platform default charset, matching the getBytes call
        // used when saving.
        if(data != null)
            googleId = new String(data);

        // 未設定の場合選択させる
        if ( googleId == null )
        {
            googleId = ActivityHelper.GetGoogleAccountPromptBlocking();
            if (googleId == null) {
                return null;
            }

            // 選択されたのでファイルへ保存
            data = googleId.getBytes();
            // A save failure is logged but the chosen name is still returned, so the user is asked
            // again on the next call.
            try {
                UnityGalneniaPluginActivity.rootActivity.SaveBin( "googleid", data, 0, data.length );
            }
            catch (Exception e) {
                Log.d("UnityGalneniaPlugin:AuthUtil","error:" + e.toString() );
            }
        }
        
        return googleId;
    }
    
    public String GetGoogleToken(Activity activity, String googleId, boolean ignoreCache)
        throws OperationCanceledException,AuthenticatorException,IOException {

        AccountManager accountManager = AccountManager.get(activity);
        
        Account account = null;

        // 指定されたアカウントを取得
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        // Matches by exact account name; if nothing matches, the result is a RuntimeException, not
        // a null return.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equals(googleId)) {
                account = accounts[i];
                break;
            }
        }
        
        if (account == null) {
            throw new RuntimeException("NoSuchGoogleId:" + googleId);
        }
        
        String authToken = null;
        // With ignoreCache the loop runs twice: the second pass invalidates the token from the
        // first, so AccountManager must issue a fresh one instead of a cached one.
        for (int j = 0;j < (ignoreCache ? 2 : 1); j++) {
            if (j > 0) {
                accountManager.invalidateAuthToken(account.type, authToken);
            }
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "ah", false, null, null);
            // getResult blocks until AccountManager answers.
            Bundle bundle = future.getResult();
            Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
            authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

            // An intent in the result means the user must approve access first. The token is
            // discarded, the approval screen is launched, and the token is then polled up to
            // ASOBIMOTOKEN_TRY_COUNT times, 100 ms apart.
            if (intent != null) {
                accountManager.invalidateAuthToken(account.type, authToken);
                UnityGalneniaPluginActivity.ExecActivity(activity, intent);

                for ( int count = 0 ; count < ASOBIMOTOKEN_TRY_COUNT ; count++ ) {
                    // アクセストークンを取得
                    future = accountManager.getAuthToken(account, "ah", false, null, null);
                    bundle = future.getResult();
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if( authToken != null && authToken.length() > 0 )
                        break;
                    
                    accountManager.invalidateAuthToken(account.type, authToken);
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        Log.d("UnityGalneniaPlugin","error:" + e.toString() );
                    }
                }
            }
            else {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            }
            // Any pass that ends without a token aborts the whole call.
            if (authToken == null || authToken.length() == 0) {
                throw new RuntimeException("GoogleToken Not Found");
            }
        }
        return authToken;
    }

    /**
     * Reads the shared error code that the account and token steps set on
     * UnityGalneniaPluginActivity.
     */
    public int GetErrorCode() {
        return UnityGalneniaPluginActivity.Err();
    }

    public boolean IsBackPressed() {
        return UnityGalneniaPluginActivity.IsBackPressed();
    }

    public int OnBackPressed() {
        return UnityGalneniaPluginActivity.OnBackPressed();
    }

    public String GetGalneniaToken(Activity activity) {
        Log.d("GetGalneniaToken","### Enter");
        
        String googleId = GetGoogleId();
        // Returns early only when the lookup failed and an error code was set. A null id with code
        // 0 goes on, but no account name equals null, so each try throws and the call ends in the
        // failed-auth error below.
        if ( ( googleId == null ) && ( GetErrorCode() != 0 ) ) {
            Log.d("GetGalneniaToken","### No google ID = " + GetErrorCode()  );
            return "";
        }

        String authCode = null;
        // Each try runs the whole exchange; any exception is logged and the next try starts, up to
        // CONNECTION_TRY_COUNT tries.
        for (int w = 0 ; w < CONNECTION_TRY_COUNT ; w++ ) {
            try {
                authCode = GetGalneniaToken(activity, googleId);
                break;
            }
            catch (Exception e) {
                Log.d("GetGalneniaToken","error:" + e.toString() );
            }
        }

        // Callers get an empty string, never null, and read the reason from GetErrorCode.
        if( authCode == null ) {
            Log.d("GetGalneniaToken","error:token is null" + googleId );
            UnityGalneniaPluginActivity.SetErr(UnityGalneniaPluginActivity.PLUGIN_ERROR_FAILED_AUTH_ACCOUNT);
            Log.d("GetGalneniaToken","### Failed google account authorization= " + GetErrorCode()  );
            return "";
        }

        Log.d("GetGalneniaToken","successed." );

        return authCode;
    }
    
    public String GetGalneniaToken(Activity _activity, String googleId) 
    throws OperationCanceledException,AuthenticatorException,IOException {

        String accessToken = "";
        String acsid = null;
        Socket socket;
        // Host and port can be overridden with the galnenia.auth.host and galnenia.auth.port
        // system properties.
        String httpHost = System.getProperty("galnenia.auth.host", "asoauth.appspot.com");
        int httpPort = Integer.getInteger("galnenia.auth.port", 443);
        
        // The second pass forces a fresh Google token, in case the cached one was refused.
        for (int l = 0;l < 2; l++) {
            Log.d("UAP:GetGalneniaToken","loop:" + l);

            String token = GetGoogleToken(_activity, googleId, l > 0);
            
            if( token == "" ) {
                Log.d("UAP:GetGalneniaToken","error:token is empty!" );
            }

            for (int count = 0 ; count < CONNECTION_TRY_COUNT ; count++) {
                socket = openSocket(httpHost, httpPort);

                OutputStream out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                
                // HTTP/1.0 makes the server close the connection after the response, so the
                // readLine loop ends at end of stream. The Google token goes in the auth query
                // parameter, and only the response headers are read, hence HEAD.
                String get = String.format("HEAD /_ah/login?continue=/authcreate&auth=%s HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\n\r\n", token, httpHost);
                out.write(get.getBytes());
                out.flush();

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.startsWith("Set-Cookie:")) {
                        // Lazily captures the cookie value up to the first semicolon or end of
                        // line, e.g. "Set-Cookie: ACSID=abc; path=/" gives "abc".
                        Pattern pattern = Pattern.compile("ACSID=(.+?)(;|$)");
                        Matcher matcher = pattern.matcher(inputLine);

                        if (matcher.find()) {
                            acsid = matcher.group(1);
                        }
                    }
                }
                
                socket.close();

                // acsid is kept across tries and passes, so once it is found both loops stop.
                if( acsid != null && acsid.length() > 0 )
                    break;

            }
            
            if( acsid != null ) {
                break;
            }
        }

        if (acsid == null) {
            Log.d("UAP:GetGalneniaToken2","error:acsid == null exception!");
            throw new RuntimeException("ACSID Not Found");
        }
        
        Log.d("UAP:GetGalneniaToken2","acsid found" );
        
        int count;
        
        for (count = 0 ; count < CONNECTION_TRY_COUNT ; count++ ) {
            socket = openSocket(httpHost, httpPort);
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String get = String.format("GET /authcreate HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\nCookie: ACSID=%s\r\n\r\n", 
                    httpHost, acsid);
            out.write(get.getBytes());
            out.flush();

            String httpResult = in.readLine();
            // Accepts any HTTP version with status 200, e.g. "HTTP/1.1 200 OK"; any other status
            // leaves accessToken empty, and the loop retries.
            if (Pattern.matches("HTTP/\\S+\\s+200\\s+.*", httpResult)) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                  // A blank line ends the headers, and the line after it is taken as the token.
                  // Reading goes on to end of stream, so a later blank line would replace it.
                  if (inputLine.length() == 0) {
                    accessToken = in.readLine();
                  }
                }
            }

            socket.close();
        
            if( accessToken != null && accessToken.length() > 0 ) {
                break;
            }
        }

        if (accessToken == null || accessToken.length() == 0) {
            throw new RuntimeException("GalneniaToken Not Found");
        }

        return accessToken;

        
    }

    private Socket openSocket(String host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        // The explicit handshake makes the session and peer certificates available before the host
        // name is checked.
        sslSocket.startHandshake();
        // A raw SSLSocket does not verify the host name itself, so the default HTTPS verifier is
        // applied here and the socket is closed on a mismatch.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
        }
        return sslSocket;
    }

    //!<APKダウンロードインストール処理
    public int ExecUpdateActivity(Activity _activity, String _urlpath) {
        // Returns 0 right away; the download and the install prompt run in DownLoadController,
        // which reads the URL from the DOWNLOAD_URL extra.
        Log.d("UAP:ExecUpdateActivity","Entrance");
        Intent _intent = new Intent( _activity, DownLoadController.class);
        _intent.putExtra("DOWNLOAD_URL", _urlpath);
        _activity.startActivity(_intent);
        return 0;
    }

    
}
