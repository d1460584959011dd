/*
 * Fetches JSON or delimited text over HTTP with Apache HttpClient and hands the result out through
 * small Callable wrappers. Each nested class does all of its network and parsing work in its
 * constructor and stores the outcome in a field, so constructing the object performs the blocking
 * request and call() only returns that stored value without sending anything again. Failures are
 * logged or printed, and they leave the field null, or leave the list empty for the bus parser.
 * Every response body is read through convertStreamToString, and postJSON exposes its client so
 * that postJSONByCLIENT can later send through the same client instance.
 */
package com.ralvivo.android.urlife.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static nested Callable classes and one static helper, and has no instance state of
 * its own.
 */
public class dataTransfer
{


   /**
    * Tag used by Log.e in the JSON classes; postJSONByCLIENT and BusStopsInfo print stack traces
    * instead.
    */
   private final static String LOG_TAG = "DT Log";

   /**
    * Sends a GET, parses the body as a JSON object and keeps the array stored under the key chosen
    * by step; the HTTP status is not checked, so an error body is parsed the same way.
    */
   public static class getJSON implements Callable< JSONArray >
   {
      private JSONArray JsonArray;
      public getJSON(String UrlContent, int step )
      {
         JsonArray = null;
         // step indexes this table: 0 reads "tags", 1 "markers", 2 "status", 3 "data". Any other
         // step throws an index error that is caught, which leaves JsonArray null.
         String[] getType =
               {
                     "tags", "markers", "status", "data"
               };
         try {
            // Timeouts are in milliseconds: 3 s to connect and 5 s of read inactivity on the
            // socket.
            int timeoutConnection = 3000;
            int timeoutSocket = 5000;
            // Stays empty when the response has no entity, so the JSONObject constructor below
            // throws and the result stays null.
            String JsonResultTag = "";
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpgetTag = new HttpGet(UrlContent);
            try
            {
               HttpResponse responseTag = httpclient.execute(httpgetTag);
               HttpEntity entityTag = responseTag.getEntity();
               if(entityTag!= null)
               {
                  InputStream instream =entityTag.getContent();
                  // convertStreamToString returns null on a read error; the parse that follows
                  // then throws and is caught by the handler below.
                  JsonResultTag = convertStreamToString(instream);
                  instream.close();
               }
               JSONObject JsonObject = new JSONObject(JsonResultTag);
               JsonArray = JsonObject.getJSONArray(getType[step]);

            } catch (Exception e) {
               Log.e(LOG_TAG, "", e);
            }
         }catch(Exception e) {
            // The outer handler covers the client setup, and the inner one covers the request and
            // the parse; both only log, so JsonArray remains null.
            Log.e(LOG_TAG, "", e);
         }
      }
      /**
       * Returns the array built in the constructor, or null on any failure; repeated calls return
       * the same object.
       */
      @Override
      public JSONArray call() throws Exception
      {
         return JsonArray;
      }
   }


  /**
   * POSTs form fields parm[i]=value[i] and keeps either a member of the JSON reply or the whole
   * reply, depending on step. The client is kept in a field for later reuse.
   */
  public static class postJSON implements Callable< JSONObject >
  {
     private JSONObject result;
     /**
      * Package-private field read by getClient; it is set before the request is sent, so it is
      * non-null even when the request or the parse fails.
      */
     DefaultHttpClient httpclient;

