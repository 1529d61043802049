/*
 * Carries an error code and message for SDK failure callbacks, replacing the message with a
 * localized string when the code is one of the numeric codes handled below. The constructor keeps
 * the application context and translates at once, so getErrorMessage returns the localized text
 * for handled codes. For any other code, such as the -1 and -3 passed by the registration
 * fragment, it returns the message the caller gave.
 */
package com.fenranix.auth.model.callback;

import android.content.Context;

import com.fenranix.auth.R;

public class ErrorInfo
{
    private String errorCode;
    private String errorMessage;
    /**
     * Holds the application context rather than the one passed in, so a kept ErrorInfo holds no
     * Activity reference.
     */
    private Context mContext;

    public ErrorInfo(String errorCode, String errorMessage, Context context)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.mContext = context.getApplicationContext();
        // Runs after both fields are assigned, so an unmatched code keeps the caller's message; a
        // null errorCode throws NullPointerException in the string switch.
        translateCode();
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    /**
     * The setters do not translate again, so changing the code later leaves the message as it was.
     */
    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    private void translateCode()
    {
        // Matching is exact string equality, so 01 or a padded code is not translated; there is no
        // default branch, so an unmatched code falls through and keeps the original message.
        switch (errorCode)
        {
            case "1":
                errorMessage = mContext.getString(R.string.error_code_one);
                break;
            case "2":
                errorMessage = mContext.getString(R.string.error_code_two);
                break;
            case "3":
                errorMessage = mContext.getString(R.string.error_code_three);
                break;
            case "4":
                errorMessage = mContext.getString(R.string.error_code_four);
                break;
            case "5":
                errorMessage = mContext.getString(R.string.error_code_five);
                break;
            case "6":
                errorMessage = mContext.getString(R.string.error_code_six);
                break;
            case "7":
                errorMessage = mContext.getString(R.string.error_code_seven);
                break;
            case "8":
                errorMessage = mContext.getString(R.string.error_code_eight);
                break;
            case "9":
                errorMessage = mContext.getString(R.string.error_code_nine);
                break;
            case "10":
                errorMessage = mContext.getString(R.string.error_code_ten);
                break;
            case "11":
                errorMessage = mContext.getString(R.string.error_code_eleven);
                break;
            case "12":
                errorMessage = mContext.getString(R.string.error_code_twelve);
                break;
            case "13":
                errorMessage = mContext.getString(R.string.error_code_thirteen);
                break;
            case "14":
                errorMessage = mContext.getString(R.string.error_code_fourteen);
                break;
            case "15":
                errorMessage = mContext.getString(R.string.error_code_fifteen);
                break;
            case "16":
                errorMessage = mContext.getString(R.string.error_code_sixteen);
                break;
            case "17":
                errorMessage = mContext.getString(R.string.error_code_seventeen);
                break;
            case "18":
                errorMessage = mContext.getString(R.string.error_code_eighteen);
                break;
            case "19":
                errorMessage = mContext.getString(R.string.error_code_nineteen);
                break;
            case "20":
                errorMessage = mContext.getString(R.string.error_code_twenty);
                break;

            case "21":
                errorMessage = mContext.getString(R.string.error_code_twenty_one);
                break;
            case "22":
                errorMessage = mContext.getString(R.string.error_code_twenty_two);
                break;
            case "23":
                errorMessage = mContext.getString(R.string.error_code_twenty_three);
                break;
            case "24":
                errorMessage = mContext.getString(R.string.error_code_twenty_four);
                break;
            case "25":
                errorMessage = mContext.getString(R.string.error_code_twenty_five);
                break;
            case "27":
                errorMessage = mContext.getString(R.string.error_code_twenty_seven);
                break;
            case "28":
                errorMessage = mContext.getString(R.string.error_code_twenty_eight);
                break;
            case "29":
                errorMessage = mContext.getString(R.string.error_code_twenty_nine);
                break;
            case "30":
                errorMessage = mContext.getString(R.string.error_code_thirty);
                break;
            // 999 is the only handled code above 30.
            case "999":
                errorMessage = mContext.getString(R.string.error_code_nine_nine_nine);
                break;
        }
    }
}
