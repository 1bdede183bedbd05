/*
 * Plain mutable bean holding a name, hint, token, session id and an active flag, each read and
 * written through its getter and setter with no checks, so null strings pass through unchanged.
 */
package com.ralronia.aegis.core.model;

public class SettingsEntry {

    private String name;

    private String hint;

    private String token;

    private String sessionId;

    /**
     * Defaults to false until setActive is called.
     */
    private boolean active;

    public String getName(){
        return name;
    }

    public String getHint(){
        return hint;
    }

    public String getToken(){
        return token;
    }

    public String getSessionId(){
        return sessionId;
    }

    public void setName(String str){
        name = str;
    }

    public void setHint(String str){
        hint = str;
    }

    public void setToken (String str){
        token = str;
    }

    public void setSessionId(String str){
        sessionId = str;
    }

    public void setActive(boolean flag){
        active = flag;
    }

    public boolean isActive(){
        return active;
    }
}
