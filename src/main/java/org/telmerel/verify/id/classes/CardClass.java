/*
 * Holds a QR id, a card status and an update time, all as strings. Two constructors cover records
 * with and without a status.
 */
package org.telmerel.verify.id.classes;

public class CardClass {

    //private variables
    private String qrID;
    /**
     * Kept as text and never parsed or checked here.
     */
    private String updateTime;
    private String cardStatus;


    public CardClass(String qrID, String cardStatus, String updateTime) {
        this.qrID = qrID;
        this.cardStatus = cardStatus;
        this.updateTime = updateTime;
    }

    /**
     * Leaves cardStatus null, so getCardStatus returns null until setCardStatus is called.
     */
    public CardClass(String qrID, String updateTime) {
        this.qrID = qrID;
        this.updateTime = updateTime;
    }


    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    // getting QR id
    public String getQrID(){
        return this.qrID;
    }

    // setting QR id
    public void setQrID(String qrID){
        this.qrID = qrID;
    }

    // getting card status
    public String getCardStatus(){
        return this.cardStatus;
    }

    // setting card status
    public void setCardStatus(String cardStatus){
        this.cardStatus = cardStatus;
    }

}
