/*
 * Drives the account registration screen: onViewCreated wires up the input fields, a password
 * reveal icon, a terms checkbox with a tappable link, and a throttled register button. Pressing
 * register runs checkAccountValid, which copies the typed account and password into fields and
 * returns an empty string when every rule passes, or else the first failing message. A valid form
 * goes to callRegistApi, which builds a signed parameter map, shows a loading dialog and posts the
 * map. On success the session is reported, saved to preferences and logged as events, and then the
 * host activity is finished; failures are reported through ErrorInfo as a dialog, a callback or
 * both.
 */
package com.fenranix.auth.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenranix.auth.LoadingDialog;
import com.fenranix.auth.Logger;
import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.activity.MemberArticleActivity;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.event.LogEventManager;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.utils.DialogUtil;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.LocaleManager;
import com.fenranix.auth.utils.MapCommponent;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.fenranix.auth.utils.StringUtils;
import com.fenranix.auth.utils.WecanUtil;

public class AccountRegisterFragment extends BaseFragment
{
    /**
     * Inclusive length bounds checked in checkAccountValid: an account must be 5 to 20 characters
     * and a password 6 to 20, with MAXIMUM_LENGTH capping both.
     */
    private static final int ACCOUNT_MINIMUM_LENGTH = 5;
    private static final int PASSWORD_MINIMUM_LENGTH = 6;
    private static final int MAXIMUM_LENGTH = 20;

    /**
     * Language codes that getParam returns; onViewCreated appends the chosen one to the terms
     * address as the len query value.
     */
    private static final String EN = "en";
    private static final String TW = "tw";
    private static final String JP = "jp";

    private static final String COPYRIGHT_URL = "https://www.auth-provider.example/services/";
    /**
     * Extra keys under which openTerms passes the title and the built address to
     * MemberArticleActivity.
     */
    private static final String INTENT_URL = "INTENT_URL";
    private static final String EXTRA_TITLE = "extra_title";

