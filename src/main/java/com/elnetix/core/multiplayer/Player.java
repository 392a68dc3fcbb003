/*
 * Carries a player's id and name, read and written through getters and setters, and renders itself
 * as JSON with Gson, which uses the underscored field names as keys.
 */
package com.elnetix.core.multiplayer;

import com.google.gson.Gson;

public class Player {

    String player_id;
    String player_name;

    public String getPlayer_name() {
        return player_name;
    }

    public void setPlayer_name(String playerName) {
        this.player_name = playerName;
    }

    public String getPlayer_id() {
        return player_id;
    }

    public void setPlayer_id(String playerId) {
        this.player_id = playerId;
    }

    @Override
    public String toString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
