/*
 * Holds a user profile and loads it in two steps. fetchProfile asks for the base profile and keeps
 * it in a static field shared by the whole process; only when that result is not null does it
 * start a second request for the image URL. The second answer copies its image URL into the stored
 * profile, which is then written to the cache tree and saved. The two requests must run in this
 * order, because the image step only updates a profile already stored by the first.
 */
package com.zalsatix.model.jsonobjects.getProfile;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.Serializable;

public class Profile implements Serializable {
    private String address;
    private String app_pin;
    private String cellPhone;
    private String city;
    private String dob;
    private String email;
    private String firstName;
    private String[] fields;
    private String gender;
    private String homePhone;
    private String id;
    private String isApproved;
    private String lastName;
    private String middleName;
    private String nickName;
    private String state;
    private String user_pin;
    private String verified;
    private String zipcode;
    private String appId;
    private String image;

    /**
     * One profile shared across the process; every successful base fetch replaces it, even with
     * null.
     */
    private static Profile profile;

    public String[] getFields() {
        return fields;
    }

    public void setFirstName(String name){
        this.firstName = name;
    }

    public void setLastName(String lName){
        this.lastName = lName;
    }
    public String getEmail() {
        return email;
    }
    public String getNickname(){
        return nickName;
    }

    public String getFirstName() {
        return firstName;
    }



    public String getLastName() {
        return lastName;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }



    public String getApp_pin() {
        return app_pin;
    }

    public String getCellPhone() {
        return cellPhone;
    }



    public String getCity() {
        return city;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getIsApproved() {
        return isApproved;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getState() {
        return state;
    }

    public String getUser_pin() {
        return user_pin;
    }

    public String getVerified() {
        return verified;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setNickname(String nickname) {
        this.nickName = nickname;
    }

    public String getImageURL(){
        return image;
    }

    public void setImageURL(String imageUrl){
        // Relative image paths are prefixed with the image host
        if (imageUrl != null && imageUrl.startsWith("/img/")){
            // A relative path gets the image host prepended, e.g. "/img/a.png" becomes the host
            // followed by "/img/a.png"; null and any other value are stored unchanged.
            this.image="http://www.images.example"+imageUrl;
        }else {
            this.image=imageUrl;
        }
    }


    public static void fetchProfile(final Context context){
        IliApplication.getInstance().getIliRequester().tempGetProfileBase(new NetworkResponseHandler<Profile>() {
            @Override
            public void onSuccess(Profile object) {
                // Stored before the null check, so a null answer clears the shared profile and
                // skips the image request.
                profile=object;
                if(profile!=null){
                    fetchProfileImageUrl();
                }
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // Shows the server's error message, or the localized fallback when it has none, as
                // a long toast on the given context.
                Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }
        });
    }

    /**
     * Relies on the static profile set by the first request before this one starts. An answer that
     * arrives after a later base fetch has dropped the profile is ignored.
     */
    private static void fetchProfileImageUrl(){
        IliApplication.getInstance().getIliRequester().getProfile(new NetworkResponseHandler<Profile>() {
            @Override
            public void onSuccess(Profile object) {
                // Both must be present: the reply to copy from and the stored profile to copy
                // into.
                if(object!=null && Profile.profile!=null){
                    Profile.profile.setImageURL(object.getImageURL());
                    //Here save Profile to Cache database with Image url
                    boolean result=IliApplication.getInstance().getCacheTree().setProfile(Profile.profile);
                    Log.e("PIC",""+result);
                    IliApplication.getInstance().getCacheTree().saveTree();
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int requestId) {

            }
        });
    }

}