    private EditText etAccount;
    private EditText etPwd;
    private EditText etCheckPwd;
    private CheckBox checkBox;
    private Context mContext;
    private Activity mActivity;
    /**
     * Both are copied from SuperSDKManager static fields in onAttach, so they hold nothing until
     * the fragment is attached.
     */
    private SuperSDKCallback superSDKCallback;
    private Logger mLogger;
    /**
     * Terms address including the language query; it is built once in onViewCreated and read by
     * openTerms.
     */
    private String url;
    /**
     * Overwritten on every checkAccountValid call and then handed to callRegistApi, so it always
     * reflects the latest validation.
     */
    private String account;
    private String password;
    /**
     * Elapsed-realtime millisecond stamp of the last accepted register click; it starts at 0, so
     * the first click normally passes.
     */
    private long mLastClickTime; // 秒數控制

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        superSDKCallback = SuperSDKManager.mSuperSDKCallback;
        mContext = context;
        mLogger = SuperSDKManager.mLogger;
        // A host context that is not an Activity makes this cast throw ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 取得螢幕方向
        if(SuperSDKManager.screenOrientation == 0)
        {
            // An orientation value of 0 selects the landscape layout, and any other value selects
            // portrait.
            return inflater.inflate(R.layout.fragment_register_landscape, container, false);
        }
        else
        {
            return inflater.inflate(R.layout.fragment_register_portrait, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // With a Japanese locale, for example, getParam returns jp, so url ends with ?len=jp.
        url = COPYRIGHT_URL + "?len=" + getParam();
        checkBox = view.findViewById(R.id.checkBox);
        // The box starts checked, so the terms rule in checkAccountValid passes unless the user
        // unchecks it.
        checkBox.setChecked(true);
        setCheckBoxText();

        etAccount = view.findViewById(R.id.et_account);
        etPwd = view.findViewById(R.id.et_pwd);
        etCheckPwd = view.findViewById(R.id.et_pwd2);
        TextView titleText = view.findViewById(R.id.titleTextView);
        // Hands two colors and two search words to StringUtils.matcherSearchText, which builds the
        // styled title text.
        titleText.setText(StringUtils.matcherSearchText(getAdjustColor(R.color.dirtygreen), getAdjustColor(R.color.lightBlue), getString(R.string.can_login_directly), "範例遊戲", "wecan"));

        ImageView questionBtn = view.findViewById(R.id.questionicon);
        questionBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mLogger.showLog(3, "Click question icon");
                showAlertMessage();
            }
        });

        ImageView show_eyea2 = view.findViewById(R.id.eyea2);
        show_eyea2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // The password is visible only while the icon is held: DOWN shows plain text and
                // UP masks it again. Returning true consumes the gesture so the later UP reaches
                // this listener. Only etPwd changes; the confirmation field stays masked.
                int event = motionEvent.getActionMasked();
                mLogger.showLog(2, "Action event : " + event);
                switch (event)
                {
                    case MotionEvent.ACTION_DOWN:
                        mLogger.showLog(2, "ACTION_DOWN");
                        etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        break;

                    case MotionEvent.ACTION_UP:
                        mLogger.showLog(2, "ACTION_UP");
                        etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        Button btn_regist = view.findViewById(R.id.btnregister);
        btn_regist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 每次點擊要間格 1 秒
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                // Example: clicks at 5000 ms and 5600 ms leave a 600 ms gap, so the second returns
                // without updating the stamp, and a click at 6100 ms is accepted.
                mLastClickTime = SystemClock.elapsedRealtime();
                mLogger.showLog(3, "Click register");
                startRegister();
            }
        });
    }

    /**
     * Joins front, link and back from the localized resources and makes only the link part
     * clickable, so tapping the rest of the label still toggles the box.
     */
    private void setCheckBoxText()
    {
        // 同意並閱讀會員條款
        Resources resources = LocaleManager.getLocalizedResources(getActivity());
        String front = resources.getString(R.string.agree_and_read_front);
        String link = resources.getString(R.string.agree_and_read_link);
        String back = resources.getString(R.string.agree_and_read_back);
        final SpannableString ss = new SpannableString(front + link + back);
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // 跳轉頁面
                openTerms();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setUnderlineText(false);
                ds.setColor(getAdjustColor(R.color.urlBlue));
            }
        };
        // The span covers from front.length() up to, but not including, front.length() plus
        // link.length(); a 4-character front and 6-character link cover indexes 4 to 9.
        ss.setSpan(clickableSpan, front.length(), (front + link).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        checkBox.setText(ss);
        // Without a movement method the ClickableSpan never receives taps.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openTerms()
    {
        mLogger.showLog(3, "Click member");
        // Opens the terms page with the localized title and the language-tagged url built in
        // onViewCreated.
        Intent intent = new Intent(getActivity(), MemberArticleActivity.class);
        intent.putExtra(EXTRA_TITLE, getResources().getString(R.string.member_article));
        intent.putExtra(INTENT_URL, url);
        startActivity(intent);
    }

    private String getParam()
    {
        // TW is tested before JP, so TW wins if both checks hold, and any other locale falls back
        // to en.
        if(LocaleManager.isTWLanguage())
        {
            return TW;
        }
        else if(LocaleManager.isJPLanguage())
        {
            return JP;
        }
        else
        {
            return EN;
        }
    }

    private void startRegister()
    {
        mLogger.showLog(3, "StartRegister method");
        // An empty message means every rule passed; that call has just refreshed account and
        // password, so the values sent match the fields.
        if(StringUtils.isEmpty(checkAccountValid()))
        {
            callRegistApi(account, password);
        }
        else
        {
            // With alerts enabled the message only appears in a dialog; otherwise it goes to the
            // SDK callback with code -1, which ErrorInfo leaves untranslated.
            if (SuperSDKManager.instance(mContext).isShowAlert())
            {
                showErrorMessage(new ErrorInfo("-1", checkAccountValid(), mContext).getErrorMessage());
            }
            else
            {
                superSDKCallback.onFail(new ErrorInfo("-1", checkAccountValid(), mContext));
            }
        }
    }

    /**
     * Rules run in a fixed order and only the first failure is returned: empty account, empty
     * password, account length, password length, mismatch with the confirmation, then the
     * unchecked terms box. For example, account abcd with password 123456 fails the account length
     * rule even when the confirmation differs.
     */
    private String checkAccountValid()
    {
        mLogger.showLog(3, "CheckAccountValid method");
        String checkPwd = etCheckPwd.getText().toString();
        account = etAccount.getText().toString();
        password = etPwd.getText().toString();

        if(StringUtils.isEmpty(account))
        {
            return getString(R.string.please_input_account);
        }
        else if (StringUtils.isEmpty(password))
        {
            return getString(R.string.please_input_password);
        }
        else if (account.length() < ACCOUNT_MINIMUM_LENGTH || account.length() > MAXIMUM_LENGTH)
        {
            return getString(R.string.input_account_range);
        }
        else if (password.length() < PASSWORD_MINIMUM_LENGTH || password.length() > MAXIMUM_LENGTH)
        {
            return getString(R.string.input_password_range);
        }
        else if ((password.equals(checkPwd) == false))
        {
            return getString(R.string.check_password_diff);

        }
        else if (checkBox.isChecked() == false)
        {
            return getString(R.string.agree_terms);
        }

        return "";
    }

    private void callRegistApi(String inputAccount, String password)
    {
        mLogger.showLog(3, "CallRegistApi method");
        // Stops before any dialog or request when this helper returns false.
        if (WecanUtil.isGooglePlayServicesNotAvailable(superSDKCallback, mContext) == false) { return; }

        MapCommponent mapCommponent = new MapCommponent();
        mapCommponent.setGameId(SuperSDKManager.gameID);
        mapCommponent.setAccount(inputAccount);
        mapCommponent.setPassword(password);
        mapCommponent.setDeviceId(WecanUtil.googleAAID);
        // The verify value is computed from the map after game id, account, password and device id
        // are set, so those setters must stay above this line.
        mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

        // Both callbacks dismiss the dialog, so either server outcome clears it.
        LoadingDialog loadingDialog = DialogUtil.getLoadingDialog(mContext, getString(R.string.loading));
        loadingDialog.show();

        ApiComponent apiComponent = new ApiComponent(mContext, mLogger);
        apiComponent.regBindApi(mapCommponent.getMap(), new HttpCallBack()
        {
            @Override
            public void onSuccess(Object result)
            {
                loadingDialog.dismiss();
                mLogger.showLog(2, "Call Wecan API Register success ");
                LoginResponse loginResponse = (LoginResponse) result;

                // A response without info data is reported as code -3 with the server error text;
                // nothing is saved and the activity stays open.
                if (loginResponse.getInfoData() == null)
                {
                    superSDKCallback.onFail(new ErrorInfo("-3", mActivity.getString(R.string.server_error), mContext));
                    mLogger.showLog(0, "Json info data is null !!");
                    return;
                }

                String session = loginResponse.getResponseSession();
                String memberAccount = loginResponse.getInfoData().getMemberAccount();

                // The callback receives the session and the server's member account before
                // anything is saved.
                superSDKCallback.onSuccess(new Info("Register", session, memberAccount));

                // Saves the typed account and password alongside the server member account and
                // session, turns auto login on, and sets the login type.
                SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(mContext);
                sharedPreferencesUtils.setDecryptAccount(memberAccount);
                sharedPreferencesUtils.setPassword(password);
                sharedPreferencesUtils.setGameAccount(inputAccount);
                sharedPreferencesUtils.setIsAutoLogin(true);
                sharedPreferencesUtils.setLastLoginAccount(memberAccount);
                sharedPreferencesUtils.setLoginType("wecan");
                sharedPreferencesUtils.setSession(session);

                LogEventManager eventManager = new LogEventManager(mContext);
                eventManager.logUserId(memberAccount);
                eventManager.registerEvent("wecan");
                eventManager.loginEvent("wecan");

                // Closes the registration screen only after a successful registration; the failure
                // path leaves it open for another attempt.
                mActivity.finish();
            }

            @Override
            public void onFail(String errorCode, String message)
            {
                loadingDialog.dismiss();
                mLogger.showLog(0, "Call Wecan APIRegister fail : " + message);
                // Unlike validation failures, server failures always reach the SDK callback, and
                // they also show a dialog when alerts are enabled.
                ErrorInfo errorInfo = new ErrorInfo(errorCode, message, mContext);
                superSDKCallback.onFail(errorInfo);
                if (SuperSDKManager.instance(mContext).isShowAlert())
                {
                    showErrorMessage(errorInfo.getErrorMessage());
                }
            }
        });
    }

    private void showAlertMessage()
    {
        // The dialog body is looked up by the name alertMessage through
        // WecanUtil.getStringFromXml, and the confirm button only closes the dialog.
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.account_ruler))
                .setMessage(WecanUtil.getStringFromXml(mContext, "alertMessage"))
                .setPositiveButton(mContext.getString(R.string.confirm_btn), null)
                .show();
    }

    /**
     * Uses Context.getColor on API 23 and above and Resources.getColor below that; both turn the
     * resource id into an ARGB int.
     */
    private int getAdjustColor(int colorID)
    {
        mLogger.showLog(3, "GetAdjustColor method");
        int color = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            color = getActivity().getColor(colorID);
        }
        else
        {
            color = getResources().getColor(colorID);
        }
        return color;
    }
}