     public postJSON(String UrlContent, int step,String[] parm, String[] value )
     {

        result = null;
        // Index 0 gives "status" and index 1 gives "data"; the entry at index 2 is never read,
        // because step 2 takes the whole object.
        String[] getType =
        {
              "status", "data", "status"
         };
         try {
           int timeoutConnection = 3000;
           int timeoutSocket = 5000;
           String JsonResultTag = "";
           HttpParams httpParameters = new BasicHttpParams();
           HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
           HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
           // Stored in the field rather than a local, unlike the other classes, so that getClient
           // can hand out this same instance.
           httpclient = new DefaultHttpClient(httpParameters);
           HttpPost httppostTag = new HttpPost(UrlContent);
           try
           {
              // value must have at least parm.length entries, or the index error is caught and result
              // stays null.
              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(parm.length);
              for (int i = 0; i < parm.length; i++) {
                     nameValuePairs.add(new BasicNameValuePair(parm[i], value[i]));
              }
              // Pairs are URL-encoded in UTF-8; for example, names {"id","name"} with values
              // {"7","a b"} give the body id=7&name=a+b.
              httppostTag.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
              HttpResponse responseTag = httpclient.execute(httppostTag);
              // Logs the request URI at debug level after the request has completed.
              Log.d("URL:", String.valueOf(httppostTag.getURI()));
              // Only a 200 response is parsed; any other status leaves result null.
              if ( responseTag.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
              {
                 HttpEntity entityTag = responseTag.getEntity();
                 if(entityTag!= null)
                 {
                    InputStream instream = entityTag.getContent();
                    JsonResultTag = convertStreamToString(instream);
                    instream.close();
                 }
                 // Step 2 keeps the whole response object, while steps 0 and 1 take the "status"
                 // or "data" member. Any other step throws inside the try and leaves result null.
                 if(step==2)
                 {
                    result= new JSONObject(JsonResultTag);
                 }
                 else
                 {
                    JSONObject JsonObject = new JSONObject(JsonResultTag);
                    // getJSONObject throws if the member is missing or is not an object; the
                    // exception is caught and result stays null.
                    result = JsonObject.getJSONObject(getType[step]);
                 }
              }
           } catch (Exception e)
           {
              Log.e(LOG_TAG, "", e);
           }
        }catch(Exception e)
        {
           Log.e(LOG_TAG, "", e);
        }

     }

     @Override
     public JSONObject call() throws Exception
     {
        return result;
     }

     /**
      * Returns the client that sent this POST, so that a following postJSONByCLIENT can reuse it
      * along with whatever state it holds.
      */
     public DefaultHttpClient getClient()
     {
        return httpclient;
     }
  }

   /**
    * Sends a form POST through a client supplied by the caller and keeps the raw body text. The
    * result is the body on 200, "-1" on any other status, and null when the input is rejected or
    * an I/O exception occurs.
    */
   public static class postJSONByCLIENT implements Callable< String >
   {
      private String info;

      /**
       * Stored even when the input check below returns early and no request is made.
       */
      DefaultHttpClient httpClient;
      public postJSONByCLIENT( DefaultHttpClient defaultHttpClient , String url, String[]argue, String value[] )
      {
         httpClient = defaultHttpClient;

         // Rejects null, empty or unequal arrays before any request is sent; for example, two
         // names and one value return at once and leave info null.
         if ( argue == null || value == null || argue.length <=0 || value.length <=0 || value.length != argue.length)
            return;

         List<NameValuePair> box = new ArrayList<NameValuePair>();
         for ( int i = 0; i < argue.length; i++ )
         {
            box.add( new BasicNameValuePair( argue[i], value[i] ) );
         }

         // No timeouts are set here, so the request uses whatever parameters the supplied client
         // already carries, such as 3 s and 5 s for a client from postJSON.
         HttpPost httpPostTag = new HttpPost(url);
         try
         {
            httpPostTag.setEntity(new UrlEncodedFormEntity(box, "UTF-8"));
            HttpResponse responseTag = httpClient.execute(httpPostTag);
            // A non-200 status stores the text "-1" instead of the body, so callers can tell a
            // refused request apart from a failed one, which leaves null.
            if ( responseTag.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
               InputStream instream = responseTag.getEntity().getContent();
               info = convertStreamToString(instream);
               instream.close();
            }
            else
               info = "-1";
         } catch (UnsupportedEncodingException e)
         {
            // These handlers print to standard error rather than to Log, and leave info null.
            e.printStackTrace();
         } catch (ClientProtocolException e)
         {
            e.printStackTrace();
         } catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      @Override
      public String call() throws Exception
      {
         return info;
      }
   }

