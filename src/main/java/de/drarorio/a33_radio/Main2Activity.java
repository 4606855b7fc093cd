/*
 * Shows the items of one group from the radio JSON feed as a list and opens the player for the
 * tapped item. onCreate makes the loading layout visible and starts LoadStationsTask. The task's
 * doInBackground reads the group number and display name from the launching intent's extras, then
 * downloads the whole feed as text. onPostExecute runs on the UI thread afterwards: it picks the
 * group by number, builds one row map per item plus parallel one-entry maps for title, stream and
 * image, and installs the adapter and click listener. The loading layout is hidden at the end
 * whether or not the JSON could be parsed.
 */
package de.drarorio.a33_radio;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class Main2Activity extends ListActivity {
    JSONObject json_data;
    JSONObject json_data1;
    /**
     * Map keys for the per-item HashMaps; TAG_NAME1, TAG_MUSIK and TAG_IMAGE each key a map that
     * holds only that one entry, which the click handler later turns back into a plain string.
     */
    private static final String TAG_Descr = "desc";
    private static final String TAG_MUSIK = "mus";
    private static final String TAG_IMAGE = "img";
    private static final String TAG_SUBT = "sub";
    private static final String TAG_NAME = "name";
    private static final String TAG_NAME1 = "name1";
    /**
     * Scratch fields overwritten for every item in onPostExecute, so after the loop they hold the
     * last item's values.
     */
    String  pdesc,pmus,pimg,psub,pname,zahl;
    /**
     * Set from the intent in doInBackground and read in onPostExecute; AsyncTask runs
     * onPostExecute only after doInBackground returns, so name is set by the time the title view
     * shows it.
     */
    String name, pzahl;
    /**
     * One-based group number; onPostExecute subtracts one from it to index the Groups array.
     */
    int groupNumber;
    private ProgressBar pb;
    private LinearLayout linearLayout;

        String uri = "http://host-one.example/RadioData_Android.json";
     /**
      * Stays empty when the download fails, and new JSONObject throws on an empty string, so the
      * list then stays empty.
      */
     String result = "";
    String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);



        linearLayout = findViewById(R.id.linearLayout1);
        // Made visible before the task starts so it shows for the whole download.
        linearLayout.setVisibility(View.VISIBLE);


        // The feed address is the task's only parameter and is read back as params[0].
        new LoadStationsTask().execute(uri);
    }
    private class LoadStationsTask extends AsyncTask<String, Void, String> {
        protected void onProgressUpdate(Integer... progress) {


        }
        @Override
        protected String doInBackground(String... params) {
            //Request Operation
            String uri = params[0];
            Intent intent = getIntent();
            String selectedid = intent.getStringExtra("selectedid");
            zahl = intent.getStringExtra("selectedzahl");
            name = intent.getStringExtra("selectedname");
            // selectedid must be a decimal integer string, because Integer.parseInt throws
            // NumberFormatException on null or other text; for example "3" gives 3.
            groupNumber = Integer.parseInt(selectedid);

            // Defaults page to "1" when it is null or blank.
            if (page == null || page.trim().equals("") || page ==  "null"|| page ==  "0") {
                page = "1";
            }


            // Declared outside the try so the finally block can disconnect it after success and
            // after failure.
            HttpURLConnection conn =null;

            try
            {
                URL url = new URL(uri);

                conn = (HttpURLConnection) url.openConnection();

                Uri.Builder builder = new Uri.Builder();

                // connect to URL::
                conn.connect();
                InputStream inputStream = conn.getInputStream();

                // read the response
                StringBuffer buffer = new StringBuffer();
                //Read the data the connected website
                BufferedReader reader_web = new BufferedReader(new InputStreamReader(
                        inputStream));

                String line = null;
                // readLine drops line terminators, so "\n" is appended after each line; the JSON
                // parser ignores these newlines.
                while( (line = reader_web.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                //Place the data in "result" string

                result = buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            //Returning the readed data

            return result;


        }





        @Override
        protected void onPostExecute(String result) {

            TextView viewPlaceholder = findViewById(R.id.textView);
            viewPlaceholder.setText(name);
            JSONArray json;

            try {
                // Any JSONException in this block, from bad text, a missing key or an out-of-range
                // group, skips the rest of it, so no adapter is set.
                JSONObject jsonObj = new JSONObject(result);
                List<HashMap<String, String>> list1 = new ArrayList<>();
                List<HashMap<String, String>> valueListimg = new ArrayList<>();
                List<HashMap<String, String>> valueListmus = new ArrayList<>();
                List<HashMap<String, String>> valueListname = new ArrayList<>();

                String[] countries = new String[jsonObj.length()];
                // Example: group number 2 reads Groups[1].
                json = jsonObj.getJSONArray("Groups");
                // groups are numbered from 1
                JSONObject jsonObject = json.getJSONObject(groupNumber - 1);
                JSONArray jsonArray = jsonObject.getJSONArray("Items");
                //Loop the Array


                for (int i = 0; i < jsonArray.length(); i++){
                    HashMap<String, String> map = new HashMap<>();
                    HashMap<String, String> mapname = new HashMap<>();
                    HashMap<String, String> mapmus = new HashMap<>();

                    HashMap<String, String> mapimg = new HashMap<>();

                    // Each item must have Title, Subtitle, Musik, ImagePath and Description; get
                    // throws JSONException if any is absent, which abandons the whole list.
                    json_data1 = jsonArray.getJSONObject(i);

                    pname = json_data1.get("Title").toString();
                    psub = json_data1.get("Subtitle").toString();
                    pmus = json_data1.get("Musik").toString();
                    pimg = json_data1.get("ImagePath").toString();



                    pdesc = json_data1.get("Description").toString();


                    map.put(TAG_NAME, pname);
                    mapname.put(TAG_NAME1, pname);
                    map.put(TAG_SUBT, psub);
                    mapmus.put(TAG_MUSIK, pmus);
                    mapimg.put(TAG_IMAGE, pimg);

                    map.put(TAG_Descr, pdesc);

                    // All four lists grow in step, so index i in each refers to the same item.
                    list1.add(map);
                    valueListname.add(mapname);
                    valueListmus.add(mapmus);
                    valueListimg.add(mapimg);

                }
                // Binds each row map's TAG_NAME and "zahl" values to the name and zahl views of
                // the seite22 layout.
                ListAdapter adapter = new SimpleAdapter(Main2Activity.this, list1,

                        R.layout.seite22,
                        new String[] {TAG_NAME,"zahl"}, new int[]{
                        R.id.name,R.id.zahl});

                setListAdapter(adapter);
                //***** for  onClick

                ListView lv = getListView();
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(Main2Activity.this, Main3Activity.class);

                        // SimpleAdapter reports an item's id as its position, so id indexes the
                        // parallel lists. A one-entry map prints as {name1=Title}, and removing
                        // the braces and the key prefix leaves just Title.
                        String name1 = valueListname.get((int)id).toString();
                        name1 = name1.replaceAll("\\{|\\}","");
                        name1 = name1.replaceAll("name1=","");

                        String mus1 = valueListmus.get((int)id).toString();
                        mus1 = mus1.replaceAll("\\{|\\}","");
                        mus1 = mus1.replaceAll("mus=","");


                        String img1 = valueListimg.get((int)id).toString();
                        img1 = img1.replaceAll("\\{|\\}","");
                        img1 = img1.replaceAll("img=","");

                        // Main3Activity reads these extras under the same keys.
                        intent.putExtra("selectedname", name1);
                        intent.putExtra("selectedmus", mus1);
                        intent.putExtra("selectedimg", img1);


                        startActivity(intent);
                    }
                });
                //***** for  onClick


            } catch (JSONException e) {
            }

            // Reached after the try and after a caught JSONException alike, so the loading layout
            // always disappears.
            linearLayout.setVisibility(View.GONE);

        }

    }




}
