/*
 * Lists the groups of the radio JSON feed and opens the group screen for the tapped one. onCreate
 * checks connectivity first and either starts LoadGroupsTask or shows an alert. The task downloads
 * the feed on a background thread. On an IOException it starts a fresh task against the next
 * backup address, so the addresses are tried in a fixed order. onPostExecute parses the Groups
 * array into row maps for the list and parallel one-entry maps for id, number and title, which the
 * click listener reads by row to build the next screen's extras.
 */
package de.drarorio.a33_radio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ListActivity {

    // Connection detector class
    ConnectionDetector connectionDetector;

    /**
     * Shared by every task instance. The fallback only proceeds while this is still null, so once
     * any attempt has opened a stream no further backup is tried.
     */
    InputStream inputStream;


    // url to make request
    String uri = "http://host-one.example/android/RadioData_Android.json";
    /**
     * Backup addresses: a failed first fetch moves to uri1, a failed uri1 moves to uri2, and a
     * failed uri2 ends the chain.
     */
    String uri1 = "http://host-two.example/android/RadioData_Android.json";
    String uri2 = "https://host-three.example/android/RadioData_Android.json";

    // JSON Node names
    private static final String TAG_ID = "id";
    /**
     * Keys of the HashMaps; TAG_ID, TAG_NAME1 and TAG_ZAHL1 each key a map that holds just that
     * one entry.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_NAME1 = "name1";
    private static final String TAG_ZAHL = "zahl";
    private static final String TAG_ZAHL1 = "zahl1";


    JSONObject json_data;
    String pid, pname, pzahl;



    private ProgressBar pb;
    /**
     * Starts empty and is only replaced on a successful read, so a failed attempt returns "" to
     * onPostExecute.
     */
    String result = "";
    Boolean isInternetPresent = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        connectionDetector = new ConnectionDetector(getApplicationContext());

        // Checked once in onCreate; with no connection no download starts and only the alert
        // appears.
        isInternetPresent = connectionDetector.isConnectingToInternet();
        // check for Internet status
        if (isInternetPresent) {
            // Internet Connection is Present

            // For Connection Success
            new LoadGroupsTask().execute("http://host-one.example/RadioData_Android.json");

        }
       else {
            // For Internet Connection fail
            showAlertDialog(MainActivity.this, "Kein Internet", "Sie müssen Internet aktivieren!!!", false);
        }


    }

    /**
     * Builds and shows a one-button dialog; the OK handler can stay empty because AlertDialog
     * buttons dismiss the dialog by themselves.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);


        // Setting Alert Dialog Icon
        alertDialog.setIcon(R.drawable.aa);


        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        // Showing Alert Message
        alertDialog.show();
    }


    private class LoadGroupsTask extends AsyncTask<String, Void,String> {
        protected void onProgressUpdate(Integer... progress) {


        }

        @Override
        protected String doInBackground(String... params) {


            //Request Operation
            String uri = params[0];




                try {

                    URL url = new URL(uri);


                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    Uri.Builder builder = new Uri.Builder();

                    // connect to URL::
                    conn.connect();

                    // Stored in the field rather than a local because the IOException handler
                    // tests it to decide on the fallback.
                    inputStream = conn.getInputStream();


                    // read the response
                    StringBuffer buffer = new StringBuffer();
                    //Read the data the connected website
                    BufferedReader reader_web = new BufferedReader(new InputStreamReader(
                            inputStream));

                    String line = null;
                    // readLine strips line terminators, so "\n" is appended back after each line.
                    while( (line = reader_web.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    reader_web.close();
                    conn.disconnect();
                    //Place the data in "result" string

                    result = buffer.toString();


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // fall back to the second server, then to the third
                    if (inputStream == null && !uri.equals(uri2)) {
                        // Trace: the first address fails, so uri1 is started; if uri1 fails,
                        // uri.equals(uri1) picks uri2; if uri2 fails, the check above ends the
                        // chain. The failing task still returns its empty result, and its
                        // onPostExecute parses nothing; the new task fills the list if it
                        // succeeds.
                        new LoadGroupsTask().execute(uri.equals(uri1) ? uri2 : uri1);
                    }

                }


            return result;


        }






        @Override
        protected void onPostExecute(String result) {
            JSONArray json;

            try {

                // Any JSONException, from empty or malformed text or from a group lacking Title,
                // Zahl or id, skips building the list and is ignored.
                JSONObject jsonObj = new JSONObject(result);
                final List<HashMap<String, String>> list = new ArrayList<>();
                final List<HashMap<String, String>> valueListid = new ArrayList<>();
                final List<HashMap<String, String>> valueListzahl = new ArrayList<>();
                final List<HashMap<String, String>> valueListname = new ArrayList<>();

                final String[] countries = new String[jsonObj.length()];
                json = jsonObj.getJSONArray("Groups");

                // looping through all groups
                for (int i = 0; i < json.length(); i++) {

                    HashMap<String, String> map = new HashMap<>();
                    HashMap<String, String> idmap= new HashMap<>();
                    HashMap<String, String> zahlmap1= new HashMap<>();
                    HashMap<String, String> namemap1= new HashMap<>();
                    // Each group must have Title, Zahl and id, because get throws JSONException
                    // when one is missing.
                    json_data = json.getJSONObject(i);

                    // Storing each json item in variable
                    pname = json_data.get("Title").toString();
                    pzahl = json_data.get("Zahl").toString();
                    pid = json_data.get("id").toString();



                    // adding each child node to HashMap key => value
                    map.put(TAG_NAME, pname);
                    namemap1.put(TAG_NAME1, pname);
                    map.put(TAG_ZAHL, pzahl);
                    zahlmap1.put(TAG_ZAHL1, pzahl);

                    idmap.put(TAG_ID, pid);

                    // The four lists are appended together, so one index addresses the same group
                    // in each.
                    list.add(map);
                    valueListid.add(idmap);
                    valueListzahl.add(zahlmap1);
                    valueListname.add(namemap1);

                }

                // Shows each group's title and number in the name and zahl views of the seite1
                // layout.
                ListAdapter adapter = new SimpleAdapter(MainActivity.this, list,
                        R.layout.seite1,
                        new String[] {TAG_NAME,TAG_ZAHL}, new int[]{
                        R.id.name,R.id.zahl});

                setListAdapter(adapter);
                //***** for  onClick
                ListView lv = getListView();
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intent = new Intent(MainActivity.this, Main2Activity.class);

                        // SimpleAdapter uses the row position as the item id, so id indexes the
                        // parallel lists. A one-entry map prints as {id=5}, and removing the
                        // braces and the "id=" prefix leaves "5".
                        String selectedId = valueListid.get((int)id).toString();
                        selectedId = selectedId.replaceAll("\\{|\\}","");
                        selectedId = selectedId.replaceAll("id=","");

                        String zahl1 = valueListzahl.get((int)id).toString();
                        zahl1 = zahl1.replaceAll("\\{|\\}","");
                        zahl1 = zahl1.replaceAll("zahl1=","");

                        String name1 = valueListname.get((int)id).toString();
                        name1 = name1.replaceAll("\\{|\\}","");
                        name1 = name1.replaceAll("name1=","");
                        // Main2Activity parses selectedid as its one-based group number, so a feed
                        // id must match its group's position for the right group to open.
                        intent.putExtra("selectedid", selectedId);
                        intent.putExtra("selectedzahl", zahl1);
                        intent.putExtra("selectedname", name1);


                        startActivity(intent);
                    }
                });
                //***** for  onClick ENDE
            }

            catch (JSONException e) {
            }
        }

    }



}
