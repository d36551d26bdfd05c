/*
 * Lets the user pick a supply date and then moves on to product selection for that date.
 * onViewCreated sets dt to today and starts a background GET for the settings; when the reply
 * arrives, loaddata reads how many days ahead are allowed and initCalender builds a horizontal
 * date strip from today up to that limit. Selecting a date in the strip overwrites dt, and the add
 * button passes whatever dt holds at the moment of the click to show_products. The token and
 * environment read in onCreateView are sent as headers on the settings request.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Indent extends Fragment {


    HorizontalCalendar horizontalCalendar;
    View view;
    /**
     * dt is shared state: today's date at start, replaced by each calendar selection, and read by
     * the add button; link must be set before the request runs.
     */
    String token,environment,link,maxdt,dt,upd_link;
    /**
     * Number of days after today that the calendar may reach.
     */
    int maxsupdate;
    Button btn;

    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String log_status = "logKey";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_indent, container, false);



        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }


        // The back button lives in the host activity's layout, so it is found through getActivity
        // rather than this fragment's view.
        ImageView backbtn = (ImageView) getActivity().findViewById(R.id.backbtn);
        backbtn.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {

        super.onViewCreated(root, savedInstanceState);


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Default date, so the add button works even before the settings reply builds the
        // calendar; it uses the same yyyy-MM-dd pattern as calendar selections.
        dt = simpleDateFormat.format(new Date());

        // The request runs on a background thread and its result is delivered on the main thread
        // after this method returns, so the calendar is always built after the button below is
        // wired.
        getmax_cal();


         btn = (Button) root.findViewById(R.id.add);
        Log.d("date selected",dt);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new show_products();
                Bundle args = new Bundle();
                // dt is read at click time, so the latest calendar selection is the one passed on.
                args.putString("sel_dt", dt);
                fragment.setArguments(args);


                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();


            }
        });


    }

    public  void getmax_cal()
    {

        // doInBackground reads link from this field rather than from execute arguments, so it must
        // be assigned before execute is called.
        link= WebServiceConstants.SETTINGS_URL;
        new SendGETRequest().execute();



        }


    public void loaddata(String response) throws JSONException {





        JSONObject json = new JSONObject(response);

        // getString throws JSONException when the key is absent; onPostExecute catches it and no
        // calendar is built.
        maxdt = json.getString("maxallowedsupplydate");

        Log.d("max",maxdt);


        // The value is a count of days: for example "3" gives maxsupdate 3 and a calendar running
        // from today to three days ahead.
        maxsupdate = Integer.parseInt(maxdt);


            initCalender();



    }



    private void initCalender() {
        Log.d("calmax",""+maxsupdate);

        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, maxsupdate);

        Calendar startDate = Calendar.getInstance();
        // Adding zero days leaves the start at the current date, so earlier dates cannot be
        // chosen.
        startDate.add(Calendar.DATE, 0);



        // view is the layout inflated in onCreateView; the builder is given the calendar view's
        // id.
        View calendarView=view.findViewById(R.id.calendarView);

       horizontalCalendar= new HorizontalCalendar.Builder(getActivity(), calendarView.getId())
                .range(startDate, endDate)
                .datesNumberOnScreen(5)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener()  {
            @Override
            public void onDateSelected(Calendar date, int Position) {

              final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
               // Same yyyy-MM-dd pattern as the initial value, so show_products receives one
               // format whichever path set dt.
               dt = df.format(date.getTime());
                Log.d("date cal",dt);

            }
        });


        }






    /**
     * An inner, non-static class, so doInBackground can read link, token and environment straight
     * from the fragment.
     */
    public class SendGETRequest extends AsyncTask<String, Void, String> {
        public static final String REQUEST_METHOD = "GET";

        @Override
        protected String doInBackground(String... params){

            try {
                URL url=new URL(link);
                HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod(REQUEST_METHOD);
                // Both timeouts are 15 seconds; a timeout surfaces as an IOException and ends in a
                // null result.
                httpURLConnection.setReadTimeout(WebServiceConstants.READ_TIMEOUT);
                httpURLConnection.setConnectTimeout(WebServiceConstants.CONNECTION_TIMEOUT);

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(false);

                // The token from shared preferences goes out as a bearer credential, with
                // environment as a separate custom header.
                httpURLConnection.setRequestProperty("Authorization","Bearer "+token);
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setRequestProperty("environment",environment);


                httpURLConnection.connect();

                // An HTTP error status makes getInputStream throw an IOException, which lands in
                // the catch below.
                InputStream inputStream = httpURLConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators, which a JSON body tolerates.
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                inputStreamReader.close();
                return stringBuilder.toString();



            } catch (IOException e) {
                e.printStackTrace();
                // On any network failure null goes to onPostExecute, which then skips loaddata.
                return null;
            }

        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A failed request (null) or a screen already left builds no calendar; the add
            // button keeps today's date.
            if (response == null || getActivity() == null) {
                return;
            }
            try {
                loaddata(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
