// A small stand-in for the AwesomeValidation library (not the library's code), written from its
// callers in this app (Signup, change_pwd). Only the BASIC style is used.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
