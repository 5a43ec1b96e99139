/*
 * Lists the chat users returned by the local database as tappable rows, each with an avatar, full
 * name, school and, when present, the time or date of the latest message. Tapping a row, or
 * choosing a user from the compose screen, opens the chat activity for that user id. Results
 * return through onActivityResult, where GENERIC_REQUEST marks a user choice and MESSAGE_REQUEST a
 * finished chat. Only a chat that reports modified as true makes refreshView rebuild the list from
 * the database.
 */
package it.calsavan.calsavan.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.calsavan.calsavan.R;
import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.RoundedImageView;

import java.util.Date;
import java.util.List;

public class ChatFragment extends Fragment implements View.OnClickListener{

    /**
     * Holds one row per user; refreshView empties and refills it.
     */
    private LinearLayout content;
    private ImageButton compose;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment_layout, container, false);

        content = (LinearLayout) v.findViewById(R.id.Content);
        compose = (ImageButton) v.findViewById(R.id.ComposeMessage);
        compose.setOnClickListener(this);

        // Runs only after content is found, because refreshView writes into it.
        refreshView();

        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ComposeMessage){
            Intent intent = new Intent("android.intent.action.ChooseUser");
            startActivityForResult(intent, HelperClass.GENERIC_REQUEST);
        }else if(v.getTag() instanceof User){
            User user = (User) v.getTag();
            openMessages(user.getId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data there is no user id or change flag to act on, so nothing happens.
        if(data == null)
            return;

        if(requestCode == HelperClass.GENERIC_REQUEST){
            if(data.hasExtra("userId")) {
                // The chosen id goes straight to openMessages, which accepts only ids above 0.
                openMessages(data.getLongExtra("userId", 0));
            }
        } else if(requestCode == HelperClass.MESSAGE_REQUEST){
            if(data.hasExtra("modified") && data.getBooleanExtra("modified", false)) {
                refreshView();
            }
        }
    }

    private void openMessages(long userId){
        // Ids of 0 or less start no activity, which covers the 0 default of getLongExtra.
        if(userId > 0) {
            Intent intent = new Intent("android.intent.action.Chat");
            intent.putExtra("userId", userId);
            startActivityForResult(intent, HelperClass.MESSAGE_REQUEST);
        }
    }

    private void refreshView(){
        try {
            // Clearing first stops a repeated refresh from duplicating rows.
            content.removeAllViews();

            MyDBHandler dbHandler = new MyDBHandler(getActivity());
            List<User> users = dbHandler.GetChatUsers();
            LinearLayout userContent, headerContent;
            TextView textUser, textSchool, lastMessage;
            RoundedImageView logo;
            for(int i = 0; i < users.size(); i++){
                User user = users.get(i);
                userContent = new LinearLayout(getActivity().getApplicationContext());
                userContent.setOrientation(LinearLayout.HORIZONTAL);
                userContent.setTag(user);
                userContent.setBackgroundColor(getResources().getColor(R.color.bg_white));

                logo = new RoundedImageView(getActivity().getApplicationContext());
                // With no decoded image, the default user drawable is set as the background.
                // setBackground exists only from Jelly Bean on, so older versions use
                // setBackgroundDrawable.
                Bitmap image = HelperClass.GetImage(user.getLogo());
                if(image != null){
                    logo.setImageBitmap(image);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        logo.setBackgroundDrawable(getResources().getDrawable(R.drawable.user));
                    } else {
                        logo.setBackground(getResources().getDrawable(R.drawable.user));
                    }
                }
                // LinearLayout.LayoutParams sizes are raw pixels, so the avatar is 80x80 px at any
                // screen density.
                logo.setLayoutParams(new LinearLayout.LayoutParams(80, 80));
                userContent.addView(logo);

                headerContent = new LinearLayout(getActivity().getApplicationContext());
                headerContent.setOrientation(LinearLayout.VERTICAL);
                headerContent.setPadding(10, 0, 10, 0);

                textUser = new TextView(getActivity().getApplicationContext());
                textUser.setText(user.getCompleteName());
                textUser.setTextAppearance(getActivity().getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Large);
                textUser.setTextColor(getResources().getColor(R.color.fg_gray));
                headerContent.addView(textUser);

                textSchool = new TextView(getActivity().getApplicationContext());
                textSchool.setText(user.getSchoolName());
                textSchool.setTextColor(getResources().getColor(R.color.fg_gray));
                headerContent.addView(textSchool);

                userContent.addView(headerContent);

                if(user.getLastMessage() != null){
                    lastMessage = new TextView(getActivity().getApplicationContext());
                    lastMessage.setTextAppearance(getActivity().getApplicationContext(), R.style.Base_TextAppearance_AppCompat_Small);

                    // Midnight of the current day, recomputed for each row; see getCompareDate.
                    Date compareDate = getCompareDate();

                    // messages from today show only the time, older ones the date
                    if(compareDate.before(user.getLastMessage().getDate())){
                        lastMessage.setText(HelperClass.GetTime(user.getLastMessage().getDate()));
                    } else {
                        lastMessage.setText(HelperClass.GetShortDate(user.getLastMessage().getDate()));
                    }

                    lastMessage.setTextColor(getResources().getColor(R.color.fg_grayLight));
                    // Full width plus right gravity pushes the time or date to the row's right
                    // edge.
                    lastMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lastMessage.setGravity(Gravity.RIGHT);
                    userContent.addView(lastMessage);
                }

                userContent.setOnClickListener(this);
                userContent.setPadding(20, 20, 20, 20);
                content.addView(userContent);
            }

        } catch (Exception ex){
            // One failing user stops the loop; rows added before it stay on screen, and the
            // message is shown.
            HelperClass.ShowErrorMessage(getActivity(), ex.getMessage());
        }
    }

    /**
     * Builds today's date with hours, minutes and seconds set to zero by copying day, month and
     * year into a fresh Date. At 15:42, for example, a message sent at 09:15 the same day falls
     * after it and shows as a time, while one from the previous evening shows as a short date.
     */
    private Date getCompareDate(){
        Date toDay = new Date();
        Date compareDate = new Date();
        compareDate.setDate(toDay.getDate());
        compareDate.setMonth(toDay.getMonth());
        compareDate.setYear(toDay.getYear());
        compareDate.setHours(0);
        compareDate.setMinutes(0);
        compareDate.setSeconds(0);

        return compareDate;
    }
}
