/*
 * Shows a chat with one other user, whose id arrives in the "userId" extra. onCreate reads that
 * user from the local database, fills the header with name, school and logo, and renders the
 * stored messages as bubbles. It then asks the server for the conversation, stores any messages
 * not yet saved locally, and redraws the list. Sending posts the typed text; the message the
 * server returns is stored and appended as a bubble. The shared modified flag records whether the
 * local store changed, and goBack hands it back to the caller. toUser must be set before the
 * message methods run, and onCreate only sets it when userId is nonzero.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import it.calsavan.calsavan.data.Message;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetDataArray;
import it.calsavan.calsavan.utils.GetDataPost;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataArrayResponse;
import it.calsavan.calsavan.utils.IGetDataResponse;
import it.calsavan.calsavan.utils.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener {

    /**
     * Set to true by the refresh callback and by addMessage whenever a message is written to the
     * local store; goBack returns it as the "modified" extra so the calling screen can tell
     * whether to reload.
     */
    private boolean modified;

    //region Controls
    private ImageButton backButton;
    private ImageButton send;
    private LinearLayout imageContent;
    private LinearLayout messageContent;
    private TextView messageText;
    private ScrollView messages;
    //endregion

    private User toUser;

    /**
     * loadMessages reads pages 0 through pageIndex, each of pageSize rows; nothing in this class
     * changes pageIndex, so one page of at most 30 messages is shown.
     */
    private int pageIndex = 0;
    private int pageSize = 30;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat);

        backButton = (ImageButton) findViewById(R.id.BackButton);
        send = (ImageButton) findViewById(R.id.SendMessage);
        messageContent = (LinearLayout) findViewById(R.id.MessageContent);
        messageText = (EditText) findViewById(R.id.MessageText);
        imageContent = (LinearLayout) findViewById(R.id.ImageContent);
        messages = (ScrollView) findViewById(R.id.Messages);

        Intent intent = getIntent();
        // A missing extra reads as 0 and is treated as no user: only a text notice is shown, no
        // click listeners are set, toUser stays null and nothing is loaded.
        long userId = intent.getLongExtra("userId", 0);
        if (userId == 0) {
            TextView text = new TextView(getApplicationContext());
            text.setText("Utente non valido");
            messageContent.addView(text);
        }
        else {

            backButton.setOnClickListener(this);
            send.setOnClickListener(this);

            MyDBHandler controller = new MyDBHandler(this);
            // toUser is read by loadMessages, CheckMessagesOnLine, sendMessage and
            // getMessageEntity, so it must be assigned before any of them is called.
            toUser = controller.GetUserById(userId);

            TextView completeName = (TextView)findViewById(R.id.CompleteName);
            TextView schoolName = (TextView)findViewById(R.id.SchoolName);

            completeName.setText(toUser.getFirstName() + " " + toUser.getLastName());
            schoolName.setText(toUser.getSchoolName());

            RoundedImageView logo = new RoundedImageView(getApplicationContext());
            // Falls back to the bundled user drawable whenever no bitmap comes back for the stored
            // logo.
            Bitmap image = HelperClass.GetImage(toUser.getLogo());
            if (image != null)
                logo.setImageBitmap(image);
            else {
                // View.setBackground exists only from API 16 (JELLY_BEAN); older devices must use
                // the deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    logo.setBackgroundDrawable(getResources().getDrawable(R.drawable.user));
                }
                else
                    logo.setBackground(getResources().getDrawable(R.drawable.user));
            }

            // LayoutParams sizes are in pixels, so the logo is 80 by 80 pixels whatever the screen
            // density.
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(80, 80);
            logoParams.gravity = Gravity.RIGHT;
            logo.setLayoutParams(logoParams);
            imageContent.addView(logo);
            // Locally stored messages are drawn first, so the screen has content before the server
            // check; a successful refresh clears and redraws them.
            loadMessages();

            CheckMessagesOnLine();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.SendMessage) {
            sendMessage();
        }
        else
        if (view.getId() == R.id.BackButton) {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Returns null when onCreate took the userId == 0 branch.
     */
    public User ToUser() {
        return toUser;
    }

    /**
     * Runs only when HelperClass reports a connection. It sends the other user's mail to
     * GetMyMessages. If storeMessages inserted anything, every bubble is removed and the list is
     * rebuilt from the database rather than appended, so the display follows the stored order.
     */
    public void CheckMessagesOnLine() {
        if (HelperClass.IsConnected(this)) {
            // Recupera tutti i messaggi dal server
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("toMail", toUser.getMail()));
            // Captured here because inside the anonymous callback `this` refers to the callback,
            // not the activity.
            Activity activity = this;

            GetDataArray downloadMessages = new GetDataArray(this, HelperClass.WebSiteApi + "GetMyMessages", params,
                    new IGetDataArrayResponse() {
                        @Override
                        public void Success(JSONArray json) {
                            if (storeMessages(json)) {
                                modified = true;
                                messageContent.removeAllViews();
                                loadMessages();
                            }
                        }

                        @Override
                        public void Error(String message) {
                            HelperClass.ShowErrorMessage(activity, message);
                        }
                    }
            );
            downloadMessages.setSilentMode(true);
            downloadMessages.execute();
        }
    }

    private void sendMessage() {
        // Only an empty field is skipped; text made only of spaces is still sent.
        if (!"".equals(messageText.getText().toString())) {

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("ToMail", toUser.getMail()));
            params.add(new BasicNameValuePair("Message", messageText.getText().toString()));
            Activity activity = this;

            GetDataPost sendMessage = new GetDataPost(this, HelperClass.WebSiteApi + "SendMessage", params,
                    new IGetDataResponse() {
                        @Override
                        public void Success(JSONObject json) {
                            // The field is cleared only after the server accepts the message, so
                            // on error the typed text stays for another try.
                            messageText.setText("");
                            // The server's JSON for the sent message goes through addMessage,
                            // which stores it under its server Id and appends its bubble.
                            addMessage(json);
                        }

                        @Override
                        public void Error(String message) {
                            HelperClass.ShowErrorMessage(activity, message);
                        }
                    }
            );
            sendMessage.execute();
        }
    }

    /**
     * Shared by the back button and the system back key, so both report "modified" with RESULT_OK.
     */
    private void goBack() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("modified", modified);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Inserts each array element whose "Id" is not yet stored as a server id and returns true if
     * at least one was inserted. Example: the server sends ids 5, 6 and 7 while 5 and 6 are
     * stored, so only 7 is added and the result is true. An exception ends the loop with an error
     * message; rows inserted before it stay, and the result still reports them.
     */
    private boolean storeMessages(JSONArray jsonArray) {
        boolean retVal = false;
        try {
            MyDBHandler controller = new MyDBHandler(this);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                long id = json.getLong("Id");

                Message message = controller.GetMessageByServerId(id);
                if (message == null) {
                    retVal = true;
                    message = getMessageEntity(json);
                    controller.AddMessage(message);
                }
            }

        } catch (Exception ex) {
            HelperClass.ShowErrorMessage(this, ex.getMessage());
        }
        return retVal;
    }

    /**
     * Applies the same duplicate check as storeMessages to a single object. A new message is
     * stored, flagged as modified and appended as one bubble instead of a full redraw; a known Id
     * does nothing.
     */
    private void addMessage(JSONObject json) {
        try {
            MyDBHandler controller = new MyDBHandler(this);

            long id = json.getLong("Id");

            Message message = controller.GetMessageByServerId(id);
            if (message == null) {
                message = getMessageEntity(json);
                controller.AddMessage(message);
                modified = true;
                loadMessage(message, controller);

                scrollBottom();
            }
        } catch (Exception ex) {
            HelperClass.ShowErrorMessage(this, ex.getMessage());
        }
    }

    private void scrollBottom() {
        // The scroll is posted to the view's message queue so it runs after the views just added
        // are laid out; an immediate fullScroll could stop at the old bottom.
        messages.post(new Runnable() {
            @Override
            public void run() {
                messages.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Maps one server message to a Message. Missing keys or a bad date throw, and both callers
     * catch and show the error. userId is always the other user's id whatever the direction, so
     * the whole conversation is stored under that contact.
     */
    private Message getMessageEntity(JSONObject json) throws JSONException, ParseException {
        Message message = new Message();
        message.setServerId(json.getLong("Id"));
        // isToUser is true when the sender is not the other user, so the local user wrote it.
        // Example: a sender mail equal to toUser's mail gives false, an incoming message.
        message.setToUser(!json.getJSONObject("FromUser").getString("Mail").equals(toUser.getMail()));
        message.setText(json.getString("Body"));
        message.setUserId(toUser.getId());
        message.setDate(HelperClass.GetDateFromJson(json, "Date"));
        // loadMessage treats any value above 0 as a link to a locally stored question.
        message.setQuestionId(json.getInt("RelatedQuestionId"));
        return message;
    }

    private void loadMessages() {
        MyDBHandler controller = new MyDBHandler(this);

        // Inclusive bound: with pageIndex 0 this makes a single call, GetMessages(id, 0, 30).
        for (int i = 0; i <= pageIndex; i++) {
            List<Message> pageMessages = controller.GetMessages(toUser.getId(), i, pageSize);

            for (int j = 0; j < pageMessages.size(); j++) {
                loadMessage(pageMessages.get(j), controller);
            }
        }

        scrollBottom();
    }

    /**
     * Builds one bubble in a vertical layout: message text, then an optional question picture and
     * question text, then the date. Direction picks the margins, background and text colour.
     */
    private void loadMessage(Message message, MyDBHandler controller) {
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout expandedView = new LinearLayout(getApplicationContext());
        expandedView.setOrientation(LinearLayout.VERTICAL);
        expandedView.setPadding(15, 10, 15, 10);

        TextView messageTitle = new TextView(getApplicationContext());
        messageTitle.setText(message.getText());
        messageTitle.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Large);
        expandedView.addView(messageTitle);

        TextView messageDescription = null;

        // Question ids of 0 or below add no question block; an id with no local question shows a
        // placeholder text instead.
        if (message.getQuestionId() > 0) {
            Question question = controller.GetQuestionById(message.getQuestionId());

            if (question != null) {
                //region Immagine
                if (question.getPictureFileId() != null) {
                    ImageView image = new ImageView(this);
                    LayoutParams imageLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    imageLayout.setMargins(0, 20, 0, 0);
                    image.setLayoutParams(imageLayout);

                    // The drawable name is the first four characters of the picture id in lower
                    // case, e.g. "AB12xyz" becomes "ab12". An id shorter than four characters
                    // makes substring throw here, before the try below.
                    String resource = question.getPictureFileId().substring(0, 4).toLowerCase();
                    // getIdentifier returns 0 when no drawable has that name; getDrawable(0) then
                    // throws, the catch logs it, and the image view is never added.
                    int resourceId = getApplicationContext().getResources().getIdentifier(resource, "drawable", getPackageName());
                    try {
                        Drawable d = getResources().getDrawable(resourceId);
                        image.setImageDrawable(d);

                        expandedView.addView(image);
                    } catch (Exception ex) {
                        Log.d("debug", "Immagine non trovata:" + resource + " ." + ex.getMessage());
                    }

                }
                //endregion

                //region Descrizione Domanda
                messageDescription = new TextView(this);
                messageDescription.setText(question.getText());
                LayoutParams textLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(0, 20, 0, 20);
                messageDescription.setLayoutParams(textLayout);

                expandedView.addView(messageDescription);
                //endregion
            }
            else {
                //region Descrizione Domanda
                messageDescription = new TextView(this);
                messageDescription.setText("Domanda non presente nella tua APP");
                LayoutParams textLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textLayout.setMargins(0, 20, 0, 20);
                messageDescription.setLayoutParams(textLayout);

                expandedView.addView(messageDescription);
                //endregion

            }
        }

        LinearLayout.LayoutParams footerParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView messageDate = new TextView(getApplicationContext());
        messageDate.setText(HelperClass.GetCompleteDate(message.getDate()));
        messageDate.setTextAppearance(getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);
        messageDate.setLayoutParams(footerParam);
        messageDate.setGravity(Gravity.RIGHT);
        expandedView.addView(messageDate);

        // Outgoing messages get a 45-pixel left margin, which pushes them to the right, with a
        // blue background and white text; incoming ones get the mirrored margin, a gray background
        // and gray text.
        if (message.isToUser()) {
            layout.setMargins(45, 0, 5, 10);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                expandedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_text_background));
            } else {
                expandedView.setBackground(getResources().getDrawable(R.drawable.blue_text_background));
            }

            messageTitle.setTextColor(getResources().getColor(R.color.fg_white));
            messageDate.setTextColor(getResources().getColor(R.color.fg_white));
            // messageDescription is null when the message has no question, hence the check.
            if (messageDescription != null) messageDescription.setTextColor(getResources().getColor(R.color.fg_white));
        } else {
            layout.setMargins(5, 0, 45, 10);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                expandedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_text_background));
            } else {
                expandedView.setBackground(getResources().getDrawable(R.drawable.gray_text_background));
            }
            messageTitle.setTextColor(getResources().getColor(R.color.fg_gray));
            messageDate.setTextColor(getResources().getColor(R.color.fg_gray));
            if (messageDescription != null) messageDescription.setTextColor(getResources().getColor(R.color.fg_gray));
        }

        expandedView.setLayoutParams(layout);
        messageContent.addView(expandedView);
    }
}
