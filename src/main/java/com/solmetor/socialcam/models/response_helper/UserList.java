package com.solmetor.socialcam.models.response_helper;

import com.solmetor.socialcam.models.User;

import java.util.List;

/**
 * The {"users": [...]} reply of the user list calls. Built only by Gson.
 */
public class UserList {

    private List<User> users;

    public List<User> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return "UserList{" +
                "users=" + users +
                '}';
    }
}