   /**
    * Sends a POST with no form body and extracts an array from the JSON reply. Step 1 returns
    * data.activities, step 2 returns data.invitations, and any other step takes the top-level
    * "data" array.
    */
   public static class getJSONArray implements Callable< JSONArray >
   {
      private JSONArray JsonArray;
      public getJSONArray(String url, int step )
      {
         JsonArray = null;
         // Every entry is "data", so step only decides which nested path is read below. A step
         // outside 0 to 2 reaches the else branch and throws an index error, which is caught.
         String[] getType =
               {
                     "data", "data", "data"
               };
         try {
            int timeoutConnection = 3000;
            int timeoutSocket = 5000;
            String JsonResultTag = "";
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppostTag = new HttpPost(url);
            try
            {
               HttpResponse responseTag = httpclient.execute(httppostTag);
               HttpEntity entityTag = responseTag.getEntity();
               if(entityTag!= null)
               {
                  InputStream instream =entityTag.getContent();
                  JsonResultTag = convertStreamToString(instream);
                  // Logs the whole response body at debug level.
                  Log.d("data313", JsonResultTag);
                  instream.close();
               }


               // For example, {"data":{"activities":[1,2]}} with step 1 yields [1,2].
               if (step==1){

                  JSONObject JsonObject = new JSONObject(
                        JsonResultTag);
                  JsonArray = JsonObject.getJSONObject(
                        getType[step]).getJSONArray("activities");   }

               else if(step==2){
                  JSONObject JsonObject = new JSONObject(
                        JsonResultTag);
                  JsonArray = JsonObject.getJSONObject(
                        getType[step]).getJSONArray("invitations");}

               else{
                  JSONObject JsonObject = new JSONObject(
                        JsonResultTag);
                  JsonArray = JsonObject.getJSONArray(
                        getType[step]); }


            } catch (Exception e)
            {
               Log.e(LOG_TAG, "", e);
            }
         }catch(Exception e) {
            Log.e(LOG_TAG, "", e);
         }
      }
      @Override
      public JSONArray call() throws Exception
      {
         return JsonArray;
      }
   }

   /**
    * Sends a GET and expects the whole body to be a top-level JSON array.
    */
   public static class getJSONData implements Callable< JSONArray >
   {
      private JSONArray JsonArray;
      public getJSONData(String UrlContent)
      {
         JsonArray = null;
         try {
            int timeoutConnection = 3000;
            int timeoutSocket = 5000;
            String JsonResultTag = "";
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpGeTag = new HttpGet(UrlContent);
            try
            {
               HttpResponse responseTag = httpclient.execute(httpGeTag);
               HttpEntity entityTag = responseTag.getEntity();
               if(entityTag!= null)
               {
                  InputStream instream =entityTag.getContent();
                  JsonResultTag = convertStreamToString(instream);
                  instream.close();
               }
               // A body that is a JSON object rather than an array throws a JSONException here,
               // which is caught and leaves JsonArray null.
               JsonArray = new JSONArray(JsonResultTag);
            } catch (Exception e) {
               Log.e(LOG_TAG, "", e);
            }
         }catch(Exception e) {
            Log.e(LOG_TAG, "", e);
         }
      }
      @Override
      public JSONArray call() throws Exception
      {
         return JsonArray;
      }
   }

