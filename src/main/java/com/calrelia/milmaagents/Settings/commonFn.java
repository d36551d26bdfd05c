/*
 * Gathers helpers that the app's fragments share: a custom toast, a blocking progress dialog,
 * swapping fragments into the content frame, turning Volley errors into messages, shifting and
 * reformatting dates, and limiting and reading a CalendarView. The toast, fragment, header and
 * network methods rely on the manager, toast view, context, bearer token and environment passed to
 * the six-argument constructor. getmax_cal fetches the settings endpoint on an AsyncTask through
 * Connect. On the main thread, loaddata then stores the maximum supply date and the shift captions
 * in public fields, so those fields stay unset until that task finishes. Dates picked in
 * show_calendar are kept in edate1 and fromdt2 for the caller to read.
 */
package com.calrelia.milmaagents.Settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calrelia.milmaagents.R;
import com.calrelia.milmaagents.SuccessActivity;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class commonFn {
    /**
     * Holds the body from the last Connect call, or null after a failed one; the background task
     * writes it too.
     */
    String result;
    TextView tv_toast;
    View toastView;
    Context con;
    FragmentManager manager;
    /**
     * Sent as the bearer token and the "environment" header by both Connect and get_header_praams.
     */
    public String token, environment;
    Fragment fragment;
    /**
     * URL that SendGETRequest passes to Connect; getmax_cal sets it just before starting the task.
     */
    public String link;
    CalendarView calendarView;
    /**
     * Integer form of maxdt, filled by loaddata; it stays 0 until the settings response has been
     * parsed.
     */
    public int maxsupdate;
    public String shft1cap,shft2cap,gateway1referer;
    public static final String REQUEST_METHOD = "GET";
    /**
     * maxdt is the raw maxallowedsupplydate string; edate1 and fromdt2 hold the converted to and
     * from dates picked in show_calendar.
     */
    public String maxdt, edate1, fromdt2;

    //Progress Dialog
    ProgressDialog pdLoading;
    // One queue for the whole app, so its dispatcher threads are started once.
    private static RequestQueue requestQueue;

    /**
     * The toast, fragment, header and network methods read these fields without null checks, so
     * callers of those methods need this constructor.
     */
    public commonFn(FragmentManager manager, Fragment fragment, View toastView, Context con, String token, String environment) {
        this.manager = manager;
        this.fragment = fragment;
        this.toastView = toastView;
        this.con = con;
        this.token = token;
        this.environment = environment;
    }

    /**
     * Leaves every field null, so it suits the date helpers that take all their inputs as
     * arguments.
     */
    public commonFn() {
    }

    //convert date format
    public String changedateformat(String input_date, String in_format, String out_format) {
        // Returned unchanged when parsing or formatting fails, so callers get an empty string
        // rather than an exception.
        String output_date = "";
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat(in_format);
            Date date = sdf1.parse(input_date);
            SimpleDateFormat sdf2 = new SimpleDateFormat(out_format);
            output_date = sdf2.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output_date;

    }

    public void make_fragment(Fragment fragment) {
        // Replaces whatever is in content_frame; commit only schedules the transaction, so the
        // swap happens when the manager next runs pending transactions.
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested before
     * NetworkError to get its own message; any other error type leaves message empty and the toast
     * reads " Try Again".
     */
    public void set_error(VolleyError error) {
        String message = "";
        if (error instanceof TimeoutError) {
            Log.d("error", "error1");
            message = "Connection Timed Out";
        } else if (error instanceof NoConnectionError) {
            message = "No Internet connection";
        } else if (error instanceof AuthFailureError) {
            Log.d("error", "error2");
            message = "AuthFailure";
        } else if (error instanceof ServerError) {
            Log.d("error", "error3");
            message = "Server Error";
        } else if (error instanceof NetworkError) {
            Log.d("error", "error4");
            message = "Network Error";
        } else if (error instanceof ParseError) {
            Log.d("error", "error5");
            message = "Parse Error";
        }
        Log.d("error", message);
        toast_mesg(message + " Try Again");
        // After any error the user is sent to SuccessActivity, which also replaces the fragment
        // field.
        fragment = new SuccessActivity();
        make_fragment(fragment);
    }

    public void toast_mesg(String mesg) {
        // The same toastView is reused for every toast, so each call overwrites its text.
        tv_toast = (TextView) toastView.findViewById(R.id.customToastText);
        tv_toast.setText(mesg);
        Toast toast = new Toast(con);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 10);
        toast.show();
    }


    /**
     * Because it cannot be cancelled, the dialog stays until loadingHide is called on this same
     * instance; each call replaces pdLoading with a new dialog.
     */
    public void loading() {
        pdLoading = new ProgressDialog(con);
        pdLoading.setMessage("\tLoading...");
        pdLoading.setCancelable(false);
        pdLoading.show();
    }

    public void loadingHide() {
        // hide keeps the dialog object instead of dismissing it.
        pdLoading.hide();
    }

    public void getmax_cal() {
        // Returns at once; the settings fields are filled later, in onPostExecute on the main
        // thread.
        link = WebServiceConstants.SETTINGS_URL;
        new SendGETRequest().execute();
    }

    public class SendGETRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            // Runs off the main thread; Connect blocks until the whole body is read or a timeout
            // from WebServiceConstants expires.
            result = Connect(link);
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Connect returns null when the request failed
            if (res == null) {
                return;
            }
            try {
                // onPostExecute runs on the main thread, so loaddata updates the fields there; a
                // malformed body is only logged.
                loaddata(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void loaddata(String response) throws JSONException {
        Log.d("settings Json", response);

        JSONObject jsonObject = new JSONObject(response);
        // getString throws JSONException when a key is missing, and fields set before the failing
        // key keep their new values, so maxdt can change even if gateway1referer is absent.
        this.maxdt = jsonObject.getString("maxallowedsupplydate");
        this.gateway1referer = jsonObject.getString("gateway1referer");
        // The value must be a plain integer string; "3" gives maxsupdate 3.
        maxsupdate = Integer.parseInt(maxdt);
        Log.d("maxdtSettingsapi", "" + maxsupdate);
        // shiftcodetext must be an object with keys "1" and "2", whose values become the two shift
        // captions.
        JSONObject shiftcode = jsonObject.getJSONObject("shiftcodetext");
        shft1cap = shiftcode.getString("1");
        shft2cap = shiftcode.getString("2");
    }

    public int getMaxsupdate() {
        return maxsupdate;
    }

    public String getshift1() {
        return shft1cap;
    }

    /**
     * Fills a caller's header map with the same three headers that Connect sets on its connection.
     */
    public void get_header_praams(Map<String, String> headers) {
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);
        headers.put("environment", environment);
    }

    //Date Calculation
    public String get_date(String current_date, String format, int add_days) {
        // Parses current_date with format, moves it by add_days and formats it back; Calendar
        // rolls over months, so adding 2 to the 30th of a 31-day month gives the 1st of the next
        // month, and a failed parse shifts from the current time instead.
        SimpleDateFormat dtf = new SimpleDateFormat(format);
        Calendar c = Calendar.getInstance();
        Date date1;
        try {
            date1 = dtf.parse(current_date);
            c.setTime(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE, add_days);
        return dtf.format(c.getTime());
    }

    public void minmax_date(String format, int minus_day, int plus_day, CalendarView calendarView) {
        Date sysdate = new Date();
        SimpleDateFormat dtf = new SimpleDateFormat(format);
        String sysdt = dtf.format(sysdate);
        Calendar c = Calendar.getInstance();
        try {
            // Formatting now and parsing it back drops any time fields that the format lacks, so
            // with a date-only format both limits fall at midnight.
            c.setTime(dtf.parse(sysdt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The max date is counted from the min date, not from today: minus_day 2 and plus_day 5 on
        // the 10th give a min of the 8th and a max of the 13th.
        c.add(Calendar.DATE, -minus_day);
        String min_date;
        min_date = dtf.format(c.getTime());
        c.add(Calendar.DATE, plus_day);
        String max_date;
        max_date = dtf.format(c.getTime());
        try {
            long min = dtf.parse(min_date).getTime();
            long max = dtf.parse(max_date).getTime();
            calendarView.setMinDate(min);
            calendarView.setMaxDate(max);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void get_current_date(Button fromdt, Button todt) {
        // Both buttons start at today, zero padded as dd-MM-yyyy.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date sysdate = new Date();
        fromdt.setText(dateFormat.format(sysdate));
        todt.setText(dateFormat.format(sysdate));
    }

    //calendar show function
    public void show_calendar(View v, Button fromdt, Button todt, CalendarView calendarView, Dialog myDialog) {
        // Each call sets a new listener, replacing any earlier one on the same CalendarView.
        calendarView.setVisibility(View.VISIBLE);
        if (calendarView != null) {
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month,
                                                int dayOfMonth) {
                    // month is zero-based, so March arrives as 2 and is written as 3; day and
                    // month are not zero padded here, unlike get_current_date.
                    String dt = dayOfMonth + "-" + (month + 1) + "-" + year;
                    // v is the button that opened the calendar; its id picks which date is set,
                    // and any other id only closes the dialog.
                    int id = v.getId();
                    switch (id) {
                        case R.id.fromdt:
                            getfromdate_string(dt);
                            fromdt.setText(dt);
                            break;
                        case R.id.todt:
                            getdate_string(dt);
                            todt.setText(dt);
                            break;
                    }
                    // Hiding the calendar and dismissing the dialog after each pick means one
                    // selection per show.
                    calendarView.setVisibility(View.INVISIBLE);
                    myDialog.dismiss();
                }
            });
        }
    }

    public void getdate_string(String date) {
        // Stores the converted to date in edate1, where the caller reads it after the pick.
        edate1 = changedateformat(date, "dd-mm-yyyy", "yyyy-mm-dd");
    }

    public void getfromdate_string(String date) {
        fromdt2 = changedateformat(date, "dd-mm-yyyy", "yyyy-mm-dd");
    }

    public String Connect(String link) {
        HttpURLConnection connection;
        try {
            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            // A GET with doOutput false sends no body; it carries the same three headers as
            // get_header_praams.
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setReadTimeout(WebServiceConstants.READ_TIMEOUT);
            connection.setConnectTimeout(WebServiceConstants.CONNECTION_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("environment", environment);
            connection.connect();
            // HttpURLConnection throws an IOException here for error status codes, which the catch
            // below turns into null.
            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
            //Create a new buffered reader and String Builder
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder stringBuilder = new StringBuilder();
            //Check if the line we are reading is not null
            String inputLine;
            // readLine drops line breaks, so a multi-line body comes back joined onto one line.
            while ((inputLine = reader.readLine()) != null) {
                stringBuilder.append(inputLine);
            }
            //Close our InputStream and Buffered reader
            reader.close();
            streamReader.close();
            //Set our result equal to our stringBuilder
            result = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // null tells onPostExecute to skip parsing.
            result = null;
        }
        return result;
    }

    /**
     * The timeout is in milliseconds and applies per attempt, with Volley's default retry count
     * and backoff. The app-wide request queue is created on the first call.
     */
    public void setRequest(StringRequest stringRequest) {
        //Set timeout and retry policy
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(WebServiceConstants.CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Create the request queue once and add the request to it
        if (requestQueue == null) {
            // Using the application context keeps the static queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(con.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

}
