/*
 * Holds a user's profile for local storage and display, with a getter and setter per field and no
 * checks. Both dates also travel as long epoch milliseconds through the ForDb methods, where 0
 * stands for no date. getCompleteName builds the display name. lastMessage attaches the most
 * recent Message, which the chat list reads to show that message's time or date.
 */
package it.calsavan.calsavan.data;

import java.util.Date;

public class User {
    /**
     * Local id as a long, separate from the int _serverId; the chat list passes this value as
     * userId when opening a conversation.
     */
    private long _id;
    private int _serverId;
    private int _category;
    private String _firstName;
    private String _lastName;
    private String _mail;
    private String _schoolName;
    private String _schoolLogo;
    private String _schoolFacebookId;
    private String _facebookId;
    private String logo;
    private String province;
    private Date _expirePasswordDate;
    private Date _registrationDate;
    private boolean hasTutor;
    private boolean hasDidattica;
    private String gcmToken;
    private Message lastMessage;

    /**
     * Joins the names with one space; a null part appears as the text null, so first name Anna
     * with no last name gives "Anna null".
     */
    public String getCompleteName(){
        return this._firstName + " " + this._lastName;
    }

    public long getId() {
        return _id;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public int getCategory() {
        return _category;
    }

    public void setCategory(int _category) {
        this._category = _category;
    }

    public int getServerId() {
        return _serverId;
    }

    public void setServerId(int _serverId){
        this._serverId = _serverId;
    }

    public String getMail() {
        return _mail;
    }

    public void setMail(String mail){
        this._mail = mail;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName){
        this._firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName){
        this._lastName = lastName;
    }

    public String getSchoolName() {
        return _schoolName;
    }

    public void setSchoolName(String schoolName){
        this._schoolName = schoolName;
    }

    public String getSchoolLogo() {
        return _schoolLogo;
    }

    public void setSchoolLogo(String schoolLogo){
        this._schoolLogo = schoolLogo;
    }

    public String getSchoolFacebookId() {
        return _schoolFacebookId;
    }

    public void setSchoolFacebookId(String facebookId){
        this._schoolFacebookId = facebookId;
    }

    public String getFacebookId() {
        return _facebookId;
    }

    public void setFacebookId(String facebookId){
        this._facebookId = facebookId;
    }

    public Date getExpirePasswordDate() {
        return _expirePasswordDate;
    }

    public void setExpirePasswordDate(Date expirePasswordDate) {
        this._expirePasswordDate = expirePasswordDate;
    }

    public long getExpirePasswordDateForDb() {
        // null maps to 0; otherwise the millisecond value is returned, so a Date 1500 ms after the
        // epoch gives 1500.
        return _expirePasswordDate == null ? 0 : _expirePasswordDate.getTime();
    }

    public void setExpirePasswordDateForDb(long expirePasswordDate) {
        // Only positive values replace the date; 0 or a negative value leaves the previous date in
        // place, so this method never clears a date back to null.
        if(expirePasswordDate > 0)
            this._expirePasswordDate = new Date(expirePasswordDate);
    }

    public void setRegistrationDate(Date registrationDate) {
        this._registrationDate = registrationDate;
    }

    public long getRegistrationDateForDb() {
        // Same encoding as getExpirePasswordDateForDb: null becomes 0.
        return _registrationDate == null ? 0 : _registrationDate.getTime();
    }

    public void setRegistrationDateForDb(long registrationDate) {
        // As in setExpirePasswordDateForDb, a value of 0 or less is ignored.
        if(registrationDate > 0)
            this._registrationDate = new Date(registrationDate);
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public boolean hasTutor() {
        return hasTutor;
    }

    public void setHasTutor(boolean hasTutor) {
        this.hasTutor = hasTutor;
    }

    public boolean hasDidattica() {
        return hasDidattica;
    }

    public void setHasDidattica(boolean hasDidattica) {
        this.hasDidattica = hasDidattica;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * May be null; the chat list then adds no time or date to that user's row.
     */
    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }
}
