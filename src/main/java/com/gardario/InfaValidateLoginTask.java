/*
 * Validates a user's login against a list of portals fetched from a server, on a background
 * thread. getBaseUrl builds a request URL carrying the package name, the URL-encoded credentials
 * and a token that generateToken derives from the app's signing certificate and the current time;
 * getAllPortals fetches and parses the portal list from that URL. doInBackground checks each
 * portal according to its account type, through validateXcUser or validateM3uPortal, and keeps the
 * ones that pass. onPostExecute turns those portals into per-portal copies of the user model and
 * reports success, or one of two failure messages, to the response handler. Request fragments,
 * JSON keys and messages are read by index from a string table that is decoded once at class load.
 */
package com.gardario;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import u5d9ufe76u2c8u1d54ufe73ufe76.u2d1u1427u1d4eu2bdu2cfu2d1.u640u674u2cbu2bdu2d1u2071.u2bcufe76ufe73u2bfu2ceu1d54.u2071u2bcu1d62u1d35u1427.u2c8u2d1u640u1d54u2cfufe76.StringDecoder;

public class InfaValidateLoginTask extends AsyncTask<Void, Void, ArrayList<InfaValidateLoginTask.InfaPortalDataObj>>
{
    /**
     * Filled by the static block below; every literal the class uses is read from it by index, 0
     * through 35.
     */
    private static String[] strings;