   /**
    * Sends a GET for delimited plain text and splits it into records of string fields. It uses
    * longer timeouts of 20 s and 30 s, and it returns an empty list on failure or when step is
    * neither 0 nor 1.
    */
   public static class getBUSFormat implements Callable< ArrayList<String[]> >
   {
      /**
       * Initialised here, so call() never returns null.
       */
      private ArrayList<String[]> BusFormatArray = new ArrayList<String[]>();
      public getBUSFormat(String UrlContent, int step )
      {
         try {
            int timeoutConnection = 20000;
            int timeoutSocket = 30000;
            String BusFormatResult = "";
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection );
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpgetTag = new HttpGet(UrlContent);
            try
            {
               HttpResponse responseTag = httpclient.execute(httpgetTag);
               HttpEntity entityTag = responseTag.getEntity();
               if(entityTag != null)
               {
                  InputStream instream = entityTag.getContent();
                  BusFormatResult = convertStreamToString(instream);
                  instream.close();
               }
               switch(step)
               {
                  case 0:
                     String[] BusFormatResultArrayNearByBusStop;
                     // The pattern matches the literal "_|", and the loop drops the first and last
                     // pieces. For example, "h_|a_,b_|c_,d_|t" gives the pieces h, a_,b, c_,d and
                     // t, then the records [a,b] and [c,d] after splitting each on "_,".
                     BusFormatResultArrayNearByBusStop = BusFormatResult.split("[_][|]");
                     // Fewer than three pieces leaves the list empty; for instance, text with no
                     // separator yields one piece, so the loop body never runs.
                     for(int i = 1; i < BusFormatResultArrayNearByBusStop.length - 1; ++i)
                     {
                        String[] BusFormatResultArraySplit = BusFormatResultArrayNearByBusStop[i].split("[_][,]");
                        BusFormatArray.add( BusFormatResultArraySplit );
                     }
                     break;
                  case 1:
                     String[] BusFormatResultArrayNearByBusLine;
                     // Splits on "|_". Each record is then split on the literal "NON-EXIST", so it
                     // normally becomes a one-element array; for example, "h|_x|_y|_t" gives [x]
                     // and [y].
                     BusFormatResultArrayNearByBusLine = BusFormatResult.split("[|][_]");
                     for( int i = 1; i < BusFormatResultArrayNearByBusLine.length - 1 ; ++i)
                     {
                        String[] BusFormatResultArraySplit = BusFormatResultArrayNearByBusLine[i].split("NON-EXIST");
                        BusFormatArray.add( BusFormatResultArraySplit );
                     }
                     break;
               }

            } catch (Exception e) {
               Log.e(LOG_TAG, "", e);
            }
         }catch(Exception e) {
            Log.e(LOG_TAG, "", e);
         }
      }
      @Override
      public ArrayList<String[]> call() throws Exception
      {
         return BusFormatArray;
      }
   }

   /**
    * Sends a GET and keeps the response stream unread, without checking the status. The caller
    * reads it and closes it, and gets null when the request failed or the reply had no entity.
    */
   public static class BusStopsInfo implements Callable< InputStream >
   {
      InputStream result;
      public BusStopsInfo(String InfoLink)
      {
         HttpClient client;
         HttpParams httpParameters;
         int timeoutConnection = 20000;
         int timeoutSocket = 30000;
         httpParameters = new BasicHttpParams();
         HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
         HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
         client = new DefaultHttpClient(httpParameters);
         HttpGet request = new HttpGet(InfoLink);
         try
         {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if( entity != null)
            {
               // The stream is not read or closed here; it stays tied to the connection until the
               // consumer closes it.
               result = entity.getContent();
            }
         } catch (ClientProtocolException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
      @Override
      public InputStream call() throws Exception {
         return result;
      }
   }




   /**
    * The stream is decoded with the platform default charset because no charset is passed to
    * InputStreamReader.
    */
   public static String convertStreamToString(InputStream is)
   {
      // Reads the stream line by line, appending a newline after each line, and closes it.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();
      String line = null;
      try {
         while ((line = reader.readLine()) != null) {
            // readLine strips \n, \r or \r\n, and each line gets a single \n back, so "a\r\nb"
            // becomes "a\nb\n". An empty stream returns "".
            sb.append(line + "\n");
         }
      } catch (IOException e) {
         // A read error returns null rather than the text read so far.
         e.printStackTrace();
         return null;
      } finally {
         try {
            // Runs on both the success path and the error path, so the caller's stream is always
            // closed once this method returns.
            is.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return sb.toString();

   }

}
