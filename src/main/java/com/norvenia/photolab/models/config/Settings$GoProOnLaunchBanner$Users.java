package com.norvenia.photolab.models.config;

import com.google.gson.annotations.SerializedName;

public class Settings$GoProOnLaunchBanner$Users {
    /**
     * "new" is a Java keyword, so the JSON key maps to newUser.
     */
    @SerializedName("new")
    public int newUser;
    public int returning;
    public String newAndroidIdFilter;
    public String campaign;
}