    // The string table is kept encoded and decoded once when the class loads.
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "" };
        // decoded is sized to match the 36 entries of encoded, and an entry added without growing
        // it would throw during class load.
        String[] decoded = new String[36];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = StringDecoder.decode(encoded[i]);
        }
        strings = decoded;
    }

    private Context context;
    private LoginTaskResponse responseHandler;
    private String username;
    /**
     * Package-private and shared: validateXcUser writes userInfo into it, and onPostExecute clones
     * it once for each accepted portal.
     */
    UserAccountModel userModel;
    private String password;

    /**
     * The credentials are copied out of obj here, so getBaseUrl and validateXcUser use the values
     * obj had at construction, while userModel keeps the reference itself.
     */
    public InfaValidateLoginTask(Context ctx, LoginTaskResponse loginTaskResponse, UserAccountModel obj){
        this.responseHandler=loginTaskResponse;
        this.username=obj.username;
        this.password=obj.password;
        this.context  = ctx;
        this.userModel  = obj;

    }
    /**
     * One portal entry from the server's list. Entries of the type in strings[9] set only
     * xcPortalUrl and accountType, entries of the type in strings[11] fill every field, and
     * entries of any other type keep their defaults.
     */
    public class InfaPortalDataObj{
        String accountType = null;
        String validContentType= null;
        boolean validContentLenghtCheck;
        URL xcPortalUrl = null;
        URL m3uUrl = null;
        URL m3uEpgUrl= null;
        String requestMethod= null;

    }

    /**
     * Static initialisers run in textual order, so the static block has already set strings when
     * this runs. bytesToHex indexes this array at 0 through 15, so the entry must hold at least 16
     * characters.
     */
    private static final char[] hexArray = Array.get(strings, 0).toString().toCharArray();
    /**
     * Writes two table chars per byte, high nibble first. For byte 0xAB, v is 171, so it emits
     * hexArray[10] and then hexArray[11]. An empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Decrypts with the cipher named by strings[1] and decodes the plaintext with the charset in
     * strings[2]; a key or padding mismatch surfaces as one of the declared exceptions.
     */
    public static String decryptMsg(byte[] encryptedMsg, SecretKey key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
        Cipher cipher  = Cipher.getInstance(Array.get(strings, 1).toString());
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encryptedMsg);
        return new String(decrypted, Array.get(strings, 2).toString());
    }

    private URL getBaseUrl() throws Exception {

        String urlExt = Array.get(strings, 17).toString();


        urlExt+=Array.get(strings, 18).toString();


        // One timestamp goes both into the token and into its own parameter, so the two describe
        // the same instant; reading the clock twice could make them differ.
        long currTimeStmp = System.currentTimeMillis();

        urlExt+=Array.get(strings, 19).toString()+  this.generateToken(currTimeStmp, this.context);

        urlExt+=Array.get(strings, 20).toString()+String.valueOf(currTimeStmp);

        urlExt+=Array.get(strings, 21).toString()+this.context.getPackageName();

        // The credentials are URL-encoded so that reserved characters such as & or = cannot break
        // the query string.
        urlExt+=Array.get(strings, 22).toString()+URLEncoder.encode(this.username, Array.get(strings, 2).toString());

        urlExt+=Array.get(strings, 23).toString()+URLEncoder.encode(this.password, Array.get(strings, 2).toString());


        return new URL(urlExt);
    }
    /**
     * Builds the key from the signing certificate bytes when there is exactly one signature, and
     * otherwise from a fixed table string. DESKeySpec needs at least 8 bytes and throws
     * InvalidKeyException when given fewer.
     */
    private SecretKey generateKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, PackageManager.NameNotFoundException, InvalidKeyException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        byte []sig=new byte[0];
        if(info.signatures.length==1) {
            sig = info.signatures[0].toByteArray();
        }else{
            sig = Array.get(strings, 3).toString().getBytes();
        }
        DESKeySpec keySpec = new DESKeySpec(sig);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Array.get(strings, 1).toString());

        return keyFactory.generateSecret(keySpec);
    }
    /**
     * Chooses the signature bytes the same way generateKey does. The digest covers the signature's
     * hex text and then the decimal timestamp, in that order, and the result is hex-encoded with
     * bytesToHex.
     */
    private String generateToken(long ts, Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        byte []sig=new byte[0];
        if(info.signatures.length==1) {
            Signature signature = info.signatures[0];
            sig = signature.toByteArray();
        }else{
            // getBytes() without a charset uses the platform default here, unlike the explicit
            // charset used for the digest input.
            sig = Array.get(strings, 3).toString().getBytes();
        }

        MessageDigest md = MessageDigest.getInstance(Array.get(strings, 4).toString());
        md.update(bytesToHex(sig).getBytes(Array.get(strings, 2).toString()));
        md.update(String.valueOf(ts).getBytes(Array.get(strings, 2).toString()));


        return bytesToHex(md.digest());
    }
    private ArrayList<InfaPortalDataObj> getAllPortals(URL baseUrl) throws Exception {

        ArrayList<InfaPortalDataObj> infaPortalDataObjList = new ArrayList<InfaPortalDataObj>();
        HttpURLConnection connection = (HttpURLConnection) baseUrl.openConnection();
        // Only a connect timeout is set; reading the response has no timeout of its own.
        connection.setConnectTimeout(10000);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            connection.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Array.get(strings, 2).toString()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // strings[5] is appended after each line because readLine strips line terminators.
                stringBuilder.append(line + Array.get(strings, 5).toString());
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        JSONTokener tokener = new JSONTokener(stringBuilder.toString());
        JSONObject jsonObj = new JSONObject(tokener);

        // getBoolean throws if the flag key is missing, which propagates to doInBackground and
        // ends the task with null. A false flag returns an empty list, which doInBackground also
        // turns into null.
        if(jsonObj.getBoolean(Array.get(strings, 6).toString())){
            try {
                JSONArray jsonArrayObj = jsonObj.getJSONArray(Array.get(strings, 7).toString());

                for (int i = 0; i < jsonArrayObj.length(); i++) {
                    // A malformed entry throws before add, so that entry alone is dropped and the
                    // rest of the array is still read.
                    try {
                        JSONObject jsonLinkObj = jsonArrayObj.getJSONObject(i);
                        InfaPortalDataObj infaPortalDataObj = new InfaPortalDataObj();
                        String accType = jsonLinkObj.getString(Array.get(strings, 8).toString());
                        if (accType.equalsIgnoreCase(Array.get(strings, 9).toString())) {

                            infaPortalDataObj.xcPortalUrl = new URL(jsonLinkObj.getString(Array.get(strings, 10).toString()));
                            // accountType stores the table's spelling rather than the server's, so
                            // later case-insensitive comparisons see one canonical value.
                            infaPortalDataObj.accountType = Array.get(strings, 9).toString();

                        } else if (accType.equalsIgnoreCase(Array.get(strings, 11).toString())) {
                            infaPortalDataObj.accountType = Array.get(strings, 11).toString();
                            infaPortalDataObj.xcPortalUrl = new URL(jsonLinkObj.getString(Array.get(strings, 10).toString()));
                            infaPortalDataObj.m3uUrl = new URL(jsonLinkObj.getString(Array.get(strings, 12).toString()));
                            infaPortalDataObj.m3uEpgUrl = new URL(jsonLinkObj.getString(Array.get(strings, 13).toString()));
                            infaPortalDataObj.validContentType = jsonLinkObj.getString(Array.get(strings, 14).toString());
                            infaPortalDataObj.validContentLenghtCheck = jsonLinkObj.getBoolean(Array.get(strings, 15).toString());
                            infaPortalDataObj.requestMethod = jsonLinkObj.getString(Array.get(strings, 16).toString());
                        }
                        // Entries of an unrecognised type are still added, with a null
                        // accountType; doInBackground skips them.
                        infaPortalDataObjList.add(infaPortalDataObj);
                    }catch (Exception e){

                    }
                }
            }catch (Exception e){}
        }


        return infaPortalDataObjList;

    }
    /**
     * Accepts the portal only on HTTP 200, with a content type starting with validContentType and,
     * when validContentLenghtCheck is set, a positive content length. A missing content-type
     * header, or a missing or non-numeric length when the length is checked, throws, and
     * doInBackground treats that as a failed portal.
     */
    private boolean validateM3uPortal(InfaPortalDataObj infaPortalDataObj) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) infaPortalDataObj.m3uUrl.openConnection();
        connection.setRequestMethod(infaPortalDataObj.requestMethod);
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(5 * 1000);
        connection.setReadTimeout(10 * 1000);

        try {
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String lenghtContent=connection.getHeaderField(Array.get(strings, 24).toString());
                String contentType =connection.getHeaderField(Array.get(strings, 25).toString());
                if(contentType.startsWith(infaPortalDataObj.validContentType) &&
                        (!infaPortalDataObj.validContentLenghtCheck ||(Integer.valueOf(lenghtContent)>0))) {
                    return true;
                }
            }
        } finally {
            connection.disconnect();
        }
        return false;
    }

    private boolean validateXcUser(InfaPortalDataObj infaPortalDataObj)
    {
        HttpURLConnection connection = null;
        try {
            // The string form of xcPortalUrl is followed by table fragments that carry the encoded
            // username and password.
            URL url = new URL(infaPortalDataObj.xcPortalUrl+Array.get(strings, 26).toString()+URLEncoder.encode(username, Array.get(strings, 2).toString())+Array.get(strings, 27).toString()+URLEncoder.encode(password, Array.get(strings, 2).toString()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Array.get(strings, 28).toString());
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(10 * 1000);

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Read data sent from server
                StringBuilder stringBuilder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                JSONObject jsonObj = new JSONObject(stringBuilder.toString());

                // Success requires the object under strings[29] to have an exact match for
                // strings[31] under strings[30] and a case-insensitive match for strings[32] under
                // strings[6]. A missing inner field throws JSONException, which returns false.
                if(jsonObj.has(Array.get(strings, 29).toString())){
                    JSONObject jsonObjUserInfo=jsonObj.getJSONObject(Array.get(strings, 29).toString());
                    if(jsonObjUserInfo.getString(Array.get(strings, 30).toString()).equals(Array.get(strings, 31).toString())
                            && jsonObjUserInfo.getString(Array.get(strings, 6).toString()).equalsIgnoreCase(Array.get(strings, 32).toString())) {
                        // Each accepted portal overwrites userInfo on the shared model, so after
                        // the loop it holds the object from the last accepted portal.
                        userModel.userInfo=jsonObjUserInfo;
                        return true;
                    }
                }
            }else{
                // The error body is read and discarded. If getErrorStream returns null, the
                // resulting exception is caught below and also yields false.
                StringBuilder stringBuilder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                return false;
            }

        } catch(SocketTimeoutException e){
            // SocketTimeoutException is a subclass of IOException, so it must be caught first; it
            // falls through to the final return false.
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }catch (JSONException e) {
            // JSON error
            e.printStackTrace();
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
    /**
     * Runs on a worker thread. Returns null when the URL cannot be built, the fetch or parse
     * fails, or no portals come back. Otherwise it returns a list, possibly empty, of the portals
     * that passed their check.
     */
    @Override
    protected ArrayList<InfaPortalDataObj> doInBackground(Void... params) {
        ArrayList<InfaPortalDataObj> results = new ArrayList<InfaPortalDataObj>();
        ArrayList<InfaPortalDataObj> infaPortalDataObjList = new ArrayList<InfaPortalDataObj>();
        try {
            URL baseUrl = getBaseUrl();
            infaPortalDataObjList = getAllPortals(baseUrl);
            if(infaPortalDataObjList.isEmpty()){
                return null;
            }


        }catch (Exception e){
            InfaApplication.infaLogCrash(context);
            return null;
        }
        for (InfaPortalDataObj infaPortalDataObj:infaPortalDataObjList) {
            if (Array.get(strings, 9).toString().equalsIgnoreCase(infaPortalDataObj.accountType)) {
                try {
                    // A failure while checking one portal is swallowed, so the remaining portals
                    // are still tried.
                    if(validateXcUser(infaPortalDataObj)){
                        results.add(infaPortalDataObj);
                    }
                }catch (Exception e){}
            }else if (Array.get(strings, 11).toString().equalsIgnoreCase(infaPortalDataObj.accountType)) {
                try {
                    if(validateM3uPortal(infaPortalDataObj)){
                        results.add(infaPortalDataObj);
                    }
                }catch (Exception e){}
            }
        }
        return results;

    }

    /**
     * Runs on the main thread with the result of doInBackground. A null result and an empty result
     * lead to different messages, strings[34] and strings[35], so the handler can tell a failed
     * fetch from a login that no portal accepted.
     */
    @Override
    protected void onPostExecute(ArrayList<InfaPortalDataObj> results) {
        if(results!=null && results.size()>0) {
            ArrayList<UserAccountModel> accountModelList= new ArrayList<UserAccountModel>();
            for (InfaPortalDataObj obj:results) {
                UserAccountModel model;
                try {
                    // Each portal gets its own clone, so setting accountType and the URLs for one
                    // entry does not change another entry's model.
                    model = (UserAccountModel) userModel.clone();
                } catch (CloneNotSupportedException e) {
                    // CloneNotSupportedException is rethrown unchecked, which aborts onPostExecute
                    // before any handler call.
                    throw new RuntimeException(Array.get(strings, 33).toString());
                }
                if (obj.accountType.equalsIgnoreCase(Array.get(strings, 9).toString())) {
                    model.accountType = Array.get(strings, 9).toString();
                    model.url = obj.xcPortalUrl.toString();
                    accountModelList.add(model);
                } else if (obj.accountType.equalsIgnoreCase(Array.get(strings, 11).toString())) {
                    model.accountType = Array.get(strings, 11).toString();
                    model.url = obj.xcPortalUrl.toString();
                    model.m3uUrl = obj.m3uUrl.toString();
                    model.m3uEpgUrl = obj.m3uEpgUrl.toString();
                    accountModelList.add(model);
                }
            }
            this.responseHandler.onLoginSuccess(accountModelList);
        }else if( results == null) {
            this.responseHandler.onLoginFailed(Array.get(strings, 34).toString());
        }else{
            this.responseHandler.onLoginFailed(Array.get(strings, 35).toString());

        }
    }
}
