// A small stand-in for the AwesomeValidation library (not the library's code), written from its
// callers in this app (Signup, change_pwd). It checks each registered EditText's whole text
// against its pattern and, on failure, sets the error text on that field (BASIC style).
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private final List<EditText> fields = new ArrayList<>();
    private final List<String> regexes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgResId) {
        fields.add((EditText) activity.findViewById(viewId));
        regexes.add(regex);
        errors.add(activity.getString(errMsgResId));
    }

    public boolean validate() {
        boolean ok = true;
        for (int i = 0; i < fields.size(); i++) {
            if (!Pattern.matches(regexes.get(i), fields.get(i).getText().toString())) {
                fields.get(i).setError(errors.get(i));
                ok = false;
            }
        }
        return ok;
    }
}
