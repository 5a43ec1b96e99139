/*
 * Static helpers shared by the app's screens: error, success and warning dialogs, a press tint for
 * buttons, email and network checks, user records built from server JSON, image files on external
 * storage, date formatting, HTTP error mapping, and per-category quiz limits and scoring. Starting
 * a chat follows one path. StartUserChatFromMail looks the user up in the local MyDBHandler, or
 * fetches it from the web API and passes the JSON to StartUserChatFromJson. That method stores the
 * user, then downloads the user's logo and the school logo through UserLogoCallback before calling
 * IStartChatResponse.Start. Failures along this path are shown as error dialogs instead of being
 * thrown.
 */
package it.calsavan.calsavan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.data.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperClass {
    /**
     * Base URL for API calls; the method name is appended to it, as in WebSiteApi + "GetUser".
     */
    public static String WebSiteApi = "https://www.sample-site.example/Api/MobileEndPoint/";
    public static String WebSiteImage = "https://www.sample-site.example/Images/";
    public static Boolean Patentami = false;

    public static String ApplicationName = "CalsaVan";

    /**
     * Request codes for startActivityForResult; MESSAGE_REQUEST is used when RequestViewMessages
     * opens the chat screen.
     */
    public static int GENERIC_REQUEST = 1000;
    public static int MESSAGE_REQUEST = 2000;
    public static int GOOGLE_REQUEST = 3000;

    /**
     * Passes a null listener, so OK only closes the dialog.
     */
    public static void ShowErrorMessage(Activity owner, String error)
    {
        ShowErrorMessage(owner, error, null);
    }

    public static void ShowErrorMessage(Activity owner, String error, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner);

        // set dialog message
        alertDialogBuilder.setTitle(owner.getResources().getString(R.string.error));

        alertDialogBuilder
                .setMessage(error);

        // A null listener is swapped for an empty one, so OK just dismisses the dialog; a supplied
        // listener runs when OK is tapped.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        } : onClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static void ShowSuccessMessage(Activity owner, String message)
    {
        ShowSuccessMessage(owner, message, null);
    }

    /**
     * Same construction as ShowErrorMessage; only the title resource differs.
     */
    public static void ShowSuccessMessage(Activity owner, String message, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner);

        // set dialog message
        alertDialogBuilder.setTitle(owner.getResources().getString(R.string.success));

        alertDialogBuilder
                .setMessage(message);

        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        } : onClickListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static void ShowWarningMessage(Activity owner, String warning, DialogInterface.OnClickListener okEvent)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner);
        // set dialog message
        alertDialogBuilder.setTitle(owner.getResources().getString(R.string.warning));

        alertDialogBuilder.setMessage(warning);
        DialogInterface.OnClickListener evt = okEvent == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        } : okEvent;

        // The OK label comes from the app's own R.string.ok, while the error and success dialogs
        // use android.R.string.ok.
        alertDialogBuilder.setPositiveButton(owner.getResources().getString(R.string.ok), evt);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static void ShowWarningMessage(Activity owner, String warning) {
        ShowWarningMessage(owner, warning, null);
    }

    /**
     * Installs a new touch listener, replacing any the button already had.
     */
    public static void SetPressedEffect(Button button)
    {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Applies a colour filter to the background while the finger is down;
                        // invalidate forces a redraw so the change shows at once.
                        v.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    // ACTION_UP falls through to ACTION_CANCEL, so both lifting the finger and a
                    // cancelled gesture clear the filter.
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });
    }

    public static boolean IsValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean IsConnected(Activity activity)
    {
        return IsConnected(activity.getApplicationContext());
    }

    public static boolean IsConnected(Context context){
        // Uses the application context when called through the Activity overload.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            // True only when there is an active network that is both available and connected; no
            // active network gives false.
            if (netInfo!=null && netInfo.isAvailable() && netInfo.isConnected())
                return true;
        return false;
    }


    /**
     * Parses first, so a missing key or bad date throws before anything is written to the
     * database.
     */
    public static User AddUser(JSONObject jsonUser, MyDBHandler databaseHandler) throws JSONException, ParseException {
        User user = GetUserFromJson(jsonUser);
        databaseHandler.AddUser(user);
        return user;
    }

    public static boolean ExistsFile(String fileName){
        // The name is relative to the external storage root, so "logos/a.png" means the file
        // logos/a.png under that root.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        return file.exists();
    }

    public static File GetImagePath (String fileName){
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        // mkdir creates only the last directory, so for "a/b/c.png" the folder "a" must already
        // exist; a bare name's parent is the root itself.
        File dir = new File(file.getParent());
        if(!dir.exists())
            dir.mkdir();
        return file;
    }

    public static Bitmap GetImage(String fileName)
    {
        File file = GetImagePath(fileName);
        // Returns null for a missing file; BitmapFactory also returns null when the file cannot be
        // decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Every key read here is required: getString and getInt throw JSONException when a key is
     * absent, and the nested DrivingSchool object must be present.
     */
    public static User GetUserFromJson(JSONObject jsonUser) throws JSONException, ParseException {
        User user = new User();
        user.setMail(jsonUser.getString("Mail"));
        user.setFirstName(jsonUser.getString("FirstName"));
        user.setLastName(jsonUser.getString("LastName"));
        user.setLogo(jsonUser.getString("Logo"));
        user.setServerId(jsonUser.getInt("Id"));
        user.setFacebookId(jsonUser.getString("FacebookId"));
        user.setProvince(jsonUser.getString("ProvinceName"));
        user.setExpirePasswordDate(GetDateFromJson(jsonUser, "ExpirePasswordDate"));
        user.setRegistrationDate(GetDateFromJson(jsonUser, "RegistrationDate"));
        user.setCategory(jsonUser.getInt("CategoryTypology"));
        JSONObject jsonSchool = jsonUser.getJSONObject("DrivingSchool");
        user.setSchoolName(jsonSchool.getString("Name"));
        user.setSchoolLogo(jsonSchool.getString("Logo"));
        user.setSchoolFacebookId(jsonSchool.getString("FacebookId"));
        return user;
    }

    public static Date GetDateFromJson(JSONObject jsonUser, String fieldDate) throws JSONException, ParseException
    {
        // Turns the "T" between date and time into a space so the text fits the pattern below;
        // trailing text such as fractional seconds is ignored by parse.
        String data = jsonUser.getString(fieldDate).replace("T", " ");
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // parsing uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.parse(data);
    }

    public static String GetCompleteDate(Date date)
    {
        // Day-first date with a 24-hour time, as used for full timestamps; GetShortDate and
        // GetTime below take its date and time parts.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
        return sdf.format(date);
    }

    public static String GetShortDate(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(date);
    }

    public static String GetTime(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    /**
     * A user already in the local database starts the chat at once; otherwise the server is asked
     * for the user by mail. Errors are shown in a dialog and the callback is not called.
     */
    public static void StartUserChatFromMail(final Activity startActivity, String mail, final IStartChatResponse callback)
    {
        MyDBHandler db = new MyDBHandler(startActivity);
        try {
            final User userCheck = db.GetUserByMail(mail);

            if (userCheck == null) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("mail", mail));
                // On success the reply JSON continues into StartUserChatFromJson, which stores the
                // user and fetches the logos.
                GetData getUser = new GetData(startActivity, HelperClass.WebSiteApi + "GetUser", nameValuePairs, new IGetDataResponse() {
                    @Override
                    public void Success(JSONObject json) {
                        StartUserChatFromJson(startActivity, json, callback);
                    }

                    @Override
                    public void Error(String error) {
                        ShowErrorMessage(startActivity, error);
                    }
                });

                getUser.execute();

            } else
                callback.Start(userCheck);
        }
        catch (Exception ex) {
            // A lookup failure reaches the user only as a dialog; callback.Start is skipped.
            ShowErrorMessage(startActivity, ex.getMessage());
        }
    }

    public static void StartUserChatFromJson(final Activity startActivity, JSONObject json, final IStartChatResponse callback)
    {
        MyDBHandler db = new MyDBHandler(startActivity);
        try {
            // Checks the local database again using the reply's Mail, so a user stored in the
            // meantime is reused and not added twice.
            final User userCheck = db.GetUserByMail(json.getString("Mail"));
            if (userCheck == null) {
                final User user = HelperClass.AddUser(json, db);
                // An empty logo string means there is no logo. Downloads run in order: the user
                // logo first, then UserLogoCallback fetches the school logo, then Start is called.
                if (!"".equals(user.getLogo()) && !HelperClass.ExistsFile(user.getLogo())) {
                    GetImage operation = new GetImage(startActivity, user.getLogo(), new IGetImageResponse() {
                        @Override
                        public void Success(Boolean result) {
                            if (result) {
                                UserLogoCallback(startActivity, user, callback);

                            } else
                                ShowErrorMessage(startActivity, "Impossibile scaricare il logo utente. Riprovare per favore.");
                        }

                        @Override
                        public void Error(String error) {
                            ShowErrorMessage(startActivity, error);
                        }
                    });
                    operation.execute();
                } else if (!"".equals(user.getSchoolLogo()) && !HelperClass.ExistsFile(user.getSchoolLogo())) {
                    UserLogoCallback(startActivity, user, callback);

                } else
                    callback.Start(user);
            } else
                callback.Start(userCheck);
        } catch (Exception ex) {
            ShowErrorMessage(startActivity, ex.getMessage());
        }
    }

    /**
     * Makes sure the school logo is on disk, then calls Start. If the download fails or returns
     * false, an error is shown and the chat does not start.
     */
    public static void UserLogoCallback(final Activity startActivity, final User user, final IStartChatResponse callback)
    {
        try {

            if (!"".equals(user.getSchoolLogo()) && !HelperClass.ExistsFile(user.getSchoolLogo())) {
                GetImage operation = new GetImage(startActivity, user.getSchoolLogo(), new IGetImageResponse() {
                    @Override
                    public void Success(Boolean result) {
                        if (result) {
                            callback.Start(user);
                        } else
                            ShowErrorMessage(startActivity, "Impossibile scaricare il logo della scuolaguida");
                    }

                    @Override
                    public void Error(String error) {
                        ShowErrorMessage(startActivity, error);
                    }
                });
                operation.execute();
            } else
                callback.Start(user);
        } catch (Exception ex) {
            ShowErrorMessage(startActivity, ex.getMessage());
        }
    }

    /**
     * The exception's message, or its class name when it has none, so a failure is never shown as
     * success.
     */
    public static String GetErrorMessage(Exception ex)
    {
        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }

    /**
     * Raises only for 404 and 500; any other status returns normally. For a 500, the body must be
     * JSON, or construction throws JSONException.
     */
    public static void ManageHttpResponse(HttpResponse resp) throws Exception
    {
        if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
            throw new Exception(resp.getStatusLine().getReasonPhrase());
        else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            // Reading the entity consumes it, so callers cannot read this body again after a 500.
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(resp.getEntity()));
            // An error body that carries ExceptionType has its ExceptionMessage turned into the
            // thrown message.
            if (jsonResponse.has("ExceptionType")) {
                String message = jsonResponse.getString("ExceptionMessage");
                throw new Exception(message);
            } else
                throw new Exception("INTERNAL SERVER ERROR");
        }
    }

    /**
     * Lookup table for categories 0 to 8; category 1 gives 30 and category 3 gives 10. Any other
     * value gives 0.
     */
    public static int GetCategoryTime(int category) {
        int retVal = 0;
        switch (category) {
            case 0: retVal = 20; break;
            case 1: retVal = 30; break;
            case 2: retVal = 15; break;
            case 3: retVal = 10; break;
            case 4: retVal = 30; break;
            case 5: retVal = 15; break;
            case 6: retVal = 15; break;
            case 7: retVal = 40; break;
            case 8: retVal = 20; break;
            default:
                break;
        }
        ;
        return retVal;
    }

    /**
     * Allowed error count per category, used by CompleteQuiz to decide pass or fail. An unknown
     * category gives 0, so a single error fails.
     */
    public static int GetCategoryErrors(int category) {
        int retVal = 0;
        switch (category) {
            case 0: retVal = 3; break;
            case 1: retVal = 4; break;
            case 2: retVal = 2; break;
            case 3: retVal = 1; break;
            case 4: retVal = 4; break;
            case 5: retVal = 2; break;
            case 6: retVal = 2; break;
            case 7: retVal = 4; break;
            case 8: retVal = 2; break;
            default:
                break;
        }
        ;
        return retVal;
    }

    /**
     * Marks the execution complete, counts errors from the stored answers, decides pass or fail
     * from the current user's category, and saves the result. A current user and the execution
     * must exist in the database.
     */
    public static QuizExecution CompleteQuiz(Activity owner, long quizExecutionId)
    {
        MyDBHandler databaseHandler = new MyDBHandler(owner);
        User user = databaseHandler.GetCurrentUser();
        QuizExecution quizExecution = databaseHandler.GetQuizExecution(quizExecutionId);
        quizExecution.setEndDate(new Date());
        quizExecution.setCompleted(true);
        int errors = 0;
        List<QuizQuestionAnswer> answers = databaseHandler.GetQuizQuestionAnswers(quizExecutionId);
        for (int i = 0; i < answers.size(); i++) {
            QuizQuestionAnswer answer = answers.get(i);
            // Code 0 counts as an error. Code 1 means the user chose true and code 2 false; each
            // of these loads the question to compare. Other codes are not counted.
            if (answer.getAnswerSelected() == 0) //Errore
                errors++;
            else if (answer.getAnswerSelected() == 1) { //Vero
                Question question = databaseHandler.GetQuestionById(answer.getQuestionId());
                if (!question.getIsTrue())
                    errors++;
            } else if (answer.getAnswerSelected() == 2) { //false
                Question question = databaseHandler.GetQuestionById(answer.getQuestionId());
                if (question.getIsTrue())
                    errors++;
            }
        }
        quizExecution.setErrorCount(errors);
        // Passing means errors do not exceed the limit. For category 0 (limit 3), three errors
        // pass and four fail.
        quizExecution.setSuccess(errors <= HelperClass.GetCategoryErrors(user.getCategory()));
        // Saved before returning, so the caller gets the same values that were stored.
        databaseHandler.UpdateQuizExecution(quizExecution);
        return quizExecution;
    }

    /**
     * This is public and wraps its work in runOnUiThread, so it can be called from a non-UI
     * thread. The dialog is always built on the UI thread.
     */
    public static void RequestViewMessages(final Activity activity, final String title, final String mail) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                alert.setTitle("Nuovo messaggio");
                alert.setMessage(title + "\nAprire la chat?");

                alert.setPositiveButton(activity.getString(R.string.label_proceed),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming runs the same local or server lookup as any chat
                                // start, so a user unknown on this device is fetched and stored
                                // first.
                                HelperClass.StartUserChatFromMail(activity, mail, new IStartChatResponse() {
                                    public void Start(User user) {
                                        // The chat screen is found by action name. Its result
                                        // comes back to this activity under MESSAGE_REQUEST.
                                        Intent intent = new Intent("android.intent.action.Chat");
                                        intent.putExtra("userId", user.getId());
                                        activity.startActivityForResult(intent, HelperClass.MESSAGE_REQUEST);
                                    }
                                });
                            }
                        });
                // The empty handler means Cancel only closes the dialog.
                alert.setNegativeButton(R.string.label_undo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                alert.create().show();
            }
        });
    }

    public static String GetDateForWebApi(Date date)
    {
        // Formatted with Android's DateFormat rather than SimpleDateFormat, so the pattern letters
        // follow that class's rules.
        return DateFormat.format("yyyy-MM-ddTkk:mm:ss", date).toString();
    }
}
