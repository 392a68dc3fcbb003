/*
 * Holds a match's players in a list that is created on the first add, and renders the match as
 * JSON through Gson.
 */
package com.elnetix.core.multiplayer;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Match {

    List<Player> players;

    public List<Player> getPlayers() {
        // When no player was ever set or added, this returns a new empty list on each call, so
        // adding to that list leaves the match unchanged.
        return players==null ? new ArrayList<Player>() : players;
    }

    public void addPlayer(Player opponent) {
        if(players==null ){
            players = new ArrayList<>();
        }
        players.add(opponent);
    }

    public void setPlayers(List<Player> opponents) {
        players = opponents;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
