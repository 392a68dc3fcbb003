package com.elnetix.core.multiplayer;

import com.google.gson.Gson;

/**
 * Field names use underscores so Gson writes the JSON keys user_id, user_name and email unchanged.
 */
public class UserInfo {

    String user_id;
    String user_name;
    String email;

    public void setUser_id(String userId) {
        this.user_id = userId;
    }

    public void setUser_name(String userName) {
        this.user_name = userName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString(){
        // A default Gson skips null fields, so an unset field leaves its key out of the JSON.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
