package org.telmerel.verify.id.classes;

public class KeyClass {

    //private variables
    private String publicKey;
    private String desKey;
    private String updateTime;
    private String timeCreated;
    private String expiredTime;

    public KeyClass(String publicKey, String desKey, String updateTime, String timeCreated, String expiredTime) {
        this.publicKey = publicKey;
        this.desKey = desKey;
        this.updateTime = updateTime;
        this.timeCreated = timeCreated;
        this.expiredTime = expiredTime;
    }

    // getting public key
    public String getPublicKey(){
        return this.publicKey;
    }

    // setting public key
    public void setPublicKey(String publicKey){
        this.publicKey = publicKey;
    }

    // getting DES key
    public String getDesKey(){
        return this.desKey;
    }

    // setting DES key
    public void setDesKey(String desKey){
        this.desKey = desKey;
    }

    // getting update time
    public String getUpdateTime(){
        return this.updateTime;
    }

    // setting update time
    public void setUpdateTime(String updateTime){
        this.updateTime = updateTime;
    }

    // getting creation time
    public String getTimeCreated(){
        return this.timeCreated;
    }

    // setting creation time
    public void setTimeCreated(String timeCreated){
        this.timeCreated = timeCreated;
    }

    // getting expiry time
    public String getExpiredTime(){
        return this.expiredTime;
    }

    // setting expiry time
    public void setExpiredTime(String expiredTime){
        this.expiredTime = expiredTime;
    }
}
