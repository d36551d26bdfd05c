/*
 * Fragment that shows the complaint layout and sets up for a server call. It reads the stored
 * access token and environment from shared preferences, reveals the host activity's back button,
 * and points JSON_URL at the balance endpoint constant.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelia.milmaagents.Webservices.WebServiceConstants;

public class complaint extends Fragment {

    String environment,token,link;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    Button compbtn;
    TextView comptxt;
    /**
     * Static, so the value is shared by every instance of this fragment and outlives any one of
     * them.
     */
    private static String JSON_URL;
    View toastView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_complaint, container, false);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // The environment is read only when a token is stored; otherwise both token and
        // environment stay null.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name,"");
            environment = sharedpreferences.getString(Environment,"");
        }
        ImageView back = getActivity().findViewById(R.id.backbtn);
        back.setVisibility(View.VISIBLE);
        link = WebServiceConstants.BALANCE_URL;
        JSON_URL = link;
        // Inflated with no parent, so it is ready to be handed to a Toast through setView.
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        compbtn = (Button) rootView.findViewById(R.id.compbtn);
        comptxt = (TextView)rootView.findViewById(R.id.comptxt);

        return rootView;
    }

}
